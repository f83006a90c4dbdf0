package com.ti.ccstudio.energia.core.internal.settings;

import com.ti.ccstudio.energia.core.internal.model.Board;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;

/**
 * Interface to the build configuration settings for the Energia Sketch tool
 * chain.
 *
 */
public class EnergiaConfigurationSettings extends AConfigurationSettings {

    /**
     * Key under which the board id is stored in the configuration settings; setBoardId and
     * getBoard must use the same key.
     */
    private static final String STG__ENERGIA_BOARD = "ENERGIA_BOARD"; //$NON-NLS-1$

    // set in the constructor from the configuration's settings
    private IOption settingsOption;

    /**
     * Construct a new EnergiaConfigurationSettings object.
     *
     * @param configuration
     *            the build configuration the settings belong to.
     */
    public EnergiaConfigurationSettings(IConfiguration configuration) {
        super(configuration);

        // Reads the settings option from whatever settings object the utility returns for this
        // configuration, and keeps it so getSettingsOption returns it.
        AConfigurationSettings settings = CTIProjectCoreUtils
                .getConfigurationSettings(configuration);

        // When no settings exist for the configuration, the option stays null and
        // getSettingsOption returns null.
        if (settings != null) {
            settingsOption = settings.getSettingsOption();
        }
    }

    /**
     * Get settings option taken from the configuration settings of the
     * build configuration.
     *
     * @return option (null if none)
     */
    @Override
    public IOption getSettingsOption() {
        return settingsOption;
    }

    /**
     * Set the board to build
     *
     * @param boardId
     *            the board id
     */
    public void setBoardId(String boardId) {
        set(STG__ENERGIA_BOARD, boardId);
    }

    /**
     * Get the board that is to be built
     *
     * @return board (null if none)
     */
    public Board getBoard() {
        // Resolves the stored id to a Board; the result is whatever findInstance returns when the
        // id is unset or matches no board.
        return Board.findInstance(get(STG__ENERGIA_BOARD));
    }
}
