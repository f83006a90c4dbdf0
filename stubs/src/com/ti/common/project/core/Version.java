package com.ti.common.project.core;

import com.ti.common.core.ICommonTypes;

/**
 * Stand-in for the host IDE's code generation tool version: a tool-chain and an x.y.z number.
 */
public class Version implements Comparable<Version> {

    /** The version of no tool. */
    public static final Version ZERO = new Version(null, 0, 0, 0);

    public final ICommonTypes.ToolChain toolChain;
    private final int[] number;

    public Version(ICommonTypes.ToolChain toolChain, int major, int minor, int micro) {
        this.toolChain = toolChain;
        this.number = new int[] { major, minor, micro };
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < number.length; i++) {
            if (number[i] != other.number[i]) {
                return Integer.compare(number[i], other.number[i]);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return toolChain + "_" + number[0] + '.' + number[1] + '.' + number[2];
    }
}
