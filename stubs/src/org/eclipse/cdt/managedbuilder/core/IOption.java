package org.eclipse.cdt.managedbuilder.core;

/**
 * Stand-in for CDT's build option: a string list value.
 */
public interface IOption {

    String[] getStringListValue();

    void setValue(String[] value);
}
