/*
 * Puts SoLoader in test mode ahead of the app's own onCreate, so the switch is already made when
 * the app's start-up code runs.
 */
package com.evrelio.pearson.controllers;

import com.facebook.soloader.SoLoader;

/**
 * The application as Robolectric creates it (its "Test" + application name rule): the app's own
 * ApplicationController, with SoLoader told first that this host has no native library folder.
 */
public class TestApplicationController extends ApplicationController {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
