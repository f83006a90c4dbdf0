package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT's tool output type (only the members this plug-in calls).
 */
public interface IOutputType {

    String getId();

    String[] getOutputNames();

    void setOutputNames(String names);
}
