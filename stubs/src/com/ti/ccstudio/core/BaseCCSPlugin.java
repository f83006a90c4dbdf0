/*
 * Runs the abstract singletonInit after bundle start and singletonDispose before stop.
 * CoreExceptions are logged with their own status, other errors as ERROR status.
 */
package com.ti.ccstudio.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the host IDE's plug-in base class: singleton life cycle, status creation, logging
 * to the platform log and the bundle's instance preferences.
 */
public abstract class BaseCCSPlugin extends Plugin {

    protected abstract void singletonInit();

    protected abstract void singletonDispose();

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        singletonInit();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        singletonDispose();
        super.stop(context);
    }

    public IStatus doCreateStatus(int severity, int code, String msg, Throwable t) {
        return new Status(severity, getBundle().getSymbolicName(), code, msg, t);
    }

    public void doLog(IStatus status) {
        getLog().log(status);
    }

    public void doLog(Throwable t) {
        if (t instanceof CoreException) {
            doLog(((CoreException) t).getStatus());
        } else {
            doLog(t.getMessage(), t);
        }
    }

    public void doLog(String message, Throwable t) {
        doLog(doCreateStatus(IStatus.ERROR, 0, message, t));
    }

    /** The instance-scope preferences of this bundle. */
    public IEclipsePreferences getPreferences() {
        return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
    }
}
