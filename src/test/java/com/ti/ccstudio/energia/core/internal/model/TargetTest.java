/*
 * Checks the target and board model in two settings: the sample install that TestRuntime provides,
 * and small installs the test writes into a temporary folder. It covers the order of targets and
 * boards, board-to-device mapping, defaults read from preferences, example-sketch grouping and
 * library discovery. Each test starts the runtime and gets its own temporary folder. After each
 * test the install location is pointed back at the sample.
 */
package com.ti.ccstudio.energia.core.internal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.energia.core.TestRuntime;
import com.ti.ccstudio.energia.core.internal.EnergiaCorePreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TargetTest {

    private File temp;

    @BeforeEach
    void start() throws Exception {
        TestRuntime.start();
        // Each test gets its own folder, so an install written by one test cannot be seen by
        // another.
        temp = Files.createTempDirectory("install").toFile();
    }

    @AfterEach
    void restore() {
        // mapsBoardsToDevicesSortsThemAndSkipsOddLibraries switches the install to temporary
        // folders. Without this reset, later tests would read those installs instead of the
        // sample.
        EnergiaCorePreferences.setEnergiaInstallLocation(Path.fromOSString(TestRuntime.SAMPLE.getPath()));
    }

    /**
     * The ids keep the set's iteration order. Comparing the result with a List therefore checks
     * the order the model returns as well as its content.
     */
    private static List<String> ids(Set<Board> boards) {
        return boards.stream().map(b -> b.id).collect(Collectors.toList());
    }

    /**
     * The names go into a set, so comparisons with this result ignore order.
     */
    private static Set<String> names(Set<File> files) {
        return files.stream().map(File::getName).collect(Collectors.toSet());
    }

    @Test
    void listsTheTargetsAndBoardsOfTheSampleInstall() {
        List<String> targets = new ArrayList<>();
        for (Target target : Target.getInstances()) {
            targets.add(target.name);
        }
        // The targets are expected in alphabetical order of their display names, not of their ids.
        assertEquals(List.of("C2000", "MSP430", "MSP432", "TM4C/LM4F"), targets);
        // findInstance takes the lower-case target id. The target's boards are expected in this
        // order.
        assertEquals(List.of("lpmsp430g2553", "msp430sim"), ids(Target.findInstance("msp430").getAvailableBoards()));
        assertEquals("CORTEX_M.TM4C123GH6PM", Board.findInstance("lptm4c123gh6pm").device.getId());
        assertEquals("MSP432P401R", Board.findInstance("MSP-EXP432P401R").device.getId());
        assertEquals("C28XX.F28027", Board.findInstance("lpf28027").device.getId());
        // An id that no install defines gives null, not an exception.
        assertNull(Board.findInstance("lpmsp430fr9999"));
        // Both defaults come from the preferences of the sample install.
        assertEquals("msp430", Base.getDefaultTarget().id);
        assertEquals("lpmsp430g2553", Base.getDefaultBoard().id);
    }

    @Test
    void groupsTheExampleSketches() {
        // The first subgroup of the root holds the core examples. Its own subgroups are labelled
        // by folder name.
        Target.ExampleSketchDescriptor.Group root = Board.findInstance("MSP-EXP432P401R").target.getExampleSketches();
        Target.ExampleSketchDescriptor.Group core = root.subgroups.iterator().next();
        assertEquals(List.of("01.Basics", "MultiTasking"), core.subgroups.stream().map(g -> g.getLabel()).collect(Collectors.toList()));
        assertEquals("Blink.ino", core.subgroups.iterator().next().examples.iterator().next().getLabel());

        root = Board.findInstance("lpmsp430g2553").target.getExampleSketches();
        List<Target.ExampleSketchDescriptor.Group> groups = new ArrayList<>(root.subgroups);
        assertEquals(List.of("01.Basics"), groups.get(0).subgroups.stream().map(g -> g.getLabel()).collect(Collectors.toList()));
        // For msp430, the second group is labelled with the full path of the libraries folder. It
        // holds one subgroup per library, each listing that library's examples.
        assertEquals(Path.fromOSString(TestRuntime.SAMPLE + "/hardware/msp430/libraries").toString(), groups.get(1).getLabel());
        Target.ExampleSketchDescriptor.Group servo = groups.get(1).subgroups.iterator().next();
        assertEquals("Servo", servo.getLabel());
        assertEquals("Sweep.ino", servo.examples.iterator().next().getLabel());
    }

    @Test
    void mapsBoardsToDevicesSortsThemAndSkipsOddLibraries() throws Exception {
        File install = new File(temp, "energia");
        File settings = new File(temp, "settings");
        File sketchbook = new File(temp, "sketchbook");
        TestRuntime.write(install, "lib/preferences.txt", "board=b\nsettings.path=" + settings + "\n");
        TestRuntime.write(settings, "preferences.txt", "board=a\nsketchbook.path=" + sketchbook + "\n");
        TestRuntime.write(install, "hardware/msp430/boards.txt", "b.name=b2 LaunchPad\nb.build.mcu=msp430g2553\n"
                + "a.name=B1 FraunchPad\na.build.mcu=msp430g2553\nc.name=A\nc.build.mcu=msp430g2553\n"
                + "nomcu.name=No mcu\nunknown.name=Unknown\nunknown.build.mcu=msp430x\n");
        TestRuntime.write(install, "hardware/lm4f/boards.txt", "lptm4c123gh6pm.name=Tiva\n");
        TestRuntime.write(install, "hardware/c2000/boards.txt", "lpF28027.name=C2000\n");
        TestRuntime.write(install, "hardware/nodevices/boards.txt", "x.name=X\n");
        for (String library : new String[] { "Good", "Bad-Name", "__disabled_Old", ".hidden" }) {
            TestRuntime.write(install, "hardware/msp430/libraries/" + library + "/" + library + ".h", "");
        }
        TestRuntime.write(install, "hardware/msp430/libraries/Good/Good.cpp", "");
        TestRuntime.write(install, "hardware/msp430/libraries/Good/Other.h", "");
        // A library in the sketchbook named by the settings preferences is also known, next to the
        // install's own libraries.
        TestRuntime.write(sketchbook, "libraries/Mine/Mine.h", "");
        EnergiaCorePreferences.setEnergiaInstallLocation(Path.fromOSString(install.getPath()));

        assertEquals(List.of("C2000", "MSP430", "TM4C/LM4F"), Target.getInstances().stream().map(t -> t.name).collect(Collectors.toList()));
        Target msp430 = Target.findInstance("msp430");
        assertEquals(List.of("c", "a", "b"), ids(msp430.getAvailableBoards()));
        assertEquals("a", Base.getDefaultBoard().id);
        assertEquals(Set.of("Good", "Mine"), names(msp430.getKnownLibraries()));
        // Other.h is not named after its library, yet the header still resolves to the folder that
        // holds it.
        File good = msp430.getImportedLibrary("Other.h");
        assertEquals("Good", good.getName());
        // Imports are the library's headers and sources are its .cpp files, each given by file
        // name.
        assertEquals(Set.of("Good.h", "Other.h"), msp430.getImports(good));
        assertEquals(Set.of("Good.cpp"), msp430.getSources(good));

        // another install without a sketchbook: none of the old sketchbook's libraries
        File second = new File(temp, "energia2");
        // This install has no preferences file, so it has no settings folder and no sketchbook. It
        // also has no libraries folder, so nothing from the earlier sketchbook may remain.
        TestRuntime.write(second, "hardware/msp430/boards.txt", "b.name=B\nb.build.mcu=msp430g2553\n");
        EnergiaCorePreferences.setEnergiaInstallLocation(Path.fromOSString(second.getPath()));
        assertTrue(Target.findInstance("msp430").getKnownLibraries().isEmpty());
    }
}
