/*
 * Maps USB broadcasts to bus events. Device attach and detach post USBEvents and schedule a USB
 * detection pass. USB_STATE posts a USBEvent, then a USBEvents that a static last-state field
 * keeps from repeating on disconnect.
 */
package com.dortabex.center.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.USBEvent;
import com.dortabex.center.business.otto.USBEvents;
import com.dortabex.center.utils.InitUtils;
import com.dortabex.center.utils.LogUtils2;

public class USBReceiver extends BroadcastReceiver {

    /**
     * The field starts at 0; the code sets it to 1 after a connected state and to 2 after a
     * disconnected one, and it is shared across receiver instances.
     */
    private static int lastUsbState;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")){
            BusProvider.post(new USBEvents(true));
        }
        if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
            BusProvider.post(new USBEvents(false));
        }
        LogUtils2.logInfo("USBReceiver", "action: " + action);
        LogUtils2.logInfo("USBReceiver", "connect: " + intent.getExtras().getBoolean("connected"));
        if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")
                || action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
            // The detection pass is scheduled only for attach and detach, not for USB_STATE
            // broadcasts.
            InitUtils.scheduleUsbDetect();
        }

        if (intent.getAction().equals("android.hardware.usb.action.USB_STATE")) {
            BusProvider.post(new USBEvent());
            // Connected states post USBEvents(true) on every broadcast, but disconnects post only
            // on a change. Two disconnected broadcasts in a row post once, since the second sees
            // the field already at 2; a connected broadcast in between sets it back to 1, so the
            // next disconnect posts again.
            if (intent.getExtras().getBoolean("connected")) {
                BusProvider.post(new USBEvents(true));
                if (lastUsbState != 1) {
                    lastUsbState = 1;
                }

            } else if (lastUsbState != 2) {
                lastUsbState = 2;
                BusProvider.post(new USBEvents(false));
            }
        }
    }
}
