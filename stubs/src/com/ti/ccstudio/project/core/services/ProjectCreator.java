package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.services.IServiceCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Stand-in for the host IDE's project creation service: it makes a real workspace project, copies
 * and links its files, and keeps its managed-build record in the CDT stand-in.
 */
public class ProjectCreator {

    public static final ProjectCreator INSTANCE = new ProjectCreator();

    /** The configuration that every project gets. */
    public static final String CONFIGURATION_NAME = "Debug";

    public static class CCSProjectCreationCommand {

        public final String projectName;
        public final Device device;
        public OutputTypeReference outputType = OutputType.EXECUTABLE.createReference();
        public SystemSetupWriter.SetupItem connection;
        public Version toolVersion;
        public boolean ignoreDefaultDeviceSettings;
        public boolean autoGenerateMakefiles = true;
        public boolean enableHexTool;
        /** Null: "out" for an executable, "lib" for a library. */
        public String artifactExtension;
        public String origin;
        final Map<String, String> buildOptions = new LinkedHashMap<>();
        final List<FileEntry> files = new ArrayList<>();

        public CCSProjectCreationCommand(String projectName, Device device) {
            this.projectName = projectName;
            this.device = device;
        }

        /** Copies the file into the project folder (null: the project root), under newName if given. */
        public void copyFile(URI file, IPath folder, String newName) {
            files.add(new FileEntry(file, folder, newName, false));
        }

        /** Links the file, whose URI may start with a path variable, into the project folder. */
        public void linkFile(URI file, IPath folder, String newName) {
            files.add(new FileEntry(file, folder, newName, true));
        }

        public void setCompilerBuildOptions(String options) {
            buildOptions.put("compiler", options);
        }

        public void setLinkerBuildOptions(String options) {
            buildOptions.put("linker", options);
        }

        public void setHexBuildOptions(String options) {
            buildOptions.put("hex", options);
        }
    }

    record FileEntry(URI uri, IPath folder, String newName, boolean link) {
    }

    /** Creates the project; an existing name is reported through the callback and gives null. */
    public IProject createCCSProject(CCSProjectCreationCommand cmd, IServiceCallback callback, IProgressMonitor monitor)
            throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(cmd.projectName);
        if (project.exists()) {
            callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_projectExists, cmd.projectName), 0);
            return null;
        }
        ResourcesPlugin.getWorkspace().run(m -> {
            project.create(m);
            project.open(m);
            for (FileEntry f : cmd.files) {
                IContainer folder = createFolder(project, f.folder(), m);
                IFile file = folder.getFile(Path.fromPortableString(f.newName() != null ? f.newName()
                        : Path.fromPortableString(f.uri().getPath()).lastSegment()));
                if (f.link()) {
                    file.createLink(f.uri(), IResource.NONE, m);
                } else {
                    try (InputStream in = EFS.getStore(f.uri()).openInputStream(EFS.NONE, m)) {
                        file.create(in, true, m);
                    } catch (IOException e) {
                        throw new CoreException(Status.error(e.getMessage(), e));
                    }
                }
            }
        }, monitor);

        ManagedBuildManager.ManagedProject record = ManagedBuildManager.createManagedProject(project, CONFIGURATION_NAME);
        record.device = cmd.device;
        record.outputType = cmd.outputType;
        record.toolVersion = cmd.toolVersion;
        record.connection = cmd.connection;
        record.origin = cmd.origin;
        for (ManagedBuildManager.Configuration configuration : record.getConfigurations()) {
            configuration.generateMakefiles = cmd.autoGenerateMakefiles;
            configuration.hexToolEnabled = cmd.enableHexTool;
            configuration.artifactExtension = cmd.artifactExtension != null ? cmd.artifactExtension
                    : cmd.outputType.isSubTypeOf(OutputType.STATIC_LIBRARY) ? "lib" : "out";
            for (Map.Entry<String, String> e : cmd.buildOptions.entrySet()) {
                mergeBuildOptions(configuration, e.getKey(), e.getValue());
            }
        }
        return project;
    }

    private static IContainer createFolder(IProject project, IPath path, IProgressMonitor monitor) throws CoreException {
        IContainer container = project;
        for (int i = 0; path != null && i < path.segmentCount(); i++) {
            IFolder folder = container.getFolder(new Path(path.segment(i)));
            if (!folder.exists()) {
                folder.create(true, true, monitor);
            }
            container = folder;
        }
        return container;
    }

    /**
     * Merges an option string into the tool's options, each option once. Options are separated by
     * white space outside double quotes; one written with a leading '&lt;' goes before the options
     * already there, the others after them.
     */
    static void mergeBuildOptions(ManagedBuildManager.Configuration configuration, String tool, String options) {
        List<String> merged = configuration.buildOptions.computeIfAbsent(tool, t -> new ArrayList<>());
        for (String option : options.split("\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            boolean first = option.startsWith("<");
            option = first ? option.substring(1) : option;
            if (option.isEmpty() || (!first && merged.contains(option))) {
                continue;
            }
            merged.remove(option);
            if (first) {
                merged.add(0, option);
            } else {
                merged.add(option);
            }
        }
    }

}
