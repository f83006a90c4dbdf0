/*
 * Tests how the initializer finds, validates, applies, replaces and clears an Energia install. An
 * applied install is checked through its effects: the ENERGIA_ROOT workspace path variable, the
 * workspace PATH, the stored install preference, the codegen tool discovery path and the boards
 * the model loads. Each test runs on the shared runtime and gets its own temporary folder for
 * fixture installs. Afterwards, restore puts the sample install back, so every test, and the other
 * test classes sharing the runtime, see the sample whatever order they run in.
 */
package com.ti.ccstudio.energia.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.core.internal.ide.CCSIDESettings;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.energia.core.TestRuntime;
import com.ti.ccstudio.energia.core.internal.model.Base;
import com.ti.ccstudio.energia.core.internal.model.Target;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.common.core.ICommonTypes;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.internal.core.envvar.EnvironmentVariableManager;
import org.eclipse.cdt.utils.envvar.StorableEnvironment;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EnergiaCoreInitializerTest {

    private static final IPath SAMPLE = Path.fromOSString(TestRuntime.SAMPLE.getPath());

    private File temp;

    @BeforeEach
    void start() throws Exception {
        TestRuntime.start();
        // A fresh folder per test keeps the fixture installs and fake product folders of different
        // tests apart.
        temp = Files.createTempDirectory("install").toFile();
    }

    @AfterEach
    void restore() throws Exception {
        // The product-folder property is cleared before the sample is reapplied, so no later
        // lookup starts from a folder a test pointed it at.
        System.clearProperty(PathManager.PRODUCT_DIR_PROPERTY);
        EnergiaCoreInitializer.initializeEnergia(SAMPLE, null);
    }

    private static String path() {
        // Reads PATH from the workspace environment kept by CDT's user supplier; the result is
        // null when the variable is unset, as after an install is cleared.
        IEnvironmentVariable path = EnvironmentVariableManager.fUserSupplier.getWorkspaceEnvironmentCopy().getVariable("PATH");
        return path == null ? null : path.getValue();
    }

    private static Set<IPath> discoveryPath() {
        return CodegenToolDiscoveryManager.INSTANCE.getToolDiscoveryPath().stream().map(e -> e.path).collect(Collectors.toSet());
    }

    /**
     * Builds the smallest install these tests need: a preferences file naming msp430 as the
     * target, one msp430 board with id "other", and an executable shell script at the msp430 gcc
     * path under hardware/tools.
     */
    private File install(String name) {
        File install = new File(temp, name);
        TestRuntime.write(install, "lib/preferences.txt", "target=msp430\n");
        TestRuntime.write(install, "hardware/msp430/boards.txt", "other.name=Other\nother.build.mcu=msp430g2553\n");
        TestRuntime.write(install, "hardware/tools/msp430/bin/msp430-gcc", "#!/bin/sh\necho 9.1.2\n").setExecutable(true);
        return install;
    }

    @Test
    void preInitializeFindsTheInstallBesideTheProductFolderAndAppliesIt() throws Exception {
        // as on a first start: nothing found yet, PATH with other and empty entries
        System.setProperty(PathManager.PRODUCT_DIR_PROPERTY, temp + "/none/ide/product");
        // With the product folder pointing into a folder that doesn't exist, no install is found,
        // so the test starts from a cleared state.
        EnergiaCoreInitializer.initializeEnergia(null, null);
        StorableEnvironment env = EnvironmentVariableManager.fUserSupplier.getWorkspaceEnvironmentCopy();
        // On Unix this PATH is "/usr/bin::", an entry followed by empty ones; the expected
        // "/usr/bin:" plus the sample folder shows that empty entries are dropped and the install
        // is added once at the end.
        env.createVariable("PATH", "/usr/bin" + File.pathSeparator + File.pathSeparator, IEnvironmentVariable.ENVVAR_APPEND, File.pathSeparator);
        EnvironmentVariableManager.fUserSupplier.setWorkspaceEnvironment(env);
        System.clearProperty(PathManager.PRODUCT_DIR_PROPERTY);

        new EnergiaCoreInitializer().preInitialize();

        // ENERGIA_ROOT is stored as a URI, so it goes through File to be compared as a path.
        assertEquals(SAMPLE, Path.fromOSString(new File(ResourcesPlugin.getWorkspace().getPathVariableManager().getURIValue("ENERGIA_ROOT")).getPath()));
        assertEquals("/usr/bin" + File.pathSeparator + SAMPLE, path());
        assertEquals(SAMPLE.toString(), CCSIDESettings.getInstance().getStringSetting(EnergiaCorePreferences.PREF__ENERGIA_INSTALL_DIR));
        assertTrue(discoveryPath().contains(SAMPLE.append("hardware/tools")));
        assertEquals("GNU_4.6.3", CodegenToolDiscoveryManager.INSTANCE
                .getHighestAvailableToolVersion(ISAFamily.getInstance("MSP430"), ICommonTypes.ToolChain.GNU).toString());
        assertEquals("msp430", Base.getDefaultTarget().id);
    }

    /**
     * Validation gives an error for a null or missing folder and for a folder that isn't an
     * install, only a warning for an install whose path contains a space, and OK for the sample.
     */
    @Test
    void validatesInstallLocationsAndDiscoveryTakesWarningsButNotErrors() throws Exception {
        assertEquals(EnergiaCoreMessages.energiaCoreInitializer_msg_dirNotFound,
                EnergiaCoreInitializer.validateEnergiaInstallLocation(null).getMessage());
        IStatus missing = EnergiaCoreInitializer.validateEnergiaInstallLocation(Path.fromOSString(temp + "/none"));
        assertEquals(IStatus.ERROR, missing.getSeverity());
        assertEquals(EnergiaCoreMessages.energiaCoreInitializer_msg_dirNotFound, missing.getMessage());
        IStatus invalid = EnergiaCoreInitializer.validateEnergiaInstallLocation(Path.fromOSString(temp.getPath()));
        assertEquals(IStatus.ERROR, invalid.getSeverity());
        assertEquals(EnergiaCoreMessages.energiaCoreInitializer_msg_dirNotValid, invalid.getMessage());
        IStatus spaced = EnergiaCoreInitializer.validateEnergiaInstallLocation(Path.fromOSString(install("energia 1").getPath()));
        assertEquals(IStatus.WARNING, spaced.getSeverity());
        assertEquals(EnergiaCoreMessages.energiaCoreInitializer_msg_pathWithSpaces, spaced.getMessage());
        assertTrue(EnergiaCoreInitializer.validateEnergiaInstallLocation(SAMPLE).isOK());

        // beside the product folder an invalid install, one level up the one with a space
        new File(temp, "ide/energia-broken").mkdirs();
        // Beside temp/ide/product lies the empty ide/energia-broken, which fails validation, and
        // one level up lies "energia 1", which only warns; the lookup returns the latter, so an
        // error skips a candidate and a warning does not.
        new File(temp, "ide/product").mkdirs();
        System.setProperty(PathManager.PRODUCT_DIR_PROPERTY, temp + "/ide/product");
        // With no stored location, the lookup has to search from the product folder.
        CCSIDESettings.getInstance().setStringSetting(EnergiaCorePreferences.PREF__ENERGIA_INSTALL_DIR, null);
        assertEquals(Path.fromOSString(new File(temp, "energia 1").getPath()), EnergiaCoreInitializer.getEnergiaInstallLocation());
    }

    /**
     * A second install must remove every trace of the first from PATH and the discovery path, and
     * its boards.txt must be loaded, where "other" is the only msp430 board.
     */
    @Test
    void anotherInstallReplacesTheOldOneAndNoInstallClearsIt() throws Exception {
        IPath other = Path.fromOSString(install("energia-other").getPath());
        EnergiaCoreInitializer.initializeEnergia(other, null);

        assertTrue(path().endsWith(other.toString()));
        // Splitting compares whole PATH entries, so only an entry equal to the sample folder
        // counts.
        assertFalse(Arrays.asList(path().split(File.pathSeparator)).contains(SAMPLE.toString()));
        assertTrue(discoveryPath().contains(other.append("hardware/tools")));
        assertFalse(discoveryPath().contains(SAMPLE.append("hardware/tools")));
        assertEquals("other", Target.findInstance("msp430").getAvailableBoards().iterator().next().id);
        // Setting the location that is already stored returns false.
        assertFalse(EnergiaCorePreferences.setEnergiaInstallLocation(other));

        System.setProperty(PathManager.PRODUCT_DIR_PROPERTY, temp + "/none/ide/product");
        EnergiaCoreInitializer.initializeEnergia(null, null);
        assertNull(ResourcesPlugin.getWorkspace().getPathVariableManager().getURIValue("ENERGIA_ROOT"));
        // String.valueOf turns a null PATH, which is possible once nothing is left in it, into
        // "null", so contains still works.
        assertFalse(String.valueOf(path()).contains(other.toString()));
    }

    @Test
    void preferencesReadBackWhatIsSetAndRemoveOnNull() throws Exception {
        EnergiaCorePreferences.set("test.key", "value");
        assertEquals("value", EnergiaCorePreferences.get("test.key"));
        EnergiaCorePreferences.set("test.key", null);
        assertNull(EnergiaCorePreferences.get("test.key"));
    }
}
