package com.bbpos.bluetooth;

/**
 * ordinal() and values() follow the declaration order, so reordering the constants changes both.
 */
public enum TransactionType {
	
	/** Purchase of goods. */
	GOODS,
	
	/** Purchase of services. */
	SERVICES,
	
	/** Cashback. */
	CASHBACK,
	
	/** The balance query. */
	INQUIRY,
	
	/** The transfer. */
	TRANSFER,
	
	/** The payment. */
	PAYMENT,
	
	/** The refund. */
	REFUND,
	
	/** The void. */
	VOID,
	
	/** The reversal. */
	REVERSAL,
	
}
