package com.ti.ccstudio.buildmodel;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.project.core.Version;

import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the host IDE's descriptor of a discovered code generation tool.
 */
public class CodegenToolDescriptor {

    private final ISAFamily family;
    private final Version version;
    private final IPath location;

    public CodegenToolDescriptor(ISAFamily family, Version version, IPath location) {
        this.family = family;
        this.version = version;
        this.location = location;
    }

    public ISAFamily getFamily() {
        return family;
    }

    public Version getVersion() {
        return version;
    }

    /** The tool's folder, the one holding bin/. */
    public IPath getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return family + " " + version + " at " + location;
    }
}
