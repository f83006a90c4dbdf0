/*
 * Records live in a static map keyed by project, so createManagedProject for the same project
 * replaces the earlier record. Nothing is read from or written to disk: updateCoreSettings and
 * saveBuildInfo only report whether a record exists. Each record has exactly one configuration,
 * which is also what getActiveBuildConfiguration returns.
 */
package org.eclipse.cdt.managedbuilder.core;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for CDT's managed build manager. It holds, in memory, the managed-build record of each
 * project that the host's project services create: device, output type, tool version, connection,
 * and per configuration the build options of each tool, the artifact extension, makefile
 * generation, the configuration settings and the per-file custom build steps.
 */
public class ManagedBuildManager {

    private static final Map<IProject, ManagedProject> projects = new LinkedHashMap<>();
    private static final Random random = new Random();

    public static synchronized ManagedProject createManagedProject(IProject project, String configurationName) {
        ManagedProject managedProject = new ManagedProject(project, configurationName);
        projects.put(project, managedProject);
        return managedProject;
    }

    /** The record of the project, or null when it is not a managed-build project. */
    public static synchronized ManagedProject getManagedProject(IProject project) {
        return projects.get(project);
    }

    public static int getRandomNumber() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    /** The record held here is what the core model reads, so there is nothing more to apply. */
    public static boolean updateCoreSettings(IProject project) {
        return getManagedProject(project) != null;
    }

    /** The record held here is the stored build information, so there is nothing more to write. */
    public static boolean saveBuildInfo(IProject project, boolean force) {
        return getManagedProject(project) != null;
    }

    public static class ManagedProject implements IManagedProject {

        public Device device;
        public OutputTypeReference outputType;
        public Version toolVersion;
        public SystemSetupWriter.SetupItem connection;
        public String origin;
        private final Configuration[] configurations;

        /**
         * One configuration only, with the name passed to createManagedProject.
         */
        ManagedProject(IProject project, String configurationName) {
            configurations = new Configuration[] { new Configuration(project, configurationName) };
        }

        @Override
        public Configuration[] getConfigurations() {
            return configurations;
        }
    }

    public static class Configuration implements IConfiguration {

        public final IProject project;
        private final String name;
        /** Build options by tool ("compiler", "linker", "hex"), each option once. */
        public final Map<String, List<String>> buildOptions = new LinkedHashMap<>();
        public String artifactExtension;
        public boolean generateMakefiles = true;
        public boolean hexToolEnabled;
        public final Option settingsOption = new Option();
        private final Map<IPath, FileInfo> fileInfos = new LinkedHashMap<>();

        Configuration(IProject project, String name) {
            this.project = project;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IResourceInfo getResourceInfo(IPath path, boolean exactPath) {
            // exactPath is ignored, and only a path given to createFileInfo finds anything,
            // otherwise null. CDT with exactPath false falls back to the nearest enclosing
            // folder's information.
            return fileInfos.get(path);
        }

        @Override
        public IFileInfo createFileInfo(IPath path) {
            FileInfo info = new FileInfo(path);
            fileInfos.put(path, info);
            return info;
        }

        public Map<IPath, FileInfo> getFileInfos() {
            return fileInfos;
        }
    }

    public static class Option implements IOption {

        private String[] value = new String[0];

        @Override
        public String[] getStringListValue() {
            return value.clone();
        }

        @Override
        public void setValue(String[] value) {
            this.value = value.clone();
        }
    }

    public static class FileInfo implements IFileInfo {

        private final IPath path;
        private int rcbsApplicability;
        private final List<ITool> tools = new ArrayList<>();

        FileInfo(IPath path) {
            this.path = path;
        }

        @Override
        public IPath getPath() {
            return path;
        }

        @Override
        public int getRcbsApplicability() {
            return rcbsApplicability;
        }

        @Override
        public void setRcbsApplicability(int applicability) {
            rcbsApplicability = applicability;
        }

        @Override
        public ITool[] getTools() {
            return tools.toArray(new ITool[0]);
        }

        @Override
        public ITool createTool(ITool superClass, String id, String name, boolean isExtensionElement) {
            // The superclass, name and extension flag are ignored, so the new tool inherits
            // nothing.
            Tool tool = new Tool(id);
            tools.add(tool);
            return tool;
        }
    }

    public static class Tool implements ITool {

        private final String id;
        private boolean customBuildStep;
        private final List<IOutputType> outputTypes = new ArrayList<>();

        Tool(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean getCustomBuildStep() {
            return customBuildStep;
        }

        @Override
        public void setCustomBuildStep(boolean customBuildStep) {
            this.customBuildStep = customBuildStep;
        }

        @Override
        public IOutputType[] getOutputTypes() {
            return outputTypes.toArray(new IOutputType[0]);
        }

        @Override
        public IOutputType createOutputType(IOutputType superClass, String id, String name, boolean isExtensionElement) {
            OutputType outputType = new OutputType(id);
            outputTypes.add(outputType);
            return outputType;
        }

        @Override
        public void removeOutputType(IOutputType outputType) {
            outputTypes.remove(outputType);
        }
    }

    public static class OutputType implements IOutputType {

        private final String id;
        private String[] outputNames;

        OutputType(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String[] getOutputNames() {
            return outputNames;
        }

        @Override
        public void setOutputNames(String names) {
            outputNames = names.split(";");
        }
    }
}
