/*
 * Counts down the custom swipe timeout for RamblerReaderController: each tick takes a second off
 * the owner's remainingSeconds, and finishing stops the read and reports swipeTimeout.
 */
package com.ralnenor.models;

import android.os.CountDownTimer;

import com.ralnenor.util.CardFlightLogger;

final class TimeoutTimer extends CountDownTimer {
  final RamblerReaderController owner;

  TimeoutTimer(RamblerReaderController owner, long millisInFuture, long countDownInterval) {
    super(millisInFuture, countDownInterval);
    this.owner = owner;
  }

  @Override
  public void onTick(long millisUntilFinished) {
    // Writes the owner's field directly; startTimeout reads it to resume after a device timeout.
    owner.remainingSeconds -= 1;
  }

  @Override
  public void onFinish() {
    CardFlightLogger.log("RamblerReader custom timeout");
    owner.cancelReading();

    if (owner.cardReader == null) {
      CardFlightLogger.log("RamblerReader mReader is null");
    } else {
      owner.cardReader.swipeTimeout();
    }
  }
}
