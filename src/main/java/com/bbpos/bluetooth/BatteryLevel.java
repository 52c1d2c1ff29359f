/*
 * Two battery warning levels, the argument type of onBatteryLevelChanged.
 */
package com.bbpos.bluetooth;

public enum BatteryLevel {
	LOW,
	CRITICALLY_LOW,
}
