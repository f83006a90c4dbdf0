package com.ti.common.project.core.internal.events;

import java.util.List;

import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Stand-in for the host IDE's project event interceptor: the host calls it when a project is
 * imported and before a build.
 */
public interface IProjectEventInterceptor {

    String onProjectImportIntercepted(IProject newProject) throws CoreException;

    void onProjectBuildIntercepted(List<IBuildConfiguration> configs, int kind) throws CoreException;
}
