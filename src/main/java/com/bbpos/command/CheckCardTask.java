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
    
    private final Hashtable params;
    
    CheckCardTask(AudioRouting routing, Hashtable params) {
        this.params = params;
    }
    
    @Override
	public final void run() {
        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
        } else if (!AudioRouting.controller.isConnectionAlive()) {
            AudioRouting.controller.notifyReady();
        } else {
            if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO && !AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                    return;
                }
            }

            if (BBDeviceController.emvSwipeController != null) {
                try {
                    // The mode is replaced in the caller's own table before it is passed on, so
                    // the caller sees the mapped value afterwards.
                    Object obj = this.params.get("checkCardMode");
                    if (obj != null) {
                        // A value that is not a CardInputMode throws ClassCastException here,
                        // which the catch reports as invalid input.
                        this.params.put("checkCardMode", EnumMapper.toCheckCardMode((CardInputMode) obj));
                    }
                    BBDeviceController.emvSwipeController.checkCard(this.params);
                } catch (Exception e) {
                    AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                }
            } else {
                String s = "";
                // The connection type field always comes first, even when params is null.
                s = new StringBuilder(String.valueOf(s)).append(ByteUtil.encodeTag(CommLink.typeMap.get(AudioRouting.commLink.getConnectionType()), "DF39")).toString();
                
                // Every optional field below follows the same rule: absent keys are skipped, and a
                // value that cannot be encoded aborts the whole request with no frame sent.
                if (params != null) {
                    try {
                        // Fields are appended in this fixed order, which is the order of the sent
                        // payload.
                        Object obj = params.get("checkCardMode");
                        if (obj != null) {
                            String obj_ = ByteUtil.encodeTag(obj, "DF0E");
                            if (obj_ == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                s = new StringBuilder(String.valueOf(s)).append(obj_).toString();
                            }
                        }
                        
                        obj = params.get("checkCardTimeout");
                        if (obj != null) {
                            String obj_ = ByteUtil.encodeTag(obj, "DF60");
                            if (obj_ == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                s = new StringBuilder(String.valueOf(s)).append(obj_).toString();
                            }
                        }
                        
                        obj = params.get("orderID");
                        if (obj != null) {
                            String obj_ = ByteUtil.encodeTag(obj, "DF21");
                            if (obj_ == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                s = new StringBuilder(String.valueOf(s)).append(obj_).toString();
                            }
                        }
                        
                        obj = params.get("randomNumber");
                        if (obj != null) {
                            String obj_ = ByteUtil.encodeTag(obj, "CA");
                            if (obj_ == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                s = new StringBuilder(String.valueOf(s)).append(obj_).toString();
                            }
                        }
                        
                        obj = params.get("encPinKey");
                        if (obj != null) {
                            String obj_ = ByteUtil.encodeTag(obj, "DF8254");
                            if (obj_ == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                s = new StringBuilder(String.valueOf(s)).append(obj_).toString();
                            }
                        }
                        
                        obj = params.get("encDataKey");
                        if (obj != null) {
                            String obj_ = ByteUtil.encodeTag(obj, "DF8255");
                            if (obj_ == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                s = new StringBuilder(String.valueOf(s)).append(obj_).toString();
                            }
                        }
                        
                        obj = params.get("encMacKey");
                        if (obj != null) {
                            String obj_ = ByteUtil.encodeTag(obj, "DF8256");
                            if (obj_ == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                s = new StringBuilder(String.valueOf(s)).append(obj_).toString();
                            }
                        }
                        
                        obj = params.get("amount");
                        if (obj != null) {
                            String obj_ = ByteUtil.encodeTag(obj, "9F02");
                            if (obj_ == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                s = new StringBuilder(String.valueOf(s)).append(obj_).toString();
                            }
                        }
                        
                        obj = params.get("data");
                        if (obj != null) {
                            String obj_ = ByteUtil.encodeTag(obj, "DF8314");
                            if (obj_ == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                s = new StringBuilder(String.valueOf(s)).append(obj_).toString();
                            }
                        }
                    } catch (Exception ex) {
                        AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                }
                
                // Cleared before the session is reset and the frame is sent.
                AudioRouting.checkCardPending = false;
                AudioRouting.setRetryCount(0);
                AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.CHECK_CARD, (byte) 0, (byte) 0, ByteUtil.hexToBytes(s));
                AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
            }
        }
    }
}
