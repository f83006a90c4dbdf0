/*
 * Tests adding libraries to sketches through SketchImporter, reusing the callback, error list and
 * query helpers of SketchServicesTest. A sketch is created for a board, then library folders
 * chosen by name from the target's known libraries are imported. The assertions check the
 * referenced library projects, named board id, underscore, library name. They also check the
 * compiler include options and the #include line placed at the top of the primary sketch file.
 * Other cases cover projects that cannot take libraries and the ordering of dependencies,
 * including a cycle, in an install written to a temporary folder.
 */
package com.ti.ccstudio.energia.core.services;

import static com.ti.ccstudio.energia.core.services.SketchServicesTest.CALLBACK;
import static com.ti.ccstudio.energia.core.services.SketchServicesTest.errors;
import static com.ti.ccstudio.energia.core.services.SketchServicesTest.options;
import static com.ti.ccstudio.energia.core.services.SketchServicesTest.project;
import static com.ti.ccstudio.energia.core.services.SketchServicesTest.references;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.energia.core.TestRuntime;
import com.ti.ccstudio.energia.core.internal.EnergiaCoreMessages;
import com.ti.ccstudio.energia.core.internal.EnergiaCorePreferences;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.energia.core.internal.model.Target;
import com.ti.ccstudio.energia.core.internal.settings.EnergiaConfigurationSettings;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LibrariesImportTest {

    @BeforeEach
    void start() throws Exception {
        TestRuntime.start();
        // errors is a static list filled by the shared callback. It is cleared before each test so
        // that assertEquals(List.of(), errors) only sees this test's reports.
        errors.clear();
    }

    /**
     * The result follows the order of the given names, and each name matches known libraries by
     * folder name. A name with no match adds nothing, so a misspelt name quietly yields fewer
     * libraries.
     */
    private static Set<File> libraries(Target target, String... names) {
        Set<File> libraries = new LinkedHashSet<>();
        for (String name : names) {
            for (File library : target.getKnownLibraries()) {
                if (library.getName().equals(name)) {
                    libraries.add(library);
                }
            }
        }
        return libraries;
    }

    private static IProject create(String name, String board) throws Exception {
        return SketchCreator.INSTANCE.createSketch(new SketchCreator.SketchCreateCommand(name, Board.findInstance(board)), CALLBACK);
    }

    private static void add(IProject project, Set<File> libraries) throws Exception {
        SketchImporter.INSTANCE.importLibraries(new SketchImporter.LibrariesImportCommand(libraries, project), CALLBACK);
    }

    /**
     * Reads the file from disk, so the checks see what the import actually wrote.
     */
    private static String primary(IProject project) throws Exception {
        return Files.readString(project.getFile(project.getName() + ".ino").getLocation().toFile().toPath());
    }

    @Test
    void addsALibraryWithTheOneItDependsOn() throws Exception {
        IProject project = create("Adder", "lpmsp430g2553");
        add(project, libraries(Target.findInstance("msp430"), "Sensor"));

        assertEquals(List.of(), errors);
        // Sensor brings Wire in as a dependency. Each library becomes its own project beside the
        // board's core project.
        assertEquals(Set.of("lpmsp430g2553_core", "lpmsp430g2553_Wire", "lpmsp430g2553_Sensor"), references(project));
        // Wire's include comes before Sensor's own folder and its utility folder, so dependencies
        // are listed first.
        assertTrue(options("lpmsp430g2553_Sensor", "compiler").endsWith("-I\"${ENERGIA_ROOT}/hardware/msp430/libraries/Wire\" "
                + "-I\"${ENERGIA_ROOT}/hardware/msp430/libraries/Sensor\" -I\"${ENERGIA_ROOT}/hardware/msp430/libraries/Sensor/utility\""));
        // Library files are linked through the ENERGIA_ROOT variable, not by an absolute path.
        assertEquals("ENERGIA_ROOT/hardware/msp430/libraries/Wire/utility/twi.c",
                project("lpmsp430g2553_Wire").getFile("utility/twi.c").getRawLocationURI().toString());
        assertTrue(options("Adder", "compiler").contains("-I\"${ENERGIA_ROOT}/hardware/msp430/libraries/Wire\""));
        assertTrue(primary(project).startsWith("#include <Sensor.h>\n"));
        // The import writes to disk and must leave the workspace in sync. Otherwise later
        // workspace reads of the file would fail.
        assertTrue(project.getFile("Adder.ino").isSynchronized(IResource.DEPTH_ZERO));

        // an existing library project is reused, not made again
        project("lpmsp430g2553_Wire").getFile("marker").create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
        IProject second = create("Adder2", "lpmsp430g2553");
        add(second, libraries(Target.findInstance("msp430"), "Wire"));
        assertTrue(project("lpmsp430g2553_Wire").getFile("marker").exists());
        assertEquals(Set.of("lpmsp430g2553_core", "lpmsp430g2553_Wire"), references(second));
    }

    @Test
    void onlyAddsIncludesToAMakefileBasedSketch() throws Exception {
        // A makefile-based MSP432 sketch only gets the #include line. No library project is made
        // or referenced.
        IProject project = create("Maker", "MSP-EXP432P401R");
        add(project, libraries(Target.findInstance("msp432"), "Servo"));

        assertEquals(List.of(), errors);
        assertTrue(primary(project).startsWith("#include <Servo.h>\n"));
        assertEquals(Set.of(), references(project));
        assertFalse(project("MSP-EXP432P401R_Servo").exists());
    }

    @Test
    void reportsWhatItCannotAddTo() throws Exception {
        Set<File> servo = libraries(Target.findInstance("msp430"), "Servo");
        // A project without the Energia nature gives notEnergiaProject.
        IProject plain = project("PlainForLibraries");
        plain.create(null);
        plain.open(null);
        add(plain, servo);
        // The core library project is rejected as well, since it is not a sketch.
        IProject library = project("lpmsp430g2553_core");
        create("Boardless", "lpmsp430g2553");
        add(library, servo);
        // With the board id cleared, the board cannot be determined.
        new EnergiaConfigurationSettings(CTIProjectCoreUtils.getActiveBuildConfiguration(project("Boardless"))).setBoardId(null);
        add(project("Boardless"), servo);
        // An empty set reports nothing: the expected list has no entry for this call.
        add(project("Boardless"), Set.of());
        // The product folder points to an empty temporary path and the install to a path that does
        // not exist, so Energia counts as not registered. The finally block restores both, because
        // later tests need the sample install.
        System.setProperty(PathManager.PRODUCT_DIR_PROPERTY, Files.createTempDirectory("none") + "/ide/product");
        EnergiaCorePreferences.setEnergiaInstallLocation(Path.fromOSString("/nonexistent/energia"));
        try {
            add(project("Boardless"), servo);
        } finally {
            System.clearProperty(PathManager.PRODUCT_DIR_PROPERTY);
            EnergiaCorePreferences.setEnergiaInstallLocation(Path.fromOSString(TestRuntime.SAMPLE.getPath()));
        }

        // The errors arrive in the order of the calls that caused them.
        assertEquals(List.of(NLS.bind(EnergiaCoreMessages.sketchImporter_msg_notEnergiaProject, "PlainForLibraries"),
                NLS.bind(EnergiaCoreMessages.sketchImporter_msg_notEnergiaProject, "lpmsp430g2553_core"),
                NLS.bind(EnergiaCoreMessages.sketchImporter_msg_boardNotDetermined, "Boardless"),
                EnergiaCoreMessages.sketchImporter_msg_energiaNotRegistered), errors);
    }

    @Test
    void putsDependenciesFirstAndNoLibraryBeforeItself() throws Exception {
        File install = Files.createTempDirectory("install").toFile();
        TestRuntime.write(install, "hardware/msp430/boards.txt", "deps.name=Deps\ndeps.build.mcu=msp430g2553\ndeps.build.core=msp430\n");
        // Top includes Mid and itself. Mid's header includes itself and Mid.cpp includes Alias.h.
        // Alias also holds a Base.h, and the Base library is expected as a dependency of Alias
        // even though no file includes Base.h.
        TestRuntime.write(install, "hardware/msp430/libraries/Top/Top.h", "#include <Mid.h>\n#include <Top.h>\n");
        TestRuntime.write(install, "hardware/msp430/libraries/Mid/Mid.h", "#include \"Mid.h\"\n");
        TestRuntime.write(install, "hardware/msp430/libraries/Mid/Mid.cpp", "#include <Alias.h>\n");
        TestRuntime.write(install, "hardware/msp430/libraries/Alias/Alias.h", "");
        TestRuntime.write(install, "hardware/msp430/libraries/Alias/Base.h", "");
        TestRuntime.write(install, "hardware/msp430/libraries/Base/Base.h", "int base;\n");
        // Ping and Pong include each other, forming a cycle the import must get through.
        TestRuntime.write(install, "hardware/msp430/libraries/Ping/Ping.h", "#include <Pong.h>\n");
        TestRuntime.write(install, "hardware/msp430/libraries/Pong/Pong.h", "#include <Ping.h>\n");
        // useInstall swaps the install for this test only. The finally block puts the sample back.
        TestRuntime.useInstall(install);
        try {
            IProject project = create("Deps", "deps");
            add(project, libraries(Target.findInstance("msp430"), "Top"));
            assertEquals(List.of(), errors);
            // Top's include of itself adds nothing, giving the chain Top, Mid, Alias, Base.
            assertEquals(Set.of("deps_core", "deps_Top", "deps_Mid", "deps_Alias", "deps_Base"), references(project));
            String top = options("deps_Top", "compiler");
            String root = "-I\"${ENERGIA_ROOT}/hardware/msp430/libraries/";
            // The deepest dependency comes first: Base, Alias, Mid, then Top and Top/utility.
            assertTrue(top.endsWith(root + "Base\" " + root + "Alias\" " + root + "Mid\" " + root + "Top\" " + root + "Top/utility\""), top);
            assertTrue(options("deps_Alias", "compiler").endsWith(root + "Base\" " + root + "Alias\" " + root + "Alias/utility\""));

            IProject rally = create("Rally", "deps");
            add(rally, libraries(Target.findInstance("msp430"), "Ping"));
            assertEquals(Set.of("deps_core", "deps_Ping", "deps_Pong"), references(rally));
            // In the cycle, Pong's dependency Ping needs Pong, so Pong is listed before Ping. Pong
            // is then not listed again, and only its utility folder follows.
            assertTrue(options("deps_Pong", "compiler").endsWith(root + "Pong\" " + root + "Ping\" " + root + "Pong/utility\""));
        } finally {
            TestRuntime.useInstall(TestRuntime.SAMPLE);
        }
    }
}
