/*
 * Tests sketch creation, sketch import and project queries, and holds the helpers that
 * LibrariesImportTest imports. Services report errors through CALLBACK into the static errors
 * list. That list is cleared, and a new temporary folder made, before each test. Assertions read
 * the managed-build records of ManagedBuildManager: tool options, file infos, tool version and
 * connection. They also read project references, natures and linked file locations.
 */
package com.ti.ccstudio.energia.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.energia.core.TestRuntime;
import com.ti.ccstudio.energia.core.internal.EnergiaCoreMessages;
import com.ti.ccstudio.energia.core.internal.EnergiaCorePreferences;
import com.ti.ccstudio.energia.core.internal.EnergiaSketchNature;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.energia.core.internal.model.SketchResource;
import com.ti.ccstudio.energia.core.internal.util.EnergiaProjectUtils;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.common.project.core.internal.tools.AToolDiscoveryManager;
import com.ti.common.project.core.services.AServiceCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SketchServicesTest {

    /**
     * The sample install as a path, used to restore the install preference after a test changes
     * it.
     */
    static final IPath SAMPLE = Path.fromOSString(TestRuntime.SAMPLE.getPath());

    /** The errors reported through the callback. */
    static final List<String> errors = new ArrayList<>();

    /**
     * Keeps only the message; the code and arguments are dropped. Assertions therefore compare
     * message text alone.
     */
    static final AServiceCallback CALLBACK = new AServiceCallback() {
        @Override
        public void handleError(String errMsg, int errCode, Object... args) {
            errors.add(errMsg);
        }
    };

    File temp;

    @BeforeEach
    void start() throws Exception {
        TestRuntime.start();
        temp = Files.createTempDirectory("sketches").toFile();
        errors.clear();
    }

    static IProject project(String name) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    /**
     * Only the first configuration is read, so the helpers see one configuration per project.
     */
    static ManagedBuildManager.Configuration configuration(String project) {
        return ManagedBuildManager.getManagedProject(project(project)).getConfigurations()[0];
    }

    /**
     * The options are joined with single spaces, so a substring check can span several options in
     * their order.
     */
    static String options(String project, String tool) {
        return String.join(" ", configuration(project).buildOptions.get(tool));
    }

    static Set<String> references(IProject project) throws Exception {
        // Set.of throws on duplicate elements, so a project referenced twice would fail here, not
        // be merged.
        return Set.of(project.getReferencedProjects()).stream().map(IProject::getName).collect(Collectors.toSet());
    }

    static IProject importSketch(File sketch, String board, String name) throws Exception {
        SketchImporter.SketchImportCommand cmd = new SketchImporter.SketchImportCommand(sketch, Board.findInstance(board));
        cmd.sketchName = name;
        return SketchImporter.INSTANCE.importSketch(cmd, CALLBACK);
    }

    @Test
    void createsAManagedBuildSketchWithItsCoreLibrary() throws Exception {
        IProject project = SketchCreator.INSTANCE.createSketch(new SketchCreator.SketchCreateCommand("Created", Board.findInstance("lpmsp430g2553")), CALLBACK);

        assertEquals(List.of(), errors);
        // The new primary file is a copy of templates/blank.ino, read relative to the working
        // folder.
        assertEquals(Files.readString(new File("templates/blank.ino").toPath()), Files.readString(project.getFile("Created.ino").getLocation().toFile().toPath()));
        assertTrue(project.hasNature(EnergiaSketchNature.ID));
        assertEquals("lpmsp430g2553", EnergiaProjectUtils.getBoard(project).id);
        String compiler = options("Created", "compiler");
        // The core and variant include paths come first and the project root last, with the
        // optimisation, mcu and define flags between them.
        assertTrue(compiler.startsWith("-I\"${ENERGIA_ROOT}/hardware/msp430/cores/msp430\" -I\"${ENERGIA_ROOT}/hardware/msp430/variants/launchpad\" -Os"), compiler);
        assertTrue(compiler.endsWith("-mmcu=msp430g2553 -DF_CPU=16000000L -DARDUINO=101 -DENERGIA=13 -I\"${PROJECT_ROOT}\""), compiler);
        assertTrue(options("Created", "linker").contains("--gc-sections -u main -lm !-Map"));
        assertEquals("-O ihex -R .eeprom", options("Created", "hex"));
        ManagedBuildManager.ManagedProject record = ManagedBuildManager.getManagedProject(project);
        assertEquals("GNU_4.6.3", record.toolVersion.toString());
        assertEquals("TI_MSP430_USB1.xml", record.connection.fileName);
        ManagedBuildManager.FileInfo info = configuration("Created").getFileInfos().get(Path.fromPortableString("Created.ino"));
        // The .ino file gets a custom build step whose single output is Created.cpp.
        assertEquals(1, info.getRcbsApplicability());
        assertTrue(info.getTools()[0].getCustomBuildStep());
        assertEquals("Created.cpp", info.getTools()[0].getOutputTypes()[0].getOutputNames()[0]);

        assertEquals(Set.of("lpmsp430g2553_core"), references(project));
        IFile main = project("lpmsp430g2553_core").getFile("main.cpp");
        // The core project links main.cpp through ENERGIA_ROOT, and the file resolves into the
        // sample install.
        assertEquals("ENERGIA_ROOT/hardware/msp430/cores/msp430/main.cpp", main.getRawLocationURI().toString());
        assertEquals(new File(TestRuntime.SAMPLE, "hardware/msp430/cores/msp430/main.cpp"), main.getLocation().toFile());
        assertTrue(main.getLocation().toFile().isFile());
    }

    @Test
    void importsASketchWithItsLibrariesUnderANewName() throws Exception {
        TestRuntime.write(temp, "Weather/Weather.ino", "#include <Sensor.h>\n\nvoid setup() {}\nvoid loop() { readSensor(); }\n");
        TestRuntime.write(temp, "Weather/units.h", "#define CELSIUS 1\n");
        // Importing under the name Station renames the primary file and copies units.h. Sensor,
        // found through the #include, brings Wire as well.
        IProject project = importSketch(new File(temp, "Weather"), "lpmsp430g2553", "Station");

        assertEquals(List.of(), errors);
        assertTrue(project.getFile("Station.ino").exists());
        assertTrue(project.getFile("units.h").exists());
        assertEquals(Set.of("lpmsp430g2553_core", "lpmsp430g2553_Sensor", "lpmsp430g2553_Wire"), references(project));
        assertTrue(options("Station", "compiler").contains("-I\"${ENERGIA_ROOT}/hardware/msp430/libraries/Sensor\""));
        assertEquals("Station.cpp", configuration("Station").getFileInfos().get(Path.fromPortableString("Station.ino")).getTools()[0].getOutputTypes()[0].getOutputNames()[0]);
        assertTrue(EnergiaProjectUtils.isEnergiaLibraryProject(project("lpmsp430g2553_Sensor")));

        // a sketch file in a folder not named after it comes alone
        TestRuntime.write(temp, "misc/Loose.ino", "void setup() {}\nvoid loop() {}\n");
        TestRuntime.write(temp, "misc/other.h", "");
        IProject loose = importSketch(new File(temp, "misc/Loose.ino"), "lptm4c123gh6pm", null);
        assertTrue(loose.getFile("Loose.ino").exists());
        assertFalse(loose.getFile("other.h").exists());
        // The TM4C board's linker options name the core's linker script.
        assertTrue(options("Loose", "linker").contains("-T\"${ENERGIA_ROOT}/hardware/lm4f/cores/lm4f/lm4fcpp.ld\" -nostartfiles"));
    }

    @Test
    void importsAMakefileBasedSketchAsOneProject() throws Exception {
        // The MultiBlink example imported for the MSP432 board becomes one project. It has no core
        // project and no generated makefiles, and its artifact is Debug/Multi.cpp.elf.
        IProject project = importSketch(new File(TestRuntime.SAMPLE, "examples/MultiTasking/MultiBlink"), "MSP-EXP432P401R", "Multi");

        assertEquals(List.of(), errors);
        assertTrue(project.getFile("BlinkBlue.ino").exists());
        assertEquals(Set.of(), references(project));
        assertFalse(project("MSP-EXP432P401R_core").exists());
        assertFalse(configuration("Multi").generateMakefiles);
        assertEquals("cpp.elf", configuration("Multi").artifactExtension);
        assertTrue(EnergiaProjectUtils.isEnergiaSketchProject_externalMakefileBased(project));
        assertEquals(project.getLocation().append("Debug/Multi.cpp.elf"), SketchResource.getInstance(project).getBuildArtifactLocation());
    }

    @Test
    void reportsErrorsThroughTheCallbackOrTheLog() throws Exception {
        Board board = Board.findInstance("lpmsp430g2553");
        TestRuntime.write(temp, "Twice/Twice.ino", "void setup() {}\nvoid loop() {}\n");
        importSketch(new File(temp, "Twice"), "lpmsp430g2553", null);
        // Without a name the second import also wants the name Twice. It returns null and reports
        // that the project exists.
        assertNull(importSketch(new File(temp, "Twice"), "lpmsp430g2553", null));
        assertEquals(List.of("A project named Twice already exists in the workspace."), errors);

        errors.clear();
        Set<AToolDiscoveryManager.PathEntry> tools = CodegenToolDiscoveryManager.INSTANCE.getToolDiscoveryPath();
        // Removing every discovery path leaves no GNU compiler. The finally block adds the same
        // paths back so later tests can build.
        CodegenToolDiscoveryManager.INSTANCE.removeFromToolDiscoveryPath(tools, null);
        try {
            assertNull(SketchCreator.INSTANCE.createSketch(new SketchCreator.SketchCreateCommand("NoTools", board), CALLBACK));
        } finally {
            CodegenToolDiscoveryManager.INSTANCE.addToToolDiscoveryPath(tools.stream().map(e -> e.path).collect(Collectors.toSet()), null);
        }
        assertEquals(List.of("No GNU compiler is available for the MSP430 device family."), errors);

        errors.clear();
        List<String> logged = new ArrayList<>();
        ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
        Platform.addLogListener(listener);
        // With both the product folder and the install missing, Energia is not registered.
        System.setProperty(PathManager.PRODUCT_DIR_PROPERTY, temp + "/none/ide/product");
        EnergiaCorePreferences.setEnergiaInstallLocation(Path.fromOSString(temp + "/gone"));
        try {
            assertNull(importSketch(new File(temp, "Twice"), "lpmsp430g2553", "Other"));
            // With a null callback the message goes to the platform log. So each list ends with
            // one message.
            assertNull(SketchImporter.INSTANCE.importSketch(new SketchImporter.SketchImportCommand(new File(temp, "Twice"), board), null));
        } finally {
            Platform.removeLogListener(listener);
            System.clearProperty(PathManager.PRODUCT_DIR_PROPERTY);
            EnergiaCorePreferences.setEnergiaInstallLocation(SAMPLE);
        }
        assertEquals(List.of(EnergiaCoreMessages.sketchImporter_msg_energiaNotRegistered), errors);
        assertEquals(List.of(EnergiaCoreMessages.sketchImporter_msg_energiaNotRegistered), logged);
    }

    @Test
    void answersProjectQueries() throws Exception {
        IProject sketch = SketchCreator.INSTANCE.createSketch(new SketchCreator.SketchCreateCommand("Queried", Board.findInstance("lpmsp430g2553")), CALLBACK);
        IProject library = project("lpmsp430g2553_core");
        IProject plain = project("Plain");
        plain.create(null);
        plain.open(null);

        assertTrue(EnergiaProjectUtils.isEnergiaSketchProject(sketch));
        assertFalse(EnergiaProjectUtils.isEnergiaSketchProject(library));
        assertFalse(EnergiaProjectUtils.isEnergiaSketchProject(plain));
        assertFalse(EnergiaProjectUtils.isEnergiaLibraryProject(sketch));
        assertTrue(EnergiaProjectUtils.isEnergiaLibraryProject(library));
        assertFalse(EnergiaProjectUtils.isEnergiaSketchProject_externalMakefileBased(sketch));
        assertEquals("lpmsp430g2553", EnergiaProjectUtils.getBoard(library).id);
        // A managed-build sketch's artifact is Debug/<name>.out, while a makefile-based one gets
        // .cpp.elf.
        assertEquals(sketch.getLocation().append("Debug/Queried.out"), SketchResource.getInstance(sketch).getBuildArtifactLocation());

        // The primary file is found as .ino, then .pde, then .cpp named after the project. After
        // the renames only Other.ino is left at the top, beside a new folder, and it is still
        // found.
        assertEquals(sketch.getFile("Queried.ino"), EnergiaProjectUtils.findPrimarySketchFile(sketch));
        sketch.getFile("Queried.ino").move(Path.fromPortableString("Queried.pde"), true, null);
        assertEquals(sketch.getFile("Queried.pde"), EnergiaProjectUtils.findPrimarySketchFile(sketch));
        sketch.getFile("Queried.pde").move(Path.fromPortableString("Queried.cpp"), true, null);
        assertEquals(sketch.getFile("Queried.cpp"), EnergiaProjectUtils.findPrimarySketchFile(sketch));
        sketch.getFile("Queried.cpp").move(Path.fromPortableString("Other.ino"), true, null);
        sketch.getFolder("sub").create(true, true, null);
        assertEquals(sketch.getFile("Other.ino"), EnergiaProjectUtils.findPrimarySketchFile(sketch));
        // A project with no sketch file gives null.
        assertEquals(null, EnergiaProjectUtils.findPrimarySketchFile(plain));
        plain.delete(IResource.ALWAYS_DELETE_PROJECT_CONTENT, null);
    }
}
