/*
 * Imports Energia sketches as CCS projects and builds static library projects for the libraries
 * they use. importSketch validates a SketchImportCommand, then creates the executable master
 * project in one of two ways: with external makefiles, or with managed build options taken from
 * the board's include paths, flags, linker scripts and hex flags. The managed path then hands a
 * LibrariesImportCommand to importLibraries. importLibraries walks the include graph of the
 * libraries through collectLibraryDependencies, creates a core project and one project per
 * library, and rewrites the master project's references and options to use them.
 * preProcessSketchFiles gives .ino and .pde files a custom build step so that the primary sketch
 * yields a generated source file.
 */
package com.ti.ccstudio.energia.core.services;

import com.ti.ccstudio.energia.core.internal.EnergiaCoreInitializer;
import com.ti.ccstudio.energia.core.internal.EnergiaCoreMessages;
import com.ti.ccstudio.energia.core.internal.EnergiaCorePlugin;
import com.ti.ccstudio.energia.core.internal.EnergiaSketchNature;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.energia.core.internal.model.Sketch;
import com.ti.ccstudio.energia.core.internal.model.SketchPreprocessor;
import com.ti.ccstudio.energia.core.internal.model.SketchResource;
import com.ti.ccstudio.energia.core.internal.model.Utils;
import com.ti.ccstudio.energia.core.internal.settings.EnergiaConfigurationSettings;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.legacy.MacroContainingPath;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Service to import Energia Sketch projects.
 */
public final class SketchImporter extends ASketchService {

    /**
     * Ids and names of the CDT resource custom build step tool and its output type. Existing tools
     * and output types are matched by id plus '.' as a prefix, and new ones get that prefix
     * followed by a random number from ManagedBuildManager.
     */
    private static final String RCBS_TOOL_ID = "org.eclipse.cdt.managedbuilder.ui.rcbs"; //$NON-NLS-1$
    private static final String RCBS_TOOL_NAME = "Resource Custom Build Step"; //$NON-NLS-1$
    private static final String RCBS_OUTPUT_TYPE_ID = "org.eclipse.cdt.managedbuilder.ui.rcbs.outputtype"; //$NON-NLS-1$
    private static final String RCBS_OUTPUT_TYPE_NAME = "Resource Custom Build Step Output Type"; //$NON-NLS-1$

    /**
     * The single shared instance, since the constructor is private. Both public import methods
     * synchronize on it, so only one sketch or library import runs at a time; importSketch calling
     * importLibraries re-enters the same lock.
     */
    public static final SketchImporter INSTANCE = new SketchImporter();

    /**
     * Input to importSketch. The file and board are fixed at construction, while sketchName,
     * toolChain and toolVersion may be set before importing; validate fills in toolChain and
     * toolVersion when they are null.
     */
    public static class SketchImportCommand {

        /** The sketch file. */
        public final File sketchFile;
        /** The board. */
        public final Board board;
        /** The name to be used for creating the project. */
        public String sketchName;
        /** The tool-chain. Use null for determining the default value. */
        public ICommonTypes.ToolChain toolChain;
        /** The tool-chain version. Use null for determining the default value. */
        public Version toolVersion;

        /**
         * Built lazily by getSketch and then reused by validate and the import methods, so
         * sketchName only takes effect if it is set before the first getSketch call.
         */
        private Sketch sketch;

        /**
         * The argument must not be null, because resolveSketchFile calls isDirectory on it. A
         * sketch folder is turned into the main file inside it.
         */
        public SketchImportCommand(final File sketchFile, final Board board) {
            this.sketchFile = resolveSketchFile(sketchFile);
            this.board = board;
        }

        /**
         * When sketchName is set and differs from the file's base name, the sketch is renamed. Its
         * main file is copied as sketchName.ino into a temp folder under the plugin state
         * location, together with the original sketch's other relevant files, and the Sketch is
         * built from that copy. Example: Blink.ino with sketchName MyBlink gives temp/MyBlink.ino.
         */
        private Sketch getSketch() throws CoreException {
            if (this.sketch == null) {
                File sketchFile = this.sketchFile;
                // The default name is the file name without its extension, so Blink.ino gives
                // Blink. A null sketchName, or one equal to this default, uses the file where it
                // is.
                final String defaultSketchName = Path.fromOSString(sketchFile.getName()).removeFileExtension().toString();
                if (this.sketchName != null && !this.sketchName.equals(defaultSketchName)) {
                    // The temp folder is deleted and recreated, so each rename starts from an
                    // empty folder.
                    final File tempDirectory = EnergiaCorePlugin.getDefault().getStateLocation().append("temp").toFile(); //$NON-NLS-1$
                    ProjectCoreUtils.delete(tempDirectory);
                    tempDirectory.mkdirs();
                    sketchFile = new File(tempDirectory, this.sketchName + ".ino"); //$NON-NLS-1$
                    // A failed copy leaves no main file to build from; it is thrown, and validation
                    // reports it.
                    EFS.getStore(this.sketchFile.toURI()).copy(EFS.getStore(sketchFile.toURI()), EFS.NONE, null);
                    // The original sketch is loaded only to list its other relevant files, which
                    // replicateFile places beside the renamed copy. The main file is skipped
                    // because it was already copied under the new name.
                    final Sketch tempSketch = new Sketch(this.sketchFile, this.board);
                    for (final File relevantFile : tempSketch.getRelevantFiles()) {
                        if (relevantFile.equals(this.sketchFile)) {
                            continue;
                        }
                        tempSketch.replicateFile(relevantFile, tempDirectory);
                    }
                }
                // The result is cached, so later calls return this same Sketch.
                this.sketch = new Sketch(this.sketchName, sketchFile, this.board);
            }
            return this.sketch;
        }

        /**
         * Checks, in this order, the Energia install, the file, the board, the tool chain and the
         * project name, and returns false at the first failure. A null file or board fails without
         * a message; every other failure is reported to the callback, and any exception is
         * reported as ERROR__UNEXPECTED. Validation also fills in defaults, so it must run before
         * the import reads toolChain or toolVersion.
         */
        private boolean validate(final IServiceCallback callback) {
            try {
                final IPath energiaInstallLocation = EnergiaCoreInitializer.getEnergiaInstallLocation();
                if (energiaInstallLocation == null || !energiaInstallLocation.toFile().isDirectory()) {
                    callback.handleError(EnergiaCoreMessages.sketchImporter_msg_energiaNotRegistered, 0);
                    return false;
                }
                if (this.sketchFile == null) {
                    return false;
                }
                if (this.board == null) {
                    return false;
                }

                // The tool chain is defaulted first because the version lookup below takes it as
                // an argument.
                if (this.toolChain == null) {
                    this.toolChain = getDefaultToolChain(this.board);
                }
                if (this.toolVersion == null) {
                    this.toolVersion = getDefaultToolVersion(this.board,
                            this.toolChain,
                            energiaInstallLocation);
                    // Either a null or a Version.ZERO result is reported as no compiler for this
                    // tool chain and the board's ISA family.
                    if (this.toolVersion == null || this.toolVersion == Version.ZERO) {
                        callback.handleError(NLS.bind(EnergiaCoreMessages.sketchImporter_msg_noCompiler,
                                this.toolChain,
                                this.board.device.getISAFamily()), 0);
                        return false;
                    }
                }

                // Verify project names
                final IWorkspaceRoot wr = ResourcesPlugin.getWorkspace().getRoot();
                // Calling getSketch here already makes any rename copy, and the name checked is
                // the one the new project will get.
                final String sketchName = this.getSketch().getName();
                if (wr.getProject(sketchName).exists()) {
                    callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_projectExists,
                            sketchName), 0);
                    return false;
                }

                return true;
            } catch (final Exception x) {
                callback.handleError(x.getLocalizedMessage(), ERROR__UNEXPECTED, x);
                return false;
            }
        }

        /**
         * For a folder named X, returns X/X.ino if that file exists, otherwise X/X.pde, otherwise
         * the folder itself. A plain file is returned unchanged.
         */
        private static File resolveSketchFile(File file) {
            if (file.isDirectory()) {
                File inoFile = new File(file, file.getName() + ".ino"); //$NON-NLS-1$
                if (inoFile.isFile()) {
                    return inoFile;
                }
                File pdeFile = new File(file, file.getName() + ".pde"); //$NON-NLS-1$
                if (pdeFile.isFile()) {
                    return pdeFile;
                }
            }
            return file;
        }

    }

    /**
     * Input to importLibraries: the library folders to turn into projects and the executable
     * sketch project that should link them. validate fills in sketch, board, toolChain and
     * toolVersion.
     */
    public static class LibrariesImportCommand {

        /** The library directories. */
        public final Set<File> libraries;
        /** The master project. */
        public final IProject masterProject;
        /** The tool-chain. */
        public ICommonTypes.ToolChain toolChain;
        /** The tool-chain version. */
        public Version toolVersion;
        /** Whether or not to generate the core library. */
        public boolean generateCoreLibrary;
        /**
         * If set to TRUE the primary sketch file is left alone when the master project is adjusted.
         */
        public boolean donotModifyPrimarySketchFile;
        /**
         * If set to TRUE, no library projects were generated and all library projects are already
         * referenced, then the project is left alone.
         */
        public boolean avoidModifyingSketchProject;

        /**
         * Set by the SketchResource constructor or looked up from masterProject in validate. The
         * board comes from it.
         */
        private SketchResource sketch;
        private Board board;

        public LibrariesImportCommand(final Set<File> libraries, final SketchResource sketch) {
            this(libraries, sketch.getProject());
            this.sketch = sketch;
        }

        /**
         * A null set becomes an empty set, so libraries is never null. With no libraries, the
         * command only does something when generateCoreLibrary is set.
         */
        public LibrariesImportCommand(Set<File> libraries, final IProject masterProject) {
            if (libraries == null) {
                libraries = Collections.emptySet();
            }
            this.libraries = libraries;
            this.masterProject = masterProject;
        }

        /**
         * Passes only when the Energia install exists and masterProject is an accessible CCS
         * executable project with the sketch nature and a board that can be determined. An empty
         * request, or a null or closed project, fails without a message; the other failures are
         * reported to the callback.
         */
        private boolean validate(final IServiceCallback callback) {
            try {
                final IPath energiaInstallLocation = EnergiaCoreInitializer.getEnergiaInstallLocation();
                if (energiaInstallLocation == null || !energiaInstallLocation.toFile().isDirectory()) {
                    callback.handleError(EnergiaCoreMessages.sketchImporter_msg_energiaNotRegistered, 0);
                    return false;
                }
                // No libraries and no core library means there is nothing to create.
                if (this.libraries.isEmpty() && !this.generateCoreLibrary) {
                    return false;
                }
                if (this.masterProject == null || !this.masterProject.isAccessible()) {
                    return false;
                }
                if (!ProjectCoreUtils.isCCSProject(this.masterProject)) {
                    callback.handleError(NLS.bind(EnergiaCoreMessages.sketchImporter_msg_notEnergiaProject,
                            this.masterProject.getName()), 0);
                    return false;
                }
                if (!this.masterProject.hasNature("com.ti.ccstudio.energia.sketchNature")) { //$NON-NLS-1$
                    callback.handleError(NLS.bind(EnergiaCoreMessages.sketchImporter_msg_notEnergiaProject,
                            this.masterProject.getName()), 0);
                    return false;
                }
                // Library projects created below also get the sketch nature, but they are static
                // libraries, so this check keeps them from being used as a master project.
                if (!CTIProjectCoreUtils.getOutputType(this.masterProject).isSubTypeOf(OutputType.EXECUTABLE)) {
                    callback.handleError(NLS.bind(EnergiaCoreMessages.sketchImporter_msg_notEnergiaProject,
                            this.masterProject.getName()), 0);
                    return false;
                }

                // A sketch given to the constructor is kept. Otherwise it is looked up from the
                // project and may still be null, which ends in the board error below.
                if (this.sketch == null) {
                    this.sketch = SketchResource.getInstance(this.masterProject);
                }
                if (this.sketch != null) {
                    this.board = this.sketch.getBoard();
                }
                if (this.board == null) {
                    callback.handleError(NLS.bind(
                            EnergiaCoreMessages.sketchImporter_msg_boardNotDetermined,
                            this.masterProject.getName()), 0);
                    return false;
                }

                if (this.toolChain == null) {
                    this.toolChain = getDefaultToolChain(this.board);
                }
                if (this.toolVersion == null) {
                    this.toolVersion = getDefaultToolVersion(this.board,
                            this.toolChain,
                            energiaInstallLocation);
                    if (this.toolVersion == null || this.toolVersion == Version.ZERO) {
                        callback.handleError(NLS.bind(
                                EnergiaCoreMessages.sketchImporter_msg_noCompiler,
                                this.toolChain,
                                this.board.device.getISAFamily()), 0);
                        return false;
                    }
                }

                return true;
            } catch (final Exception x) {
                callback.handleError(x.getLocalizedMessage(), ERROR__UNEXPECTED, x);
                return false;
            }
        }
    }

    private SketchImporter() {
    }

    /**
     * Same as the three-argument form, with no progress monitor.
     */
    public IProject importSketch(final SketchImportCommand cmd, final IServiceCallback callback)
            throws CoreException {
        return this.importSketch(cmd, callback, null);
    }

    /**
     * A null callback or monitor is replaced with a no-op one. Returns null when validation fails
     * or project creation returns null; any other failure is thrown as a CoreException.
     */
    public synchronized IProject importSketch(final SketchImportCommand cmd,
            IServiceCallback callback,
            IProgressMonitor monitor)
            throws CoreException {
        if (callback == null) {
            callback = NULL_CALLBACK;
        }
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        if (!cmd.validate(callback)) {
            return null;
        }

        // The sketch decides the build style. A sketch with its own makefile gets a project
        // without generated makefiles; any other sketch gets managed build options and library
        // projects.
        if (cmd.getSketch().isExternalMakefileBased()) {
            return this.doImportSketch_externalMakefileBased(cmd, callback, monitor);
        } else {
            return this.doImportSketch_managedBuildBased(cmd, callback, monitor);
        }

    }

    /**
     * Creates the executable project with makefile generation turned off and artifact extension
     * cpp.elf, and copies the sketch's relevant files while keeping their folder layout. It then
     * adds the sketch nature, stores the board id and sets up the custom build steps. This path
     * creates no library projects.
     */
    private IProject doImportSketch_externalMakefileBased(final SketchImportCommand cmd,
            final IServiceCallback callback,
            final IProgressMonitor monitor)
            throws CoreException {

        IProject masterProject = null;
        SketchResource sketchResource = null;
        try {

            final Sketch sketch = cmd.getSketch();
            final String masterProjectName = sketch.getName();

            // Create the project
            final ProjectCreator.CCSProjectCreationCommand cmdCreate =
                    new ProjectCreator.CCSProjectCreationCommand(masterProjectName, cmd.board.device);
            cmdCreate.outputType = OutputType.EXECUTABLE.createReference();
            cmdCreate.connection = cmd.board.getDefaultConnection();
            cmdCreate.ignoreDefaultDeviceSettings = true;
            cmdCreate.autoGenerateMakefiles = false;
            cmdCreate.artifactExtension = "cpp.elf"; //$NON-NLS-1$
            cmdCreate.origin = cmd.sketchFile.getAbsolutePath();

            for (final File s : sketch.getRelevantFiles()) {
                // The target folder is the file's sketch-relative path with the file name dropped,
                // so a file at src/util.cpp goes into the project's src folder.
                cmdCreate.copyFile(s.toURI(), sketch.getRelativePath(s).removeLastSegments(1), null);
            }

            masterProject = ProjectCreator.INSTANCE.createCCSProject(cmdCreate, callback, monitor);
            if (masterProject == null) {
                return null;
            }
            EnergiaSketchNature.addSketchNature(masterProject);
            setEnergiaBoardId(masterProject, cmd.board.id);

            // Setup sketch files
            sketchResource = SketchResource.getInstance(masterProject);
            preProcessSketchFiles(sketchResource);

            return masterProject;
        } catch (final Exception x) {
            // A CoreException is rethrown as it is. Any other exception is wrapped in an error
            // status that carries its message; the other import methods end the same way.
            if (x instanceof CoreException) // do not pack if already CoreException
            {
                throw (CoreException) x;
            }

            throw new CoreException(EnergiaCorePlugin.createStatus(IStatus.ERROR,
                    0,
                    x.getMessage(),
                    x));
        }
    }

    /**
     * Builds the compiler, linker and hex option strings from the board before creating the
     * project, so they are already set when it is created. Afterwards it adds the nature, board id
     * and build steps, and finally imports the sketch's libraries along with the board's core
     * library.
     */
    private IProject doImportSketch_managedBuildBased(final SketchImportCommand cmd,
            final IServiceCallback callback,
            final IProgressMonitor monitor)
            throws CoreException {

        final IPath energiaInstallLocation = EnergiaCoreInitializer.getEnergiaInstallLocation();
        IProject masterProject = null;
        SketchResource sketchResource = null;
        try {

            final Sketch sketch = cmd.getSketch();
            final String masterProjectName = sketch.getName();

            // Setup build source options
            final StringBuilder commonCompilerBuildOptions = new StringBuilder();
            // The core include path is reversed in place before use. Paths under the Energia
            // install are rewritten relative to the ENERGIA_ROOT macro, so the options do not hold
            // the install's absolute location.
            List<IPath> includePath = cmd.board.getCoreIncludePath();
            Collections.reverse(includePath);
            for (IPath p : includePath) {
                p = toPortablePath(p, energiaInstallLocation, "ENERGIA_ROOT"); //$NON-NLS-1$
                commonCompilerBuildOptions.append(MessageFormat.format("<-I\"{0}\" ", //$NON-NLS-1$
                        p.toString()));
            }
            for (String f : cmd.board.getCompilerFlags()) {
                commonCompilerBuildOptions.append(f + ' ');
            }

            // The compiler options start as a copy of the core include and flag options, and the
            // sketch-specific entries are added after them.
            final StringBuilder compilerBuildOptions =
                    new StringBuilder(commonCompilerBuildOptions.toString());
            final StringBuilder linkerBuildOptions = new StringBuilder();
            final StringBuilder hexBuildOptions = new StringBuilder();

            // Setup sketch includes
            compilerBuildOptions.append(MessageFormat.format("-I\"{0}\" ", //$NON-NLS-1$
                    CTIProjectCoreUtils.createMacroRef("PROJECT_ROOT"))); //$NON-NLS-1$
            for (final File importedLibrary : sketch.getImportedLibraries()) {
                IPath p = Path.fromOSString(importedLibrary.getPath());
                p = toPortablePath(p, energiaInstallLocation, "ENERGIA_ROOT"); //$NON-NLS-1$
                compilerBuildOptions.append(MessageFormat.format("-I\"{0}\" ", //$NON-NLS-1$
                        p.toString()));
            }

            // Setup linker scripts
            for (IPath p : cmd.board.getLinkerScriptPaths()) {
                p = toPortablePath(p, energiaInstallLocation, "ENERGIA_ROOT"); //$NON-NLS-1$
                // The TI tool chain gets each linker script with -l, and every other tool chain
                // gets it with -T.
                if (cmd.toolChain == ICommonTypes.ToolChain.TI) {
                    linkerBuildOptions.append(MessageFormat.format("-l\"{0}\" ", //$NON-NLS-1$
                            p.toString()));
                } else {
                    linkerBuildOptions.append(MessageFormat.format("-T\"{0}\" ", //$NON-NLS-1$
                            p.toString()));
                }
            }
            for (String f : cmd.board.getLinkerFlags()) {
                linkerBuildOptions.append(f + ' ');
            }

            // Setup hex build options
            for (String f : cmd.board.getHexFlags()) {
                hexBuildOptions.append(f + ' ');
            }

            // Create the project
            final ProjectCreator.CCSProjectCreationCommand cmdCreate =
                    new ProjectCreator.CCSProjectCreationCommand(masterProjectName, cmd.board.device);
            cmdCreate.outputType = OutputType.EXECUTABLE.createReference();
            cmdCreate.connection = cmd.board.getDefaultConnection();
            cmdCreate.toolVersion = cmd.toolVersion;
            cmdCreate.ignoreDefaultDeviceSettings = true;
            cmdCreate.origin = cmd.sketchFile.getAbsolutePath();

            for (final File s : sketch.getRelevantFiles()) {
                cmdCreate.copyFile(s.toURI(),
                        sketch.getRelativePath(s).removeLastSegments(1),
                        null);
            }

            // Empty option strings are not passed to the creation command. The hex tool is enabled
            // only when the board has hex flags.
            if (compilerBuildOptions.length() != 0) {
                cmdCreate.setCompilerBuildOptions(compilerBuildOptions.toString());
            }
            if (linkerBuildOptions.length() != 0) {
                cmdCreate.setLinkerBuildOptions(linkerBuildOptions.toString());
            }
            if (hexBuildOptions.length() != 0) {
                cmdCreate.enableHexTool = true;
                cmdCreate.setHexBuildOptions(hexBuildOptions.toString());
            }

            // A null project ends the import with a null result, before any nature or library
            // work.
            masterProject = ProjectCreator.INSTANCE.createCCSProject(cmdCreate, callback, monitor);
            if (masterProject == null) {
                return null;
            }
            EnergiaSketchNature.addSketchNature(masterProject);
            setEnergiaBoardId(masterProject, cmd.board.id);

            // Setup sketch files
            sketchResource = SketchResource.getInstance(masterProject);
            preProcessSketchFiles(sketchResource);

            // Import imported libraries
            final LibrariesImportCommand cmdImportLibraries =
                    new LibrariesImportCommand(sketch.getImportedLibraries(), sketchResource);
            cmdImportLibraries.generateCoreLibrary = true;
            cmdImportLibraries.donotModifyPrimarySketchFile = true;
            this.importLibraries(cmdImportLibraries, callback, monitor);

            return masterProject;
        } catch (final Exception x) {
            if (x instanceof CoreException) // do not pack if already CoreException
            {
                throw (CoreException) x;
            }

            throw new CoreException(EnergiaCorePlugin.createStatus(IStatus.ERROR,
                    0,
                    x.getMessage(),
                    x));
        }
    }

    /**
     * Walks the project and, in each build configuration, gives every .ino and .pde file a
     * resource custom build step tool. Only the primary sketch file keeps an output type whose
     * first output name is the generated source file name; other sketch files lose all their
     * output types. Each step changes only what differs, so a second call on a project that is
     * already set up saves nothing.
     */
    public static void preProcessSketchFiles(final SketchResource sketch) throws CoreException {
        // A one-element array lets the anonymous visitor set the flag.
        final boolean[] changesMade = new boolean[1];
        sketch.getProject().accept(new IResourceProxyVisitor() {
            @Override
            public boolean visit(final IResourceProxy rp) throws CoreException {
                if (rp.getName().endsWith(".ino") || rp.getName().endsWith(".pde")) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    final IFile inoFile = (IFile) rp.requestResource();

                    // Handle each configuration
                    for (final IConfiguration configuration :
                            CTIProjectCoreUtils.getManagedProject(sketch.getProject())
                                    .getConfigurations()) {
                        // Create the resource info if needed
                        IFileInfo fileInfo = null;
                        // Only file-level info for this exact file is reused; anything else leads
                        // to a new file info for it.
                        IResourceInfo resourceInfo =
                                configuration.getResourceInfo(inoFile.getProjectRelativePath(),
                                        true);
                        if (resourceInfo instanceof IFileInfo) {
                            fileInfo = (IFileInfo) resourceInfo;
                        } else {
                            fileInfo = configuration.createFileInfo(inoFile.getProjectRelativePath());
                            changesMade[0] = true;
                        }

                        // Make sure the custom build step applies to the ino file
                        if (fileInfo.getRcbsApplicability() != 1) {
                            fileInfo.setRcbsApplicability(1);
                            changesMade[0] = true;
                        }

                        // Find the RCBS tool
                        ITool rcbsTool = null;
                        for (final ITool tool : fileInfo.getTools()) {
                            if (tool.getId().startsWith(RCBS_TOOL_ID + '.')) {
                                rcbsTool = tool;
                                break;
                            }
                        }
                        if (rcbsTool == null) {
                            rcbsTool = fileInfo.createTool(null,
                                    RCBS_TOOL_ID + '.' + ManagedBuildManager.getRandomNumber(),
                                    RCBS_TOOL_NAME,
                                    false);
                            changesMade[0] = true;
                        }

                        // Setup the RCBS tool - make sure it is a custom build step
                        if (!rcbsTool.getCustomBuildStep()) {
                            rcbsTool.setCustomBuildStep(true);
                            changesMade[0] = true;
                        }

                        // Setup the output type of the RCBS tool
                        if (inoFile.equals(sketch.getPrimaryResource())) {
                            IOutputType rcbsToolOutputType = null;
                            for (final IOutputType outputType : rcbsTool.getOutputTypes()) {
                                if (outputType.getId().startsWith(RCBS_OUTPUT_TYPE_ID + '.')) {
                                    rcbsToolOutputType = outputType;
                                    break;
                                }
                            }
                            if (rcbsToolOutputType == null) {
                                rcbsToolOutputType = rcbsTool.createOutputType(null,
                                        RCBS_OUTPUT_TYPE_ID + '.' + ManagedBuildManager.getRandomNumber(),
                                        RCBS_OUTPUT_TYPE_NAME,
                                        false);
                                changesMade[0] = true;
                            }

                            // Create main output name
                            final String[] outputNames = rcbsToolOutputType.getOutputNames();
                            if (outputNames == null || outputNames.length == 0
                                    || !sketch.getGeneratedSourceFileName().equals(outputNames[0])) {
                                rcbsToolOutputType.setOutputNames(sketch.getGeneratedSourceFileName());
                                changesMade[0] = true;
                            }

                        } else {
                            // Secondary sketch files keep the custom step but produce no output.
                            // Output types are removed while iterating over a list view of the
                            // array.
                            final IOutputType[] outputTypes = rcbsTool.getOutputTypes();
                            if (outputTypes != null && outputTypes.length != 0) {
                                for (final IOutputType outputType : Arrays.asList(outputTypes)) {
                                    rcbsTool.removeOutputType(outputType);
                                }
                                changesMade[0] = true;
                            }
                        }
                    } // for each configuration
                }

                // Descends only into the project and into folders whose name does not start with a
                // dot, so .settings is skipped. Files return false because they have no children.
                return rp.getType() == IResource.FOLDER || rp.getType() == IResource.PROJECT
                        ? !rp.getName().startsWith(".") : false; //$NON-NLS-1$
            }
        }, IResource.NONE);

        // Core settings are refreshed and build info is saved once, after the whole walk, and only
        // if some configuration changed.
        if (changesMade[0]) {
            ManagedBuildManager.updateCoreSettings(sketch.getProject());
            ManagedBuildManager.saveBuildInfo(sketch.getProject(), true);
        }
    }

    /**
     * Same as the three-argument form, with no progress monitor.
     */
    public void importLibraries(final LibrariesImportCommand cmd, final IServiceCallback callback)
            throws CoreException {
        this.importLibraries(cmd, callback, null);
    }

    /**
     * After validation, a sketch with its own makefile only gets include lines in its primary
     * file. Any other sketch gets a project for each requested library and each library they
     * reach, plus the core project, and the master project's references, include paths and linker
     * options are updated. A library project whose name already exists is reused and not rebuilt.
     */
    public synchronized void importLibraries(final LibrariesImportCommand cmd,
            IServiceCallback callback,
            IProgressMonitor monitor)
            throws CoreException {
        if (callback == null) {
            callback = NULL_CALLBACK;
        }
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        if (!cmd.validate(callback)) {
            return;
        }

        try {

            if (cmd.sketch.isExternalMakefileBased()) {
                addLibraryIncludesIntoPrimarySketchFile(cmd.libraries, cmd.sketch);
                return;
            }

            final IPath energiaInstallLocation = EnergiaCoreInitializer.getEnergiaInstallLocation();

            final Map<File, Set<File>> libraryDependencies = new HashMap<File, Set<File>>();
            // allLibraries holds the requested libraries and every library they reach, with
            // dependencies placed before their users. libraryDependencies is filled in for the
            // include path step below.
            final Set<File> allLibraries = collectLibraryDependencies(cmd.libraries,
                    libraryDependencies,
                    cmd.board);

            final Set<String> libraryProjectNames = new LinkedHashSet<String>();
            final StringBuilder commonCompilerBuildOptions = new StringBuilder();
            // Library projects compile with the same core include path and compiler flags as the
            // sketch project.
            List<IPath> includePath = cmd.board.getCoreIncludePath();
            Collections.reverse(includePath);
            for (IPath p : includePath) {
                p = toPortablePath(p, energiaInstallLocation, "ENERGIA_ROOT"); //$NON-NLS-1$
                commonCompilerBuildOptions.append(MessageFormat.format("<-I\"{0}\" ", //$NON-NLS-1$
                        p.toString()));
            }
            for (String f : cmd.board.getCompilerFlags()) {
                commonCompilerBuildOptions.append(f + ' ');
            }

            boolean anyLibrariesGenerated = false;

            // Generate the core library
            if (cmd.generateCoreLibrary) {
                // Project names are the board id plus a suffix: board id B gives B_core, and a
                // library folder named Wire gives B_Wire.
                String libraryProjectName = cmd.board.id + "_core"; //$NON-NLS-1$
                // The name is recorded even when the project already exists, so the master project
                // still references and links it.
                libraryProjectNames.add(libraryProjectName);
                if (!ResourcesPlugin.getWorkspace().getRoot().getProject(libraryProjectName).exists()) {
                    final ProjectCreator.CCSProjectCreationCommand cmdCreate =
                            new ProjectCreator.CCSProjectCreationCommand(libraryProjectName, cmd.board.device);
                    cmdCreate.outputType = OutputType.STATIC_LIBRARY.createReference();
                    cmdCreate.toolVersion = cmd.toolVersion;
                    cmdCreate.ignoreDefaultDeviceSettings = true;

                    // Core sources are linked rather than copied, and locations under the Energia
                    // install are written relative to ENERGIA_ROOT.
                    for (final File s : cmd.board.getCoreLibrarySources()) {
                        cmdCreate.linkFile(toPortableURI(s.toURI(),
                                energiaInstallLocation,
                                "ENERGIA_ROOT"), //$NON-NLS-1$
                                null,
                                null);
                    }

                    if (commonCompilerBuildOptions.length() != 0) {
                        cmdCreate.setCompilerBuildOptions(commonCompilerBuildOptions.toString());
                    }

                    final IProject libProject =
                            ProjectCreator.INSTANCE.createCCSProject(cmdCreate, callback, monitor);
                    if (libProject != null) {
                        EnergiaSketchNature.addSketchNature(libProject);
                        setEnergiaBoardId(libProject, cmd.board.id);
                        anyLibrariesGenerated = true;
                    }
                }
            } else {
                // Even without generation, the core project name is still referenced and linked,
                // whether or not that project exists.
                libraryProjectNames.add(cmd.board.id + "_core"); //$NON-NLS-1$
            }

            // Generate the libraries
            for (final File importedLibrary : allLibraries) {
                // The name depends only on the board and the library folder's name, so two library
                // folders with the same name share one project.
                String libraryProjectName = cmd.board.id + '_' + importedLibrary.getName();
                libraryProjectNames.add(libraryProjectName);
                if (!ResourcesPlugin.getWorkspace().getRoot().getProject(libraryProjectName).exists()) {
                    final StringBuilder compilerBuildOptions =
                            new StringBuilder(commonCompilerBuildOptions.toString());

                    // Dependency include paths come first, including transitive ones, followed by
                    // the library's own folder and its utility subfolder.
                    addReferencedLibrariesToIncludePath(importedLibrary,
                            libraryDependencies,
                            compilerBuildOptions,
                            energiaInstallLocation);

                    // Add local include path
                    IPath p = Path.fromOSString(importedLibrary.getPath());
                    p = toPortablePath(p, energiaInstallLocation, "ENERGIA_ROOT"); //$NON-NLS-1$
                    compilerBuildOptions.append(MessageFormat.format("-I\"{0}\" ", //$NON-NLS-1$
                            p.toString()));
                    compilerBuildOptions.append(MessageFormat.format("-I\"{0}\" ", //$NON-NLS-1$
                            p.append("utility").toString())); //$NON-NLS-1$

                    final ProjectCreator.CCSProjectCreationCommand cmdCreate =
                            new ProjectCreator.CCSProjectCreationCommand(libraryProjectName, cmd.board.device);
                    cmdCreate.outputType = OutputType.STATIC_LIBRARY.createReference();
                    cmdCreate.toolVersion = cmd.toolVersion;
                    cmdCreate.ignoreDefaultDeviceSettings = true;

                    // Top-level sources are linked at the project root and utility sources under a
                    // utility folder, matching the library's layout.
                    for (final File s : EnergiaProjectUtils.getSourceFiles(importedLibrary, false)) {
                        cmdCreate.linkFile(toPortableURI(s.toURI(),
                                energiaInstallLocation,
                                "ENERGIA_ROOT"), //$NON-NLS-1$
                                null,
                                null);
                    }

                    // Create utility/* directory in the library
                    for (final File s : EnergiaProjectUtils.getSourceFiles(new File(importedLibrary,
                            "utility"), false)) //$NON-NLS-1$
                    {
                        cmdCreate.linkFile(toPortableURI(s.toURI(),
                                energiaInstallLocation,
                                "ENERGIA_ROOT"), //$NON-NLS-1$
                                Path.fromOSString("utility"), //$NON-NLS-1$
                                null);
                    }

                    if (compilerBuildOptions.length() != 0) {
                        cmdCreate.setCompilerBuildOptions(compilerBuildOptions.toString());
                    }

                    final IProject libProject = ProjectCreator.INSTANCE.createCCSProject(cmdCreate,
                            callback,
                            monitor);
                    if (libProject != null) {
                        EnergiaSketchNature.addSketchNature(libProject);
                        setEnergiaBoardId(libProject, cmd.board.id);
                        anyLibrariesGenerated = true;
                    }
                }
            }

            // With avoidModifyingSketchProject set, the master project is left alone only when no
            // library project was created and the master project already references every needed
            // project name.
            boolean adjustMasterProject = true;
            if (cmd.avoidModifyingSketchProject && !anyLibrariesGenerated) {
                final Set<String> currentReferencedProjectNames = new LinkedHashSet<String>();
                for (final IProject referencedProject : cmd.masterProject.getReferencedProjects()) {
                    currentReferencedProjectNames.add(referencedProject.getName());
                }
                if (currentReferencedProjectNames.containsAll(libraryProjectNames)) {
                    adjustMasterProject = false;
                }
            }

            if (adjustMasterProject) {
                final StringBuilder compilerBuildOptions =
                        new StringBuilder(commonCompilerBuildOptions.toString());
                final StringBuilder linkerBuildOptions = new StringBuilder();

                // The master project includes every library folder, transitive ones too. Its
                // linker options name each library project and that project's per-configuration
                // output folder.
                for (final File importedLibrary : allLibraries) {
                    IPath p = Path.fromOSString(importedLibrary.getPath());
                    p = toPortablePath(p, energiaInstallLocation, "ENERGIA_ROOT"); //$NON-NLS-1$
                    compilerBuildOptions.append(MessageFormat.format("-I\"{0}\" ", //$NON-NLS-1$
                            p.toString()));
                }

                for (final String libraryProjectName : libraryProjectNames) {
                    // The single quotes in MessageFormat keep the ${...} braces literal, so
                    // project B_core gives -L"${workspace_loc:/B_core}/${ConfigName}" for the
                    // build to resolve. TI links B_core.lib and uses -i instead of -L.
                    if (cmd.toolChain == ICommonTypes.ToolChain.TI) {
                        linkerBuildOptions.append(MessageFormat.format("<-l\"{0}\" ", //$NON-NLS-1$
                                libraryProjectName + ".lib")); //$NON-NLS-1$
                        linkerBuildOptions.append(MessageFormat.format("-i\"'${workspace_loc:/'{0}'}/${ConfigName}'\" ", //$NON-NLS-1$
                                libraryProjectName));
                    } else {
                        linkerBuildOptions.append(MessageFormat.format("<-l\"{0}\" ", //$NON-NLS-1$
                                libraryProjectName));
                        linkerBuildOptions.append(MessageFormat.format("-L\"'${workspace_loc:/'{0}'}/${ConfigName}'\" ", //$NON-NLS-1$
                                libraryProjectName));
                    }
                }

                // Modify the master project
                final ProjectModifier.CCSProjectModificationCommand cmdModify =
                        new ProjectModifier.CCSProjectModificationCommand(cmd.masterProject);
                // The references follow LinkedHashSet insertion order: the core project first,
                // then the libraries in collection order.
                cmdModify.referencedProjectNames = libraryProjectNames;
                if (compilerBuildOptions.length() != 0) {
                    cmdModify.setCompilerBuildOptions(compilerBuildOptions.toString());
                }
                if (linkerBuildOptions.length() != 0) {
                    cmdModify.setLinkerBuildOptions(linkerBuildOptions.toString());
                }

                ProjectModifier.INSTANCE.modifyCCSProject(cmdModify, callback, monitor);
                // Include lines are added only for the libraries that were requested, not for the
                // transitive ones.
                if (!cmd.donotModifyPrimarySketchFile) {
                    addLibraryIncludesIntoPrimarySketchFile(cmd.libraries, cmd.sketch);
                }
            }
        } catch (final Exception x) {
            if (x instanceof CoreException) // do not pack if already CoreException
            {
                throw (CoreException) x;
            }

            throw new CoreException(EnergiaCorePlugin.createStatus(IStatus.ERROR,
                    0,
                    x.getMessage(),
                    x));
        }
    }

    /**
     * Loads the primary sketch file and collects the header names that the board's target reports
     * for each library, skipping null results. It merges them in with
     * SketchPreprocessor.addIncludes, writes the file back and refreshes it so the workspace sees
     * the new content. Does nothing when the board or primary file is missing or the file is
     * inaccessible.
     */
    private static void addLibraryIncludesIntoPrimarySketchFile(final Set<File> libraries,
            final SketchResource sketch)
            throws CoreException {

        final Board board = sketch.getBoard();
        final IFile sketchFile = sketch.getPrimaryResource();
        if (board == null || sketchFile == null || !sketchFile.isAccessible()) {
            return;
        }

        String program = Utils.loadFile(sketchFile.getLocation().toFile());
        final Set<String> newIncludes = new LinkedHashSet<String>();
        for (final File library : libraries) {
            final Set<String> libraryIncludes = board.target.getImports(library);
            if (libraryIncludes != null) {
                newIncludes.addAll(libraryIncludes);
            }
        }

        program = SketchPreprocessor.addIncludes(program, newIncludes);

        Utils.saveFile(program, sketchFile.getLocation().toFile());
        sketchFile.refreshLocal(IResource.DEPTH_ZERO, null);
    }

    private static void addReferencedLibrariesToIncludePath(final File library,
            final Map<File, Set<File>> libraryDependencies,
            final StringBuilder out_compilerBuildOptions,
            final IPath energiaInstallLocation) {

        // This throws NullPointerException if the library has no entry in the map. Every library
        // returned by collectLibraryDependencies gets an entry, including empty ones, so only
        // libraries from that result may be passed. The recursion puts transitive dependencies
        // first. While they are added the library's entry stands empty, so a dependency that
        // includes it back ends there; the entry is put back after.
        final Set<File> referencedLibraries = libraryDependencies.put(library, Collections.<File>emptySet());
        for (final File referencedLibrary : referencedLibraries) {
            addReferencedLibrariesToIncludePath(referencedLibrary,
                    libraryDependencies,
                    out_compilerBuildOptions,
                    energiaInstallLocation);

            IPath p = Path.fromOSString(referencedLibrary.getPath());
            p = toPortablePath(p, energiaInstallLocation, "ENERGIA_ROOT"); //$NON-NLS-1$
            out_compilerBuildOptions.append(MessageFormat.format("-I\"{0}\" ", //$NON-NLS-1$
                    p.toString()));
        }
        libraryDependencies.put(library, referencedLibraries);
    }

    /**
     * Each pass scans the given libraries' headers, utility headers and sources for includes, maps
     * the non-local ones to other libraries through the board's target, records them in
     * out_dependencies, and recurses on the libraries newly found. Example: for input A, B where A
     * includes C, the list B, A becomes B, A, C and is reversed to C, A, B, so dependencies come
     * before their users and the requested order is kept.
     */
    private static Set<File> collectLibraryDependencies(final Set<File> libraries,
            final Map<File, Set<File>> out_dependencies,
            final Board board) {

        // The input is copied and then reversed, so that after dependencies are appended and the
        // list is reversed back, they come first.
        final List<File> libraries_list = new LinkedList<File>(libraries);
        Collections.reverse(libraries_list);

        Set<File> additionalLibraries = new LinkedHashSet<File>();
        for (final File library : libraries_list) {
            // A library whose entries already show it depending on itself is not scanned again, so
            // libraries that include each other end the recursion.
            if (out_dependencies.containsKey(library) && dependsOnItself(library, out_dependencies)) {
                continue;
            }
            Set<File> referencedLibraries = new LinkedHashSet<File>();

            final File utilityDir = new File(library, "utility"); //$NON-NLS-1$
            final Set<String> includeFileNames =
                    new LinkedHashSet<String>(board.target.getImports(library));
            if (utilityDir.isDirectory()) {
                for (final String utilityHeaderFileName : Utils.getHeaderFileNames(utilityDir)) {
                    includeFileNames.add("utility/" + utilityHeaderFileName); //$NON-NLS-1$
                }
            }

            for (final String includeFileName : includeFileNames) {
                File includeFile = new File(library, includeFileName);
                if (!includeFile.isFile()) {
                    continue;
                }

                // An empty header is resolved by its own include name through the board's target
                // instead of by its contents.
                if (includeFile.length() == 0) {
                    final File referencedLibrary = board.target.getImportedLibrary(includeFileName);
                    if (referencedLibrary != null && referencedLibrary != library) {
                        referencedLibraries.add(referencedLibrary);
                        additionalLibraries.add(referencedLibrary);
                    }
                    continue;
                }

                // An include that names a file beside the including file or under the library root
                // stays local; any other include is looked up as a library.
                for (final String nestedInclude : SketchPreprocessor.findIncludes(Utils.loadFile(includeFile))) {
                    if (isLocalToLibrary(nestedInclude, library, includeFile)) {
                        continue;
                    }

                    final File referencedLibrary = board.target.getImportedLibrary(nestedInclude);
                    if (referencedLibrary != null && referencedLibrary != library) {
                        referencedLibraries.add(referencedLibrary);
                        additionalLibraries.add(referencedLibrary);
                    }
                }
            }

            // Source files are scanned like headers, without the empty-file case, so includes that
            // appear only in implementation files also create dependencies.
            final Set<String> sourceFileNames =
                    new LinkedHashSet<String>(board.target.getSources(library));
            if (utilityDir.isDirectory()) {
                for (final String utilitySourceFileName : Utils.getSourceFileNames(utilityDir)) {
                    sourceFileNames.add("utility/" + utilitySourceFileName); //$NON-NLS-1$
                }
            }
            for (final String sourceFileName : sourceFileNames) {
                File sourceFile = new File(library, sourceFileName);
                if (!sourceFile.isFile()) {
                    continue;
                }
                for (final String nestedInclude : SketchPreprocessor.findIncludes(Utils.loadFile(sourceFile))) {
                    if (isLocalToLibrary(nestedInclude, library, sourceFile)) {
                        continue;
                    }

                    final File referencedLibrary = board.target.getImportedLibrary(nestedInclude);
                    if (referencedLibrary != null && referencedLibrary != library) {
                        referencedLibraries.add(referencedLibrary);
                        additionalLibraries.add(referencedLibrary);
                    }
                }
            }

            // The entry is replaced each time this library is scanned.
            out_dependencies.put(library, referencedLibraries);
        }

        // Only the libraries found in this pass go into the recursion, which fills their
        // dependency entries too. The recursion ends when a pass finds no new library. A library
        // already handled can be collected again on a later pass and get its entry overwritten
        // with the same result, unless it depends on itself.
        if (!additionalLibraries.isEmpty()) {
            additionalLibraries = collectLibraryDependencies(additionalLibraries,
                    out_dependencies,
                    board);
            libraries_list.addAll(additionalLibraries);
        }

        Collections.reverse(libraries_list);
        return new LinkedHashSet<File>(libraries_list);
    }

    /**
     * Whether the library is among its own dependencies, through the entries collected so far.
     */
    private static boolean dependsOnItself(final File library, final Map<File, Set<File>> dependencies) {
        // Breadth-first walk over the recorded entries, in which reached expands each library only
        // once, so cycles that do not pass through this library still end. Libraries without an
        // entry are not expanded. Example: A→B, B→A gives true for A, while A→B, B→B gives false
        // for A.
        final Set<File> reached = new LinkedHashSet<File>();
        final List<File> pending = new LinkedList<File>(dependencies.get(library));
        while (!pending.isEmpty()) {
            final File next = pending.remove(0);
            if (next.equals(library)) {
                return true;
            }
            if (reached.add(next) && dependencies.containsKey(next)) {
                pending.addAll(dependencies.get(next));
            }
        }
        return false;
    }

    /**
     * An include counts as local when it names an existing file relative to the including file's
     * folder or to the library root; for example, utility/x.h written in the library's top-level
     * header is found under the root.
     */
    private static boolean isLocalToLibrary(final String includeStatement,
            final File library,
            final File referringFile) {
        // Relative to the including file's directory
        if (new File(referringFile.getParentFile(), includeStatement).isFile()) {
            return true;
        }
        // Relative to the library root
        if (new File(library, includeStatement).isFile()) {
            return true;
        }

        return false;
    }

    /**
     * Relative paths and absolute paths outside root are returned unchanged. An absolute path
     * under root becomes the macro reference followed by the remainder: with root /opt/e, the path
     * /opt/e/hw/core gives the macro reference plus hw/core.
     */
    private static IPath toPortablePath(IPath p, final IPath root, final String macro) {
        if (!p.isAbsolute()) {
            return p;
        }
        if (root.isPrefixOf(p)) {
            p = new MacroContainingPath(CTIProjectCoreUtils.createMacroRef(macro))
                    .append(p.makeRelativeTo(root));
        }
        return p;
    }

    /**
     * Returns relative URIs unchanged. An absolute URI under root becomes the path variable name,
     * a slash and the relative part, converted through asURI; with root file:/e/ and
     * file:/e/core/main.cpp this gives ENERGIA_ROOT/core/main.cpp.
     */
    private static URI toPortableURI(URI uri, final IPath root, final String pathVariable) {
        if (!uri.isAbsolute()) {
            return uri;
        }

        final URI rootURI = CTIProjectCoreUtils.asURI(root);
        // Only a URI under the root relativizes to a relative one; a sibling folder whose name
        // begins with the root's name stays absolute.
        final URI relativeURI = rootURI.relativize(uri);
        if (!relativeURI.isAbsolute()) {
            uri = CTIProjectCoreUtils
                    .asURI(pathVariable + '/' + relativeURI.toString());
        }

        return uri;
    }

    /**
     * Writes the board id into every build configuration of the project and then saves the build
     * info once. A project without managed build info is skipped.
     */
    private static void setEnergiaBoardId(final IProject project, final String boardId) {
        final IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
        if (mProject == null) {
            return;
        }
        for (final IConfiguration configuration : mProject.getConfigurations()) {
            final EnergiaConfigurationSettings settings =
                    new EnergiaConfigurationSettings(configuration);
            settings.setBoardId(boardId);
        }
        CTIProjectCoreUtils.saveBuildInfo(project);
    }

}
