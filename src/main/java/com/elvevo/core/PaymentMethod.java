/*
 * Holds a sale's card data in one of four forms (keyed entry, swipe track, EMV or EMV TLV), each
 * marked with RuntimeMarker; Nomad fills track2 for swipes and emvTlv for chip sales.
 */
package com.elvevo.core;

class PaymentMethod extends JsonRecord {
	@RuntimeMarker
	protected KeyedCard keyedCard;

	@RuntimeMarker
	protected TrackData track2;

	@RuntimeMarker
	protected Emv emv;

	@RuntimeMarker
	protected EmvTlv emvTlv;

	/**
	 * Folds all four parts into the hash in a fixed order before the base calculation, so
	 * reordering these calls changes the hash.
	 */
	@Override
	public String calcHash() {
		appendObjectToHash(keyedCard);
		appendObjectToHash(emv);
		appendObjectToHash(emvTlv);
		appendObjectToHash(track2);
		return super.calcHash();
	}

	public KeyedCard getCardDetails() {
		return keyedCard;
	}

	public void setKeyedCard(KeyedCard card) {
		this.keyedCard = card;
	}

	public TrackData getSwipeDetails() {
		return track2;
	}

	public void setTrack2(TrackData track) {
		this.track2 = track;
	}

	public Emv getEmvDetails() {
		return emv;
	}

	public void setEmv(Emv emv) {
		this.emv = emv;
	}

	public EmvTlv getContactlessDetails() {
		return this.emvTlv;
	}

	public void setEmvTlv(EmvTlv emvTlv) {
		this.emvTlv = emvTlv;

	}
}
