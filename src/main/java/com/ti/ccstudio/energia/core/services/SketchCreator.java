package com.ti.ccstudio.energia.core.services;

import com.ti.ccstudio.energia.core.internal.EnergiaCoreInitializer;
import com.ti.ccstudio.energia.core.internal.EnergiaCoreMessages;
import com.ti.ccstudio.energia.core.internal.EnergiaCorePlugin;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.services.IServiceCallback;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Singleton/Service to create a new sketch project.
 *
 */
public final class SketchCreator extends ASketchService {

    /**
     * The create command object.
     *
     */
    public static class SketchCreateCommand {

        // Mandatory parameters
        public final String sketchName;
        /**
         * Required; validate fails without it, and the default toolchain and tool version derive
         * from this board.
         */
        public final Board board;

        // Optional parameters
        public ICommonTypes.ToolChain toolChain;
        /**
         * When left null, validate fills in the default for the board and the toolchain.
         */
        public Version toolVersion;

        /**
         * Constructor for create command object.
         *
         * @param sketchName
         *            the sketch name
         * @param board
         *            the board
         */
        public SketchCreateCommand(String sketchName, Board board) {
            this.sketchName = sketchName;
            this.board = board;
        }

        /**
         * Validate.
         *
         * @param callback
         *            the callback
         * @return true, if successful
         */
        private boolean validate(IServiceCallback callback) {
            try {
                IPath energiaInstallLocation = EnergiaCoreInitializer
                        .getEnergiaInstallLocation();
                // The install location is needed to pick the tool version, so a missing or
                // non-directory path stops creation.
                if (energiaInstallLocation == null
                        || !energiaInstallLocation.toFile().isDirectory()) {
                    callback.handleError(
                            EnergiaCoreMessages.sketchImporter_msg_energiaNotRegistered,
                            0);
                    return false;
                }

                // A missing name or board returns false without calling the callback, so the
                // caller gets no error message.
                if (this.sketchName == null) {
                    return false;
                }

                if (this.board == null) {
                    return false;
                }

                // Default toolchain
                if (this.toolChain == null) {
                    // The toolchain must be set before the tool version, which is looked up for
                    // that toolchain.
                    this.toolChain = getDefaultToolChain(this.board);
                }

                // Default tool version; fails if no matching compiler is
                // available.
                if (this.toolVersion == null) {
                    this.toolVersion = getDefaultToolVersion(this.board,
                            this.toolChain, energiaInstallLocation);
                    // Both null and Version.ZERO mean no compiler is available for this toolchain
                    // and device family.
                    if (this.toolVersion == null
                            || this.toolVersion == Version.ZERO) {
                        callback.handleError(
                                NLS.bind(
                                        EnergiaCoreMessages.sketchImporter_msg_noCompiler,
                                        this.toolChain,
                                        this.board.device.getISAFamily()),
                                0);
                        return false;
                    }
                }

                // Check that project name is available
                IWorkspaceRoot wr = ResourcesPlugin.getWorkspace().getRoot();
                // An existing project with the same name fails validation rather than being
                // replaced.
                if (wr.getProject(this.sketchName).exists()) {
                    callback.handleError(
                            NLS.bind(
                                    ProjectCoreMessages.projectImporter_msg_projectExists,
                                    this.sketchName),
                            0);
                    return false;
                }

                return true;
            } catch (Exception x) {
                // Any unexpected failure is reported with ERROR__UNEXPECTED and the exception as
                // the single argument, which NULL_CALLBACK logs with its trace.
                callback.handleError(x.getLocalizedMessage(),
                        ERROR__UNEXPECTED, x);
                return false;
            }
        }
    }

    /**
     * The instance.
     */
    public static final SketchCreator INSTANCE = new SketchCreator();

    /**
     * Private constructor.
     */
    private SketchCreator() {
        // Define singleton behavior
    }

    /**
     * Create a new project workflow w/o progress monitor.
     *
     * @param cmd
     *            the command object.
     * @param callback
     *            the callback - may be null
     * @return the sketch project if creation successful otherwise null.
     * @throws CoreException
     *             on a severe error (not to be confused with a checked error
     *             reported via the callback).
     */
    public IProject createSketch(SketchCreateCommand cmd,
            IServiceCallback callback) throws CoreException {
        return createSketch(cmd, callback, null);
    }

    /**
     * Create a new sketch workflow.
     *
     * @param cmd
     *            the command object.
     * @param callback
     *            the callback - may be null
     * @param monitor
     *            the progress monitor - may be null
     * @return the new sketch project if creation successful otherwise null.
     * @throws CoreException
     *             on a severe error (not to be confused with a checked error
     *             reported via the callback).
     */
    public synchronized IProject createSketch(SketchCreateCommand cmd,
            IServiceCallback callback, IProgressMonitor monitor)
            throws CoreException {
        // Ensure callback isn't NULL
        if (callback == null) {
            // Callers may pass null; errors then go only to the log.
            callback = NULL_CALLBACK;
        }

        // Ensure monitor isn't NULL
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        // validate may fill in cmd.toolChain and cmd.toolVersion, so the command is changed even
        // when creation fails later.
        if (!cmd.validate(callback)) {
            return null;
        }

        IProject project = null;
        try {
            // Start with an empty temporary directory
            File tempDir = EnergiaCorePlugin.getDefault().getStateLocation()
                    .append("temp") //$NON-NLS-1$
                    .toFile();
            // The temp folder is shared by every call; deleting it first drops files left by
            // earlier runs, and the method is synchronized so two calls cannot share it at once.
            ProjectCoreUtils.delete(tempDir);
            tempDir.mkdirs();

            // Plug-in "templates" folder containing template sketch file
            URL url = EnergiaCorePlugin.getDefault().getBundle().getEntry(
                    "templates/blank.ino"); //$NON-NLS-1$
            // Bundle entries may be inside a jar; toFileURL gives a real file path that EFS can
            // copy from.
            URL urlResolved = FileLocator.toFileURL(url);
            File sketchTemplate = Path.fromOSString(urlResolved.getPath())
                    .toFile();

            // Use Eclipse file utils to copy the sketch template file to the
            // local temp directory under the desired sketch name
            File sketch = new File(tempDir, cmd.sketchName + ".ino"); //$NON-NLS-1$
            // The copy is named after the sketch, so the import sees a file whose name matches the
            // new project name.
            EFS.getStore(sketchTemplate.toURI()).copy(
                    EFS.getStore(sketch.toURI()), EFS.NONE, null);

            // Now create a project based on the temporary sketch
            SketchImporter.SketchImportCommand cmdImport = new SketchImporter.SketchImportCommand(
                    sketch, cmd.board);
            cmdImport.toolChain = cmd.toolChain;
            cmdImport.toolVersion = cmd.toolVersion;

            // The import does the actual project creation and reports its own errors through the
            // same callback; null is returned if it fails.
            project = SketchImporter.INSTANCE.importSketch(cmdImport, callback,
                    monitor);
        } catch (IOException iox) {
            // Template lookup and file problems come back as IOException and are turned into a
            // CoreException for the caller.
            throw new CoreException(EnergiaCorePlugin.createStatus(
                    IStatus.ERROR, IStatus.OK, iox.getMessage(), iox));
        }

        return project;
    }

}
