/*
 * Holds a sale's payment, order, tax, tip and card data. Only avs, currencyRate, deviceType,
 * orderId, paymentMethod, taxes and tip go into the hash. Card holder name, masked PAN, AID, ARQC,
 * transaction type and expiry date are carried along without being hashed.
 */
package com.elvevo.core;

class Sale extends Transaction {

	protected PaymentMethod paymentMethod;

	protected String orderId;
	@RuntimeMarker
	protected Sale$Taxes taxes;
	@RuntimeMarker
	protected Tip tip;
	@RuntimeMarker
	protected String cardHolderName;
	@RuntimeMarker
	protected String maskedPan;
	@RuntimeMarker
	protected String aid;
	@RuntimeMarker
	protected String arqc;
    @RuntimeMarker
    protected String deviceType;
	@RuntimeMarker
	private String transactionType ;
	@RuntimeMarker
	private String expiryDate ;

	@RuntimeMarker
    protected CurrencyRate currencyRate;
	@RuntimeMarker
    protected Avs avs;

	public Sale() {
		super();
	}

	@Override
	public String calcHash() {
		// The append order is fixed (avs, currencyRate, deviceType, orderId, paymentMethod, taxes,
		// tip, then Transaction's fields), so any reordering yields a different digest.
		this.appendObjectToHash(avs);
		this.appendObjectToHash(currencyRate);
        this.appendStringToHash(this.deviceType);
        this.appendStringToHash(orderId);
		this.appendObjectToHash(paymentMethod);
		this.appendObjectToHash(taxes);
		this.appendObjectToHash(tip);
		return super.calcHash();
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getArqc() {
		return arqc;
	}

	public void setArqc(String arqc) {
		this.arqc = arqc;
	}


	void setTransactionType(String transactionType ){
		this.transactionType = transactionType;
	}

	String getTransactionType(){
		return this.transactionType ;
	}


	void setExpiryDate(String expiryDate ){
		this.expiryDate = expiryDate ;
	}

	String getExpiryDate(){
		return this.expiryDate ;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getMaskedPan() {
		return maskedPan;
	}

	public void setMaskedPan(String maskedPan) {
		this.maskedPan = maskedPan;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public void setTaxes(Sale$Taxes taxes) {
		this.taxes = taxes;
	}

	public Tip getTip() {
		return tip;
	}

	public void setTip(Tip tip) {
		this.tip = tip;
	}


}
