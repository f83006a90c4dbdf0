package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for CDT's per-resource build information.
 */
public interface IResourceInfo {

    IPath getPath();
}
