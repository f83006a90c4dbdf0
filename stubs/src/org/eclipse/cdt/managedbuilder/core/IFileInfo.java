package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT's per-file build information (only the members this plug-in calls).
 */
public interface IFileInfo extends IResourceInfo {

    int getRcbsApplicability();

    void setRcbsApplicability(int applicability);

    ITool[] getTools();

    ITool createTool(ITool superClass, String id, String name, boolean isExtensionElement);
}
