/*
 * Adds the refund method to the hash ahead of the fields hashed by Transaction.
 */
package com.elvevo.core;

class Refund extends Transaction {

	protected RefundMethod refundMethod;

	public Refund() {
	}

	@Override
	public String calcHash() {
		this.appendObjectToHash(refundMethod);
		return super.calcHash();
	}

	public RefundMethod getRefundMethod() {
		return refundMethod;
	}

	public void setRefundMethod(RefundMethod refundMethod) {
		this.refundMethod = refundMethod;
	}


}
