package com.elvevo.core;

import java.util.ArrayList;

/**
 * 
 *         result of setting deletion submitted to terminalUpdate
 *       
 */

public class TerminalUpdateResponse$SettingDelete extends JsonRecord
{

    @RuntimeMarker
    protected ArrayList<String> tip;
    @RuntimeMarker
    protected ArrayList<String> tax;

    @Override
    public String calcHash()
    {

        // Deleted ids are appended one string at a time, taxes before tips.
        if ( this.tax != null )
        {
            // The entries are hashed in list order, so the same ids in a different order give a
            // different hash.
            for ( String tmp : this.tax)
                appendStringToHash(tmp);
        }
        if ( this.tip != null )
        {
            for ( String tmp : this.tip)
                appendStringToHash(tmp);
        }

        return super.calcHash();
    }

    /**
     * container for a list of identifiers of individual taxes deleted
     * 
     */
    public ArrayList<String> getTax() {
        // A get replaces null with an empty list, so callers never receive null from this getter.
        if (tax == null) {
            tax = new ArrayList<String>();
        }
        return this.tax;
    }

    /**
     * container for a list of identifiers of individual tips deleted
     * 
     */
    public ArrayList<String> getTip() {
        if (tip == null) {
            tip = new ArrayList<String>();
        }
        return this.tip;
    }

}
