/*
 * On creation, stores itself in a static field for getApp and builds the shared Account, so getApp
 * returns null before onCreate.
 */
package net.jav.apps.romeolive2;

import android.app.Application;

import app.core.Account;

/**
 * The app: it owns the one Account.
 */
public final class RomeoLive extends Application {

    private static RomeoLive app;

    public Account account;

    public static RomeoLive getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        account = new Account(this);
    }
}
