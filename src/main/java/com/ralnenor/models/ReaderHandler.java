/*
 * Delivers Reader events on the Handler's thread by mapping message.what codes to calls on the
 * Reader's deviceHandler and autoConfigHandler. The Reader is held only weakly, and messages
 * arriving after it is collected are dropped. Messages are also dropped while deviceHandler is
 * null. A ReaderProfileLoader is made per message and released on attach, on an unsupported device
 * and when auto-config finishes or fails. Codes without a case throw AssertionError.
 */
package com.ralnenor.models;

import android.os.Handler;
import android.os.Message;

import com.ralnenor.util.CardFlightLogger;

import java.lang.ref.WeakReference;

class ReaderHandler extends Handler {
  /**
   * A raw reference, so the value is cast back to Reader for each message.
   */
  private final WeakReference readerRef;

  public ReaderHandler(Reader reader) {
    this.readerRef = new WeakReference(reader);
  }

  @Override
  public void handleMessage(Message message) {
    CardFlightLogger.log("Reader: ReaderHandler: handleMessage(" + message.toString() + ")");

    Reader reader = (Reader) readerRef.get();
    if (reader == null) {
      return;
    }

    ReaderProfileLoader profileLoader = new ReaderProfileLoader(reader.appContext);

    // Checked before the switch, so auto-config messages 9 to 11 are dropped as well when there is
    // no device handler.
    if (reader.deviceHandler == null) {
      CardFlightLogger.log("Reader: ReaderHandler: cardFlightDeviceHandler = null");
      return;
    }

    CardFlightLogger.log("Reader: ReaderHandler: handleMessage: " + message.what + " : " + message.toString());

    switch (message.what) {
      case 0:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: readerIsConnecting");
        reader.deviceHandler.readerIsConnecting();
        break;
      case 1:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: readerIsAttached");
        // Attach and not-supported both release the loader and clear connecting, ending the
        // connect attempt.
        profileLoader.release();
        reader.connecting = false;
        reader.deviceHandler.readerIsAttached();
        break;
      case 2:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: readerIsDisconnected");
        reader.deviceHandler.readerIsDisconnected();
        break;
      case 12:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: readerPoweringUp");
        break;
      case 3:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: deviceBeginSwipe");
        // The first begin-swipe from a Rambler reader while enabled restarts the swipe once;
        // clearing enabled makes later begin-swipe messages report a connected reader instead.
        if ((reader.ramblerReader != null) && (reader.enabled)) {
          CardFlightLogger.log("Reader: ReaderHandler: handleMessage: deviceBeginSwipe: rambler first swipe");
          reader.enabled = false;
          reader.StopSwipe();
          reader.beginSwipe();
        } else {
          CardFlightLogger.log("Reader: ReaderHandler: handleMessage: deviceBeginSwipe: rambler not first swipe");
          reader.deviceHandler.readerIsConnected(true, null);
        }
        break;
      case 4:
        // obj must hold a Card, or the cast throws ClassCastException.
        Card card = (Card) message.obj;
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: readerCardResponse");
        reader.deviceHandler.readerCardResponse(card, null);
        break;
      case 5:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: deviceSwipeFailed");
        CardFlightError swipeError = CardFlightError.SWIPE_ERROR;
        CardFlightLogger.log(swipeError.getMessage());
        reader.deviceHandler.readerCardResponse(null, swipeError);
        break;
      case 6:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: deviceSwipeTimeout");
        CardFlightError swipeTimeout = CardFlightError.SWIPE_TIMEOUT;
        CardFlightLogger.log(swipeTimeout.getMessage());
        reader.deviceHandler.readerCardResponse(null, swipeTimeout);
        break;
      case 7:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: deviceNotSupported");
        reader.typeIndex++;
        CardFlightError notSupportedErr = CardFlightError.DEVICE_NOT_SUPPORTED;
        CardFlightLogger.log(notSupportedErr.getMessage());

        profileLoader.release();
        reader.connecting = false;

        // With a reader already attached this becomes a device timeout; otherwise the connect
        // attempt is reported as failed with DEVICE_NOT_SUPPORTED.
        if (reader.hasAttachedReader()) {
          reader.deviceTimeout();
        } else {
          reader.deviceHandler.readerIsConnected(false, notSupportedErr);
        }
        break;
      case 8:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: deviceTimeout");
        CardFlightError timeoutError = CardFlightError.DEVICE_TIMEOUT;
        CardFlightLogger.log(timeoutError.getMessage());
        // A device timeout goes out as a card response with no card, and it also clears
        // connecting.
        reader.deviceHandler.readerCardResponse(null, timeoutError);
        reader.connecting = false;
        break;
      case 9:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: autoConfigUpdate");
        // obj must be an Integer holding the progress value.
        Integer progress = (Integer) message.obj;
        reader.autoConfigHandler.autoConfigProgressUpdate(progress);
        break;
      case 10:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: autoConfigFinished");
        reader.autoConfigHandler.autoConfigFinished();
        profileLoader.release();
        break;
      case 11:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: autoConfigFailed");
        reader.autoConfigHandler.autoConfigFailed();
        profileLoader.release();
        break;
      default:
        CardFlightLogger.log("Reader: ReaderHandler: handleMessage: Unknown handler");
        // Unknown codes crash instead of being ignored, so every new code needs a case here.
        throw new AssertionError("Unknown handler message received: " + message.what);
    }
  }
}
