/*
 * Starts a card check on the reader from a caller-supplied parameter table. It first reads the
 * shared static state in AudioRouting. With no comm link it reports an error, and with a dead
 * connection it only signals ready. On an audio link that is not ready it waits once and gives up
 * quietly if the link is still not ready. When the swipe controller exists, the table goes to it
 * after the mode is mapped; otherwise the entries are encoded as tagged hex fields into one
 * payload. That payload is stored as AudioRouting.pendingFrame, which the link shares, and is sent
 * after the retry count is zeroed.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

import java.util.Hashtable;

/**
 * Runnable that starts a card check, either through the swipe controller or by sending a tagged
 * field list.
 */
final class CheckCardTask implements Runnable {
    
    /**
     * The caller's table, kept without copying. On the swipe-controller path a null table makes
     * get throw, and the catch reports that as invalid input. On the frame path a null table just
     * skips every optional field.
     */
    private final Hashtable params;
    
    /**
     * The routing argument is not stored; run reads everything from AudioRouting's static fields
     * instead.
     */
    CheckCardTask(AudioRouting routing, Hashtable params) {
        this.params = params;
    }
    
    @Override
	public final void run() {
        // A missing link is an error, but a link that exists and is not alive only triggers
        // notifyReady, with no error and no frame.
        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
        } else if (!AudioRouting.controller.isConnectionAlive()) {
            AudioRouting.controller.notifyReady();
        } else {
            // Only audio links without a swipe controller wait here; a link of any other type goes
            // on even if it is not ready. The re-check after waitForReady also tests for the swipe
            // controller, so one that appears during the wait lets the request go through it.
            if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO && !AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                    return;
                }
            }

            // On this path no payload is built, pendingFrame is left as it was, and the retry
            // count is not reset.
            if (BBDeviceController.emvSwipeController != null) {
                try {
                    // The mode is replaced in the caller's own table before it is passed on, so
                    // the caller sees the mapped value afterwards.
                    Object value = this.params.get("checkCardMode");
                    if (value != null) {
                        // A value that is not a CardInputMode throws ClassCastException here,
                        // which the catch reports as invalid input.
                        this.params.put("checkCardMode", EnumMapper.toCheckCardMode((CardInputMode) value));
                    }
                    BBDeviceController.emvSwipeController.checkCard(this.params);
                } catch (Exception e) {
                    AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                }
            } else {
                // The payload is a hex string, and each encoded field is appended to it as text.
                String payload = "";
                // The connection type field always comes first, even when params is null.
                payload = new StringBuilder(String.valueOf(payload)).append(ByteUtil.encodeTag(CommLink.typeMap.get(AudioRouting.commLink.getConnectionType()), "DF39")).toString();
                
                // Every optional field below follows the same rule: absent keys are skipped, and a
                // value that cannot be encoded aborts the whole request with no frame sent.
                if (params != null) {
                    // Exceptions from get or encodeTag end the same way as a null field:
                    // INPUT_INVALID is reported and nothing is sent.
                    try {
                        // Fields are appended in this fixed order, which is the order of the sent
                        // payload.
                        Object value = params.get("checkCardMode");
                        if (value != null) {
                            // A null result means the value could not be encoded. For example, if
                            // the mode encodes but the timeout returns null, the mode field
                            // already built is discarded and no frame goes out.
                            String field = ByteUtil.encodeTag(value, "DF0E");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                        
                        // The timeout field always follows the mode field when both are present,
                        // whichever order the table holds them in.
                        value = params.get("checkCardTimeout");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "DF60");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                        
                        value = params.get("orderID");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "DF21");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                        
                        value = params.get("randomNumber");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "CA");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                        
                        // The three key entries are appended in the fixed order pin key, data key,
                        // MAC key, each under its own tag.
                        value = params.get("encPinKey");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "DF8254");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                        
                        value = params.get("encDataKey");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "DF8255");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                        
                        value = params.get("encMacKey");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "DF8256");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                        
                        // The amount comes after all key fields, and the free-form data entry is
                        // always the last field of the payload.
                        value = params.get("amount");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "9F02");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                        
                        value = params.get("data");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "DF8314");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                    } catch (Exception ex) {
                        AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                }
                
                // Cleared before the session is reset and the frame is sent.
                AudioRouting.checkCardPending = false;
                // The retry counter is zeroed for the new frame before the frame is stored and
                // sent.
                AudioRouting.setRetryCount(0);
                // hexToBytes turns every two hex characters of the payload into one byte, so a
                // 10-character payload becomes 5 bytes. The two byte arguments are passed as zero.
                AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.CHECK_CARD, (byte) 0, (byte) 0, ByteUtil.hexToBytes(payload));
                // The same object that was stored as pendingFrame is sent, so a later resend uses
                // exactly these bytes.
                AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
            }
        }
    }
}
