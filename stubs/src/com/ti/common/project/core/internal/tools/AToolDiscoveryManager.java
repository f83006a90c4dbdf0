/*
 * Directory entries are kept in insertion order without duplicates, and discoverTools runs after
 * every add or remove, even when the set did not change; the getter returns a copy.
 */
package com.ti.common.project.core.internal.tools;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stand-in for the host IDE's tool discovery manager: it keeps the discovery path and discovers
 * again whenever the path changes.
 */
public abstract class AToolDiscoveryManager {

    public enum PathEntryType { DIRECTORY }

    public static class PathEntry {

        public final IPath path;
        public final PathEntryType type;

        public PathEntry(IPath path, PathEntryType type) {
            this.path = path;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PathEntry && ((PathEntry) o).path.equals(path) && ((PathEntry) o).type == type;
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
    }

    private final Set<PathEntry> discoveryPath = new LinkedHashSet<>();

    public synchronized Set<PathEntry> getToolDiscoveryPath() {
        return new LinkedHashSet<>(discoveryPath);
    }

    public synchronized void addToToolDiscoveryPath(Set<IPath> directories, IProgressMonitor monitor) {
        for (IPath directory : directories) {
            discoveryPath.add(new PathEntry(directory, PathEntryType.DIRECTORY));
        }
        discoverTools(monitor);
    }

    public synchronized void removeFromToolDiscoveryPath(Set<PathEntry> entries, IProgressMonitor monitor) {
        discoveryPath.removeAll(entries);
        discoverTools(monitor);
    }

    /** Discovers the tools on the current discovery path, replacing those found before. */
    public abstract void discoverTools(IProgressMonitor monitor);
}
