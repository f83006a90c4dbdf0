package com.ti.ccstudio.core.internal.ide;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host IDE's settings store: string settings kept for the life of the IDE.
 */
public class CCSIDESettings {

    private static final CCSIDESettings INSTANCE = new CCSIDESettings();

    private final Map<String, String> settings = new HashMap<>();

    public static CCSIDESettings getInstance() {
        return INSTANCE;
    }

    /** Returns the setting, or null when it is not set. */
    public synchronized String getStringSetting(String key) {
        return settings.get(key);
    }

    public synchronized void setStringSetting(String key, String value) {
        settings.put(key, value);
    }
}
