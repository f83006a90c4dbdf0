package com.ti.ccstudio.energia.core;

import com.ti.ccstudio.energia.core.internal.EnergiaCoreInitializer;
import com.ti.ccstudio.energia.core.internal.EnergiaCorePreferences;
import com.ti.ccstudio.host.EclipseRuntime;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.Path;

/**
 * Starts the Eclipse runtime with the plug-in once for all tests, as the host example does: the
 * runtime, the tool discovery participant, then discovery.
 */
public final class TestRuntime {

    /**
     * Resolved against the working directory, so tests must run from the project folder.
     */
    public static final File SAMPLE = new File("stubs/energia-sample").getAbsoluteFile();

    private static File area;

    private TestRuntime() {
    }

    /**
     * Synchronized and guarded by area, so the runtime starts once per JVM. Every later call
     * returns the same folder.
     */
    public static synchronized File start() throws Exception {
        if (area == null) {
            area = Files.createTempDirectory("plugin-test").toFile();
            // The order is fixed: runtime, then the participant, then discovery. Discovery only
            // sees what preInitialize has registered.
            EclipseRuntime.start(area, "app");
            new EnergiaCoreInitializer().preInitialize();
            CodegenToolDiscoveryManager.INSTANCE.discoverTools(null);
        }
        return area;
    }

    public static File workspace() throws Exception {
        return new File(start(), "workspace");
    }

    /** Stores the install, then lets the start-up job apply it (path variable and PATH). */
    public static void useInstall(File install) {
        EnergiaCorePreferences.setEnergiaInstallLocation(Path.fromOSString(install.getPath()));
        // Storing the preference alone does not apply it. Running preInitialize again sets the
        // path variable and PATH.
        new EnergiaCoreInitializer().preInitialize();
    }

    /** Writes the text to the file under the folder, making its parent folders. */
    public static File write(File folder, String path, String text) {
        File file = new File(folder, path);
        // The result of mkdirs is ignored, so folders that already exist are fine.
        file.getParentFile().mkdirs();
        try {
            // Writes UTF-8 and replaces any existing file.
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
