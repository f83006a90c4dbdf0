package com.ti.ccstudio.energia.core.internal.model;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * File and name helpers shared by the Energia model and the sketch services.
 */
public abstract class Utils {

    /**
     * Suffixes are matched case-sensitively, so "x.H" is not listed as a header.
     */
    private static final String[] HEADER_FILE_EXTENSIONS = new String[] {
            ".h" //$NON-NLS-1$
    };

    /**
     * ".S" matches only the upper-case assembler suffix; "x.s" and "x.CPP" are not listed.
     */
    private static final String[] SOURCE_FILE_EXTENSIONS = new String[] {
            ".S", ".c", ".cpp" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    };

    /**
     * Reads "key=value" lines, as in lib/preferences.txt and boards.txt, into the map. Blank lines,
     * lines starting with '#' and lines without '=' are skipped; a missing file adds nothing.
     */
    public static void loadPreferences(File file, Map<String, String> preferences) {
        if (file == null || !file.isFile()) {
            return;
        }
        // The pattern accepts both LF and CRLF line ends. split drops trailing empty strings, so a
        // final newline adds no entry.
        for (String line : loadFile(file).split("\\r?\\n")) { //$NON-NLS-1$
            line = line.trim();
            // Only the first '=' splits the line, so "a = b=c" stores key "a" with value "b=c".
            int equals = line.indexOf('=');
            if (line.isEmpty() || line.charAt(0) == '#' || equals == -1) {
                continue;
            }
            // A later line with the same key, or a key already in the map, is overwritten.
            preferences.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
        }
    }

    /**
     * Reads the whole file as UTF-8. Any read failure is rethrown unchecked.
     */
    public static String loadFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the text as UTF-8, creating the file or replacing its contents. Failures are rethrown
     * unchecked.
     */
    public static void saveFile(String text, File file) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Makes a name usable as a sketch or library name: every character other than an ASCII letter,
     * digit or underscore becomes '_', a leading digit gets a '_' in front, and the result is at
     * most 63 characters long.
     */
    public static String sanitizeName(String name) {
        StringBuilder sb = new StringBuilder();
        // Character.isDigit also accepts non-ASCII digits. Such a digit still gets the prefix, and
        // the loop then turns the digit itself into '_'. An empty name stays empty.
        if (!name.isEmpty() && Character.isDigit(name.charAt(0))) {
            sb.append('_');
        }
        for (char c : name.toCharArray()) {
            boolean ascii = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            // For example, "1 led" becomes "_1_led".
            sb.append(ascii || c == '_' ? c : '_');
        }
        // The 63-character limit includes any '_' added in front.
        return sb.length() > 63 ? sb.substring(0, 63) : sb.toString();
    }

    /**
     * True only for names that sanitizing leaves unchanged: "led_1" passes, "1led" and "a-b" do
     * not.
     */
    public static boolean isSanitaryName(String name) {
        return sanitizeName(name).equals(name);
    }

    /** Names of the header files directly in the folder, sorted. */
    public static List<String> getHeaderFileNames(File folder) {
        return getFileNames(folder, HEADER_FILE_EXTENSIONS);
    }

    /** Names of the assembler, C and C++ source files directly in the folder, sorted. */
    public static List<String> getSourceFileNames(File folder) {
        return getFileNames(folder, SOURCE_FILE_EXTENSIONS);
    }

    private static List<String> getFileNames(File folder, String[] extensions) {
        List<String> names = new LinkedList<>();
        // list() returns null for a missing folder, a plain file or a read error, and each of
        // these yields an empty list.
        String[] list = folder.list();
        if (list == null) {
            return names;
        }
        // Sorting in natural String order, with capitals before lower case, gives a stable result
        // on every file system.
        Arrays.sort(list);
        for (String name : list) {
            for (String extension : extensions) {
                // isFile keeps out folders whose names happen to end in an extension.
                if (name.endsWith(extension) && new File(folder, name).isFile()) {
                    names.add(name);
                    // Stops after the first matching extension, so each name is added once.
                    break;
                }
            }
        }
        return names;
    }
}
