package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT's managed project.
 */
public interface IManagedProject {

    IConfiguration[] getConfigurations();
}
