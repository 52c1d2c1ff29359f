package com.elvevo.core.gen;

public class R {

	/* Environment values */
	public static final String url = "https://demo.payments.example/merchant";
	public static final String testUrl = "https://demo.payments.example/merchant";
	public static final String plugins = "Nomad,Rambler,Walker";
	public static final String testPlugins = "";
	public static final String features = "allowTax,allowKeyed,allowUnreferencedRefund";
	public static final String version = "corepay-0.92.a";
}
