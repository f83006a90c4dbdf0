/*
 * Models an Energia sketch: a primary file in a folder plus the sibling sketch files next to it.
 * The sketch files are loaded once, the primary file is placed first, and the files are joined
 * into one program with `#line` markers; both the file list and the program are cached per
 * instance. `generateBuildableSourceFile` hands that program to `SketchPreprocessor` to write a
 * `.cpp` file in the build folder, reusing an existing one when no sketch file is newer. The same
 * cached program drives library lookup through the board's target. Other methods list files by
 * extension, and copy files into a destination while keeping their path relative to the sketch
 * folder.
 */
package com.ti.ccstudio.energia.core.internal.model;

import com.ti.ccstudio.energia.core.internal.EnergiaCorePlugin;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class Sketch {

    protected static final String[] SKETCH_FILE_EXTENSIONS = new String[] {
            "ino", "pde" //$NON-NLS-1$ //$NON-NLS-2$
    };

    protected static final String[] SOURCE_FILE_EXTENSIONS = new String[] {
            "S", "c", "cpp" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    };

    protected static final String[] HEADER_FILE_EXTENSIONS = new String[] {
            "h" //$NON-NLS-1$
    };

    protected static final String[] RELEVANT_FILE_EXTENSIONS;
    static {
        // Union of the three extension lists, with duplicates removed; the order is not defined
        // because it comes from a `HashSet`.
        Set<String> s = new HashSet<>();
        s.addAll(Arrays.asList(SKETCH_FILE_EXTENSIONS));
        s.addAll(Arrays.asList(SOURCE_FILE_EXTENSIONS));
        s.addAll(Arrays.asList(HEADER_FILE_EXTENSIONS));
        RELEVANT_FILE_EXTENSIONS = s.toArray(new String[s.size()]);
    }

    /**
     * Holds one sketch file and its text, read once when the object is built.
     */
    private class SketchCode {
        public final File file;
        public final String program;

        public SketchCode(File file) {
            this.file = file;
            this.program = Utils.loadFile(file);
        }
    }

    protected final String name;
    protected final File primaryFile;
    protected final File folder;
    protected final Board board;

    /**
     * Filled lazily on first use and never reset, so later edits on disk are not seen by this
     * instance.
     */
    private String program;
    private List<SketchCode> sketchCode;
    private Set<File> importedLibraries;

    public Sketch(File sketchFile, Board board) {
        this(null, sketchFile, board);
    }

    /**
     * When no name is given, it is the file name without its extension, so "Blink.ino" gives
     * "Blink".
     */
    public Sketch(String sketchName, File sketchFile, Board board) {
        if (sketchName == null) {
            sketchName = Path.fromOSString(sketchFile.getName()).removeFileExtension().toString();
        }
        this.name = sketchName;
        this.primaryFile = sketchFile;
        this.folder = sketchFile.getParentFile();
        this.board = board;
    }

    /**
     * Regenerates the buildable file only when it is missing or stale. Staleness counts only
     * `.ino` and `.pde` files, since those are what `getCode` loads.
     */
    public File generateBuildableSourceFile(File buildDirectory) throws CoreException {

        // Check whether there is an up-to-date generated buildable source file
        File generatedSourceFile = new File(buildDirectory, getGeneratedSourceFileName());
        if (generatedSourceFile.exists()) {
            long generatedFileTimestamp = generatedSourceFile.lastModified();
            boolean isGeneratedFileStale = false;
            // Any sketch file modified after the generated file makes it stale, and the stale copy
            // is deleted before it is rewritten.
            for (SketchCode sketchCode : getCode()) {
                if (sketchCode.file.lastModified() > generatedFileTimestamp) {
                    isGeneratedFileStale = true;
                    break;
                }
            }
            if (!isGeneratedFileStale) {
                return generatedSourceFile;
            }

            // Cleanup
            generatedSourceFile.delete();
        }

        // Create the output folder if necessary
        if (!buildDirectory.exists()) {
            buildDirectory.mkdirs();
        }

        // Write the buildable file
        SketchPreprocessor preprocessor = new SketchPreprocessor(board);
        preprocessor.write(getProgram(), buildDirectory, generatedSourceFile);

        // Write the main file, if necessary
        if (isExternalMakefileBased()) {
            preprocessor.writeMain(getProgram(), buildDirectory);
        }

        // Done
        return generatedSourceFile;
    }

    public String getName() {
        return name;
    }

    public File getPrimaryFile() {
        return primaryFile;
    }

    public Board getBoard() {
        return board;
    }

    /**
     * Maps each include found in the program to a library folder through the target and skips
     * includes that resolve to null. The result is computed once and keeps first-seen order.
     */
    public Set<File> getImportedLibraries() {
        if (importedLibraries == null) {
            importedLibraries = new LinkedHashSet<>();
            Set<String> includes = SketchPreprocessor.findIncludes(getProgram());
            for (String include : includes) {
                File libFolder = board.target.getImportedLibrary(include);
                if (libFolder != null) {
                    importedLibraries.add(libFolder);
                }
            }
        }
        return importedLibraries;
    }

    public boolean isExternalMakefileBased() {
        return board.target.requiresExternalMakefileBasedBuild();
    }

    /**
     * For example, "Blink.ino" yields "Blink.cpp".
     */
    public String getGeneratedSourceFileName() {
        return Path.fromOSString(getPrimaryFile().getName()).removeFileExtension().toString() + ".cpp"; //$NON-NLS-1$
    }

    public List<File> getSketchFiles() {
        return getRelevantFiles(SKETCH_FILE_EXTENSIONS);
    }

    public List<File> getSourceFiles() {
        return getRelevantFiles(SOURCE_FILE_EXTENSIONS);
    }

    public List<File> getSourceAndHeaderFiles() {
        return getRelevantFiles(SOURCE_FILE_EXTENSIONS, HEADER_FILE_EXTENSIONS);
    }

    /**
     * A null or empty argument means every relevant extension; otherwise the union of all given
     * arrays is used.
     */
    public List<File> getRelevantFiles(String[]... includeExtensions) {
        Set<String> includeExtensionsSet = new HashSet<>();
        if (includeExtensions == null || includeExtensions.length == 0) {
            includeExtensionsSet.addAll(Arrays.asList(RELEVANT_FILE_EXTENSIONS));
        } else {
            for (String[] exts : includeExtensions) {
                includeExtensionsSet.addAll(Arrays.asList(exts));
            }
        }
        return getRelevantFiles(includeExtensionsSet);
    }

    /**
     * Results are grouped by extension, in the set's iteration order.
     */
    protected List<File> getRelevantFiles(Set<String> includeExtensions) {
        List<File> files = new LinkedList<>();
        String primaryFileStub = Path.fromOSString(primaryFile.getName()).removeFileExtension().lastSegment();

        boolean acceptAllFoundFiles = false;
        // All matching files in the folder are accepted when the folder has the same name as the
        // primary file's stub, or when it lies under the plugin's state location.
        if (primaryFileStub.equals(folder.getName())) {
            acceptAllFoundFiles = true;
        } else if (EnergiaCorePlugin.getDefault()
                .getStateLocation()
                .isPrefixOf(Path.fromOSString(folder.getAbsolutePath()))) {
            acceptAllFoundFiles = true;
        }

        if (acceptAllFoundFiles) {
            for (String ext : includeExtensions) {
                for (File f : EnergiaProjectUtils.findFilesInFolder(folder, ext, true)) {
                    files.add(f);
                }
            }
        } else {
            // Otherwise the result is just the primary file, and only if its extension is in the
            // set; the lookup is case-sensitive, so "S" and "s" differ.
            if (includeExtensions.contains(Path.fromOSString(primaryFile.getName()).getFileExtension())) {
                files.add(primaryFile);
            }
        }
        return files;
    }

    /**
     * Recreates the file's path relative to the sketch folder under the destination, creating
     * parent folders first.
     */
    public File replicateFile(File sourceFile, File destinationDirectory) {
        IPath t_dirPath = Path.fromOSString(destinationDirectory.getAbsolutePath());
        IPath t_filePath = t_dirPath.append(getRelativePath(sourceFile));
        File targetFile = t_filePath.toFile();
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        try {
            // Overwrites any existing target. A copy failure is only logged, and the target file
            // is still returned.
            EFS.getStore(sourceFile.toURI()).copy(EFS.getStore(targetFile.toURI()), EFS.OVERWRITE, null);
        } catch (CoreException e) {
            EnergiaCorePlugin.log(e);
        }
        return targetFile;
    }

    public IPath getRelativePath(File sourceFile) {
        IPath s_filePath = Path.fromOSString(sourceFile.getAbsolutePath());
        IPath s_dirPath = Path.fromOSString(folder.getAbsolutePath());
        return s_filePath.makeRelativeTo(s_dirPath);
    }

    /**
     * Lists only the sketch folder's direct entries, skipping names that start with a dot and
     * directories. A file counts when its extension is `.ino` or `.pde` in any case and its base
     * name passes `Utils.isSanitaryName`.
     */
    private List<SketchCode> getCode() {
        if (sketchCode == null) {

            // Load raw code from folder
            List<SketchCode> rawCode = new LinkedList<>();

            for (String filename : folder.list()) {

                if (filename.startsWith(".")) { //$NON-NLS-1$
                    continue;
                }

                if (new File(folder, filename).isDirectory()) {
                    continue;
                }

                String base = filename;
                for (String extension : SKETCH_FILE_EXTENSIONS) {
                    if (base.toLowerCase(Locale.ENGLISH).endsWith('.' + extension)) {
                        base = base.substring(0, base.length() - (extension.length() + 1));

                        if (Utils.isSanitaryName(base)) {
                            rawCode.add(new SketchCode(new File(folder, filename)));
                        }
                        break;
                    }
                }

            }

            // Sort code with primary file first
            {
                sketchCode = new LinkedList<>();
                // Moves the primary file to the front and keeps the other files in listing order.
                for (SketchCode c : rawCode) {
                    if (c.file.equals(primaryFile)) {
                        sketchCode.add(0, c);
                    } else {
                        sketchCode.add(c);
                    }
                }
            }

        }
        return sketchCode;
    }

    private String getProgram() {
        if (program == null) {
            StringBuffer sb_program = new StringBuffer();
            for (SketchCode sc : getCode()) {
                sb_program.append("#line 1 \"").append(Path.fromOSString(sc.file.getAbsolutePath())).append("\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
                sb_program.append(sc.program);
                sb_program.append("\n\n"); //$NON-NLS-1$
            }
            program = sb_program.toString();
        }
        return program;
    }

}
