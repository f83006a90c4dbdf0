/*
 * Checks that starting the shared runtime activates the Energia core plug-in: its default instance
 * exists with PLUGIN_ID as the bundle's symbolic name, its state location lies inside the
 * runtime's workspace folder, and the workspace knows the sketch project nature.
 */
package com.ti.ccstudio.energia.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.ccstudio.energia.core.TestRuntime;

import org.eclipse.core.resources.IProjectNatureDescriptor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class EnergiaCorePluginTest {

    @Test
    void startsWithTheRuntimeAndRegistersTheSketchNature() throws Exception {
        TestRuntime.start();
        EnergiaCorePlugin plugin = EnergiaCorePlugin.getDefault();
        assertNotNull(plugin);
        assertEquals(EnergiaCorePlugin.PLUGIN_ID, plugin.getBundle().getSymbolicName());
        // The workspace folder is made canonical first, so a temporary folder reached through a
        // symbolic link still matches as a prefix.
        assertTrue(Path.fromOSString(TestRuntime.workspace().getCanonicalPath()).isPrefixOf(plugin.getStateLocation()));

        IProjectNatureDescriptor nature = ResourcesPlugin.getWorkspace().getNatureDescriptor(EnergiaSketchNature.ID);
        assertNotNull(nature);
        assertEquals(EnergiaSketchNature.ID, nature.getNatureId());
    }
}
