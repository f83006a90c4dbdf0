/*
 * Getting and setting the workspace environment each copy the variable map, so callers never share
 * the held one; the default delimiter is the platform path separator.
 */
package org.eclipse.cdt.internal.core.envvar;

import java.io.File;

import org.eclipse.cdt.utils.envvar.StorableEnvironment;

/**
 * Stand-in for CDT's environment variable manager: the user-defined workspace environment, held in
 * memory for the life of the IDE.
 */
public class EnvironmentVariableManager {

    public static class UserDefinedEnvironmentSupplier {

        private StorableEnvironment workspaceEnvironment = new StorableEnvironment();

        public synchronized StorableEnvironment getWorkspaceEnvironmentCopy() {
            return new StorableEnvironment(workspaceEnvironment);
        }

        public synchronized void setWorkspaceEnvironment(StorableEnvironment environment) {
            workspaceEnvironment = new StorableEnvironment(environment);
        }
    }

    public static final UserDefinedEnvironmentSupplier fUserSupplier = new UserDefinedEnvironmentSupplier();

    private static final EnvironmentVariableManager INSTANCE = new EnvironmentVariableManager();

    public static EnvironmentVariableManager getDefault() {
        return INSTANCE;
    }

    public String getDefaultDelimiter() {
        return File.pathSeparator;
    }
}
