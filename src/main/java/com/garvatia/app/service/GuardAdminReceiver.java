/*
 * A device admin receiver whose only custom behavior is the warning text from onDisableRequested.
 * The system shows that text before the user confirms removing admin rights.
 */
package com.garvatia.app.service;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device Admin 接收者：用户请求关闭设备管理器时，显示一条提醒。
 */
public class GuardAdminReceiver extends DeviceAdminReceiver {
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "关闭后，孩子可以直接卸载「孩时」，所有时长限制会立即失效。确定要关闭吗？";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
    }
}
