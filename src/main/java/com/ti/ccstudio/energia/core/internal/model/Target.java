package com.ti.ccstudio.energia.core.internal.model;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.energia.core.internal.EnergiaCoreInitializer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A model of an Energia target.
 */
public class Target implements Comparable<Target> {

    /**
     * A descriptor of an example sketch.
     */
    public static class ExampleSketchDescriptor {

        /**
         * A model of sketch group that is in turn a group of sketches.
         */
        public static class Group {

            /** A directory that contains the group of sketches, or {@code null} if this is the root group. */
            public final File groupDirectory;

            /** The set of sketch examples in the group. */
            public final Set<ExampleSketchDescriptor> examples;

            /** The subgroups in the group, if any. */
            public final Set<Group> subgroups;

            public Group(File groupDirectory) {
                this.groupDirectory = groupDirectory;
                subgroups = new TreeSet<>(new Comparator<Group>() {
                    @Override public int compare(Group o1, Group o2) {
                        // Compares directories, so the root group with a null directory can never
                        // be a subgroup here. A null directory would throw on comparison.
                        return o1.groupDirectory.compareTo(o2.groupDirectory);
                    }
                });
                examples = new TreeSet<>(new Comparator<ExampleSketchDescriptor>() {
                    @Override public int compare(ExampleSketchDescriptor o1, ExampleSketchDescriptor o2) {
                        // Examples are unique per sketch file, so adding the same file twice keeps
                        // one entry.
                        return o1.sketchFile.compareTo(o2.sketchFile);
                    }
                });
            }

            /**
             * Returns a label for this group.
             * <p>Never returns {@code null}.
             * @return never {@code null} always a non-null expression.
             */
            public String getLabel() {
                if (groupDirectory == null) {
                    return "root";
                }
                // A group that holds sketches shows only its directory name. A container group,
                // such as a library parent folder, shows its full absolute path so groups from
                // different roots stay apart.
                if (!examples.isEmpty()) {
                    return groupDirectory.getName();
                }
                return Path.fromOSString(groupDirectory.getAbsolutePath()).toString();
            }
        }

        /** The primary sketch file we are describing. */
        public final File sketchFile;

        /**
         * The path of the sketch file we are describing, relative to the directory of its group.
         */
        public final IPath groupRelativePath;

        public ExampleSketchDescriptor(File sketchFile, Group parentGroup) {
            super();
            this.sketchFile = sketchFile;
            // parentGroup must have a non-null directory, so sketches can never be attached to the
            // root group. For example, /ex/Basics/Blink/Blink.ino under /ex/Basics gives
            // Blink/Blink.ino.
            groupRelativePath = Path.fromOSString(sketchFile.getAbsolutePath()).makeRelativeTo(Path.fromOSString(parentGroup.groupDirectory.getAbsolutePath()));
        }

        /**
         * Returns a label for this sketch.
         * <p>Never returns {@code null}.
         * @return never {@code null} always a non-null expression.
         */
        public String getLabel() {
            IPath relativePath = groupRelativePath;
            // A leading "examples" segment is dropped, so library sketches, which sit under
            // <lib>/examples, get the same labels as core ones.
            if ("examples".equals(relativePath.segment(0))) {
                relativePath = relativePath.removeFirstSegments(1);
            }
            if (relativePath.segmentCount() >= 2) {
                final String fileName = relativePath.lastSegment();
                final String fileStub = relativePath.removeFileExtension().lastSegment();
                final String folderName = relativePath.removeLastSegments(1).lastSegment();
                // When the file stub matches its folder, the redundant folder is collapsed. For
                // example, Basics/Blink/Blink.ino becomes Basics/Blink.ino, while
                // Basics/Blink/Other.ino stays as it is.
                if (fileStub.equals(folderName)) {
                    return relativePath.removeLastSegments(2).append(fileName).toString();
                }
            }
            return relativePath.toString();
        }

    }

    /**
     * Returns all available instances.
     * @return the (never {@code null}) collection of detected Energia target instances.
     */
    public static Collection<Target> getInstances() {
        // Every lookup first initializes Base from the install location, so the instance map is
        // filled before it is read.
        Base.initialize(EnergiaCoreInitializer.getEnergiaInstallLocation());
        List<Target> targets_sorted= new LinkedList<>(instances.values());
        Collections.sort(targets_sorted);
        // The LinkedHashSet keeps the name order from the sort, and the copy detaches the result
        // from later changes to the map.
        return Collections.unmodifiableSet(new LinkedHashSet<Target>(targets_sorted));
    }

    public static Target findInstance(String name) {
        Base.initialize(EnergiaCoreInitializer.getEnergiaInstallLocation());
        return instances.get(name);
    }

    /**
     * Purges all the target instances.
     */
    static void purgeInstances() {
        instances.clear();
    }

    //
    // implementation
    //

    /** The name (identifier) of the model. */
    public final String id;

    /** The name of the model represented as a user-friendly string. */
    public final String name;

    /** A directory in which the model is found. */
    public final File folder;

    private final Set<Board> boards = new LinkedHashSet<>();

    /** A mapping from library names or <i>imports</i> to libraries. */
    private final Map<String, File> importsToLibraries = new LinkedHashMap<>();

    /** A mapping from libraries to the set of known <i>undecorated</i> imports provided by them. */
    private final Map<File, Set<String>> librariesToImports = new HashMap<>();

    /** A mapping from libraries to the set of source file path names. */
    private final Map<File, Set<String>> librariesToSources = new HashMap<>();

    /** A descriptor of example sketches. */
    private ExampleSketchDescriptor.Group exampleSketches;

    /** A map of known targets. */
    private static final Map<String, Target> instances = new LinkedHashMap<>();

    /** Creates a new model. */
    Target(String id, File folder) {
        this.id = id;
        this.name = composeName(id);
        this.folder = folder;

        // load board properties
        final Map<String, String> allBoardProperties = new LinkedHashMap<>();
        Utils.loadPreferences(new File(folder, "boards.txt"), allBoardProperties);

        // The board id and the property name are separated by the first period of the key.
        final Map<String, Map<String, String>> boardIdToBoardProperties = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : allBoardProperties.entrySet()) {
            final String key = e.getKey();
            final String value = e.getValue();
            // Keys are split at the first period only, so "lp.build.mcu" gives board "lp" and
            // property "build.mcu". A key with no period makes indexOf return -1 and substring
            // throw, which aborts the whole target.
            final String boardId = key.substring(0, key.indexOf('.'));
            final String propertyName = key.substring(key.indexOf('.') + 1);
            Map<String, String> boardPreferences = boardIdToBoardProperties.get(boardId);
            if (boardPreferences == null) {
                boardIdToBoardProperties.put(boardId, boardPreferences = new HashMap<>());
            }
            boardPreferences.put(propertyName, value);
        }

        // create boards
        for (Map.Entry<String, Map<String, String>> e : boardIdToBoardProperties.entrySet()) {
            final String boardId = e.getKey();
            final Map<String, String> boardProperties = e.getValue();
            Device device = mapToDevice(boardId, boardProperties);
            if (device != null) {
                boards.add(new Board(boardId, this, device, boardProperties));
            }
        }

        // A target registers itself in the shared instance map only when at least one board maps
        // to a device. A target without boards has no libraries loaded and cannot be found by id.
        if (!boards.isEmpty()) {
            // populate with libraries bundled with the core, e.g. <core_root>/libraries
            loadLibraries(Base.getContentFile("hardware/" + this.id + "/libraries"));

            // same thing for the user home libraries
            loadLibraries(Base.getUserFile("libraries"));
            // Registering from inside the constructor leaks this into the static map. A second
            // target with the same id replaces the first, but keeps the first position in the
            // LinkedHashMap.
            instances.put(id, this);
        }
    }

    @Override public int compareTo(Target other) {
        return name.compareToIgnoreCase(other.name);
    }

    /**
     * Return whether the target requires external make file based build.
     */
    public boolean requiresExternalMakefileBasedBuild() {
        // msp432 is the only target that needs the external makefile build.
        return "msp432".equals(id);
    }

    /**
     * Returns the available boards.
     * @return never {@code null} always a non-null expression. The returned set is sorted by the natural
     * ordering of the boards.
     * @see Board#compareTo(Board)
     */
    public Set<Board> getAvailableBoards() {
        // The boards are sorted on every call, and a new unmodifiable set is returned, so callers
        // cannot change the internal set.
        List<Board> boards_sorted= new LinkedList<>(boards);
        Collections.sort(boards_sorted);
        return Collections.unmodifiableSet(new LinkedHashSet<Board>(boards_sorted));
    }

    /**
     * Returns the collection of known libraries.
     * @see #getImportedLibrary(String)
     */
    public Set<File> getKnownLibraries() {
        return new LinkedHashSet<>(importsToLibraries.values());
    }

    /**
     * Returns the imported library for the given {@code importName}.
     * @param importName the import name.
     * @return the library directory, or {@code null} if no library found for the import name.
     * @see #getKnownLibraries()
     */
    public File getImportedLibrary(String importName) {
        return importsToLibraries.get(importName);
    }

    /**
     * Returns with the set of imports from the library. This returns {@code null} if the given {@code library}
     * is not known. Returns with an empty collection if the {@code library} has no imports. Never returns with {@code null}
     * for a known library.
     * @param library the library for which the set of imports has to be returned.
     */
    public Set<String> getImports(File library) {
        return librariesToImports.get(library);
    }

    /**
     * Returns all the source file names undecorated name for a library model.
     * @param library the library for which we want to calculate the source file names.
     * @return the set of source file names, or {@code null} if the {@code library} is not known.
     */
    public Set<String> getSources(File library) {
        return librariesToSources.get(library);
    }

    /**
     * Returns the bundled example sketches.
     * @return the root descriptor containing all the example sketches, sorted by path.
     */
    public ExampleSketchDescriptor.Group getExampleSketches() {
        // The example tree is built lazily on first call and then cached. Libraries or examples
        // added later are not picked up.
        if (exampleSketches == null) {
            exampleSketches = new ExampleSketchDescriptor.Group(null);
            final File coreExamplesDir = Base.getContentFile("examples");
            final Map<File, Set<File>> coreExamples = findExamples(coreExamplesDir);
            if (!coreExamples.isEmpty()) {
                // synthetic core group
                final ExampleSketchDescriptor.Group coreGroup = new ExampleSketchDescriptor.Group(coreExamplesDir);
                for (Map.Entry<File, Set<File>> e : coreExamples.entrySet()) {
                    final ExampleSketchDescriptor.Group subgroup = new ExampleSketchDescriptor.Group(e.getKey());
                    // The MultiTasking examples are skipped for every target except msp432.
                    if ("MultiTasking".equals(subgroup.groupDirectory.getName())) {
                        if (!"msp432".equals(id)) {
                            continue; // filter Multitasking except for MSP432
                        }
                    }
                    for (File sketchFile : e.getValue()) {
                        subgroup.examples.add(new ExampleSketchDescriptor(sketchFile, subgroup));
                    }
                    coreGroup.subgroups.add(subgroup);
                }
                exampleSketches.subgroups.add(coreGroup);
            }
            final Map<File, ExampleSketchDescriptor.Group> libGroupMap = new HashMap<>();
            for (File lib : getKnownLibraries()) {
                final Map<File, Set<File>> libExamples = findExamples(new File(lib, "examples"));
                if (!libExamples.isEmpty()) {
                    // Libraries that share a parent directory, such as the core libraries or the
                    // user libraries, are grouped under one parent group. Re-adding that group to
                    // the root TreeSet is a no-op, because groups compare by directory.
                    ExampleSketchDescriptor.Group libGroup = libGroupMap.get(lib.getParentFile());
                    if (libGroup == null) {
                        libGroupMap.put(lib.getParentFile(), libGroup = new ExampleSketchDescriptor.Group(lib.getParentFile()));
                    }
                    final ExampleSketchDescriptor.Group subgroup = new ExampleSketchDescriptor.Group(lib);
                    for (Map.Entry<File, Set<File>> e : libExamples.entrySet()) {
                        for (File sketchFile : e.getValue()) {
                            subgroup.examples.add(new ExampleSketchDescriptor(sketchFile, subgroup));
                        }
                    }
                    libGroup.subgroups.add(subgroup);
                    exampleSketches.subgroups.add(libGroup);
                }
            }
        }
        return exampleSketches;
    }

    /**
     * Returns with a mapping between example groups and set of example files.
     * For each direct child of the directory we look for a primary sketch; children without one are scanned recursively.
     * @param dir the directory from where we start scanning the children and its subtree for example sketches.
     */
    private static Map<File, Set<File>> findExamples(File dir) {
        final Map<File, Set<File>> examples = new HashMap<>();
        if (dir.isDirectory()) {
            // listFiles returns null only on an I/O error, since dir was checked to be a
            // directory. Plain files among the children are passed to findPrimarySketchFile too.
            for (File childDir : dir.listFiles()) {
                final File sketchFile = findPrimarySketchFile(childDir);
                if (sketchFile != null) {
                    // Sketches are keyed by the scanned directory and not by the sketch's own
                    // folder. Every sketch folder at this level therefore falls into one group.
                    Set<File> foundSketches = examples.get(dir);
                    if (foundSketches == null) {
                        examples.put(dir, foundSketches = new TreeSet<>());
                    }
                    foundSketches.add(sketchFile);
                } else {
                    // cannot find primary example sketch, retry with subdirectories
                    examples.putAll(findExamples(childDir));
                }
            }
        }
        return examples;
    }

    /**
     * Searches for the primary example sketch in a directory, for instance: for the directory
     * {@code /path/to/examples/DigitalRead}, the found file should be {@code /path/to/examples/DigitalRead/DigitalRead.ino}.
     * @param dir the example sketch directory we are searching as parameter. This method IGNORES nested directories.
     * @return the found example sketch file or {@code null}.
     */
    private static File findPrimarySketchFile(File dir) {
        // try .ino first
        File primarySketchFile = new File(dir, dir.getName() + ".ino");
        if (primarySketchFile.isFile()) {
            return primarySketchFile;
        }
        // then .pde
        primarySketchFile = new File(dir, dir.getName() + ".pde");
        if (primarySketchFile.isFile()) {
            return primarySketchFile;
        }

        // then if no sketch of that name was found, just grab the first sketch you find
        final File[] sketchFiles = dir.listFiles(new FilenameFilter() {
            @Override public boolean accept(File dir, String name) {
                if (name.endsWith(".ino") || name.endsWith(".pde")) {
                    return true;
                }
                return false;
            }
        });
        // if not a directory, or no ino or pde files, then return null
        return sketchFiles == null || sketchFiles.length == 0 ? null : sketchFiles[0];
    }

    /**
     * Loads libraries from a directory where each valid subdirectory is a library: <br>
     * {@code <folder>/libraryName}
     */
    private boolean loadLibraries(File folder) {

        if ((folder == null) || !folder.isDirectory()) {
            return false;
        }

        // get list of folders in the specified directory whose names do not start with '.'
        final String list[] = folder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // skip .DS_Store files, .svn folders, etc
                if (name.charAt(0) == '.') { return false; }
                if (name.startsWith("__disabled_")) { return false; }
                if (name.equals("CVS")) { return false; }
                return (new File(dir, name).isDirectory());
            }
        });
        if (list == null) {
            return false;
        }

        Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
        boolean found = false;
        for (String potentialName : list) {

            //check if potential name is a valid library name
            final File subfolder = new File(folder, potentialName);

            final String sanityCheck = Utils.sanitizeName(potentialName);
            // Only folders whose names are already sanitized count as libraries. Other folders are
            // skipped silently.
            if (sanityCheck.equals(potentialName)) {

                // each folder on this level is a library
                Set<String> imports = librariesToImports.get(subfolder);
                // The sets are reused if the same folder is loaded twice, so imports and sources
                // accumulate instead of being replaced.
                if (imports == null) {
                    librariesToImports.put(subfolder, imports = new LinkedHashSet<>());
                }

                for (String headerFileName : Utils.getHeaderFileNames(subfolder)) {
                    imports.add(headerFileName);
                    importsToLibraries.put(headerFileName, subfolder);
                }

                Set<String> sources = librariesToSources.get(subfolder);
                if (sources == null) {
                    librariesToSources.put(subfolder, sources = new LinkedHashSet<>());
                }
                for (String sourceFileName : Utils.getSourceFileNames(subfolder)) {
                    sources.add(sourceFileName);
                }

                found = true;
            }
        }
        return found;
    }

    //
    // helper
    //

    /**
     * Maps a board of this target to a device of the device model.
     * @param boardId the board identifier.
     * @param boardProperties the board properties lookup.
     * @return the mapped device, or {@code null} if none is found.
     */
    private Device mapToDevice(String boardId, Map<String, String> boardProperties) {
        // msp430: <mcu>
        if (id.equals("msp430")) {
            final String mcu = boardProperties.get("build.mcu");
            if (mcu == null) {
                return null;
            }
            // msp430 devices are looked up by the upper-cased build.mcu value. Boards without that
            // value are dropped.
            return Device.getInstance(mcu.toUpperCase(Locale.ENGLISH));
        }
        // msp432: board id without "-EXP"
        if (id.equals("msp432")) {
            boardId = boardId.toUpperCase(Locale.ENGLISH);
            // For example, board id msp-exp432p401r becomes MSP432P401R.
            if (boardId.contains("-EXP")) {
                boardId = boardId.replace("-EXP", "");
            }
            return Device.getInstance(boardId);
        }
        // other targets: <isa>.<board> within the ISA family named after the target
        if (!id.equals("lm4f") && !id.equals("cc3200")) {
            final ISAFamily isaFamily = ISAFamily.getInstance(this.id.toUpperCase(Locale.ENGLISH));
            if (isaFamily == null) {
                return null;
            }
            boardId = boardId.toUpperCase(Locale.ENGLISH);
            // A leading LP is removed after upper-casing. For example, lp_x becomes _X, which is
            // then looked up as <isa>._X.
            if (boardId.startsWith("LP")) {
                boardId = boardId.substring(2);
            }
            for (ISA isa : isaFamily.getISAs()) {
                final Device device = Device.getInstance(isa.getId() + '.' + boardId);
                if (device != null) {
                    return device;
                }
            }
            return null;
        }
        // lm4f and cc3200: <isa>.<board> within the TMS470 family
        final ISAFamily isaFamily = ISAFamily.getInstance("TMS470");
        if (isaFamily == null) {
            return null;
        }
        boardId = boardId.toUpperCase(Locale.ENGLISH);
        if (boardId.startsWith("LP")) {
            boardId = boardId.substring(2);
        }
        for (ISA isa : isaFamily.getISAs()) {
            final Device device = Device.getInstance(isa.getId() + '.' + boardId);
            if (device != null) {
                return device;
            }
        }
        return null;
    }

    /**
     * Utility to compose the corresponding name for the given instance {@code id}.
     * @param id the identifier of the target instance.
     * @return the more user friendly name represented as string.
     */
    private static String composeName(String id) {
        String name = id.toUpperCase(Locale.ENGLISH);
        // The lm4f target is shown as TM4C/LM4F. All other names are simply the upper-cased id,
        // and these names decide the sort order in compareTo.
        if ("LM4F".equals(name)) {
            name = "TM4C/LM4F";
        }
        return name;
    }

}
