package com.elvevo.core;

/**
 * 
 *         object that groups multiple settings to be deleted
 *       
 */

public class TerminalUpdate$SettingDelete extends SerializableList<TaxOrTipUid>
{



}
