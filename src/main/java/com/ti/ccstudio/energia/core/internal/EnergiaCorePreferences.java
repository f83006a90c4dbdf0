package com.ti.ccstudio.energia.core.internal;

import com.ti.ccstudio.core.internal.ide.CCSIDESettings;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * This class is used to store preferences for Energia Core. The install
 * location is stored using the CCS IDESettings API; other values are kept
 * in the plug-in's Eclipse preferences.
 */
public abstract class EnergiaCorePreferences
{
    /**
     * Key to the Preference whose value is the Energia installation location
     */
    public static final String PREF__ENERGIA_INSTALL_DIR = "ENERGIA_INSTALL_DIR"; 
     
    private static IEclipsePreferences store;

    /**
     * Gets the absolute form of the Energia installation location preference
     * value.
     * @return the absolute form of the preference value, or {@code null}
     *      if the preference is not set.
     */
    public static IPath getEnergiaInstallLocation()
    {
        // Not resolved or checked for existence; an empty stored string gives an empty path rather
        // than null.
        String location = CCSIDESettings.getInstance().getStringSetting(PREF__ENERGIA_INSTALL_DIR);
        if (location != null)
        {
            return Path.fromOSString(location);
        }
        return null;
    }

    /**
     * Sets the Energia installation location preference.
     *
     * @param location The Energia installation location. If {@code null},
     *        then {@link Path#EMPTY} will be set.
     * @return {@code true} if the preference setting has changed as a result
     *          of this method. Else, {@code false}.
     */
    public static boolean setEnergiaInstallLocation(IPath location)
    {
        IPath value = location;
        final IPath currentSetting = getEnergiaInstallLocation(); 
        // Comparison is against the parsed current value, so equal paths do not rewrite the
        // setting or report a change; null compares as the empty path that it is stored as.
        if (currentSetting == null ? value == null : currentSetting.equals(value == null ? Path.EMPTY : value))
        {
            return false;
        }
        if (value == null)
        {
            // A null location is stored as an empty string, which later reads back as an empty
            // path, not null.
            value = Path.EMPTY;
        }
        CCSIDESettings.getInstance().setStringSetting(PREF__ENERGIA_INSTALL_DIR, value.toString());
        return true;
    }

    public static String get(String name)
    {
        // Reads through the preferences service with a null default, so an unset key returns null.
        return Platform.getPreferencesService().getString(EnergiaCorePlugin.PLUGIN_ID, name, null, null);
    }

    public static void set(String name, String value)
    {
        // A null value removes the key rather than storing an empty string.
        if (value == null)
        {
            getStore().remove(name);
        }
        else
        {
            getStore().put(name, value);
        }
    }

    /**
     * Returns the bundle's {@link IEclipsePreferences}.
     * @return The bundle's preference store
     */
    private static synchronized IEclipsePreferences getStore()
    {
        if (store == null)
        {
            // Cached on first use; requires the plug-in to be started at that time.
            store = EnergiaCorePlugin.getDefault().getPreferences();
        }
        return store;
    }
}
