/*
 * A notification listener that holds its connected instance in a static field from
 * onListenerConnected until onDestroy, so the static pause method can reach it. pause asks the
 * media session manager for the active sessions visible to this listener and pauses every one
 * owned by the given package.
 */
package com.garvatia.app.service;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.service.notification.NotificationListenerService;

import java.util.List;

/**
 * 通知监听服务：借此拿到媒体会话(MediaSession)，用于暂停指定 App 的播放。
 * 用户需在「设置 → 通知使用权」里为「孩时」开启一次。
 */
public class MediaSessionListener extends NotificationListenerService {
    private static MediaSessionListener instance;

    @Override
    public void onListenerConnected() {
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The field is cleared only if it still points at this object, so a newer connected
        // instance is not wiped.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** 暂停指定包名的媒体会话。 */
    public static void pause(String packageName) {
        MediaSessionListener self = instance;
        // Does nothing until the listener has connected, or when the package is null.
        if (self == null || packageName == null) return;
        try {
            MediaSessionManager msm =
                    (MediaSessionManager) self.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm == null) return;
            ComponentName cn = new ComponentName(self, MediaSessionListener.class);
            // getActiveSessions needs this listener's component and is allowed only while
            // notification access is granted to it.
            List<MediaController> sessions = msm.getActiveSessions(cn);
            for (MediaController c : sessions) {
                if (!packageName.equals(c.getPackageName())) continue;
                MediaController.TransportControls tc = c.getTransportControls();
                if (tc != null) tc.pause();
            }
        } catch (Exception ignored) {
            // 无通知访问权或会话不可访问时静默失败
        }
    }
}
