package com.ti.ccstudio.energia.core.internal;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.energia.core.internal.model.Base;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.internal.tools.ICodegenToolDiscoveryParticipant;
import com.ti.common.project.core.internal.tools.AToolDiscoveryManager;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.internal.core.envvar.EnvironmentVariableManager;
import org.eclipse.cdt.utils.envvar.StorableEnvironment;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Code generation tool discovery participant that handles path and path
 * variable concerns for Energia. On preInitialize() the configured (or
 * discovered) Energia install location is applied to the workspace.
 * 
 * Environment State:
 * The path variable ENERGIA_ROOT tracks the developer's selected location of
 * the Energia installation.
 * The ENERGIA_INSTALL_DIR setting is used to cache the absolute path of the Energia install folder
 * between IDE sessions.
 * The PATH user environment variable setting is updated to include the
 * Energia install location.
 */
public class EnergiaCoreInitializer implements ICodegenToolDiscoveryParticipant
{
    /**
     * Workspace location path variable that points to the location that contains
     * the IDE root directory. This path variable should be used by Energia
     * clients when files located under the root are desired.
     */
    public static final String VAR__ENERGIA_ROOT = "ENERGIA_ROOT";

    
    /**
     * Mac OS X specific: instead of unpacking the Energia distribution, CCS
     * wants to point to the application package. Appending the following path
     * segment to the path references the "hardware" directory.
     */
    public static final String MAC__ENERGIA_APP = "Energia.app"; //$NON-NLS-1$
    /**
     * Relative path inside the app bundle; its two segments are what
     * getEnergiaInstallLocation_displayValue strips to get back to the ".app" folder.
     */
    public static final String MAC__ENERGIA_APP_SUBPATH = "Contents/Resources/Java"; //$NON-NLS-1$    

    /**
     * Returns the file system location of the Energia install. If the location
     * saved in the ENERGIA_INSTALL_DIR setting is an existing directory, then
     * it is returned. Otherwise, a discovered install location (or {@code null})
     * is returned.
     * 
     * This is not intended to be called directly from production code.
     * 
     * @return The path to the Energia Install location 
     */
    public static IPath getEnergiaInstallLocation()
    {
        // A stored setting that no longer exists on disk, or is absent, is ignored rather than
        // returned, so callers never get a stale directory from here.
        IPath locationSetting = EnergiaCorePreferences.getEnergiaInstallLocation();
        if (locationSetting != null && locationSetting.toFile().isDirectory())
        {
            return locationSetting;
        }

        // There wasn't a usable location in the settings, try discovering an
        // Energia install, if possible.
        return discoverEnergiaInstallLocation();
    }

    /**
     * Returns a form of the Energia install location intended to be displayed to the user.
     * On OS X, if the actual value of the path is of a standard form referring
     * to the embedded resources directory of an Energia.app package, then a
     * copy of the path up to and including the ".app" segment is returned.
     * <br><br>
     * This is not intended to be called directly from production code.
     * @return a display-friendly form of the Energia install location
     */
    public static IPath getEnergiaInstallLocation_displayValue()
    {
        IPath location = getEnergiaInstallLocation();

        if ("macosx".equals(Platform.getOS()) && location != null) //$NON-NLS-1$
        {
            location = location.removeTrailingSeparator();
            // Only the exact ".../Energia.app/Contents/Resources/Java" form is shortened; any
            // other Mac path is shown as stored, minus a trailing separator.
            if (location.toString().matches(".*/" + MAC__ENERGIA_APP + "/" + MAC__ENERGIA_APP_SUBPATH)) //$NON-NLS-1$ //$NON-NLS-2$                
            {
                // Drops as many segments as the subpath has, e.g.
                // "/Applications/Energia.app/Contents/Resources/Java" becomes
                // "/Applications/Energia.app".
                location = location.uptoSegment(location.segmentCount() - Path.fromOSString(MAC__ENERGIA_APP_SUBPATH).segmentCount());
            }
        }
        return location;
    }

    /**
     * Determines if the path references a valid Energia install location. Checks
     * for the presence of hardware packages & if its absolute location contains whitespace, 
     * both of which can be fixed by user. 
     * If problems are found, the status will be a
     * WARNING or ERROR, with an appropriate message describing the issue(s). A
     * return status of OK implies that no problems were found.
     * 
     * @param energiaInstallLocation The resolved file system location to check.
     * 
     * @return IStatus The result of checking for validity.
     */
    public static IStatus validateEnergiaInstallLocation(IPath energiaInstallLocation)
    {
        // A null or missing directory is always an ERROR, so discovery rejects it.
        if (energiaInstallLocation == null || !energiaInstallLocation.toFile().isDirectory())
        {
            return EnergiaCorePlugin.createStatus(
                    IStatus.ERROR, 0, EnergiaCoreMessages.energiaCoreInitializer_msg_dirNotFound, null);
        }
        else
        {
            boolean hardwareDBFound = false;
            if (energiaInstallLocation.append("hardware").toFile().isDirectory()) //$NON-NLS-1$
            {
                hardwareDBFound = true;
            }
            else if ("macosx".equals(Platform.getOS()) && MAC__ENERGIA_APP.equals(energiaInstallLocation.lastSegment())) //$NON-NLS-1$
            {
                if (energiaInstallLocation.append(MAC__ENERGIA_APP_SUBPATH + "/hardware").toFile().isDirectory()) //$NON-NLS-1$
                {
                    hardwareDBFound = true;
                }
            }
            
            if (hardwareDBFound)
            {
                // Whitespace anywhere in the path only downgrades to WARNING; discovery still
                // accepts such a location because it rejects ERROR alone.
                if (energiaInstallLocation.toString().matches(".*\\s.*")) //$NON-NLS-1$
                {
                    // We found hardware packages, but the location contains whitespace
                    return EnergiaCorePlugin.createStatus(IStatus.WARNING,
                                            0,
                                            EnergiaCoreMessages.energiaCoreInitializer_msg_pathWithSpaces, 
                                            null);
                }
                return Status.OK_STATUS;
            }
            return EnergiaCorePlugin.createStatus(IStatus.ERROR,
                                    0,
                                    EnergiaCoreMessages.energiaCoreInitializer_msg_dirNotValid, 
                                    null);
        }
    }

    /*
     * ICodegenToolDiscoveryParticipant API
     */

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ti.ccstudio.project.core.internal.tools.ICodegenToolDiscoveryParticipant
     * #preInitialize()
     */
    @Override
    public void preInitialize()
    {
        try
        {
            // The location comes from the setting or discovery; failures are logged so tool
            // discovery continues.
            initializeEnergia(getEnergiaInstallLocation(), /*progressMonitor*/null);
        }
        catch (CoreException cx)
        {
            EnergiaCorePlugin.log(cx);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ti.ccstudio.project.core.internal.tools.ICodegenToolDiscoveryParticipant
     * #postInitialize()
     */
    @Override
    public void postInitialize()
    {
    }

    /**
     * Initializes the Energia in the Eclipse workspace environment. This performs the following:
     * <ul>
     * <li>
     *      An update of the {@code ENERGIA_ROOT} path variable to the value of {@code energiaInstallLocation}.
     * </li>
     * <li>
     *      An update of the {@code PATH} variable with the Energia install location.
     * </li>
     * <li>
     *      If the stored location changed, a reinitialization of the Energia model and an update
     *      of the code generation tool discovery path with the {@code hardware/tools} directory.
     * </li>
     * </ul>
     * 
     * This is not intended to be called directly from production code.
     * 
     * @param energiaInstallLocation The new install location. May be {@code null} if the user has cleared the value
     *      in the preference page.
     * @param progressMonitor The progress monitor (may be {@code null})
     *
     * @throws CoreException If an api exception occurs
     */
    protected static void initializeEnergia(IPath energiaInstallLocation, IProgressMonitor progressMonitor) throws CoreException
    {
        if (progressMonitor == null)
        {
            progressMonitor = new NullProgressMonitor();
        }

        // Location Repair: Map OS X Application to its real location
        if ("macosx".equals(Platform.getOS()) && energiaInstallLocation != null) //$NON-NLS-1$
        {
            if (MAC__ENERGIA_APP.equals(energiaInstallLocation.lastSegment()))
            {
                // The location is an application package, translate it to
                // the application resources directory.
                energiaInstallLocation = energiaInstallLocation.append(MAC__ENERGIA_APP_SUBPATH);
            }
        }
        // The discovered location may itself be null, in which case the path variable, PATH entry
        // and setting are all cleared.
        if (energiaInstallLocation == null || !energiaInstallLocation.toFile().isDirectory())
        {
            // Either the user has cleared the preference or it points to a
            // non-existent location. Fall back to a discovered install location.
            energiaInstallLocation = discoverEnergiaInstallLocation();
        }

        // Read before the setting is overwritten below, so the previous location can be removed
        // from PATH and the discovery path.
        IPath oldInstallLocation = EnergiaCorePreferences.getEnergiaInstallLocation();

        initializeGlobalPathVariable(energiaInstallLocation);
        updateGlobalEnvironment(energiaInstallLocation, oldInstallLocation);

        // Model reinitialization and discovery-path changes happen only when the stored value
        // actually changed; PATH and ENERGIA_ROOT are reapplied every time.
        if (EnergiaCorePreferences.setEnergiaInstallLocation(energiaInstallLocation))
        {
            Base.initialize(energiaInstallLocation);

            // When the location is cleared, the old tools directory is still removed because a
            // null new location never equals it.
            if (oldInstallLocation != null && !oldInstallLocation.equals(energiaInstallLocation))
            {
                // Remove the old tools location from the discovery path.
                IPath toolsDirPath = oldInstallLocation.append("hardware/tools"); //$NON-NLS-1$ 
                CodegenToolDiscoveryManager.INSTANCE.removeFromToolDiscoveryPath(new LinkedHashSet<>(Arrays
                        .asList(new AToolDiscoveryManager.PathEntry(toolsDirPath, AToolDiscoveryManager.PathEntryType.DIRECTORY))),
                        progressMonitor);
            }

            if (energiaInstallLocation != null)
            {
                // Add the tools location to the discovery path, if available
                IPath toolsDirPath = energiaInstallLocation.append("hardware/tools"); //$NON-NLS-1$ 
                // The tools directory is added only if it exists; its absence is not reported.
                if (toolsDirPath.toFile().isDirectory())
                {
                    CodegenToolDiscoveryManager.INSTANCE.addToToolDiscoveryPath(new LinkedHashSet<>(Arrays.asList(toolsDirPath)),
                            progressMonitor);
                }
            }
        }
    }

    private static void initializeGlobalPathVariable(IPath value)
    {
        // Set the path variable
        try
        {
            // Errors are logged only, so the remaining initialization steps still run.
            ResourcesPlugin.getWorkspace().getPathVariableManager().setURIValue(VAR__ENERGIA_ROOT, CTIProjectCoreUtils.asURI(value));
        }
        catch (CoreException cx)
        {
            EnergiaCorePlugin.log(cx);
        }
    }
    
    /**
     * Updates the {@code PATH} workspace environment variable: any entry equal to
     * {@code pathToRemove} or {@code pathToAdd} is dropped, and {@code pathToAdd}
     * (if not empty) is appended as the last entry.
     * @param pathToAdd the path to add, may be {@code null}
     * @param pathToRemove the path to remove, may be {@code null}
     */
    private static void updateGlobalEnvironment(IPath pathToAdd, IPath pathToRemove)
    {
        StorableEnvironment env = EnvironmentVariableManager.fUserSupplier.getWorkspaceEnvironmentCopy();

        IEnvironmentVariable pathVar = env.getVariable("PATH");
        if (pathVar == null)
        {
            pathVar = env.createVariable("PATH", "", IEnvironmentVariable.ENVVAR_APPEND, EnvironmentVariableManager.getDefault().getDefaultDelimiter());
        }

        StringBuilder newValue = new StringBuilder();
        
        // Splitting an empty value yields one empty entry, which is skipped below.
        for (String entry : pathVar.getValue().split(pathVar.getDelimiter()))
        {
            // Removing entries equal to pathToAdd as well keeps the install location from
            // appearing twice and moves it to the end.
            if (entry == null || (entry = entry.trim()).isEmpty() ||
                    Path.fromOSString(entry).equals(pathToRemove) ||
                    Path.fromOSString(entry).equals(pathToAdd))
            {
                continue;
            }
            // Every kept entry carries a trailing delimiter, so appending pathToAdd next needs
            // none; with no pathToAdd the value ends in a delimiter.
            newValue.append(entry + pathVar.getDelimiter());
        }
        if (pathToAdd != null && !pathToAdd.isEmpty())
        {
            newValue.append(pathToAdd.toString());
        }

        // Delete old variable and replace with new value
        env.deleteVariable(pathVar.getName());
        // An empty result leaves PATH deleted instead of stored as an empty string.
        if (newValue.length() != 0)
        {
            env.createVariable(pathVar.getName(), newValue.toString(), pathVar.getOperation(), pathVar.getDelimiter());
        }
        
        // Save var update to workspace
        EnvironmentVariableManager.fUserSupplier.setWorkspaceEnvironment(env);
    }
    
    /**
     * Gets the absolute file system location of a discovered instance of
     * Energia assuming it resides in the parent or grandparent directory of
     * the product directory.
     * 
     * @return The energia installation location
     */
    private static IPath discoverEnergiaInstallLocation()
    {
        File energiaInstallDirectory = null;
        File ccsInstallDirectory = PathManager.INSTANCE.getProductDir().toFile();
        // The loop below expects a parent and grandparent; a product directory at a file system
        // root makes getParentFile return null.
        File searchDirectory = ccsInstallDirectory.getParentFile();

        // Search the product directory's parent and then its grandparent
        for (int i = 0; i < 2; i++)
        {
            // listFiles returns null when the directory cannot be read, which the check below
            // handles.
            File[] energiaDir = searchDirectory.listFiles(new FileFilter() {
                
                @Override
                public boolean accept(File child)
                {
                    if (child.isDirectory() && child.getName().startsWith("energia"))
                    {
                        return true;
                    }
                    return false;
                }
            });

            if ((energiaDir != null)
                    && (energiaDir.length != 0))
            {
                // Only the first match is tried; listFiles order is unspecified, so with several
                // "energia*" folders the choice is not fixed.
                IPath location = Path.fromOSString(energiaDir[0].getAbsolutePath());
                // A WARNING such as a path with spaces is accepted; only ERROR moves the search up
                // one level.
                if (validateEnergiaInstallLocation(location).getSeverity() != IStatus.ERROR)
                {
                    energiaInstallDirectory = energiaDir[0];
                    break;
                }
            }
            searchDirectory = searchDirectory.getParentFile();
        }
        if (energiaInstallDirectory != null)
        {
            return Path.fromOSString(energiaInstallDirectory.getAbsolutePath());
        }
        return null;
    }
}
