/*
 * Base for Android payment devices, holding the Context given at construction and a device type
 * for subclasses to set.
 */
package com.elvevo.core;

import android.content.Context;

/*
 * An abstract class, implements the PaymentDevice interface
 */
abstract class AndroidPlugin implements PaymentDevice {
	  
    protected final Context context;
    /**
     * Not assigned here, so getDeviceType returns null until a subclass sets it.
     */
    protected DeviceEnum deviceType;
  
    protected AndroidPlugin(Context context) {
        this.context = context;
    }
    
    public DeviceEnum getDeviceType() {
    	return deviceType;
    }
    
}
