package com.ti.common.project.core.internal.settings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;

/**
 * Stand-in for the host IDE's configuration settings: "key=value" entries of a build
 * configuration's settings option.
 */
public abstract class AConfigurationSettings {

    protected final IConfiguration configuration;

    protected AConfigurationSettings(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /** The option that holds the settings, or null if the configuration has none. */
    public abstract IOption getSettingsOption();

    /** The value of the key, or null when it is not set. */
    public String get(String key) {
        IOption option = getSettingsOption();
        if (option != null) {
            for (String entry : option.getStringListValue()) {
                if (entry.startsWith(key + '=')) {
                    return entry.substring(key.length() + 1);
                }
            }
        }
        return null;
    }

    /** Sets the key; a null value removes it. */
    public void set(String key, String value) {
        IOption option = getSettingsOption();
        if (option == null) {
            return;
        }
        List<String> entries = new ArrayList<>();
        for (String entry : option.getStringListValue()) {
            if (!entry.startsWith(key + '=')) {
                entries.add(entry);
            }
        }
        if (value != null) {
            entries.add(key + '=' + value);
        }
        option.setValue(entries.toArray(new String[0]));
    }
}
