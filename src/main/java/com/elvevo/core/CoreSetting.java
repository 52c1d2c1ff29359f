package com.elvevo.core;

/**
 * A terminal setting (tax or tip) identified by its uid.
 */
public interface CoreSetting {
    /**
     * The key by which a setting is matched in the create, update and delete lists of
     * CoreTerminalUpdate.
     */
    String getUid();
}
