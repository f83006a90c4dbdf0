package com.ti.common.project.core.internal.legacy;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the host IDE's path that starts with a macro such as ${ENERGIA_ROOT}.
 */
public class MacroContainingPath {

    private final IPath path;

    public MacroContainingPath(String macroPath) {
        path = Path.fromPortableString(macroPath);
    }

    public IPath append(IPath tail) {
        return path.append(tail);
    }
}
