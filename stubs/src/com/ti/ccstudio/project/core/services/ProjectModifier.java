/*
 * When referencedProjectNames is set, the project's references are replaced by the workspace
 * projects of those names, then each stored compiler or linker string is passed to
 * ProjectCreator.mergeBuildOptions for every configuration of the project's record; the callback
 * is never used.
 */
package com.ti.ccstudio.project.core.services;

import com.ti.common.project.core.services.IServiceCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stand-in for the host IDE's project modification service: it merges build options into every
 * configuration (each option once) and replaces the referenced projects.
 */
public class ProjectModifier {

    public static final ProjectModifier INSTANCE = new ProjectModifier();

    public static class CCSProjectModificationCommand {

        public final IProject project;
        /** Null leaves the references as they are. */
        public Set<String> referencedProjectNames;
        final Map<String, String> buildOptions = new LinkedHashMap<>();

        public CCSProjectModificationCommand(IProject project) {
            this.project = project;
        }

        public void setCompilerBuildOptions(String options) {
            buildOptions.put("compiler", options);
        }

        public void setLinkerBuildOptions(String options) {
            buildOptions.put("linker", options);
        }
    }

    public void modifyCCSProject(CCSProjectModificationCommand cmd, IServiceCallback callback, IProgressMonitor monitor)
            throws CoreException {
        if (cmd.referencedProjectNames != null) {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            List<IProject> references = new ArrayList<>();
            for (String name : cmd.referencedProjectNames) {
                references.add(root.getProject(name));
            }
            IProjectDescription description = cmd.project.getDescription();
            description.setReferencedProjects(references.toArray(new IProject[0]));
            cmd.project.setDescription(description, monitor);
        }
        ManagedBuildManager.ManagedProject record = ManagedBuildManager.getManagedProject(cmd.project);
        for (ManagedBuildManager.Configuration configuration : record.getConfigurations()) {
            for (Map.Entry<String, String> e : cmd.buildOptions.entrySet()) {
                ProjectCreator.mergeBuildOptions(configuration, e.getKey(), e.getValue());
            }
        }
    }
}
