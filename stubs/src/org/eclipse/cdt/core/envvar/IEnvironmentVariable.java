package org.eclipse.cdt.core.envvar;

/**
 * Stand-in for CDT's environment variable (only the members this plug-in calls).
 */
public interface IEnvironmentVariable {

    int ENVVAR_REPLACE = 1;
    int ENVVAR_PREPEND = 2;
    int ENVVAR_APPEND = 3;

    String getName();

    String getValue();

    int getOperation();

    String getDelimiter();
}
