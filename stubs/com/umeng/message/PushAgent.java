// Stand-in for the Umeng push SDK's PushAgent, not the vendor's code: no push service; keeps the enabled flag and alias and reports success.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;
    private boolean enabled;
    private String alias;
    private UmengNotificationClickHandler notificationClickHandler;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAlias() {
        return alias;
    }

    /** A run taps a push notification through this handler. */
    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public void enable(IUmengCallback callback) {
        enabled = true;
        callback.onSuccess();
    }

    public void disable(IUmengCallback callback) {
        enabled = false;
        callback.onSuccess();
    }

    public void addExclusiveAlias(String alias, String type, UTrack.ICallBack callback) {
        this.alias = alias;
        callback.onMessage(true, "alias " + alias + " (" + type + ") set");
    }

    public void removeAlias(String alias, String type, UTrack.ICallBack callback) {
        this.alias = null;
        callback.onMessage(true, "alias " + alias + " (" + type + ") removed");
    }
}
