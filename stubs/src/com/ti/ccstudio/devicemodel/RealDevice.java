package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.util.Set;

/**
 * Stand-in for the host IDE's model of a physical device (as opposed to a simulator).
 */
public class RealDevice extends Device {

    private final SetupItem setupItem;
    private final SetupItem defaultConnection;

    RealDevice(String id, ISA isa, SetupItem defaultConnection) {
        super(id, isa);
        this.setupItem = new SetupItem(id + ".xml");
        this.defaultConnection = defaultConnection;
    }

    @Override
    public boolean isReal() {
        return true;
    }

    public SetupItem getSetupItem() {
        return setupItem;
    }

    /** Returns the device's default connection when it is among the given ones, else null. */
    public SetupItem pickDefaultConnection(Set<SetupItem> connections) {
        return defaultConnection != null && connections.contains(defaultConnection) ? defaultConnection : null;
    }
}
