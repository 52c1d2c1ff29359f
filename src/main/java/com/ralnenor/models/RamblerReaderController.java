/*
 * Builds the swipe flow over a ReaderController. startReader makes a fresh controller and resets
 * the KSN budget, and retryKsn asks for the KSN until onGetKsnCompleted gets a non-empty one and
 * reports the Reader connected. startReading then arms a swipe. With a custom timeout set, a
 * TimeoutTimer counts remainingSeconds down, and a read restarted after a device timeout resumes
 * from what is left; otherwise the device's own timeout ends the swipe. Decoded swipes become a
 * Card whose card data packs the KSN with the encrypted tracks.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.CountDownTimer;

import com.ralnenor.util.CardFlightLogger;
import com.ralnenor.util.CardType;

import net.galravan.reader.ReaderController;
import net.galravan.reader.ReaderController.DecodeResult;
import net.galravan.reader.ReaderController.ReaderControllerState;

import java.util.HashMap;

/**
 * Drives the swiper's ReaderController and gets its callbacks as its listener, forwarding results to
 * the owning Reader.
 */
public final class RamblerReaderController implements ReaderController.ReaderStateChangedListener {
  /**
   * Caps KSN requests when extended timeout is allowed; otherwise at most 5 requests are made.
   */
  private final static int MAX_ATTEMPTS = 12;

  private final Context context;
  private final int maxAttempts;
  final Reader cardReader;
  /**
   * -1 means no custom timeout: onTimeout then reports swipeTimeout instead of restarting the
   * read, and no TimeoutTimer is started.
   */
  private int timeoutSeconds = -1;
  /**
   * Seconds left of the custom timeout, decremented once per tick by TimeoutTimer so a restarted
   * read continues the count instead of starting over.
   */
  int remainingSeconds = -1;
  /**
   * KSN requests made since the last startReader.
   */
  private int attempts;
  private ReaderController reader;
  private CountDownTimer countDownTimer;

  public RamblerReaderController(Context context, Reader cardReader, boolean allowExtendedTimeout) {
    this.context = context;
    this.cardReader = cardReader;

    if (allowExtendedTimeout) {
      this.maxAttempts = MAX_ATTEMPTS;
    } else {
      this.maxAttempts = 5;
    }
  }

  public void setTimeoutSeconds(int timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
  }

  public void startReader() {
    attempts = 0;
    reader = new ReaderController(context, this);
    reader.setDetectDeviceChange(false);
    // A new controller that is not idle is stopped so that startReadingIfIdle can start it later.
    if (reader.getReaderState() != ReaderControllerState.STATE_IDLE) {
      reader.stopReader();
    }
  }

  public void stopReader() {
    if (reader != null) {
      if (reader.getReaderState() != ReaderControllerState.STATE_IDLE) {
        try {
          reader.stopReader();
        } catch (Exception e) {

        }
      }
      cancelTimer();
      // After this, startReader must run again before startReading, which uses reader without a
      // null check.
      reader.deleteReader();
      reader = null;
    }
  }

  public boolean isReaderReady() {
    return reader != null && reader.isDevicePresent();
  }

  // ReaderStateChangedListener callbacks
  @Override
  public void onCardSwipeDetected() {
    CardFlightLogger.log("RamblerReader swipe detected");
  }

  @Override
  public void onTimeout() {
    // With a custom timeout, the read is restarted without resetting remainingSeconds. For
    // example, with timeoutSeconds 30 and a device timeout after 20 ticks, the new timer runs
    // 10000 ms.
    if (timeoutSeconds == -1) {
      CardFlightLogger.log("RamblerReader timeout");

      if (cardReader == null) {
        CardFlightLogger.log("RamblerReader mReader is null");
        return;
      }

      cardReader.swipeTimeout();
    } else {
      startReadingIfIdle(false);
    }
  }

  @Override
  public void onWaitingForCardSwipe() {
    CardFlightLogger.log("RamblerReader waiting for swiped card");

    if (cardReader == null) {
      CardFlightLogger.log("RamblerReader mReader is null");
      return;
    }

    cardReader.readyToSwipe();
  }

  @Override
  public void onWaitingForDevice() {
    CardFlightLogger.log("RamblerReader waiting for device");
  }

  @Override
  public void onDevicePlugged() {
    CardFlightLogger.log("RamblerReader device plugged in");
  }

  @Override
  public void onDeviceUnplugged() {
    CardFlightLogger.log("RamblerReader device unplugged");

    if (cardReader == null) {
      CardFlightLogger.log("RamblerReader mReader is null");
      return;
    }

    cardReader.readerDisconnected();

    // The timer is cancelled together with the stop so it cannot fire swipeTimeout after the
    // unplug.
    if (reader.getReaderState() != ReaderControllerState.STATE_IDLE) {
      reader.stopReader();
      cancelTimer();
    }
  }

  public void startReading() {
    // Requires startReader to have run first, since reader is dereferenced directly.
    if (!reader.isDevicePresent()) {
      cardReader.readerDisconnected();
    } else {
      startReadingIfIdle(true);
    }
  }

  private void startReadingIfIdle(boolean resetTimeout) {
    // A read already in progress is left alone, timer included.
    if (reader.getReaderState() == ReaderControllerState.STATE_IDLE) {
      CardFlightLogger.log("RamblerReader device plugged in: starting reader");
      reader.startReader();

      if (timeoutSeconds != -1) {
        startTimeout(resetTimeout);
      }
    }
  }

  public void cancelReading() {
    if (reader != null && reader.getReaderState() != ReaderControllerState.STATE_IDLE) {
      reader.stopReader();
      cancelTimer();
    }
  }

  private void startTimeout(boolean resetRemaining) {
    cancelTimer();

    // startReading passes true to count the full timeoutSeconds; onTimeout passes false to resume
    // the remaining count.
    if (resetRemaining) {
      remainingSeconds = timeoutSeconds;
    }

    // Ticks once a second over remainingSeconds, e.g. 10 seconds left gives a 10000 ms timer.
    countDownTimer = new TimeoutTimer(this, (remainingSeconds * 1000), 1000).start();
  }

  private void cancelTimer() {
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
  }

  @Override
  public void onGetKsnCompleted(String ksn) {
    CardFlightLogger.log("RamblerReader getKsn: " + ksn);

    // A null or empty KSN asks again via retryKsn; with a null cardReader that call returns
    // without doing anything.
    if (ksn == null || ksn.isEmpty() || cardReader == null) {
      retryKsn();
    } else {
      cardReader.readerConnected(ReaderType.RAMBLER_READER);
    }
  }

  @Override
  public void onDecodeCompleted(HashMap<String, String> map) {
    CardFlightLogger.log("RamblerReader decode completed");

    if (cardReader == null) {
      CardFlightLogger.log("RamblerReader mReader is null");
      return;
    }

    try {
      // buildCard throws on a missing maskedPAN or expiryDate or on values too short to cut; the
      // catch turns that into swipeFailed.
      Card card = buildCard(map);
      if (card == null) {
        cardReader.swipeFailed();
      } else {
        cardReader.swipeCompleted(card);
      }
    } catch (Exception e) {
      CardFlightLogger.log("Exception caught: " + e.getLocalizedMessage());
      cardReader.swipeFailed();
    }
  }

  private Card buildCard(HashMap map) {
    String maskedPAN = (String) map.get("maskedPAN");
    String expiryDate = (String) map.get("expiryDate");
    String encTracks = (String) map.get("encTracks");
    String ksn = (String) map.get("ksn");

    String cardHolderName = (String) map.get("cardHolderName");
    // Either spelling of the holder-name key is accepted, and the value is trimmed when present.
    if (cardHolderName == null) {
      cardHolderName = (String) map.get("cardholderName");
    }

    if (cardHolderName != null) {
      cardHolderName = cardHolderName.trim();
    }

    // The first four digits select the card type, and the last four are shown after a fixed mask
    // with no space: a PAN ending 1234 gives "**** **** ****1234".
    String BIN = maskedPAN.substring(0, 4);
    String last4 = maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length());
    String maskedPANReal = "**** **** ****" + last4;
    // expiryDate is read with the month in characters 0-1 and the two-digit year in characters
    // 2-3.
    Integer year = Integer.valueOf(expiryDate.substring(2, 4));
    Integer month = Integer.valueOf(expiryDate.substring(0, 2));

    Card card = new Card(
      maskedPANReal,
      month,
      year,
      "",
      cardHolderName,
      last4,
      CardType.fromCardNumber(BIN),
      false);
    card.setCardData(buildTrackData(ksn, encTracks));

    return card;
  }

  /**
   * Layout is "45", the KSN length as two hex digits, the KSN, then the encrypted tracks; a
   * 20-character KSN gives length "14", so the data starts "4514".
   */
  private String buildTrackData(String ksn, String encTracks) {
    StringBuilder track = new StringBuilder();
    // Set track id
    track.append("45");

    // Set the length of the KSN as two hex digits
    String ksnLength = Integer.toHexString(ksn.length());
    if (ksnLength.length() == 1) {
      ksnLength = "0" + ksnLength;
    }

    track.append(ksnLength);
    track.append(ksn);
    track.append(encTracks);
    return track.toString();
  }

  /**
   * Synchronized so that the attempts count is checked and bumped as one step.
   */
  public synchronized void retryKsn() {
    CardFlightLogger.log("getKsn attempt: " + attempts);
    if (cardReader == null) {
      return;
    }
    // Each call spends one attempt until maxAttempts requests are made or there is no controller,
    // and then the Reader gets deviceTimeout; with maxAttempts 5 the sixth call reports the
    // timeout.
    if ((reader != null) && (attempts < maxAttempts)) {
      attempts = attempts + 1;
      reader.getReaderKsn();
    } else {
      cardReader.deviceTimeout();
    }
  }

  @Override
  public void onDecodeError(DecodeResult error) {
    if (error != null)
      CardFlightLogger.log("RamblerReader decode error:" + error.toString());

    if (cardReader == null) {
      CardFlightLogger.log("RamblerReader mReader is null");
      return;
    }
    cardReader.swipeFailed();
  }

  @Override
  public void onError(String error) {
    CardFlightLogger.log("RamblerReader error: " + error);

    if (cardReader == null) {
      CardFlightLogger.log("RamblerReader mReader is null");
      return;
    }

    // Only a "record failed" error, in any letter case, is escalated; other errors are just
    // logged.
    if (error.equalsIgnoreCase("record failed")) {
      cardReader.deviceTimeout();
    }
  }

  @Override
  public void onInterrupted() {
    CardFlightLogger.log("RamblerReader interrupted");
  }

  @Override
  public void onNoDeviceDetected() {
    CardFlightLogger.log("RamblerReader no device detected");

    if (cardReader == null) {
      CardFlightLogger.log("RamblerReader mReader is null");
      return;
    }

    // No device found while swiping is reported to the Reader as a swipe timeout.
    cardReader.swipeTimeout();
  }
}
