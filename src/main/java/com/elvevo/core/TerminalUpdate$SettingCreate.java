package com.elvevo.core;

/**
 * 
 *         object that groups multiple settings to be created
 *       
 */

public class TerminalUpdate$SettingCreate extends SerializableList<TaxOrTip>
{



}
