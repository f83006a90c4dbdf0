/*
 * Runs the steps the host's build performs around the compiler on sketch projects made by
 * SketchCreator. The project state listener is told of the build and its kind, then BuildDelegate
 * validates and runs its pre- and post-build hooks. The tests check which core and library
 * projects a sketch ends up referencing and what lands in its Debug folder: a merged .cpp for
 * managed boards, or sources plus a Makefile and Variables.mk for makefile-based ones. They also
 * check that clean and auto builds, fresh output, .cpp sketches, boardless configurations and
 * plain projects generate or reference nothing new.
 */
package com.ti.ccstudio.energia.core.internal.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.energia.core.TestRuntime;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.energia.core.internal.settings.EnergiaConfigurationSettings;
import com.ti.ccstudio.energia.core.services.SketchCreator;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BuildTest {

    @BeforeEach
    void start() throws Exception {
        TestRuntime.start();
    }

    /**
     * Creates the sketch for the board, replaces its main .ino with the given text and adds the
     * files given as name, content pairs; an odd number of pair arguments throws on the missing
     * content.
     */
    private static IProject create(String name, String board, String sketch, String... files) throws Exception {
        IProject project = SketchCreator.INSTANCE.createSketch(new SketchCreator.SketchCreateCommand(name, Board.findInstance(board)), null);
        project.getFile(name + ".ino").setContents(new ByteArrayInputStream(sketch.getBytes(StandardCharsets.UTF_8)), true, false, null);
        for (int i = 0; i < files.length; i += 2) {
            project.getFile(files[i]).create(new ByteArrayInputStream(files[i + 1].getBytes(StandardCharsets.UTF_8)), true, null);
        }
        return project;
    }

    /** What the host's build runs around the compiler. */
    private static void build(IProject project, int kind) throws Exception {
        // The listener runs first and gets the build kind, which decides whether library
        // references are updated, as the clean and auto build test shows.
        new ProjectStateListener().onProjectBuildIntercepted(List.of(project.getActiveBuildConfig()), kind);
        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
        BuildDelegate delegate = new BuildDelegate();
        // A failing validation fails the test here, before any hook runs.
        assertTrue(delegate.preBuildValidate(project, configuration).isOK());
        delegate.preBuildHook(project, configuration);
        delegate.postBuildHook(project, configuration);
    }

    private static Set<String> references(IProject project) throws Exception {
        return Set.of(project.getReferencedProjects()).stream().map(IProject::getName).collect(Collectors.toSet());
    }

    @Test
    void buildsAManagedSketchWithTheLibrariesItNowIncludes() throws Exception {
        String sketch = "#include <Servo.h>\nvoid setup() {}\nvoid loop() {}\n";
        IProject project = create("Built", "lpmsp430g2553", sketch, "Extra.ino", "void extra() {}\n");
        build(project, IncrementalProjectBuilder.FULL_BUILD);

        // Including Servo.h makes the sketch reference the board's Servo library project next to
        // its core project, both named with the board id as prefix.
        assertEquals(Set.of("lpmsp430g2553_core", "lpmsp430g2553_Servo"), references(project));
        // The .ino on disk stays as written; its merged form goes to Debug/Built.cpp.
        assertEquals(sketch, Files.readString(project.getFile("Built.ino").getLocation().toFile().toPath()));
        IFileInfo extra = (IFileInfo) CTIProjectCoreUtils.getActiveBuildConfiguration(project).getResourceInfo(Path.fromPortableString("Extra.ino"), true);
        // Extra.ino gets a custom build step with no outputs, so it isn't compiled on its own; its
        // code is in the merged .cpp instead.
        assertTrue(extra.getTools()[0].getCustomBuildStep());
        assertEquals(0, extra.getTools()[0].getOutputTypes().length);
        assertTrue(project.getFile("Debug/Built.cpp").exists());
        assertTrue(Files.readString(project.getFile("Debug/Built.cpp").getLocation().toFile().toPath()).contains("void extra() {}"));
    }

    @Test
    void buildsAMakefileBasedSketchWithItsMakefileAndVariables() throws Exception {
        // Two seconds of slack below the current time keep the Makefile timestamp check from
        // failing where file times are stored more coarsely than the clock.
        long start = System.currentTimeMillis() - 2000;
        IProject project = create("MakeBuilt", "MSP-EXP432P401R", "void setup() {}\nvoid loop() {}\n",
                "Extra.cpp", "int extra;\n", "extra.h", "extern int extra;\n");
        build(project, IncrementalProjectBuilder.FULL_BUILD);

        File debug = project.getLocation().append("Debug").toFile();
        // For a makefile-based board, Debug holds exactly the generated sketch .cpp, main.cpp, the
        // extra source and header, the Makefile and Variables.mk.
        assertEquals(Set.of("MakeBuilt.cpp", "main.cpp", "Extra.cpp", "extra.h", "Makefile", "Variables.mk"), Set.of(debug.list()));
        File makefile = new File(debug, "Makefile");
        assertTrue(makefile.canWrite());
        assertTrue(makefile.lastModified() >= start);
        // Variables.mk gives ?= defaults for paths under the install and for the board and
        // platform names, and lists only the extra .cpp, not the header, in EXTRA_SOURCES.
        assertEquals(List.of("CLOSURE ?= " + TestRuntime.SAMPLE + "/hardware/common",
                "CCROOT ?= " + TestRuntime.SAMPLE + "/hardware/tools/lm4f",
                "MAINSKETCH ?= MakeBuilt.cpp",
                "BOARD ?= MSP_EXP432P401R",
                "PLATFORM ?= msp432",
                "BUILD_DRVLIB ?= false",
                "BUILD_BINFILE ?= false",
                "EXTRA_SOURCES =  Extra.cpp",
                "APPLICATION_PATH = " + TestRuntime.SAMPLE,
                "SKETCHBOOK_DIR = ",
                "USER_LIB_PATH = ",
                "SERIAL_PORT = /dev/ttyACM0"), Files.readAllLines(new File(debug, "Variables.mk").toPath()));
        assertTrue(project.getFile("Debug/main.cpp").exists());
    }

    @Test
    void skipsLibrariesOnCleanAndAutoBuildsAndRegeneratesOnlyStaleSources() throws Exception {
        IProject project = create("Cleaned", "lpmsp430g2553", "#include <Servo.h>\nvoid setup() {}\nvoid loop() {}\n");
        // Neither a clean nor an auto build adds the Servo library reference, so only the core
        // project is referenced.
        build(project, IncrementalProjectBuilder.CLEAN_BUILD);
        build(project, IncrementalProjectBuilder.AUTO_BUILD);
        assertEquals(Set.of("lpmsp430g2553_core"), references(project));

        File generated = project.getLocation().append("Debug/Cleaned.cpp").toFile();
        Files.writeString(generated.toPath(), "kept");
        // The .ino is not newer than the generated file, so the overwritten text is kept.
        build(project, IncrementalProjectBuilder.AUTO_BUILD);
        assertEquals("kept", Files.readString(generated.toPath()));
        // Putting the .ino ten seconds after the generated file makes the output stale, so the
        // next build writes it anew.
        project.getFile("Cleaned.ino").getLocation().toFile().setLastModified(generated.lastModified() + 10000);
        build(project, IncrementalProjectBuilder.AUTO_BUILD);
        assertTrue(Files.readString(generated.toPath()).contains("#include \"Energia.h\""));
    }

    @Test
    void generatesNothingForCppSketchesOtherProjectsOrWithoutABoard() throws Exception {
        IProject cpp = create("AsCpp", "lpmsp430g2553", "");
        // Once renamed to .cpp, the sketch has no .ino to merge, so no Debug folder is made.
        cpp.getFile("AsCpp.ino").move(Path.fromPortableString("AsCpp.cpp"), true, null);
        build(cpp, IncrementalProjectBuilder.FULL_BUILD);
        assertFalse(cpp.getFolder("Debug").exists());

        IProject boardless = create("NoBoard", "lpmsp430g2553", "void setup() {}\nvoid loop() {}\n");
        // Clearing the board id of the active configuration leaves no board to build for.
        new EnergiaConfigurationSettings(CTIProjectCoreUtils.getActiveBuildConfiguration(boardless)).setBoardId(null);
        build(boardless, IncrementalProjectBuilder.FULL_BUILD);
        assertFalse(boardless.getFolder("Debug").exists());

        IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("PlainBuilt");
        plain.create(null);
        plain.open(null);
        new ProjectStateListener().onProjectBuildIntercepted(List.of(plain.getActiveBuildConfig()), IncrementalProjectBuilder.FULL_BUILD);
        // A project created plainly, without the sketch nature, is left alone even with a null
        // configuration.
        new BuildDelegate().preBuildHook(plain, null);
        assertFalse(plain.getFolder("Debug").exists());
    }
}
