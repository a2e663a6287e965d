/*
 * Immutable record of an opened app: the three values are set once in the constructor and can only
 * be read back through the getters.
 */
package com.evrelio.pearson.content;

/**
 * An app that was opened in the preview app: its name, its pin and its app id, as listed in the
 * side panel and kept in the cache.
 */
public class LoadedApp {

    private final String name;
    private final String pin;
    private final String appId;

    public LoadedApp(String name, String pin, String appId) {
        this.name = name;
        this.pin = pin;
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        return pin;
    }

    public String getAppId() {
        return appId;
    }
}
