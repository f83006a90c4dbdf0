package com.ti.common.project.core;

/**
 * Stand-in for the host IDE's project output types.
 */
public enum OutputType {

    EXECUTABLE, STATIC_LIBRARY;

    public OutputTypeReference createReference() {
        return new OutputTypeReference(this);
    }
}
