package com.ti.ccstudio.project.core.internal.tools;

/**
 * Stand-in for the host IDE's hook into code generation tool discovery: the host calls
 * preInitialize before it discovers tools and postInitialize after.
 */
public interface ICodegenToolDiscoveryParticipant {

    void preInitialize();

    void postInitialize();
}
