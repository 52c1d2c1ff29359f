/*
 * Tells handleDisconnect which listener callback, if any, follows a teardown.
 */
package com.bbpos.bluetooth;

public enum BtNotification
{
    NotifyOnBTv2Disconnected,
    NotifyOnError
}
