/*
 * Checks the build settings a Board derives from the sample install for one board of each target
 * (msp430, lm4f, msp432, c2000): core and variant include folders, core library sources, compiler,
 * linker and hex flags, linker scripts and the default debug connection file. A second test points
 * the install at a temporary folder. It shows a board taking its core and variant from another
 * target, and the error a board without a core gives.
 */
package com.ti.ccstudio.energia.core.internal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.energia.core.TestRuntime;
import com.ti.ccstudio.energia.core.internal.EnergiaCorePreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class BoardTest {

    /**
     * Prefix for expected paths; the getters' IPath results are turned into OS strings to compare
     * with it.
     */
    private static final String HW = TestRuntime.SAMPLE + "/hardware/";

    private static List<String> paths(List<IPath> paths) {
        return paths.stream().map(IPath::toOSString).collect(Collectors.toList());
    }

    private static Set<String> names(List<File> files) {
        return files.stream().map(File::getName).collect(Collectors.toSet());
    }

    @Test
    void givesTheBuildSettingsOfEachTarget() throws Exception {
        TestRuntime.start();
        Board msp430 = Board.findInstance("lpmsp430g2553");
        // The include path lists the core folder before the variant folder.
        assertEquals(List.of(HW + "msp430/cores/msp430", HW + "msp430/variants/launchpad"), paths(msp430.getCoreIncludePath()));
        assertEquals(Set.of("main.cpp", "wiring.c"), names(msp430.getCoreLibrarySources()));
        assertEquals(List.of("-Os", "-ffunction-sections", "-fdata-sections", "-mmcu=msp430g2553", "-DF_CPU=16000000L",
                "-DARDUINO=101", "-DENERGIA=13"), msp430.getCompilerFlags());
        assertEquals(List.of("--gc-sections", "-u main", "-lm", "!-Map"), msp430.getLinkerFlags());
        assertEquals(List.of("-O", "ihex", "-R", ".eeprom"), msp430.getHexFlags());
        // The msp430 board has no linker script, while lm4f and msp432 have one and c2000 has two.
        assertTrue(msp430.getLinkerScriptPaths().isEmpty());
        assertEquals("TI_MSP430_USB1.xml", msp430.getDefaultConnection().fileName);
        // A board without a connection gives null rather than a default.
        assertNull(Board.findInstance("msp430sim").getDefaultConnection());

        Board lm4f = Board.findInstance("lptm4c123gh6pm");
        assertEquals(List.of(HW + "lm4f/cores/lm4f/lm4fcpp.ld"), paths(lm4f.getLinkerScriptPaths()));
        assertTrue(lm4f.getCompilerFlags().containsAll(List.of("-mcpu=cortex-m4", "-mfloat-abi=hard")));
        assertEquals(List.of("-nostartfiles", "-nostdlib", "--gc-sections", "--entry=ResetISR", "-lm", "-lc", "-lgcc", "!-Map"),
                lm4f.getLinkerFlags());
        assertEquals(List.of("-O", "binary"), lm4f.getHexFlags());
        assertEquals("Stellaris_ICDI_Connection.xml", lm4f.getDefaultConnection().fileName);

        Board msp432 = Board.findInstance("MSP-EXP432P401R");
        assertEquals(List.of(HW + "msp432/cores/msp432/msp432.lds"), paths(msp432.getLinkerScriptPaths()));
        assertEquals("TIXDS110_Connection.xml", msp432.getDefaultConnection().fileName);

        Board c2000 = Board.findInstance("lpf28027");
        assertEquals(Set.of("main.cpp", "wiring.c", "F2802x_SysCtrl.c", "F2802x_GlobalVariableDefs.c"),
                names(c2000.getCoreLibrarySources()));
        // Compared as a set, so the order of the two command files isn't checked.
        assertEquals(Set.of(HW + "c2000/cores/c2000/F2802x_common/cmd/F28027.cmd",
                HW + "c2000/cores/c2000/F2802x_headers/cmd/F2802x_Headers_nonBIOS.cmd"), Set.copyOf(paths(c2000.getLinkerScriptPaths())));
        assertTrue(c2000.getCompilerFlags().contains("--define=TMS320F28027"));
        assertEquals(List.of("--stack_size=0x300", "--entry_point=code_start", "!-Map"), c2000.getLinkerFlags());
        assertEquals("-boot", c2000.getHexFlags().get(0));
        assertEquals("TIXDS100v2_Connection.xml", c2000.getDefaultConnection().fileName);
    }

    @Test
    void resolvesCoresOfOtherTargetsAndNeedsACore() throws Exception {
        TestRuntime.start();
        File install = Files.createTempDirectory("install").toFile();
        TestRuntime.write(install, "hardware/msp430/boards.txt", "a.name=A\na.build.mcu=msp430g2553\n");
        // A "target:name" value names a folder of another target: "msp430:base" becomes
        // hardware/msp430/cores/base and "msp430:pins" becomes hardware/msp430/variants/pins of
        // this install.
        TestRuntime.write(install, "hardware/lm4f/boards.txt",
                "lptm4c123gh6pm.name=B\nlptm4c123gh6pm.build.core=msp430:base\nlptm4c123gh6pm.build.variant=msp430:pins\n");
        // Board lookups after this resolve against the temporary install; the finally block puts
        // the sample back for the other tests.
        EnergiaCorePreferences.setEnergiaInstallLocation(Path.fromOSString(install.getPath()));
        try {
            assertEquals(List.of(install + "/hardware/msp430/cores/base", install + "/hardware/msp430/variants/pins"),
                    paths(Board.findInstance("lptm4c123gh6pm").getCoreIncludePath()));
            // Board "a" defines only a name and an mcu, with no build.core, so asking for its core
            // sources throws with the message below.
            RuntimeException e = assertThrows(RuntimeException.class, () -> Board.findInstance("a").getCoreLibrarySources());
            assertEquals("No board selected; please choose a board from the Tools > Board menu.", e.getMessage());
        } finally {
            EnergiaCorePreferences.setEnergiaInstallLocation(Path.fromOSString(TestRuntime.SAMPLE.getPath()));
        }
    }
}
