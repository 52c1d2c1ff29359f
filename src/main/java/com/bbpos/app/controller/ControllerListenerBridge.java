/*
 * Receives WisePad library callbacks and relays a subset of them to the single BBDeviceController
 * passed in at construction. Library enum values are translated through EnumSwitchMaps before they
 * reach the handler, while strings, booleans, ints and hashtables pass through as they arrived.
 * Each method makes at most one call and keeps no state beyond the handler reference, so events
 * are forwarded in the order the library fires them. The one exception to handler delivery is the
 * server connectivity request, which is answered back to the library through the static
 * BBDeviceController.wisePadController.
 */
package com.bbpos.app.controller;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.WisePadController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapts WisePadController callbacks into BBDeviceController notifications, mapping library enums
 * through EnumSwitchMaps. Empty overrides drop those events on purpose of this bridge's behaviour:
 * nothing reaches the handler for them.
 */
final class ControllerListenerBridge implements WisePadController.WisePadControllerListener {
  /**
   * Destination of every forwarded event; it is set once and never checked, so it must not be null
   * or the first forwarding callback throws NullPointerException.
   */
  private BBDeviceController handler;

  protected ControllerListenerBridge(BBDeviceController handler) {
    this.handler = handler;
  }

  /**
   * The library's mode is translated by MapCheckCardMode into the handler's CheckCardMode;
   * onRequestInsertCard reaches the same notifyCheckCardMode with a fixed INSERT value.
   */
  @Override
  public final void onWaitingForCard(WisePadController.CheckCardMode mode) {
    handler.notifyCheckCardMode(EnumSwitchMaps.MapCheckCardMode.map(mode));
  }

  @Override
  @Deprecated
  public final void onBTv2Detected() {

  }

  @Override
  public final void onBTv2DeviceListRefresh(List<BluetoothDevice> list) {

  }

  /**
   * The BluetoothDevice argument is not passed on, so the handler learns only that a connection
   * happened, not which device it was.
   */
  @Override
  public final void onBTv2Connected(BluetoothDevice bluetoothDevice) {
    handler.onBTv2Connected();
  }

  @Override
  public final void onBTv2Disconnected() {

  }

  @Override
  public final void onBTv2ScanStopped() {

  }

  @Override
  public final void onBTv2ScanTimeout() {

  }

  @Override
  public final void onBTv4DeviceListRefresh(List<BluetoothDevice> list) {

  }

  /**
   * As with the BTv2 case, only the fact of connection is forwarded.
   */
  @Override
  public final void onBTv4Connected() {
    handler.onBTv4Connected();
  }

  @Override
  public final void onBTv4Disconnected() {

  }

  @Override
  public final void onBTv4ScanStopped() {

  }

  @Override
  public final void onBTv4ScanTimeout() {

  }

  @Override
  public final void onReturnCheckCardResult(WisePadController.CheckCardResult result, Hashtable<String, String> table) {
    // The card result is converted to the handler's type; the table passes through unchanged.
    handler.onReturnCheckCardResult(EnumSwitchMaps.convertCheckCardResult(result), table);
  }

  @Override
  public final void onReturnCancelCheckCardResult(boolean result) {
    handler.onReturnCancelCheckCardResult(result);
  }

  @Override
  public final void onReturnStartEmvResult(WisePadController.StartEmvResult result, String info) {

  }

  /**
   * The device info hashtable is handed over as the same object, so the handler sees whatever keys
   * the library put in it.
   */
  @Override
  public final void onReturnDeviceInfo(Hashtable<String, String> result) {
    handler.onReturnDeviceInfo(result);
  }

  @Override
  public final void onReturnEmvTransactionLog(String[] data) {

  }

  @Override
  public final void onReturnEmvLoadLog(String[] data) {

  }

  @Override
  @Deprecated
  public final void onReturnTransactionResult(WisePadController.TransactionResult result) {

  }

  @Override
  public final void onReturnTransactionResult(WisePadController.TransactionResult result, Hashtable<String, String> table) {
    // Only the result is forwarded; the accompanying table is dropped.
    handler.onReturnTransactionResult(EnumSwitchMaps.MapTransactionEvent.map(result));
  }

  @Override
  public final void onReturnBatchData(String data) {
    handler.onReturnBatchData(data);
  }

  @Override
  @Deprecated
  public final void onReturnTransactionLog(String data) {

  }

  @Override
  public final void onReturnReversalData(String data) {
    handler.onReturnReversalData(data);
  }

  @Override
  public final void onReturnAmountConfirmResult(boolean confirmed) {
    handler.onReturnAmountConfirmResult(confirmed);
  }

  @Override
  public final void onReturnPinEntryResult(WisePadController.PinEntryResult result, Hashtable<String, String> table) {
    // Mapped key event and the unchanged table go to the handler together.
    handler.onReturnPinEntryResult(EnumSwitchMaps.MapKeyEvent.map(result), table);
  }

  /**
   * The printer result is translated by MapPrinterStatus before reaching the handler.
   */
  @Override
  public final void onReturnPrinterResult(WisePadController.PrinterResult result) {
    handler.onReturnPrinterResult(EnumSwitchMaps.MapPrinterStatus.map(result));
  }

  @Override
  public final void onReturnAmount(Hashtable<String, String> result) {
    handler.onReturnAmount(result);
  }

  /**
   * Both terminal setting callbacks share convertTerminalSettingStatus; the read variant also
   * forwards its data string unchanged.
   */
  @Override
  public final void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus result) {
    handler.onReturnUpdateTerminalSettingResult(EnumSwitchMaps.convertTerminalSettingStatus(result));
  }

  @Override
  public final void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus result, String data) {
    handler.onReturnReadTerminalSettingResult(EnumSwitchMaps.convertTerminalSettingStatus(result), data);
  }

  @Override
  public final void onReturnEnableInputAmountResult(boolean result) {
    handler.onReturnEnableInputAmountResult(result);
  }

  @Override
  public final void onReturnDisableInputAmountResult(boolean result) {
    handler.onReturnDisableInputAmountResult(result);
  }

  /**
   * A phone entry result goes through MapSecurityEvent, so the handler receives it as a security
   * event paired with the entered data.
   */
  @Override
  public final void onReturnPhoneNumber(WisePadController.PhoneEntryResult result, String data) {
    handler.onReturnPhoneNumber(EnumSwitchMaps.MapSecurityEvent.map(result), data);
  }

  @Override
  public final void onReturnEmvCardBalance(boolean success, String data) {
    handler.onReturnEmvCardBalance(success, data);
  }

  @Override
  public final void onReturnEmvCardDataResult(boolean success, String data) {
    handler.onReturnEmvCardDataResult(success, data);
  }

  @Override
  public final void onReturnEmvCardNumber(String data) {
    handler.onReturnEmvCardNumber(data);
  }

  /**
   * This reuses convertCheckCardResult, the same conversion as onReturnCheckCardResult, so a
   * change to that conversion affects both callbacks.
   */
  @Override
  public final void onReturnMagStripeCardNumber(WisePadController.CheckCardResult result, String data) {
    handler.onReturnMagStripeCardNumber(EnumSwitchMaps.convertCheckCardResult(result), data);
  }

  @Override
  public final void onReturnInjectSessionKeyResult(boolean result) {

  }

  @Override
  public final void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> table) {

  }

  @Override
  public final void onReturnViposExchangeApduResult(String s) {

  }

  @Override
  public final void onRequestSelectApplication(ArrayList<String> applications) {
    // Always forwards the list with false as the second argument.
    handler.onRequestSelectApplication(applications, false);
  }

  @Override
  public final void onRequestSetAmount() {
    handler.onRequestSetAmount();
  }

  /**
   * This reads the static BBDeviceController.wisePadController, which must already be set when the
   * library asks; the handler field plays no part here.
   */
  @Override
  public final void onRequestCheckServerConnectivity() {
    // Answers the connectivity check straight away with true, without asking the handler.
    BBDeviceController.wisePadController.sendServerConnectivity(true);
  }

  @Override
  public final void onRequestOnlineProcess(String data) {
    handler.onRequestOnlineProcess(data);
  }

  @Override
  public final void onRequestTerminalTime() {
    handler.onRequestTerminalTime();
  }

  /**
   * The display text enum is translated by MapDeviceState, so the handler receives a device state
   * rather than the library's DisplayText value.
   */
  @Override
  public final void onRequestDisplayText(WisePadController.DisplayText text) {
    handler.onRequestDisplayText(EnumSwitchMaps.MapDeviceState.map(text));
  }

  @Override
  public final void onRequestClearDisplay() {
    handler.onRequestClearDisplay();
  }

  @Override
  @Deprecated
  public final void onRequestReferProcess(String data) {

  }

  @Override
  @Deprecated
  public final void onRequestAdviceProcess(String data) {

  }

  @Override
  public final void onRequestFinalConfirm() {
    handler.onRequestFinalConfirm();
  }

  @Override
  public final void onRequestVerifyID(String data) {
    handler.onRequestVerifyID(data);
  }

  @Override
  @Deprecated
  public final void onRequestInsertCard() {
    // Deprecated request still forwarded, as insert-card mode.
    handler.notifyCheckCardMode(BBDeviceController.CheckCardMode.INSERT);
  }

  /**
   * The printer data request passes its index and done flag through unchanged, leaving it to the
   * handler to supply the matching data.
   */
  @Override
  public final void onRequestPrinterData(int index, boolean done) {
    handler.onRequestPrinterData(index, done);
  }

  @Override
  public final void onPrinterOperationEnd() {
    handler.onPrinterOperationEnd();
  }

  /**
   * The battery status is translated by MapBatteryEvent before the handler is notified.
   */
  @Override
  public final void onBatteryLow(WisePadController.BatteryStatus status) {
    handler.onBatteryLow(EnumSwitchMaps.MapBatteryEvent.map(status));
  }

  @Override
  @Deprecated
  public final void onBTv2DeviceNotFound() {

  }

  /**
   * The library's audio device not found event reaches the handler under a different name,
   * onNoAudioDeviceDetected.
   */
  @Override
  public final void onAudioDeviceNotFound() {
    handler.onNoAudioDeviceDetected();
  }

  @Override
  public final void onDevicePlugged() {

  }

  @Override
  public final void onDeviceUnplugged() {

  }

  /**
   * This is the only path by which library errors reach the handler's notifyError.
   */
  @Override
  public final void onError(WisePadController.Error error) {
    // Every library error is mapped to the handler's error code before notifying.
    handler.notifyError(EnumSwitchMaps.MapErrorCode.map(error));
  }
}
