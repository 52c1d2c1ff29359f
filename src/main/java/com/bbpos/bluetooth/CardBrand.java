package com.bbpos.bluetooth;

/**
 * The card brand
 *
 */
public enum CardBrand {
	/** Visa card */
	Visa,

	/** Master card */
	Master,

	/** UnionPay card */
	UnionPay,
}
