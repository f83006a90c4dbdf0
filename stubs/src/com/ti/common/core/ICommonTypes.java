package com.ti.common.core;

/**
 * Stand-in for the host IDE's common type enumerations (only the members this plug-in uses).
 */
public interface ICommonTypes {

    enum ToolChain { TI, GNU }

    enum DeviceFamily { ARM, MSP430, C2000 }
}
