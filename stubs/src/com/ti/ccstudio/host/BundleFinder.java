package com.ti.ccstudio.host;

import java.security.CodeSource;
import java.util.Optional;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Part of the host launcher stand-in. Every class is loaded from the class path (boot
 * delegation), so FrameworkUtil cannot tell a class's bundle from its class loader: this maps a
 * class to the bundle installed from its jar, else to the bundle whose symbolic name prefixes the
 * class's package.
 */
public class BundleFinder implements FrameworkUtilHelper {

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        BundleContext context = EclipseStarter.getSystemBundleContext();
        if (context == null) {
            return Optional.empty();
        }
        CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
        String jar = source == null || source.getLocation() == null ? null : source.getLocation().toString();
        String className = classFromBundle.getName();
        Bundle best = null;
        for (Bundle bundle : context.getBundles()) {
            if (jar != null && jar.endsWith(".jar") && bundle.getLocation().endsWith(jar)) {
                return Optional.of(bundle);
            }
            String name = bundle.getSymbolicName();
            if (name != null && className.startsWith(name + '.')
                    && (best == null || name.length() > best.getSymbolicName().length())) {
                best = bundle;
            }
        }
        return Optional.ofNullable(best);
    }
}
