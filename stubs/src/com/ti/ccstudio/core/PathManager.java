package com.ti.ccstudio.core;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the host IDE's path manager: the product folder is stubs/ide of the working
 * folder, unless the system property {@value #PRODUCT_DIR_PROPERTY} points elsewhere.
 */
public class PathManager {

    public static final String PRODUCT_DIR_PROPERTY = "ccs.product.dir";

    public static final PathManager INSTANCE = new PathManager();

    public IPath getProductDir() {
        String dir = System.getProperty(PRODUCT_DIR_PROPERTY, "stubs/ide");
        return Path.fromOSString(new File(dir).getAbsolutePath());
    }
}
