/*
 * Reads the device table once, lazily and under the class lock. Lines with fewer than six fields
 * or starting with # are skipped. Real devices register their connections with the ISA, while
 * others become plain Devices, which report isReal false.
 */
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host IDE's device model: devices are read once from the host's device table,
 * stubs/ide/devices.txt (id, family, ISA, real or sim, connections, default connection).
 */
public class Device {

    private static final File TABLE = new File("stubs/ide/devices.txt");

    private static Map<String, Device> instances;

    private final String id;
    private final ISA isa;

    Device(String id, ISA isa) {
        this.id = id;
        this.isa = isa;
    }

    /** Returns the device of that id, or null when the table has none. */
    public static synchronized Device getInstance(String id) {
        load();
        return instances.get(id);
    }

    static synchronized void load() {
        if (instances != null) {
            return;
        }
        instances = new HashMap<>();
        try {
            for (String line : Files.readAllLines(TABLE.getAbsoluteFile().toPath())) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 6 || f[0].startsWith("#")) {
                    continue;
                }
                ISA isa = ISAFamily.getOrCreate(f[1]).getOrCreateISA(f[2]);
                Device device;
                if ("real".equals(f[3])) {
                    Set<SetupItem> connections = new LinkedHashSet<>();
                    for (String c : f[4].split(",")) {
                        connections.add(new SetupItem(c));
                    }
                    RealDevice real = new RealDevice(f[0], isa, "-".equals(f[5]) ? null : new SetupItem(f[5]));
                    isa.addConnections(real.getSetupItem(), connections);
                    device = real;
                } else {
                    device = new Device(f[0], isa);
                }
                instances.put(f[0], device);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getId() {
        return id;
    }

    public boolean isReal() {
        return false;
    }

    public ISA getISA() {
        return isa;
    }

    public ISAFamily getISAFamily() {
        return isa.getFamily();
    }

    @Override
    public String toString() {
        return id;
    }
}
