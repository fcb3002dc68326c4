/*
 * Passes every broadcast it receives, with no check of its action, straight to the plug-in's
 * static onPermissionBroadcast.
 */
package br.com.talsatia.usbserial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Manifest receiver for the USB permission answer when it comes as a broadcast (no activity to
 * deliver it to). It hands the intent to the plug-in.
 */
public class TalsatiaUsbPermissionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TalsatiaUsbSerialPlugin.onPermissionBroadcast(intent);
    }
}
