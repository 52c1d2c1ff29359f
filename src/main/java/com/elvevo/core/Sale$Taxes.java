package com.elvevo.core;

/**
 * Wraps a list of Tax items that is created on first use. Both addTax and getTax create it, so
 * they never see null, while calcHash appends tax as it stands.
 */
public class Sale$Taxes extends JsonRecord {

    protected SerializableList<Tax> tax;
    public Sale$Taxes() {}
    public Sale$Taxes(String secret) {
        super(secret);
    }

    @Override
    public String calcHash() {
       this.appendArrayToHash(tax);
        return super.calcHash();
    }

    
    public void addTax(Tax tax) {
        if (this.tax == null) {
            this.tax = new SerializableList<Tax>();
        }
        this.tax.add(tax);
    }

    public SerializableList<Tax> getTax() {
        if(tax == null) {
            tax = new SerializableList<Tax>();
        }
        return tax;
    }
}
