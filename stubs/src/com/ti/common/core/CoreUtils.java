package com.ti.common.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the host IDE's core utilities: the user's home folder.
 */
public class CoreUtils {

    private static final CoreUtils INSTANCE = new CoreUtils();

    public static CoreUtils instance() {
        return INSTANCE;
    }

    public IPath getUserHomeDir() {
        return Path.fromOSString(System.getProperty("user.home"));
    }
}
