/*
 * Holds the user-facing message strings for the install-location validation statuses and for the
 * sketch importer. NLS fills each public static String field from the messages bundle, matching
 * field name to key.
 */
package com.ti.ccstudio.energia.core.internal;

import org.eclipse.osgi.util.NLS;

public class EnergiaCoreMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.ti.ccstudio.energia.core.internal.messages"; //$NON-NLS-1$

    // Energia Core Initializer messages
    public static String energiaCoreInitializer_msg_dirNotFound;
    public static String energiaCoreInitializer_msg_dirNotValid;
    public static String energiaCoreInitializer_msg_pathWithSpaces;

    // Sketch Importer messages
    public static String sketchImporter_msg_noCompiler;
    public static String sketchImporter_msg_fileNotFound;
    public static String sketchImporter_msg_energiaNotRegistered;
    public static String sketchImporter_msg_noBoardsOrTargets;
    public static String sketchImporter_msg_notEnergiaProject;
    public static String sketchImporter_msg_boardNotDetermined;

    /**
     * Runs once when the class loads, so the fields are filled before any code first reads them.
     */
    static
    {
        initializeMessages(BUNDLE_NAME, EnergiaCoreMessages.class);
    }
}
