/*
 * Models one board as a property map tied to a target and a debug device, and turns those
 * properties into build settings for a project. Each constructed board registers itself by id in a
 * shared static map; `getInstances` and `findInstance` call `Base.initialize` with the install
 * location before reading that map. The path methods resolve the `build.core` and `build.variant`
 * properties to folders under the board's own target, or under another target named before a
 * colon. Flag methods pick per-target option chunks by `target.id` and flatten them in order.
 * `getDefaultConnection` chooses a debug connection for real devices and returns null when none
 * can be chosen.
 */
package com.ti.ccstudio.energia.core.internal.model;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.energia.core.internal.EnergiaCoreInitializer;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.system.setup.SystemSetupWriter;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class Board implements Comparable<Board> {

    /**
     * Registry of every constructed board, keyed by id, in insertion order; a later board with the
     * same id replaces the earlier entry.
     */
    private static final Map<String, Board> instances = new LinkedHashMap<>();

    /**
     * Sorts a copy of the registry with `compareTo` and wraps it in a `LinkedHashSet`, so callers
     * get a read-only view that iterates in sorted order.
     */
    public static Collection<Board> getInstances() {
        Base.initialize(EnergiaCoreInitializer.getEnergiaInstallLocation());
        List<Board> boards_sorted = new LinkedList<>(instances.values());
        Collections.sort(boards_sorted);
        return Collections.unmodifiableSet(new LinkedHashSet<>(boards_sorted));
    }

    /**
     * Returns null when no board was registered under the id.
     */
    public static Board findInstance(String id) {
        Base.initialize(EnergiaCoreInitializer.getEnergiaInstallLocation());
        return instances.get(id);
    }

    /**
     * Empties the registry, so lookups find only boards constructed after this call.
     */
    static void purgeInstances() {
        instances.clear();
    }

    public final String id;
    public final String name;
    public final Target target;
    public final Device device;

    /**
     * Stored as given, not copied, so later changes to the caller's map show through
     * `getProperty`.
     */
    private final Map<String, String> properties;

    /**
     * The display name comes from the `name` property, and the constructor registers this board in
     * the shared map as a side effect.
     */
    Board(String id, Target target, Device device, Map<String, String> properties) {
        this.id = id;
        this.name = properties.get("name");
        this.target = target;
        this.device = device;
        this.properties = properties;
        instances.put(id, this);
    }

    /**
     * Orders boards by name with the words FraunchPad and LaunchPad removed, ignoring case; for
     * example, "Foo LaunchPad" is compared as "Foo ".
     */
    @Override
    public int compareTo(Board other) {
        String this_name = name.replaceAll("(?:Fr|L)aunchPad", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String other_name = other.name.replaceAll("(?:Fr|L)aunchPad", ""); //$NON-NLS-1$ //$NON-NLS-2$
        return this_name.compareToIgnoreCase(other_name);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Returns the core folder first, then the variant folder if a `build.variant` property exists;
     * throws if `build.core` is missing.
     */
    public List<IPath> getCoreIncludePath() {
        // Get the path to this board's core
        String core = getProperty("build.core"); //$NON-NLS-1$
        if (core == null) {
            throw new RuntimeException("No board selected; please choose a board from the Tools > Board menu."); //$NON-NLS-1$
        }
        String corePath;
        // A plain value such as "abc" resolves to `<target.folder>/cores/abc`; "other:abc"
        // resolves to `cores/abc` under the folder of the target registered as "other".
        if (core.indexOf(':') == -1) {
            File coreFolder = new File(new File(target.folder, "cores"), core); //$NON-NLS-1$
            corePath = coreFolder.getAbsolutePath();
        } else {
            Target t = Target.findInstance(core.substring(0, core.indexOf(':')));
            File coreFolder = new File(t.folder, "cores"); //$NON-NLS-1$
            coreFolder = new File(coreFolder, core.substring(core.indexOf(':') + 1));
            corePath = coreFolder.getAbsolutePath();
        }

        // Get the path to this board's variant, if it exists
        String variant = getProperty("build.variant"); //$NON-NLS-1$
        String variantPath = null;
        // The variant is optional and follows the same colon rule, under `variants` instead of
        // `cores`.
        if (variant != null) {
            if (variant.indexOf(':') == -1) {
                File variantFolder = new File(new File(target.folder, "variants"), variant); //$NON-NLS-1$
                variantPath = variantFolder.getAbsolutePath();
            } else {
                Target t = Target.findInstance(variant.substring(0, variant.indexOf(':')));
                File variantFolder = new File(t.folder, "variants"); //$NON-NLS-1$
                variantFolder = new File(variantFolder, variant.substring(variant.indexOf(':') + 1));
                variantPath = variantFolder.getAbsolutePath();
            }
        }

        // Prepare the include paths
        List<IPath> includePaths = new LinkedList<>();
        includePaths.add(Path.fromOSString(corePath));
        if (variantPath != null) {
            includePaths.add(Path.fromOSString(variantPath));
        }

        // Done
        return includePaths;
    }

    /**
     * Resolves the core folder the same way as `getCoreIncludePath` and returns the source files
     * that belong to it, throwing if `build.core` is missing.
     */
    public List<File> getCoreLibrarySources() {
        // Get the path to this board's core
        String core = getProperty("build.core"); //$NON-NLS-1$
        if (core == null) {
            throw new RuntimeException("No board selected; please choose a board from the Tools > Board menu."); //$NON-NLS-1$
        }
        String corePath;
        if (core.indexOf(':') == -1) {
            File coreFolder = new File(new File(target.folder, "cores"), core); //$NON-NLS-1$
            corePath = coreFolder.getAbsolutePath();
        } else {
            Target t = Target.findInstance(core.substring(0, core.indexOf(':')));
            File coreFolder = new File(t.folder, "cores"); //$NON-NLS-1$
            coreFolder = new File(coreFolder, core.substring(core.indexOf(':') + 1));
            corePath = coreFolder.getAbsolutePath();
        }

        // Process the core based on its type
        File coreDir = new File(corePath);
        // For c2000, the core folder is scanned with false as the second argument, then each
        // subfolder whose name matches the MCU pattern is scanned with true.
        if ("c2000".equals(target.id)) { //$NON-NLS-1$
            List<File> sourceFiles = new LinkedList<>();
            sourceFiles.addAll(EnergiaProjectUtils.getSourceFiles(coreDir, false));
            String mcu = getProperty("build.mcu"); //$NON-NLS-1$
            if (mcu != null) {
                // Drops the six-character "TMS320" prefix, so "TMS320F2802x" becomes the pattern
                // "F2802x" used for folder matching.
                if (mcu.startsWith("TMS320")) { //$NON-NLS-1$
                    mcu = mcu.substring(6);
                }
                for (File subDir : getCoreSpecificSubfolders(coreDir, mcu)) {
                    sourceFiles.addAll(EnergiaProjectUtils.getSourceFiles(subDir, true));
                }
            }
            return sourceFiles;
        } else {
            return EnergiaProjectUtils.getSourceFiles(coreDir, true);
        }
    }

    /**
     * Builds per-target option chunks, then appends the defines shared by all targets; an unknown
     * target id gets only those defines.
     */
    public List<String> getCompilerFlags() {
        List<String[]> compilerFlags = new LinkedList<>();

        if ("msp430".equals(target.id)) { //$NON-NLS-1$
            compilerFlags.add(new String[] {
                    "-Os", //$NON-NLS-1$
                    "-ffunction-sections", //$NON-NLS-1$
                    "-fdata-sections", //$NON-NLS-1$
                    "-mmcu=" + getProperty("build.mcu") //$NON-NLS-1$ //$NON-NLS-2$
            });
        } else if ("lm4f".equals(target.id)) { //$NON-NLS-1$
            compilerFlags.add(new String[] {
                    "-Os", //$NON-NLS-1$
                    "-ffunction-sections", //$NON-NLS-1$
                    "-fdata-sections", //$NON-NLS-1$
                    "-fno-rtti", //$NON-NLS-1$
                    "-fno-exceptions", //$NON-NLS-1$
                    "-mthumb", //$NON-NLS-1$
                    "-march=armv7e-m", //$NON-NLS-1$
                    "-mcpu=cortex-m4" //$NON-NLS-1$
            });
            if ("lm4f".equals(target.id)) { //$NON-NLS-1$
                compilerFlags.add(new String[] {
                        "-mfloat-abi=hard", //$NON-NLS-1$
                        "-mfpu=fpv4-sp-d16", //$NON-NLS-1$
                        "-fsingle-precision-constant" //$NON-NLS-1$
                });
            }
        } else if ("cc3200".equals(target.id)) { //$NON-NLS-1$
            compilerFlags.add(new String[] {
                    "-Os", //$NON-NLS-1$
                    "-ffunction-sections", //$NON-NLS-1$
                    "-fdata-sections", //$NON-NLS-1$
                    "-fno-rtti", //$NON-NLS-1$
                    "-fno-exceptions", //$NON-NLS-1$
                    "-mthumb", //$NON-NLS-1$
                    "-march=armv7e-m", //$NON-NLS-1$
                    "-mcpu=cortex-m4" //$NON-NLS-1$
            });
        } else if ("c2000".equals(target.id)) { //$NON-NLS-1$
            compilerFlags.add(new String[] {
                    "--asm_extension=S", //$NON-NLS-1$
                    "-ml", //$NON-NLS-1$
                    "-mt", //$NON-NLS-1$
                    "--gcc", //$NON-NLS-1$
                    "-v28", //$NON-NLS-1$
                    "--define=" + getProperty("build.mcu") //$NON-NLS-1$ //$NON-NLS-2$
            });
        }

        // Added for every target. A missing `build.f_cpu` property is concatenated as the text
        // "null".
        compilerFlags.add(new String[] {
                "-DF_CPU=" + getProperty("build.f_cpu"), //$NON-NLS-1$ //$NON-NLS-2$
                "-DARDUINO=" + Base.REVISION, //$NON-NLS-1$
                "-DENERGIA=" + Base.EREVISION //$NON-NLS-1$
        });

        return combine(compilerFlags);
    }

    /**
     * Picks the linker option chunk by target id, and leaves it out for any other id.
     */
    public List<String> getLinkerFlags() {
        List<String[]> linkerFlags = new LinkedList<>();

        if ("msp430".equals(target.id)) { //$NON-NLS-1$
            linkerFlags.add(new String[] {
                    "--gc-sections", //$NON-NLS-1$
                    "-u main", //$NON-NLS-1$
                    "-lm" //$NON-NLS-1$
            });
        } else if ("lm4f".equals(target.id)) { //$NON-NLS-1$
            linkerFlags.add(new String[] {
                    "-nostartfiles", //$NON-NLS-1$
                    "-nostdlib", //$NON-NLS-1$
                    "--gc-sections", //$NON-NLS-1$
                    "--entry=ResetISR", //$NON-NLS-1$
                    "-lm", //$NON-NLS-1$
                    "-lc", //$NON-NLS-1$
                    "-lgcc" //$NON-NLS-1$
            });
        } else if ("cc3200".equals(target.id)) { //$NON-NLS-1$
            linkerFlags.add(new String[] {
                    "-nostartfiles", //$NON-NLS-1$
                    "-nostdlib", //$NON-NLS-1$
                    "--gc-sections", //$NON-NLS-1$
                    "--entry=ResetISR", //$NON-NLS-1$
                    "-lm", //$NON-NLS-1$
                    "-lc", //$NON-NLS-1$
                    "-lgcc" //$NON-NLS-1$
            });
        } else if ("c2000".equals(target.id)) { //$NON-NLS-1$
            linkerFlags.add(new String[] {
                    "--stack_size=0x300", //$NON-NLS-1$
                    "--entry_point=code_start" //$NON-NLS-1$
            });
        }

        // Appended last for every target, including unknown ones.
        linkerFlags.add(new String[] {
                "!-Map" //$NON-NLS-1$
        });

        return combine(linkerFlags);
    }

    /**
     * Resolves the core folder as the other path methods do, and throws if `build.core` is
     * missing. An explicit `ldscript` property wins. Otherwise lm4f gets a fixed script in the
     * core folder and c2000 gets command files found by MCU pattern. Any other target gets an
     * empty list.
     */
    public List<IPath> getLinkerScriptPaths() {
        // Get the path to this board's core
        String core = getProperty("build.core"); //$NON-NLS-1$
        if (core == null) {
            throw new RuntimeException("No board selected; please choose a board from the Tools > Board menu."); //$NON-NLS-1$
        }
        String corePath;
        if (core.indexOf(':') == -1) {
            File coreFolder = new File(new File(target.folder, "cores"), core); //$NON-NLS-1$
            corePath = coreFolder.getAbsolutePath();
        } else {
            Target t = Target.findInstance(core.substring(0, core.indexOf(':')));
            File coreFolder = new File(t.folder, "cores"); //$NON-NLS-1$
            coreFolder = new File(coreFolder, core.substring(core.indexOf(':') + 1));
            corePath = coreFolder.getAbsolutePath();
        }

        // Process the core based on its type
        File coreDir = new File(corePath);
        List<IPath> paths = new LinkedList<>();

        String ldScript = getProperty("ldscript"); //$NON-NLS-1$
        if (ldScript != null) {
            paths.add(Path.fromOSString(corePath + File.separator + ldScript));
        } else if ("lm4f".equals(target.id)) { //$NON-NLS-1$
            paths.add(Path.fromOSString(corePath + File.separator + "lm4fcpp.ld")); //$NON-NLS-1$
        } else if ("c2000".equals(target.id)) { //$NON-NLS-1$
            // Uses the same prefix stripping as `getCoreLibrarySources`, so both methods match the
            // same subfolders.
            String mcu = getProperty("build.mcu"); //$NON-NLS-1$
            if (mcu != null) {
                if (mcu.startsWith("TMS320")) { //$NON-NLS-1$
                    mcu = mcu.substring(6);
                }
                for (File subDir : getCoreSpecificSubfolders(coreDir, mcu)) {
                    // A matching "_common" folder adds `cmd/<mcu>.cmd` only if that file exists;
                    // for mcu "F2802x" the file is `cmd/F2802x.cmd`.
                    if (subDir.getName().endsWith("_common")) { //$NON-NLS-1$
                        File cmdFile = new File(subDir, MessageFormat.format("cmd/{0}.cmd", mcu)); //$NON-NLS-1$
                        if (cmdFile.isFile()) {
                            paths.add(Path.fromOSString(cmdFile.getAbsolutePath()));
                        }
                    } else if (subDir.getName().endsWith("_headers")) { //$NON-NLS-1$
                        // A matching "_headers" folder contributes every file in its `cmd`
                        // subfolder whose name matches the pattern and ends in "_nonBIOS.cmd".
                        for (File file : getCoreSpecificFiles(new File(subDir, "cmd"), mcu)) { //$NON-NLS-1$
                            if (file.isFile() && file.getName().endsWith("_nonBIOS.cmd")) { //$NON-NLS-1$
                                paths.add(Path.fromOSString(file.getAbsolutePath()));
                            }
                        }
                    }
                }
            }
        }

        return paths;
    }

    /**
     * Returns the object-conversion options for the target, or an empty list for an unknown target
     * id.
     */
    public List<String> getHexFlags() {
        List<String[]> hexFlags = new LinkedList<>();

        if ("msp430".equals(target.id)) { //$NON-NLS-1$
            hexFlags.add(new String[] {
                    "-O", //$NON-NLS-1$
                    "ihex", //$NON-NLS-1$
                    "-R", //$NON-NLS-1$
                    ".eeprom" //$NON-NLS-1$
            });
        } else if ("lm4f".equals(target.id)) { //$NON-NLS-1$
            hexFlags.add(new String[] {
                    "-O", //$NON-NLS-1$
                    "binary" //$NON-NLS-1$
            });
        } else if ("cc3200".equals(target.id)) { //$NON-NLS-1$
            hexFlags.add(new String[] {
                    "-O", //$NON-NLS-1$
                    "binary" //$NON-NLS-1$
            });
        } else if ("c2000".equals(target.id)) { //$NON-NLS-1$
            // The quoted `${BuildArtifactFileBaseName}` is passed through as text, not expanded
            // here.
            hexFlags.add(new String[] {
                    "-boot", //$NON-NLS-1$
                    "-sci8", //$NON-NLS-1$
                    "-a", //$NON-NLS-1$
                    "-o", //$NON-NLS-1$
                    "\"${BuildArtifactFileBaseName}.txt\"" //$NON-NLS-1$
            });
        }

        return combine(hexFlags);
    }

    /**
     * Tries the device's own choice first, then a target-specific connection file name, and
     * returns null for simulators or when neither finds one.
     */
    public SystemSetupWriter.SetupItem getDefaultConnection() {
        // If this is a sim, it has no connection
        if (!device.isReal()) {
            return null;
        }

        // Otherwise, let's examine the connections
        SystemSetupWriter.SetupItem deviceSI = ((RealDevice) device).getSetupItem();
        // The cast to `RealDevice` relies on the `isReal` check above.
        Set<SystemSetupWriter.SetupItem> supportedConnections = device.getISA().getSupportedConnections(deviceSI);

        // Try to pick one automatically
        SystemSetupWriter.SetupItem defaultConnection = ((RealDevice) device).pickDefaultConnection(supportedConnections);
        if (defaultConnection != null) {
            return defaultConnection;
        }

        // If that didn't happen, try guessing according to target
        String fallbackConnectionFileName = null;
        // Only lm4f and c2000 have a fallback name; other targets go straight to null.
        if ("lm4f".equals(target.id)) { //$NON-NLS-1$
            fallbackConnectionFileName = "Stellaris_ICDI_Connection.xml"; //$NON-NLS-1$
        } else if ("c2000".equals(target.id)) { //$NON-NLS-1$
            fallbackConnectionFileName = "TIXDS100v2_Connection.xml"; //$NON-NLS-1$
        }
        if (fallbackConnectionFileName != null) {
            // Returns the first connection, in the set's iteration order, whose file name ends
            // with the fallback name.
            for (SystemSetupWriter.SetupItem connection : supportedConnections) {
                if (connection.fileName.endsWith(fallbackConnectionFileName)) {
                    return connection;
                }
            }
        }

        // If this still didn't work, defer to the user
        return null;
    }

    /**
     * Keeps only the directories among the entries whose names match the pattern.
     */
    private static List<File> getCoreSpecificSubfolders(File dir, String coreName) {
        List<File> subfolders = new LinkedList<>();
        for (File file : getCoreSpecificFiles(dir, coreName)) {
            if (file.isDirectory()) {
                subfolders.add(file);
            }
        }
        return subfolders;
    }

    /**
     * Returns the direct entries of `dir` whose names match `coreName` character by character,
     * ignoring case.
     */
    private static List<File> getCoreSpecificFiles(File dir, String coreName) {

        // Prepare result
        List<File> files = new LinkedList<>();

        // Inspect folder contents
        for (File file : dir.listFiles()) {

            // Compare against filename; 'x' on either side matches any character
            String fileName = file.getName();
            boolean matches = true;
            // Compares only up to the shorter of the two lengths, so a prefix match is enough. For
            // example, pattern "F2802x" matches "F28027_common": the first five characters agree
            // and 'x' pairs with '7'.
            for (int j = 0; j < coreName.length() && j < fileName.length(); j++) {
                char patternChar = Character.toLowerCase(coreName.charAt(j));
                char fileChar = Character.toLowerCase(fileName.charAt(j));
                if (patternChar == 'x' || fileChar == 'x') {
                    continue;
                }
                if (patternChar != fileChar) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                files.add(file);
            }

        }

        // Done
        return files;
    }

    /**
     * Flattens the chunks in order, keeping every entry, including duplicates.
     */
    private static List<String> combine(List<String[]> chunks) {
        List<String> list = new LinkedList<>();
        for (String[] chunk : chunks) {
            list.addAll(Arrays.asList(chunk));
        }
        return list;
    }

}
