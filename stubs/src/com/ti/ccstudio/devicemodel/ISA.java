package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host IDE's instruction set architecture model: its id, its family and the
 * connections each of its devices supports.
 */
public class ISA {

    private final String id;
    private final ISAFamily family;
    private final Map<SetupItem, Set<SetupItem>> connections = new HashMap<>();

    ISA(String id, ISAFamily family) {
        this.id = id;
        this.family = family;
    }

    public String getId() {
        return id;
    }

    public ISAFamily getFamily() {
        return family;
    }

    void addConnections(SetupItem device, Set<SetupItem> deviceConnections) {
        connections.put(device, deviceConnections);
    }

    public Set<SetupItem> getSupportedConnections(SetupItem device) {
        return connections.getOrDefault(device, Collections.emptySet());
    }
}
