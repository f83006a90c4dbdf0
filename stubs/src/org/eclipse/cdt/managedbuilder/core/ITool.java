package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT's build tool (only the members this plug-in calls).
 */
public interface ITool {

    String getId();

    boolean getCustomBuildStep();

    void setCustomBuildStep(boolean customBuildStep);

    IOutputType[] getOutputTypes();

    IOutputType createOutputType(IOutputType superClass, String id, String name, boolean isExtensionElement);

    void removeOutputType(IOutputType outputType);
}
