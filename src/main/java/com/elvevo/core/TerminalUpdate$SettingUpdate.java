package com.elvevo.core;

/**
 * 
 *         object that groups multiple settings to be updated
 *       
 */

public class TerminalUpdate$SettingUpdate extends SerializableList<TaxOrTip>
{



}
