package com.bbpos.command;

import java.io.PipedOutputStream;

/** The writing end of a Bluetooth LE link's input: the GATT callback writes the reader's notifications here. */
public class StreamBuffer extends PipedOutputStream {
}
