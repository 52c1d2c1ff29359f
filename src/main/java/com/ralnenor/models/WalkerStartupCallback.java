/*
 * A CardFlightCallback whose run calls getKsn on the WalkerReader given at construction; it keeps
 * no other state.
 */
package com.ralnenor.models;

import com.ralnenor.util.CardFlightCallback;

class WalkerStartupCallback implements CardFlightCallback
{
	final WalkerReader walkerReader;

	WalkerStartupCallback( WalkerReader walkerReader )
	{
		this.walkerReader = walkerReader;
	}

	@Override
	public void run()
	{
		walkerReader.getKsn();
	}
}
