/*
 * Hands swiped card data, minus its leading byte, to the listener. From the third counted swipe
 * marked 0x25 0x45, data whose year and week lag the current date is rejected and the reader
 * restarted.
 */
package com.zallatia.unimagsdk.task;

import java.util.Calendar;

class CardDataHandler implements Runnable {
	final SwipeTimeoutTask owner;

	CardDataHandler(SwipeTimeoutTask owner) {
		this.owner = owner;
	}

	public void run() {
		byte[] swipeData = new byte[owner.cardData.length - 1];
		System.arraycopy(owner.cardData, 1, swipeData, 0,
				swipeData.length);
		if (swipeData.length > 5) {
			if ((swipeData[0] == 0x25) && (swipeData[1] == 0x45)) {
				owner.reader.countSwipe();
				if (owner.reader.getSwipeCount() >= 3) {
					// bytes 2 and 3 hold a year and a week, compared with the current date
					byte dataYear = swipeData[2];
					byte dataWeek = swipeData[3];
					byte currentYear = (byte) (Calendar.getInstance().get(1) % 100);
					byte currentWeek = (byte) Calendar.getInstance().get(3);

					// For the same year, data week 10 and current week 13 give 13 - 10 = 3, which
					// is above 2, so the swipe is rejected.
					if ((dataYear < currentYear) || ((dataYear == currentYear) && (currentWeek - dataWeek > 2))) {
						owner.reader.stop();
						owner.listener.onMessage("");
						owner.listener.onSwipeRejected();
						owner.reader.restart();
						return;
					}
				}
			}
		}
		owner.listener.onCardData(owner.cardData[0],
				swipeData);
	}
}
