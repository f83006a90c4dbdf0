package com.ti.common.project.core.internal.build;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for the host IDE's build delegate: the host's build calls it before and after building
 * a project's configuration.
 */
public interface IBuildDelegate {

    IStatus preBuildValidate(IProject project, IConfiguration configuration) throws CoreException;

    void preBuildHook(IProject project, IConfiguration configuration) throws CoreException;

    void postBuildHook(IProject project, IConfiguration configuration) throws CoreException;
}
