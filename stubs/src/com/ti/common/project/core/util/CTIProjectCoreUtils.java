package com.ti.common.project.core.util;

import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the host IDE's common project utilities, answering from the managed-build records
 * of the CDT stand-in. The build directory of a configuration is &lt;project&gt;/&lt;configuration name&gt;.
 */
public class CTIProjectCoreUtils {

    /** The file URI of an absolute path; null for null. */
    public static URI asURI(IPath path) {
        return path == null ? null : path.toFile().toURI();
    }

    /** A URI of the path string; a relative one such as ENERGIA_ROOT/hardware stays relative. */
    public static URI asURI(String path) {
        try {
            return new URI(null, null, path, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String createMacroRef(String macro) {
        return "${" + macro + "}";
    }

    public static IManagedProject getManagedProject(IProject project) {
        return ManagedBuildManager.getManagedProject(project);
    }

    /** The active (here: the first) configuration, or null for a project without managed build. */
    public static IConfiguration getActiveBuildConfiguration(IProject project) {
        IManagedProject managedProject = getManagedProject(project);
        return managedProject == null ? null : managedProject.getConfigurations()[0];
    }

    public static IPath getBuildDirectory(IProject project) {
        return getBuildDirectory(getActiveBuildConfiguration(project));
    }

    public static IPath getBuildDirectory(IConfiguration configuration) {
        return ((ManagedBuildManager.Configuration) configuration).project.getLocation().append(configuration.getName());
    }

    /** Whether the file lies in a build directory of its project, where the build writes. */
    public static boolean isGeneratedResource(IFile file) {
        IManagedProject managedProject = getManagedProject(file.getProject());
        if (managedProject != null && file.getLocation() != null) {
            for (IConfiguration configuration : managedProject.getConfigurations()) {
                if (getBuildDirectory(configuration).isPrefixOf(file.getLocation())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Nothing in this stand-in excludes a resource from a build. */
    public static boolean isExcludedFromBuild(IFile file) {
        return false;
    }

    public static AConfigurationSettings getConfigurationSettings(IConfiguration configuration) {
        return new AConfigurationSettings(configuration) {
            @Override
            public IOption getSettingsOption() {
                return ((ManagedBuildManager.Configuration) configuration).settingsOption;
            }
        };
    }

    /** The output type of the project, or null for a project without managed build. */
    public static OutputTypeReference getOutputType(IProject project) {
        ManagedBuildManager.ManagedProject managedProject = ManagedBuildManager.getManagedProject(project);
        return managedProject == null ? null : managedProject.outputType;
    }

    public static void saveBuildInfo(IProject project) {
        ManagedBuildManager.saveBuildInfo(project, true);
    }
}
