/*
 * Android front end of the terminal. It owns a plugin manager that connects card devices, routes
 * chosen controller events to that manager, and sends client events to a dispatcher that wraps the
 * caller's listener. Callers first call initWithConfiguration, which gives the manager the Context
 * and starts the parent's initialization. Once settings exist, initDevice or
 * initDeviceWithBluetoothDeviceName connects the chosen device. Receipts and application choices
 * become events on the shared Dispatcher singleton, which reach the manager through the types it
 * is registered for.
 */
package com.elvevo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

public final class AndroidTerminal extends Terminal {

    /**
     * Assigned once in the constructor and used by every device call below.
     */
    private AndroidPluginManager pluginManager;
	private boolean initialized = false;
    
    public AndroidTerminal(CoreAPIListener delegate) {
        super();
        pluginManager = new AndroidPluginManager();
        // The plugin manager takes the request events listed below; the client dispatcher takes
        // every event its listener handles.
        registerRequestHandlers(pluginManager);
        registerUserListeners(new CoreEventDispatcher(delegate));
    }

    @Override
    void handle(Event event) {
    	super.handle(event);

    	if (event.getType().equals(EventType.SETTINGS_RETRIEVED)){
        }
    }

    public void initWithConfiguration(Context context, String terminalId, String terminalSecret) {
        pluginManager.setContext(context);
    	super.initialize(terminalId, terminalSecret);
    }
  
    /**
     * The parent's device is refreshed from the manager's connected device before the sale runs;
     * this override always returns null, so callers get no response object from it.
     */
    @Override
    public CoreSaleResponse processSale(CoreSale coreSale) {
    	String serial = Build.SERIAL;
        setDevice(pluginManager.getConnectedDevice());
        super.processSale(coreSale);
        return null;
    }
    
    /*
     * Returns the type of the connected device
     */
    public DeviceEnum getDevice() {
    	return pluginManager.getConnectedDevice();
    }

    /**
     * Text, bitmap and Context go into a raw map under the keys context, receipt and bitmap, sent
     * as a PRINT_RECEIPT event, a type the plugin manager is registered for.
     */
    public void printReceipt(String textReceipt, Context context, Bitmap bitmapReceipt) {
    	HashMap payload = new HashMap();
    	payload.put("context", context);
    	payload.put("receipt", textReceipt);
    	payload.put("bitmap", bitmapReceipt);
    	Dispatcher.getInstance().sendEventWithMap(EventType.PRINT_RECEIPT, payload);
	}

    public List<String> listSupportedDevices() {
    	return pluginManager.getAvailablePluginNames();
    }

	public List<String> getDeviceInfo() {
	    return pluginManager.getDeviceInfo();
	}
     
    /**
     * Each listed event type on the inherited controller is delivered to the given handler; a type
     * missing here does not reach the plugin manager through this registration.
     */
    private void registerRequestHandlers(EventHandler eventHandler) {
        controller.registerListener(EventType.REQUEST_CARD, eventHandler);
        controller.registerListener(EventType.SIGNATURE_COMPLETED, eventHandler);
        controller.registerListener(EventType.SALE_RETRIEVED, eventHandler);

        controller.registerListener(EventType.ERROR_PERM, eventHandler);
        controller.registerListener(EventType.PRINT_RECEIPT, eventHandler);
        controller.registerListener(EventType.DEVICE_CONNECTED, eventHandler);
        controller.registerListener(EventType.DEVICE_DISCONNECTED, eventHandler);
        controller.registerListener(EventType.CANCEL_TRANSACTION, eventHandler);
        controller.registerListener(EventType.SELECT_APPLICATION_COMPLETED, eventHandler);
    }
    
    public void releaseResources() {
    	pluginManager.disconnectPlugin();
    }
    
   /*
    * Sets the selected device and connects it once settings are available.
    */
    public void initDeviceWithBluetoothDeviceName(DeviceEnum device, String bluetoothDeviceName) {

    	// The device is recorded on the parent even when it cannot be connected yet.
    	super.setDevice(device);
    	// Connects only when settings exist and a real device was chosen; with settings present
    	// and NODEVICE, nothing is connected and no error is sent.
    	if ((settings != null) && !device.equals(DeviceEnum.NODEVICE)){
        	pluginManager.connectPlugin(getTerminalConfiguration(), device, bluetoothDeviceName);

    	} else if(settings == null) {
    		// Without settings, SETTINGS_MISSING is sent as an ERROR_PERM event, another type
    		// routed to the plugin manager.
    		Dispatcher.getInstance().sendEventWithValue(EventType.ERROR_PERM, "error", CoreError.SETTINGS_MISSING);
    	} 
    }

    /**
     * Same path as the Bluetooth variant, with a null device name.
     */
    public void initDevice(DeviceEnum device) {
    	initDeviceWithBluetoothDeviceName(device, null);
    }

    /**
     * Debug mode also turns the plugin manager's extra plugins on or off.
     */
    @Override
    public void setDebug(boolean debug) {
        super.setDebug(debug);
        pluginManager.setExtraPluginsEnabled(debug);
    }
    
    /**
     * The chosen index travels under the key application as SELECT_APPLICATION_COMPLETED, which
     * the plugin manager receives through its registration.
     */
    public void submitApplication(int applicationIndex) {
        Dispatcher.getInstance().sendEventWithValue(EventType.SELECT_APPLICATION_COMPLETED ,
                "application", applicationIndex);
    }
}
