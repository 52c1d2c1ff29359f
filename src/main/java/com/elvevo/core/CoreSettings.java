/*
 * Settings view for the caller, filled from the terminal configuration. applyTips and applyTaxes
 * turn each configured tip and tax into CoreTip and CoreTax entries, while the currency and
 * feature list are set directly. The lists start empty and the apply methods append to them, so
 * calling either one twice duplicates every entry.
 */
package com.elvevo.core;

import java.util.ArrayList;
import java.util.List;

public class CoreSettings extends GsonObject {

    private ArrayList<CoreSetting> tipList = new ArrayList<CoreSetting>();
    private ArrayList<CoreSetting> taxList = new ArrayList<CoreSetting>();
    private Currency currency;
    private List<String> features = new ArrayList<String>();

    /**
     * Returns the live list, so changes the caller makes show up here.
     */
    public ArrayList<CoreSetting> getTipList() {
        return tipList;
    }

    public ArrayList<CoreSetting> getTaxList() {
        return taxList;
    }

    void applyTips(TerminalConfiguration.TerminalTips terminalTips) {
        for (TerminalTip terminalTip : terminalTips.getTerminalTip()) {
        	CoreTip coreTip = new CoreTip();

        	coreTip.setUid(terminalTip.getUid());        	
        	// Percentage and amount are copied only when present, so a tip may carry one, both or
        	// neither; the uid and tip type are always copied.
        	if(terminalTip.getPercentage()!= null) coreTip.setPercentage(terminalTip.getPercentage());
        	// The configured amount is an Amount record; only its decimal value is kept, not its
        	// currency.
        	if(terminalTip.getAmount() != null) coreTip.setAmount(terminalTip.getAmount().getAmount());
        	coreTip.setTipType(terminalTip.getTipType());
            
            tipList.add(coreTip);
        }
    }

    void applyTaxes(TerminalConfiguration.TerminalTaxes terminalTaxes) {
        for (TerminalTax terminalTax : terminalTaxes.getTerminalTax()) {
        	CoreTax coreTax = new CoreTax();
        	
        	coreTax.setName(terminalTax.getName());
        	coreTax.setPercentage(terminalTax.getPercentage());
        	coreTax.setUid(terminalTax.getUid());
        	
            taxList.add(coreTax);
        }
    }
 
    /**
     * Replaces the list reference; passing null makes getFeatures return null instead of the empty
     * default.
     */
    void setFeatures(List<String> features) {
        this.features = features;
    }
    
    public List<String> getFeatures() {
        return features;
    }

	public Currency getCurrency() {
		return currency;
	}

	void setCurrency(Currency currency) {
		this.currency = currency;
	}
    
    
}
