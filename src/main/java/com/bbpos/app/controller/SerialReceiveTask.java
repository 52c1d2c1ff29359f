package com.bbpos.app.controller;

/** Receive timer of a serial link (shorter than Bluetooth's: the wire has no radio delays). */
final class SerialReceiveTask extends ReceiveTask {
    SerialReceiveTask(CommChannel channel) {
        super(channel, 500);
    }

    static void cancel(SerialReceiveTask task) {
        ReceiveTask.cancel(task);
    }
}
