/*
 * A CardFlightCallback whose run calls cardRemoved on the WalkerReader given at construction, and
 * does nothing else.
 */
package com.ralnenor.models;

import com.ralnenor.util.CardFlightCallback;

class WalkerTeardownCallback implements CardFlightCallback
{
	final WalkerReader walkerReader;

	WalkerTeardownCallback(WalkerReader walkerReader)
	{
		this.walkerReader = walkerReader;
	}

	@Override
	public void run()
	{
		walkerReader.cardRemoved();
	}
}
