package com.elvevo.core;

/**
 * Two kinds of refund, each with a numeric code: 1 or 2.
 */
public enum RefundBaseMethod$RefundType {
	REFERENCED(1),
	UNREFERENCED(2);


	RefundBaseMethod$RefundType(int i) {
		refundType = i;
	}

	int refundType;
	
	public int getRefundType() {
		return refundType;
	}
}
