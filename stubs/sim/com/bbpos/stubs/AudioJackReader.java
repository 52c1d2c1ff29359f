/*
 * Stand-in for the audio-jack EMV/swipe card reader that com.bbpos.emvswipe drives (the Walker
 * reader), for tests and examples under Robolectric. It sits at the Android boundary only:
 * - it decodes what the engine plays through AudioTrack (ShadowAudioTrack data listener; two-
 *   frequency line code: the level flips at every bit cell, once more mid-cell for a 1; 16 zero
 *   bits, sync B7 41 B0 44, the frame MSB first; 8-bit PCM, first channel read);
 * - it answers through AudioRecord (ShadowAudioRecord source) in the same line code as 16-bit
 *   mono PCM, 20 samples a bit cell, each answer after some silence (the reader's latency), the
 *   recorded line running four times faster than real time;
 * - frames: long [cmd][flags][lenHi][lenLo][payload][check], short [F1][cmd][status][check], the
 *   check byte com.bbpos.task.Checksum.compute. A long frame it sends waits for the host's ack
 *   (F1 cmd 00) before the next one goes; multi-part data goes as [total][seq][part].
 * plugIn/unplug send the (sticky) headset broadcast. It is given the card, swipe tracks or chip
 * TLV data with the labels of its applications (and optionally its PIN and ATR), and builds its
 * answers from it and from what it holds (KSN, CSN, CAPKs, terminal settings, a data key):
 * 0x50 handshake -> 0x51 [keyIndex 00 version]; 0x08 -> 0x09 device info (versions, battery,
 * capabilities, PIN/track/EMV KSN, UID, CSN); 0x2A -> 0x2B KSNs, UID and CSN;
 * 0x7A check card -> F1 7A 00, then with a card 0x7B [04 track block] (swipe), [01] (chip) or
 * [02] (a chip that does not answer);
 * 0x7E cancel -> F1 7E 00; 0x86/0x87 start EMV -> 0x87 [00], then for 0x86 (no terminal time)
 * request 0x81 terminal time, 0x80 time -> request 0x05 set amount; 0x87 [01][option][time 6]
 * [amount flag][amount block] goes on as 0x04 does when the amount is there, else asks 0x05;
 * 0x04 amount -> 0x07 application list (more than one) or 0x25 final confirm; 0x06 selected
 * (1-based) -> 0x25, [00] (selection cancelled) -> 0x11 [03]; 0x24 [00] confirmed -> 0x0B PIN
 * request (card with a PIN), 0x45 ID check [the card's ID] (card with one, no PIN) or 0x0D server
 * connectivity; 0x44 [00] ID shown -> 0x0D, else 0x11 [02]; 0x0A PIN digits -> 0x0D when they match
 * (FE bypass too), else 0x21 INCORRECT PIN and 0x0B again, FF -> 0x11 [03] cancel; 0x0C [00]
 * connected -> 0x0F online TLV (card TLV + 9F02 amount + 5F2A currency + 9A/9F21 terminal date and
 * time + 50 label of the application chosen + the reader's own tags DF8101 masked PAN, from the
 * card's 5A, and DF8102 its KSN), not connected -> 0x1B advice (that TLV; a card that asks for
 * one), answered by 0x1A, or else at once 0x11 [02]; 0x12 host answer with 8A 3031 or 3032 (refer
 * to the issuer) -> 0x1D referral [the card's 5A], answered by 0x1C [00] approved / [01] declined
 * (then as below) or cancelled by 0x1A -> 0x11 [03]; 0x12 other host answer -> 0x21 display
 * text, 0x15 batch and 0x11 result, approved [00] when the answer holds 8A 02 3030, else [02]; a
 * card that declines after approval gives 0x19 reversal data (the online TLV) and [02]. Flag bytes: 00 yes, 01 no. An approved transaction's
 * batch data is kept as the EMV report of the card's application (4F): 0x6A -> 0x6B list of
 * FF8240 [DF24 index][9F06 AID]; 0x6C [01][DF24 index] -> 0x6D report.
 * 0x40 [01][PAN length][PAN 10 bytes][PIN length][PIN 6 bytes] -> 0x41 [KSN][ISO-0 PIN block under
 * the data key]; 0x42 data part -> F1 42 00, then 0x43 [KSN (first part) + the part under the data
 * key][sum]; 0x2C -> 0x2D card TLV and DF8101 masked PAN; 0x26 ICC power on -> 0x27 [KSN][ATR][sum];
 * 0x28 -> 0x29 [00]; 0x78 APDU -> 0x79 card answer (SELECT of its AID, READ RECORD of its TLV);
 * CAPKs: 0x68 parts -> stored, 0x69 [00]; 0x60 -> 0x61 list; 0x64 -> 0x65 detail; 0x66 -> 0x67
 * location; terminal settings: 0x46 -> stored, 0x47 [00]; 0x48 -> 0x49 [00 TLV] or [01] not found;
 * 0x76 APDU in the vipos layout -> 0x77 [layout][length][card answer][sum]; NFC (when nfc is set
 * and a chip card is there): 0x36 -> 0x37 [length 2][KSN], 0x3A -> 0x3B [length 2][card answer]
 * ([00 01][02] before power on), 0x38 -> 0x39 [00]; 0x4A audio check [01][8 bytes] -> 0x4B the
 * 8 bytes, echoed back; 0x30 terminal key -> kept, 0x31 [00]; 0x32 -> 0x33 its serial number (the
 * CSN). A frame played at a music volume above maxVolume is not heard.
 * Anything else -> F1 cmd F1 (not available). The data key is the stand-in's own (3DES); track
 * data is sent in clear (format 0x54 block).
 */
package com.bbpos.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bbpos.task.Checksum;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AudioJackReader implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
    private static final byte[] SYNC = {(byte) 0xB7, 0x41, (byte) 0xB0, 0x44};
    private static final int CELL = 20, AMPLITUDE = 12000, GAP = 200, LATENCY = 44100, SPEEDUP = 4;

    /** A card: swipe tracks (track 1 may be null), or chip TLV data (hex) with application labels. */
    public static final class Card {
        final String track1, track2, tlv;
        final String[] applications;
        /** The chip's answer to reset, and its PIN (null: no PIN asked). */
        public String atr = "3B6800000073C84013009000", pin;
        /** The chip declines a transaction the issuer approved (the host gets reversal data). */
        public boolean declinesAfterApproval;
        /** The ID the cardholder must show instead of a PIN (hex; null: none), and whether the card asks for an advice when it declines offline. */
        public String idCheck;
        public boolean advice;

        private Card(String track1, String track2, String tlv, String[] applications) {
            this.track1 = track1;
            this.track2 = track2;
            this.tlv = tlv;
            this.applications = applications;
        }

        public static Card swipe(String track1, String track2) {
            return new Card(track1, track2, null, null);
        }

        public static Card chip(String tlv, String... applications) {
            return new Card(null, null, tlv, applications);
        }

        /** A card inserted whose chip does not answer: check card reports it as not a chip card ([02]). */
        public static Card unreadableChip() {
            return new Card(null, null, null, null);
        }
    }

    /** Protocol/firmware version answered to the handshake (3 bytes hex), and the reader's KSN. */
    public String version = "070B63";
    public String ksn = "FFFF9876543210E00001";
    public String uid = "0102030405060708090A0B0C", csn = "4A33000000000000C0DE";
    public boolean nfc = false;
    /** The terminal key the host loaded last (hex). */
    public volatile String terminalKey;
    /** The loudest music stream volume at which the reader still makes out what the host plays. */
    public int maxVolume = Integer.MAX_VALUE;

    private static final String DATA_KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
    /** CAPKs by location (each an FF8242 TLV), and terminal settings by tag. */
    public final Map<String, String> capks = new LinkedHashMap<>(), settings = new LinkedHashMap<>();
    /** EMV reports: the last approved transaction's batch data by application AID. */
    public final Map<String, String> reports = new LinkedHashMap<>();
    private AudioManager audio;
    private boolean nfcOn;
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> line = new ArrayDeque<>();
    private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
    private byte[] playing;
    private int playingAt;
    private int awaitingAck = -1;
    private Card card;
    private boolean waitingForCard;
    private byte[] amount;
    private String onlineTlv, label, time;
    private boolean referral;

    /** Connects the reader: audio both ways, and the headset broadcast (plugged, microphone). */
    public void plugIn(Context context) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
        headset(context, 1);
    }

    public void unplug(Context context) {
        ShadowAudioTrack.removeAudioDataListener(this);
        headset(context, 0);
    }

    private static void headset(Context context, int state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", state);
        intent.putExtra("microphone", state);
        context.sendStickyBroadcast(intent);
    }

    /** Swipes or inserts the card; a check card already waiting reports it at once. */
    public synchronized void present(Card card) {
        this.card = card;
        if (waitingForCard && card != null) {
            reportCard();
        }
    }

    // ---- host -> reader ----

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
        byte[] frame = demodulate(pcm, Math.max(1, format.getChannelCount()));
        if (audio != null && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > maxVolume || frame == null || frame.length < 4) {
            return;
        }
        synchronized (this) {
            if (frame[0] == (byte) 0xF1) {
                if (Checksum.compute(Arrays.copyOf(frame, 3)) == frame[3]) {
                    onShortFrame(frame[1] & 0xFF, frame[2]);
                }
                return;
            }
            int length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
            if (frame.length < length + 5 || Checksum.compute(Arrays.copyOf(frame, length + 4)) != frame[length + 4]) {
                return;
            }
            // a repeat (flags set) sent while the answer is still on the line is not answered twice
            if (frame[1] != 0 && frame[1] != (byte) 0x80 && (playing != null || !line.isEmpty())) {
                return;
            }
            outbox.clear();
            awaitingAck = -1;
            onCommand(frame[0] & 0xFF, Arrays.copyOfRange(frame, 4, 4 + length));
        }
    }

    private void onShortFrame(int cmd, byte status) {
        if (status == 0 && cmd == awaitingAck) {
            awaitingAck = -1;
            if (!outbox.isEmpty()) {
                emit(outbox.poll());
            }
        }
    }

    private void onCommand(int cmd, byte[] p) {
        boolean emvStep = cmd == 0x04 || cmd == 0x80 || cmd == 0x06 || cmd == 0x24 || cmd == 0x0A || cmd == 0x0C || cmd == 0x12
                || cmd == 0x44 || cmd == 0x1C || cmd == 0x1A;
        if (emvStep && (card == null || card.tlv == null || (cmd != 0x04 && cmd != 0x80 && amount == null))) {
            status(cmd, 0xF1); // no EMV transaction running
            return;
        }
        switch (cmd) {
            case 0x50:
                send(0x51, 0x80, concat(new byte[]{p.length > 0 ? p[0] : 0, 0}, hex(version)));
                break;
            case 0x08:
                send(0x09, 0, deviceInfo());
                break;
            case 0x2A:
                send(0x2B, 0, concat(hex(ksn + ksn + ksn), hex(uid), hex(csn)));
                break;
            case 0x7A:
                status(0x7A, 0);
                waitingForCard = true;
                if (card != null) {
                    reportCard();
                }
                break;
            case 0x7E:
                waitingForCard = false;
                status(0x7E, 0);
                break;
            case 0x86:
            case 0x87:
                amount = null;
                time = null;
                if (card == null || card.tlv == null) {
                    send(0x87, 0, new byte[]{1});
                } else {
                    send(0x87, 0, new byte[]{0});
                    if (cmd == 0x86) {
                        send(0x81, 0, new byte[0]);
                        break;
                    }
                    time = decimal(Arrays.copyOfRange(p, 2, 8));
                    if (p.length >= 24 && p[8] == 1) {
                        onCommand(0x04, Arrays.copyOfRange(p, 9, 24));
                    } else {
                        send(0x05, 0, new byte[0]);
                    }
                }
                break;
            case 0x80: // terminal time: yy MM dd HH mm ss, a byte each
                time = decimal(p);
                send(0x05, 0, new byte[0]);
                break;
            case 0x04:
                if (p.length < 15) {
                    send(0x11, 0, new byte[]{3}); // set amount cancelled
                } else if (card.applications.length > 1) {
                    amount = p;
                    int total = card.applications.length + 1;
                    send(0x07, 0, new byte[]{(byte) total, 1});
                    for (int i = 0; i < card.applications.length; i++) {
                        send(0x07, 0, concat(new byte[]{(byte) total, (byte) (i + 2)}, card.applications[i].getBytes(), new byte[1]));
                    }
                } else {
                    amount = p;
                    label = card.applications.length == 1 ? card.applications[0] : null;
                    send(0x25, 0, new byte[0]);
                }
                break;
            case 0x06: // application chosen (1-based); 0 cancels the selection
                if (p.length > 0 && p[0] == 0) {
                    send(0x11, 0, new byte[]{3});
                    break;
                }
                label = p.length > 0 && p[0] > 0 && p[0] <= card.applications.length ? card.applications[p[0] - 1] : null;
                send(0x25, 0, new byte[0]);
                break;
            case 0x24:
                if (p.length > 0 && p[0] == 0 && card.pin == null && card.idCheck != null) {
                    send(0x45, 0, hex(card.idCheck)); // the cardholder's ID is to be checked
                } else if (p.length > 0 && p[0] == 0) {
                    send(card.pin != null ? 0x0B : 0x0D, 0, new byte[0]);
                } else {
                    send(0x11, 0, new byte[]{3}); // not confirmed: cancelled
                }
                break;
            case 0x0A: // PIN digits (one a byte), FE bypass, FF cancel
                if (p.length == 1 && (p[0] & 0xFF) == 0xFF) {
                    send(0x11, 0, new byte[]{3});
                } else if (p.length == 1 && (p[0] & 0xFF) == 0xFE || digits(p).equals(card.pin)) {
                    send(0x0D, 0, new byte[0]);
                } else {
                    send(0x21, 0, new byte[]{0x0A}); // incorrect PIN, asked again
                    send(0x0B, 0, new byte[0]);
                }
                break;
            case 0x44: // ID checked [00], or not [01]: declined
                if (p.length > 0 && p[0] == 0) {
                    send(0x0D, 0, new byte[0]);
                } else {
                    send(0x11, 0, new byte[]{2});
                }
                break;
            case 0x0C:
                onlineTlv = card.tlv + "9F0206" + hexOf(Arrays.copyOfRange(amount, 0, 6)) + "5F2A02" + hexOf(Arrays.copyOfRange(amount, 12, 14))
                        + (time == null ? "" : "9A03" + time.substring(0, 6) + "9F2103" + time.substring(6))
                        + (label == null ? "" : tlv("50", hexOf(label.getBytes()))) + tlv("DF8101", masked()) + tlv("DF8102", ksn);
                if (p.length > 0 && p[0] == 0) {
                    sendParts(0x0F, hex(onlineTlv));
                } else if (card.advice) {
                    sendParts(0x1B, hex(onlineTlv)); // declined offline: the advice for the host
                } else {
                    send(0x11, 0, new byte[]{2});
                }
                break;
            case 0x1C: // referral answered: [00] approved, [01] declined, as if the issuer had said so
                referral = false;
                onCommand(0x12, hex(p.length > 0 && p[0] == 0 ? "8A023030" : "8A023035"));
                break;
            case 0x1A: // referral cancelled, or the advice taken (declined offline)
                send(0x11, 0, new byte[]{(byte) (referral ? 3 : 2)});
                referral = false;
                break;
            case 0x12:
                if (hexOf(p).matches("(..)*8A02303[12].*")) { // the issuer refers: the cardholder's bank is to be called
                    referral = true;
                    send(0x1D, 0, hex(items(card.tlv).get("5A")));
                    break;
                }
                boolean approved = hexOf(p).contains("8A023030"), reversed = approved && card.declinesAfterApproval;
                send(0x21, 0, new byte[]{(byte) (approved && !reversed ? 0x03 : 0x07)});
                if (reversed) {
                    sendParts(0x19, hex(onlineTlv));
                } else if (approved) {
                    sendParts(0x15, concat(hex(onlineTlv), p));
                    if (items(card.tlv).containsKey("4F")) {
                        reports.put(items(card.tlv).get("4F"), onlineTlv + hexOf(p));
                    }
                }
                send(0x11, 0, new byte[]{(byte) (approved && !reversed ? 0 : 2)});
                break;
            case 0x6A: { // EMV report list
                StringBuilder list = new StringBuilder();
                int index = 0;
                for (String aid : reports.keySet()) {
                    list.append(tlv("FF8240", tlv("DF24", String.format("%02X", ++index)) + tlv("9F06", aid)));
                }
                sendParts(0x6B, hex(list.toString()));
                break;
            }
            case 0x6C: { // EMV report [01][DF24 index]
                String index = items(hexOf(p).substring(2)).get("DF24");
                String[] all = reports.values().toArray(new String[0]);
                int i = index == null ? 0 : Integer.parseInt(index, 16);
                sendParts(0x6D, hex(i >= 1 && i <= all.length ? all[i - 1] : ""));
                break;
            }
            case 0x40: { // encrypt PIN: [01][PAN length][PAN, 10 bytes][PIN length][PIN, 6 bytes], BCD padded with 0
                String pan = hexOf(Arrays.copyOfRange(p, 2, 12)).substring(0, p[1]);
                String pin = hexOf(Arrays.copyOfRange(p, 13, 19)).substring(0, p[12]);
                byte[] block = hex((String.format("0%X", pin.length()) + pin + "F".repeat(14)).substring(0, 16)); // ISO 9564 format 0
                byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
                for (int i = 0; i < 8; i++) {
                    block[i] ^= panField[i];
                }
                send(0x41, 0, concat(hex(ksn), encrypt(block)));
                break;
            }
            case 0x42: // encrypt data [total][seq][part]: each part acked, then the KSN and each part encrypted
                status(0x42, 0);
                send(0x43, 0, withSum(concat(new byte[]{p[0], p[1]}, p[1] == 1 ? hex(ksn) : new byte[0], encrypt(Arrays.copyOfRange(p, 2, p.length)))));
                break;
            case 0x2C:
                sendParts(0x2D, card == null || card.tlv == null ? new byte[0] : hex(card.tlv + tlv("DF8101", masked())));
                break;
            case 0x26: // ICC power on: [KSN][ATR length 2][ATR][sum]
                byte[] atr = hex(card == null || card.tlv == null ? "" : card.atr);
                send(0x27, 0, atr.length == 0 ? atr : withSum(concat(hex(ksn), new byte[]{0, (byte) atr.length}, atr)));
                break;
            case 0x28:
                send(0x29, 0, new byte[]{0});
                break;
            case 0x78: { // APDU [length 2][command] -> [length 2][response][sum]
                byte[] response = apdu(Arrays.copyOfRange(p, 2, p.length));
                sendParts(0x79, withSum(concat(new byte[]{(byte) (response.length >> 8), (byte) response.length}, response)));
                break;
            }
            case 0x60: // CAPK list
                sendParts(0x61, hex(String.join("", capks.values())));
                break;
            case 0x64: { // CAPK detail [01][DF824A location]
                String capk = capks.get(items(hexOf(p).substring(2)).get("DF824A"));
                sendParts(0x65, hex(capk == null ? "" : capk));
                break;
            }
            case 0x66: { // CAPK location [01][9F22 index][DF824B RID]
                Map<String, String> wanted = items(hexOf(p).substring(2));
                String location = "";
                for (String capk : capks.values()) {
                    Map<String, String> fields = items(items(capk).get("FF8242"));
                    if (fields.get("9F22").equalsIgnoreCase(wanted.get("9F22")) && fields.get("DF824B").equalsIgnoreCase(wanted.get("DF824B"))) {
                        location = fields.get("DF824A");
                    }
                }
                send(0x67, 0, hex(location.isEmpty() ? "" : tlv("DF824A", location)));
                break;
            }
            case 0x68: // CAPK update [total][seq][part of the CAPK's TLV]; each part but the last is acked
                if (p[1] == 1) {
                    upload.reset();
                }
                upload.write(p, 2, p.length - 2);
                if (p[1] != p[0]) {
                    status(0x68, 0);
                } else {
                    String fields = hexOf(upload.toByteArray());
                    capks.put(items(fields).get("DF824A"), tlv("FF8242", fields));
                    send(0x69, 0, new byte[]{0});
                }
                break;
            case 0x46: { // update terminal setting [01][TLV], one item
                Map<String, String> items = items(hexOf(p).substring(2));
                settings.putAll(items);
                send(0x47, 0, new byte[]{(byte) (items.size() == 1 ? 0 : 3)});
                break;
            }
            case 0x48: { // read terminal setting [01][tag]
                String tag = hexOf(p).substring(2);
                send(0x49, 0, settings.containsKey(tag) ? concat(new byte[]{0}, hex(tlv(tag, settings.get(tag)))) : new byte[]{1});
                break;
            }
            case 0x76: { // vipos APDU [01][1B|21][FF 00 00][length 2][APDU; for 21 after the entry's type and field, 8 bytes]
                byte[] response = apdu(Arrays.copyOfRange(p, p[1] == 0x21 ? 15 : 7, p.length));
                send(0x77, 0, withSum(concat(new byte[]{p[1], (byte) response.length}, response)));
                break;
            }
            case 0x36: // NFC power on
                nfcOn = nfc && card != null && card.tlv != null;
                send(0x37, 0, nfcOn ? concat(new byte[]{0, 10}, hex(ksn)) : new byte[0]);
                break;
            case 0x38:
                nfcOn = false;
                send(0x39, 0, new byte[]{0});
                break;
            case 0x3A: { // NFC exchange [length 2][command]
                byte[] response = nfcOn ? apdu(Arrays.copyOfRange(p, 2, p.length)) : new byte[]{2};
                send(0x3B, 0, concat(new byte[]{(byte) (response.length >> 8), (byte) response.length}, response));
                break;
            }
            case 0x30: // terminal key loaded
                terminalKey = hexOf(p);
                send(0x31, 0, new byte[]{0});
                break;
            case 0x32: // serial number: its CSN
                send(0x33, 0, hex(csn));
                break;
            case 0x4A: // audio check: the 8 bytes after the prefix come back
                send(0x4B, 0, Arrays.copyOfRange(p, 1, p.length));
                break;
            default:
                status(cmd, 0xF1); // command not available
        }
    }

    /** The inserted card's answer to an APDU: SELECT of its AID, READ RECORD of its data. */
    private byte[] apdu(byte[] command) {
        if (card == null || card.tlv == null || command.length < 4) {
            return hex("6985");
        }
        if ((command[1] & 0xFF) == 0xA4 && command.length > 5) {
            String aid = hexOf(Arrays.copyOfRange(command, 5, 5 + command[4]));
            return hex(aid.equalsIgnoreCase(items(card.tlv).get("4F")) ? tlv("6F", tlv("84", aid)) + "9000" : "6A82");
        }
        return hex((command[1] & 0xFF) == 0xB2 ? tlv("70", card.tlv) + "9000" : "6D00");
    }

    /** The reader's data key at work: triple DES, ECB, over whole 8-byte blocks. */
    private static byte[] encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(DATA_KEY + DATA_KEY.substring(0, 16)), "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The chip card's PAN (5A) with all but its first six and last four digits as F. */
    private String masked() {
        String pan = items(card.tlv).get("5A").replace("F", "");
        return pan.substring(0, 6) + "F".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    /** Two decimal digits a byte: the terminal time as the host sends it. */
    private static String decimal(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02d", b));
        }
        return sb.toString();
    }

    private static String digits(byte[] digits) {
        StringBuilder sb = new StringBuilder();
        for (byte d : digits) {
            sb.append(d);
        }
        return sb.toString();
    }

    private void reportCard() {
        waitingForCard = false;
        send(0x7B, 0, card.track2 != null ? concat(new byte[]{4}, trackBlock()) : new byte[]{(byte) (card.tlv != null ? 1 : 2)});
    }

    private byte[] trackBlock() {
        return trackBlock(card.track1, card.track2, ksn, 0x02, trackFields(null, card.track2));
    }

    /**
     * Track data block, format 0x54: flags, masked PAN, expiry, name, KSN (when given), service
     * code, then the track fields (tracks: their flag bits, 04 track 1, 02 track 2).
     */
    static byte[] trackBlock(String track1, String track2, String ksn, int tracks, byte[] fields) {
        String t2 = track2.replaceAll("[;?]", "");
        int sep = t2.indexOf('=');
        String pan = t2.substring(0, sep);
        String name = "";
        if (track1 != null && track1.indexOf('^') >= 0) {
            name = track1.split("\\^")[1];
        }
        byte[] nameBytes = Arrays.copyOf(String.format("%-26s", name).getBytes(), 26);
        return concat(new byte[]{0x54, 0, (byte) (0xE8 | (ksn.isEmpty() ? 0 : 0x10) | tracks), (byte) pan.length()}, hex(pan.substring(0, 6) + pan.substring(pan.length() - 4)),
                hex(t2.substring(sep + 1, sep + 5)), nameBytes, hex(ksn), hex("0" + t2.substring(sep + 5, sep + 8)), fields);
    }

    /** The clear track fields of that block: track 1 (when given) in 64 bytes of ASCII, track 2 in 24 bytes of digits (D the separator). */
    static byte[] trackFields(String track1, String track2) {
        String t2 = track2.replaceAll("[;?]", "");
        return concat(track1 == null ? new byte[0] : Arrays.copyOf(track1.getBytes(), 64), hex((t2.replace('=', 'D') + "F".repeat(48)).substring(0, 48)));
    }

    private byte[] deviceInfo() {
        byte[] v = hex(version);
        byte[] head = {0, 0x7B, 1, 0, 1, 0, v[0], v[1], 0, 0, 0x4E, 0x20, v[2], (byte) (0x07 | (nfc ? 0x10 : 0))};
        return concat(head, hex(ksn + ksn + ksn), hex(uid), new byte[8], hex(csn));
    }

    // ---- reader -> host ----

    private void send(int cmd, int flags, byte[] payload) {
        byte[] frame = concat(new byte[]{(byte) cmd, (byte) flags, (byte) (payload.length >> 8), (byte) payload.length}, payload, new byte[1]);
        frame[frame.length - 1] = Checksum.compute(Arrays.copyOf(frame, frame.length - 1));
        if (awaitingAck >= 0) {
            outbox.add(frame);
        } else {
            emit(frame);
        }
    }

    private void sendParts(int cmd, byte[] data) {
        int total = Math.max(1, (data.length + 119) / 120);
        for (int i = 0; i < total; i++) {
            byte[] part = Arrays.copyOfRange(data, i * 120, Math.min(data.length, i * 120 + 120));
            send(cmd, 0, concat(new byte[]{(byte) total, (byte) (i + 1)}, part));
        }
    }

    private void status(int cmd, int status) {
        byte[] frame = {(byte) 0xF1, (byte) cmd, (byte) status, 0};
        frame[3] = Checksum.compute(Arrays.copyOf(frame, 3));
        emit(frame);
    }

    private void emit(byte[] frame) {
        if (frame[0] != (byte) 0xF1) {
            awaitingAck = frame[0] & 0xFF;
        }
        if (playing == null && line.isEmpty()) {
            line.add(new byte[LATENCY * 2]);
        }
        line.add(modulate(frame));
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        try {
            Thread.sleep(Math.max(1, size * 1000L / 88200 / SPEEDUP));
        } catch (InterruptedException e) {
            return 0;
        }
        synchronized (this) {
            Arrays.fill(data, offset, offset + size, (byte) 0);
            int done = 0;
            while (done < size) {
                if (playing == null) {
                    playing = line.poll();
                    playingAt = 0;
                    if (playing == null) {
                        break;
                    }
                }
                int n = Math.min(size - done, playing.length - playingAt);
                System.arraycopy(playing, playingAt, data, offset + done, n);
                done += n;
                playingAt += n;
                if (playingAt == playing.length) {
                    playing = null;
                }
            }
        }
        return size;
    }

    // ---- line code ----

    /** 16-bit little-endian mono samples of one frame, then silence. */
    private static byte[] modulate(byte[] frame) {
        byte[] bits = bits(concat(new byte[2], SYNC, frame), 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int level = AMPLITUDE;
        for (byte bit : bits) {
            for (int s = 0; s < CELL; s++) {
                if (bit == 1 && s == CELL / 2) {
                    level = -level;
                }
                out.write(level);
                out.write(level >> 8);
            }
            level = -level;
        }
        out.write(new byte[GAP * 2], 0, GAP * 2);
        return out.toByteArray();
    }

    private static byte[] bits(byte[] bytes, int trailer) {
        byte[] bits = new byte[bytes.length * 8 + trailer];
        for (int i = 0; i < bytes.length * 8; i++) {
            bits[i] = (byte) ((bytes[i / 8] >> (7 - i % 8)) & 1);
        }
        return bits;
    }

    /** The frame bytes after the sync pattern, from 8-bit PCM; null when there is none. */
    private static byte[] demodulate(byte[] pcm, int channels) {
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        int level = 0, run = 0, cell = 0;
        for (int i = 0; i < pcm.length; i += channels) {
            int sample = (pcm[i] & 0xFF) - 128;
            int now = sample > 32 ? 1 : sample < -32 ? -1 : 0;
            if (now == level) {
                run++;
                continue;
            }
            if (level != 0) {
                cell = cell == 0 ? run : cell;
                runs.write(run * 4 < cell * 3 ? 1 : 0); // a half cell, or a whole one
            }
            level = now;
            run = 1;
        }
        if (level != 0) {
            runs.write(run * 4 < cell * 3 ? 1 : 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int register = 0, bit = 0, value = 0;
        boolean synced = false, half = false;
        for (byte r : runs.toByteArray()) {
            if (r == 1 && !half) {
                half = true;
                continue;
            }
            int b = r == 1 ? 1 : 0;
            half = false;
            if (!synced) {
                register = (register << 1) | b;
                synced = register == 0xB741B044;
                continue;
            }
            value = (value << 1) | b;
            if (++bit == 8) {
                out.write(value);
                bit = 0;
                value = 0;
            }
        }
        return synced ? out.toByteArray() : null;
    }

    // ---- bytes ----

    /** The top-level items of a TLV string (hex), tag to value; a cut item ends it. */
    private static Map<String, String> items(String tlv) {
        Map<String, String> items = new LinkedHashMap<>();
        for (int at = 0; tlv != null && at + 4 <= tlv.length(); ) {
            int end = at + 2;
            if ((Integer.parseInt(tlv.substring(at, end), 16) & 0x1F) == 0x1F) {
                do {
                    end += 2;
                } while ((Integer.parseInt(tlv.substring(end - 2, end), 16) & 0x80) != 0);
            }
            int length = Integer.parseInt(tlv.substring(end, end + 2), 16), start = end + 2;
            if (length > 0x80) {
                start += 2 * (length & 0x7F);
                length = Integer.parseInt(tlv.substring(end + 2, start), 16);
            }
            if (start + 2 * length > tlv.length()) {
                break;
            }
            items.put(tlv.substring(at, end).toUpperCase(), tlv.substring(start, start + 2 * length));
            at = start + 2 * length;
        }
        return items;
    }

    private static String tlv(String tag, String value) {
        int length = value.length() / 2;
        return tag + (length < 0x80 ? String.format("%02X", length) : length < 0x100 ? String.format("81%02X", length) : String.format("82%04X", length)) + value;
    }

    private static byte[] withSum(byte[] data) {
        return concat(data, new byte[]{(byte) Checksum.computeSum(data)});
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hexOf(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
