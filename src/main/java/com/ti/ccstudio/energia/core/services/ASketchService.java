package com.ti.ccstudio.energia.core.services;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.services.AServiceCallback;
import com.ti.common.project.core.services.IServiceCallback;

import org.eclipse.core.runtime.IPath;

/**
 * Abstract class for sketch create / import.
 *
 * <p>
 * Contains common code used by both.
 * </p>
 */
public abstract class ASketchService {

    /**
     * Error code passed to the callback when an unexpected exception ends the service.
     */
    public static final int ERROR__UNEXPECTED = -1;

    /** The null callback. */
    protected static final IServiceCallback NULL_CALLBACK = new AServiceCallback() {
        // Used when the caller gives no callback, so errors are still logged.
        @Override
        public void handleError(String errMsg, int errCode, Object... args) {

            // A single Throwable argument is logged together with its stack trace; any other
            // arguments are dropped.
            if (args != null && (args.length == 1)
                    && (args[0] instanceof Throwable)) {
                CommonProjectCorePlugin.log(errMsg, (Throwable) args[0]);
            } else {
                CommonProjectCorePlugin.log(errMsg, null);
            }
        }
    };

    /**
     * Derives the default toolchain for the given board.
     *
     * @param board
     *            the board
     * @return the default toolchain
     */
    protected static ICommonTypes.ToolChain getDefaultToolChain(Board board) {
        // ARM and MSP430 boards default to the GNU toolchain; every other device family defaults
        // to TI.
        ICommonTypes.DeviceFamily deviceFamily = board.device.getISAFamily().toCommonType();

        if (deviceFamily == ICommonTypes.DeviceFamily.ARM
                || deviceFamily == ICommonTypes.DeviceFamily.MSP430) {
            return ICommonTypes.ToolChain.GNU;
        }

        return ICommonTypes.ToolChain.TI;
    }

    /**
     * Derives the default tool version for the given board and toolchain.
     *
     * @param board
     *            the board
     * @param toolChain
     *            the tool chain
     * @param energiaInstallLocation
     *            the energia installation location
     * @return the default tool version
     */
    protected static Version getDefaultToolVersion(Board board,
            ICommonTypes.ToolChain toolChain, IPath energiaInstallLocation) {
        // Starts from the highest version installed anywhere and replaces it with a compiler found
        // under the Energia install of the same toolchain.
        ISAFamily family = board.device.getISAFamily();

        // Get highest version available as baseline anyway
        Version toolVersion = CodegenToolDiscoveryManager.INSTANCE
                .getHighestAvailableToolVersion(family, toolChain);

        // Check if there is a tool version in the Energia tool tree
        for (CodegenToolDescriptor td : CodegenToolDiscoveryManager.INSTANCE
                .getCodegenTools(family, false)) {
            // If several compilers lie under the Energia install, the last one in discovery order
            // wins, not the highest.
            if (td.getVersion().toolChain == toolChain
                    && energiaInstallLocation.isPrefixOf(td.getLocation())) {
                toolVersion = td.getVersion();

            }
        }
        // May be null or Version.ZERO when no compiler exists; callers must treat both as absent.
        return toolVersion;
    }

}
