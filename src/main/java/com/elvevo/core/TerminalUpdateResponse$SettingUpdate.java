package com.elvevo.core;

/**
 * 
 *         result of setting update submitted to terminalUpdate
 *       
 */

public class TerminalUpdateResponse$SettingUpdate extends JsonRecord
{

    @RuntimeMarker
    protected SerializableList<TerminalTip> tip;
    @RuntimeMarker
    protected SerializableList<TerminalTax> tax;

    @Override
    public String calcHash()
    {

        // Taxes are hashed before tips, the same order as the create result. Null lists are
        // skipped.
        if ( this.tax != null )
        {
            appendArrayToHash(this.tax);
        }
        if ( this.tip != null )
        {
            appendArrayToHash(this.tip);
        }

        return super.calcHash();
    }

    /**
     * container for a list of data describing individual taxes updated
     * 
     */
    public SerializableList<TerminalTax> getTax() {
        // The getter creates the list lazily on first access. From then on the field is non-null
        // for calcHash.
        if (tax == null) {
            tax = new SerializableList<TerminalTax>();
        }
        return this.tax;
    }

    /**
     * container for a list of data describing individual tips updated
     * 
     */
    public SerializableList<TerminalTip> getTip() {
        if (tip == null) {
            tip = new SerializableList<TerminalTip>();
        }
        return this.tip;
    }

}
