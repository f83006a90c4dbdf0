package com.ti.ccstudio.host;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Stand-in for the host IDE's launcher: starts the real Eclipse runtime (Equinox) in this JVM with
 * the Eclipse bundles of the class path and this plug-in (the project root folder), every class
 * being loaded once from the class path. One runtime per JVM: the first start is shared.
 */
public final class EclipseRuntime {

    private static BundleContext context;

    private EclipseRuntime() {
    }

    /**
     * Starts the runtime, its areas (the workspace among them) under the folder.
     * @param parentClassloader "fwk", or "app" under Surefire
     */
    public static synchronized BundleContext start(File area, String parentClassloader) throws Exception {
        if (context != null) {
            return context;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
        properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
        properties.put("osgi.user.area", new File(area, "user").toURI().toString());
        properties.put("osgi.install.area", new File(area, "install").toURI().toString());
        properties.put("eclipse.ignoreApp", "true");
        properties.put("osgi.noShutdown", "true");
        properties.put("osgi.clean", "true");
        properties.put("osgi.framework.useSystemProperties", "false");
        properties.put("org.osgi.framework.bootdelegation", "*");
        properties.put("osgi.parentClassloader", parentClassloader);
        EclipseStarter.setInitialProperties(properties);
        BundleContext ctx = EclipseStarter.startup(new String[0], null);
        try {
            installAndStart(ctx);
        } catch (Exception e) {
            EclipseStarter.shutdown();
            throw e;
        }
        context = ctx;
        return ctx;
    }

    private static void installAndStart(BundleContext ctx) throws Exception {

        List<Bundle> bundles = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        Enumeration<URL> manifests = EclipseRuntime.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            String url = manifests.nextElement().toString();
            if (!url.startsWith("jar:file:")) {
                continue;
            }
            String name = symbolicName(new URL(url));
            if (name != null && isRuntimeBundle(name) && names.add(name)) {
                bundles.add(ctx.installBundle("reference:" + url.substring(4, url.indexOf("!/"))));
            }
        }
        bundles.add(ctx.installBundle("reference:file:" + new File("").getAbsolutePath()));
        ctx.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(bundles);

        Set<Bundle> started = new LinkedHashSet<>();
        for (Bundle bundle : bundles) {
            if ("org.apache.felix.scr".equals(bundle.getSymbolicName())) {
                startWithProviders(bundle, started);
            }
        }
        for (Bundle bundle : bundles) {
            startWithProviders(bundle, started);
        }
    }

    private static boolean isRuntimeBundle(String name) {
        return (name.startsWith("org.eclipse.") && !name.equals("org.eclipse.osgi")) || name.startsWith("org.osgi.")
                || name.equals("org.apache.felix.scr");
    }

    private static String symbolicName(URL manifest) throws Exception {
        try (InputStream in = manifest.openStream()) {
            String name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
            return name == null ? null : name.split(";")[0].trim();
        }
    }

    /** Lazy activation never fires under boot delegation: start the bundle's providers, then it. */
    private static void startWithProviders(Bundle bundle, Set<Bundle> started) throws Exception {
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        if (wiring == null || bundle.getBundleId() == 0 || !started.add(bundle)
                || (wiring.getRevision().getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) {
            return;
        }
        for (BundleWire wire : wiring.getRequiredWires(null)) {
            startWithProviders(wire.getProvider().getBundle(), started);
        }
        boolean resources = ResourcesPlugin.PI_RESOURCES.equals(bundle.getSymbolicName());
        if (resources) {
            Job.getJobManager().suspend();
        }
        bundle.start();
        if (resources) {
            Job.getJobManager().resume();
        }
    }

    /** Saves the workspace and stops the runtime. */
    public static synchronized void stop() throws Exception {
        if (context == null) {
            return;
        }
        Job.getJobManager().suspend();
        while (Arrays.stream(Job.getJobManager().find(null)).anyMatch(job -> job.getState() == Job.RUNNING)) {
            Thread.sleep(50);
        }
        ResourcesPlugin.getWorkspace().save(true, null);
        EclipseStarter.shutdown();
        context = null;
    }
}
