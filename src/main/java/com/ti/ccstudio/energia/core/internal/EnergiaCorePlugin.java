/*
 * Keeps the started plug-in in a static field and offers static helpers that pass status creation
 * and logging on to the inherited instance methods.
 */
package com.ti.ccstudio.energia.core.internal;

import com.ti.ccstudio.core.BaseCCSPlugin;

import org.eclipse.core.runtime.IStatus;

/**
 * Energia Core plug-in class.
 */
public class EnergiaCorePlugin extends BaseCCSPlugin
{
    /**
     * The plug-in identifier
     */
    public static final String PLUGIN_ID = "com.ti.ccstudio.energia.core";

    /**
     * Set by singletonInit and cleared by singletonDispose. Every static helper below goes through
     * getDefault(), so it only works between those two calls.
     */
    private static EnergiaCorePlugin plugin;

    @Override
    protected void singletonInit()
    {
        plugin = this;
    }

    @Override
    protected void singletonDispose()
    {
        plugin = null;
    }

    /**
     * Static accessor for the shared plug-in instance
     * 
     * @return The plugin.
     */
    public static EnergiaCorePlugin getDefault()
    {
        return plugin;
    }

    //  BaseCCSPlugin replacement static methods

    public static IStatus createStatus(int severity, int code, String msg, Throwable t)
    {
        // The initializer's validation uses this to build ERROR and WARNING statuses with code 0
        // and no exception.
        return getDefault().doCreateStatus(severity, code, msg, t);
    }

    public static void log(IStatus status)
    {
        getDefault().doLog(status);
    }    
    
    public static void log(Throwable t)
    {
        getDefault().doLog(t);
    }

    public static void log(String message, Throwable t)
    {
        getDefault().doLog(message, t);
    }
}
