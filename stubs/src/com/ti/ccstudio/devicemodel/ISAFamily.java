package com.ti.ccstudio.devicemodel;

import com.ti.common.core.ICommonTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host IDE's ISA family model, filled from the device table.
 */
public class ISAFamily {

    private static final Map<String, ISAFamily> instances = new HashMap<>();

    private final String name;
    private final List<ISA> isas = new ArrayList<>();

    private ISAFamily(String name) {
        this.name = name;
    }

    /** Returns the family of that name, or null when no device of the table belongs to it. */
    public static ISAFamily getInstance(String name) {
        Device.load();
        synchronized (instances) {
            return instances.get(name);
        }
    }

    static ISAFamily getOrCreate(String name) {
        synchronized (instances) {
            return instances.computeIfAbsent(name, ISAFamily::new);
        }
    }

    ISA getOrCreateISA(String id) {
        for (ISA isa : isas) {
            if (isa.getId().equals(id)) {
                return isa;
            }
        }
        ISA isa = new ISA(id, this);
        isas.add(isa);
        return isa;
    }

    public List<ISA> getISAs() {
        return isas;
    }

    /** TMS470 is the ARM family; the others carry their own name. */
    public ICommonTypes.DeviceFamily toCommonType() {
        return "TMS470".equals(name) ? ICommonTypes.DeviceFamily.ARM : ICommonTypes.DeviceFamily.valueOf(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
