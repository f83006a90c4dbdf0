package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for CDT's build configuration (only the members this plug-in calls).
 */
public interface IConfiguration {

    String getName();

    IResourceInfo getResourceInfo(IPath path, boolean exactPath);

    IFileInfo createFileInfo(IPath path);
}
