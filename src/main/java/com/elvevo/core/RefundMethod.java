package com.elvevo.core;

/**
 * Holds either referenced or unreferenced refund details. It appends referenced and then
 * unreferenced before BaseMethod's fields, so swapping them changes the digest.
 */
class RefundMethod extends BaseMethod {

    @RuntimeMarker
    protected RefundReferenced referenced; 
    @RuntimeMarker
    protected RefundUnreferenced unreferenced;


    @Override
    public String calcHash()
    {
        this.appendObjectToHash(referenced);
        this.appendObjectToHash(unreferenced);
        return super.calcHash();
    }

    public void setReferenced(RefundReferenced referenced) {
        this.referenced = referenced;
    }

    /**
     * Returns the unreferenced details.
     */
    public RefundUnreferenced getCard() {
		return unreferenced;
	}

	public void setUnreferenced(RefundUnreferenced unreferenced) {
        this.unreferenced = unreferenced;
    }


       

    
}
