/*
 * Variables are kept in an insertion-ordered map keyed by exact name, so creating a name again
 * replaces the earlier variable, and a copy shares the variable objects.
 */
package org.eclipse.cdt.utils.envvar;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;

/**
 * Stand-in for CDT's storable environment: a set of variables by name.
 */
public class StorableEnvironment {

    private final Map<String, IEnvironmentVariable> variables = new LinkedHashMap<>();

    public StorableEnvironment() {
    }

    public StorableEnvironment(StorableEnvironment other) {
        variables.putAll(other.variables);
    }

    public IEnvironmentVariable getVariable(String name) {
        return variables.get(name);
    }

    public IEnvironmentVariable createVariable(String name, String value, int operation, String delimiter) {
        IEnvironmentVariable variable = new IEnvironmentVariable() {
            public String getName() { return name; }
            public String getValue() { return value; }
            public int getOperation() { return operation; }
            public String getDelimiter() { return delimiter; }
        };
        variables.put(name, variable);
        return variable;
    }

    public IEnvironmentVariable deleteVariable(String name) {
        return variables.remove(name);
    }
}
