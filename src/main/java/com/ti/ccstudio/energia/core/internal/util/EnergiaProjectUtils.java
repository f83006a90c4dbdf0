package com.ti.ccstudio.energia.core.internal.util;

import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.energia.core.internal.settings.EnergiaConfigurationSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * Static helpers for Energia sketch and library projects; every check returns false rather than
 * throwing when the project is not a CCS project or cannot be read.
 */
public abstract class EnergiaProjectUtils extends ProjectCoreUtils {
    /**
     * Checks if the specified CDT project is an Energia Project
     *
     * @param project
     *            a CDT project
     * @return true if the project is a Energia Project, false otherwise.
     */
    public static boolean isEnergiaSketchProject(IProject project) {
        boolean result = false;

        // Both project kinds carry the same sketch nature; only the output type separates a sketch
        // (executable) from a library (static library).
        if (isCCSProject(project)) {
            try {
                if (project
                        .hasNature("com.ti.ccstudio.energia.sketchNature")) { //$NON-NLS-1$
                    OutputTypeReference outputType = getOutputType(project);
                    if (outputType != null) {
                        result = outputType.isSubTypeOf(OutputType.EXECUTABLE);
                    }
                }
            } catch (CoreException x) {
                // A closed or missing project makes hasNature throw; it is treated as not an
                // Energia project.
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks if the specified CDT project is an Energia Project built with
     * external build tool.
     *
     * @param project
     *            a CDT project
     * @return true if the project is a Energia Project, false otherwise.
     */
    public static boolean isEnergiaSketchProject_externalMakefileBased(
            IProject project) {
        boolean result = false;
        // Needs a valid sketch project and a board in the active configuration; with either
        // missing the answer is false.
        if (isEnergiaSketchProject(project)) {
            Board board = getBoard(project);
            if (board != null) {
                result = board.target.requiresExternalMakefileBasedBuild();
            }
        }

        return result;
    }

    /**
     * Checks if the specified CDT project is an Energia Library Project.
     *
     * @param project
     *            a CDT project
     * @return true if the project is a Energia Library Project, false otherwise.
     */
    public static boolean isEnergiaLibraryProject(IProject project) {
        boolean result = false;

        // Same nature as a sketch project; the static library output type is what marks a library.
        if (isCCSProject(project)) {
            try {
                if (project
                        .hasNature("com.ti.ccstudio.energia.sketchNature")) { //$NON-NLS-1$
                    OutputTypeReference outputType = getOutputType(project);
                    if (outputType != null) {
                        result = outputType
                                .isSubTypeOf(OutputType.STATIC_LIBRARY);
                    }
                }
            } catch (CoreException x) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Get the board associated with the specified Energia Sketch project's active
     * build configuration
     *
     * @param project
     *            an Energia Sketch Project
     * @return the board associated with the specified Energia Sketch project's
     *         active build configuration or null if none.
     */
    public static Board getBoard(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        // Without an active build configuration there is no board to read.
        if (configuration == null) {
            return null;
        }

        EnergiaConfigurationSettings settings = new EnergiaConfigurationSettings(
                configuration);

        return settings.getBoard();
    }

    /**
     * Finds the Energia sketch file in a project Returns the file whose name
     * matches that of the project.
     *
     * @param project
     *            an Energia sketch Project
     * @return a reference to the sketch file or null if not found
     */
    public static IFile findPrimarySketchFile(IProject project) {

        // Check for file with same name as project, with ".ino" or
        // ".pde" extension or with a ".cpp" extension
        IResource rc = project.findMember(project.getName() + ".ino"); //$NON-NLS-1$
        // Lookup order is .ino, then .pde, then .cpp, so a project with both Foo.ino and Foo.cpp
        // yields Foo.ino.
        if (rc instanceof IFile) {
            return (IFile) rc;
        }
        rc = project.findMember(project.getName() + ".pde"); //$NON-NLS-1$
        if (rc instanceof IFile) {
            return (IFile) rc;
        }
        rc = project.findMember(project.getName() + ".cpp"); //$NON-NLS-1$
        if (rc instanceof IFile) {
            return (IFile) rc;
        }

        // No exact match. Check for some other ".ino", or ".pde" extension.
        final IFile[] firstSketchFile = new IFile[1];
        try {
            project.accept(new IResourceProxyVisitor() {
                @Override
                public boolean visit(IResourceProxy rp) throws CoreException {
                    // The first .ino or .pde found in visit order wins; once found, nothing else
                    // is visited further.
                    if (firstSketchFile[0] != null) {
                        return false;
                    }
                    if (rp.getName().endsWith(".ino") //$NON-NLS-1$
                            || rp.getName().endsWith(".pde")) { //$NON-NLS-1$
                        firstSketchFile[0] = (IFile) rp.requestResource();
                        return false; // stop searching
                    } else if ((rp.getType() == IResource.FOLDER)
                            || (rp.getType() == IResource.PROJECT)) {
                        // keep looking but don't visit folders that
                        // start with '.'
                        return !rp.getName().startsWith(".");
                    } else {
                        // Files that are not sketches have no children, so false only skips them.
                        return false; // ignore other resources
                    }
                }
            }, IResource.NONE);
        } catch (CoreException x) {
            // ignore
        }

        // Null when no sketch file was found or the walk failed.
        return firstSketchFile[0];
    }

    /**
     * Get a list of sketch source files
     *
     * @param sourceFolder
     *            the sketch or library folder to examine
     * @param isLibrary
     *            true to also search the sub folders
     * @return a list of sketch files in the specified folder
     */
    public static List<File> getSketchFiles(File sourceFolder,
            boolean isLibrary) {
        List<File> sourceFiles = new LinkedList<File>();
        // .ino files come before .pde files in the returned list.
        sourceFiles.addAll(findFilesInFolder(sourceFolder, "ino", isLibrary)); //$NON-NLS-1$
        sourceFiles.addAll(findFilesInFolder(sourceFolder, "pde", isLibrary)); //$NON-NLS-1$
        return sourceFiles;
    }

    /**
     * Get a list of assembly, C or C++ source files
     *
     * @param sourceFolder
     *            the folder to examine
     * @param isLibrary
     *            true to also search the sub folders
     * @return a list of source files in the specified folder
     */
    public static List<File> getSourceFiles(File sourceFolder,
            boolean isLibrary) {
        List<File> sourceFiles = new LinkedList<File>();
        // Extension matching is case-sensitive: "S" matches only upper-case .S assembly files, not
        // lower-case .s.
        sourceFiles.addAll(findFilesInFolder(sourceFolder, "S", isLibrary)); //$NON-NLS-1$
        sourceFiles.addAll(findFilesInFolder(sourceFolder, "c", isLibrary)); //$NON-NLS-1$
        sourceFiles.addAll(findFilesInFolder(sourceFolder, "cpp", isLibrary)); //$NON-NLS-1$

        return sourceFiles;
    }

    public static List<File> findFilesInFolder(File folder, String fileType,
            boolean searchSubFolders) {
        List<File> sourceFiles = new LinkedList<File>();
        // listFiles returns null when the path is not a directory or cannot be read; the result is
        // then an empty list.
        if (folder.listFiles() == null) {
            return sourceFiles;
        }

        for (File entry : folder.listFiles()) {
            // Skipped entries are not descended into either, so nothing under a dot folder is ever
            // returned.
            if (entry.getName().startsWith(".")) { //$NON-NLS-1$
                // Skip hidden files and folders (e.g., .svn)
                continue;
            }

            // A directory whose name ends with the extension is added just like a file.
            if (entry.getName().endsWith("." + fileType)) { //$NON-NLS-1$
                sourceFiles.add(entry);
            }

            // Recursion happens after the match test, so a folder's own entry precedes its
            // contents in the list.
            if (searchSubFolders) {
                if (entry.isDirectory()) {
                    sourceFiles
                            .addAll(findFilesInFolder(entry, fileType, true));
                }
            }
        }
        return sourceFiles;
    }

}
