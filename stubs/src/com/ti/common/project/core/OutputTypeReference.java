package com.ti.common.project.core;

/**
 * Stand-in for the host IDE's reference to a project output type.
 */
public class OutputTypeReference {

    private final OutputType type;

    public OutputTypeReference(OutputType type) {
        this.type = type;
    }

    /** The output types here have no subtypes, so this is true for the same type alone. */
    public boolean isSubTypeOf(OutputType other) {
        return type == other;
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
