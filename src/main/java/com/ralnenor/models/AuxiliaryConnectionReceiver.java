/*
 * Reacts to broadcasts carrying an integer "state" extra. State 1 maxes the audio, notifies the
 * Reader and connects unless it is already connecting; any other value disconnects and destroys
 * its readers.
 */
package com.ralnenor.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnenor.util.CardFlightLogger;

class AuxiliaryConnectionReceiver extends BroadcastReceiver {
  final Reader reader;

  AuxiliaryConnectionReceiver(Reader reader) {
    this.reader = reader;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing extra defaults to 0, so it counts as unplugged.
    Boolean plugedIn = intent.getIntExtra("state", 0) == 1;
    if (plugedIn) {
      CardFlightLogger.log("Rader: getBroadcastReceiver: onAuxiliaryConnected");

      reader.setAudioToMax();
      reader.readerConnecting();

      if (!reader.connecting) {
        reader.connect();
      }
    } else {
      CardFlightLogger.log("Rader: getBroadcastReceiver: onAuxiliaryDisconnected");
      reader.readerDisconnected();
      reader.destroyReaders();
    }
  }
}
