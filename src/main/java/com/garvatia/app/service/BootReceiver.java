/*
 * Starts MonitorService as a foreground service whenever this receiver fires. The intent's action
 * is not checked, and start failures are swallowed.
 */
package com.garvatia.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机后启动守护服务。 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MonitorService.class);
        try {
            context.startForegroundService(service);
        } catch (Exception ignored) {
        }
    }
}
