package com.ti.ccstudio.project.core.util;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the host IDE's project utilities.
 */
public class ProjectCoreUtils extends CTIProjectCoreUtils {

    /** An open project with a managed-build record made by the host's project services. */
    public static boolean isCCSProject(IProject project) {
        return project != null && project.isAccessible() && getManagedProject(project) != null;
    }

    /** Deletes the file or folder with all it holds. */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /** &lt;build directory&gt;/&lt;project name&gt;.&lt;artifact extension&gt; */
    public static IPath getBuildArtifactLocation(IConfiguration configuration) {
        ManagedBuildManager.Configuration c = (ManagedBuildManager.Configuration) configuration;
        return getBuildDirectory(configuration).append(c.project.getName() + '.' + c.artifactExtension);
    }
}
