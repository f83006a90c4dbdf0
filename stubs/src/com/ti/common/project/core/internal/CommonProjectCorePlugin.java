package com.ti.common.project.core.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for the host IDE's common project plug-in: its log goes to the platform log.
 */
public class CommonProjectCorePlugin {

    public static final String PLUGIN_ID = "com.ti.common.project.core";

    public static void log(String message, Throwable t) {
        Platform.getLog(Platform.getBundle("org.eclipse.core.runtime"))
                .log(new Status(IStatus.ERROR, PLUGIN_ID, message, t));
    }
}
