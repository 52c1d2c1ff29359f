package com.elvevo.core;

/**
 * 
 *         result of settings creation submitted to terminalUpdate
 *       
 */

public class TerminalUpdateResponse$SettingCreate extends JsonRecord
{

    @RuntimeMarker
    protected SerializableList<TerminalTip> tip;
    @RuntimeMarker
    protected SerializableList<TerminalTax> tax;

    @Override
    public String calcHash()
    {

        // Each list is appended only when present. A null list and a list that was never read add
        // nothing to the hash.
        if ( this.tax != null )
        {
            // Tax is hashed before tip. This order is independent of the order the fields are
            // declared in.
            appendArrayToHash(this.tax);
        }
        if ( this.tip != null )
        {
            appendArrayToHash(this.tip);
        }

        return super.calcHash();
    }

    /**
     * container for a list of data describing individual taxes created
     * 
     */
    public SerializableList<TerminalTax> getTax() {
        // The getter creates an empty list on first read. After a get, the field is no longer null
        // and is included in calcHash.
        if (tax == null) {
            tax = new SerializableList<TerminalTax>();
        }
        return this.tax;
    }

    /**
     * container for a list of data describing individual tips created
     * 
     */
    public SerializableList<TerminalTip> getTip() {
        if (tip == null) {
            tip = new SerializableList<TerminalTip>();
        }
        return this.tip;
    }

}
