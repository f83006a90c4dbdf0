package com.ti.ccstudio.project.core.internal;

/**
 * Stand-in for the host IDE's project messages (only the one this plug-in uses).
 */
public class ProjectCoreMessages {

    public static String projectImporter_msg_projectExists = "A project named {0} already exists in the workspace.";
}
