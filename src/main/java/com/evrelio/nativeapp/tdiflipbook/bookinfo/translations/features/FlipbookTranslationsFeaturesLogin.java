/*
 * Holds the login screen texts, from field labels to failure messages, each copied from the login
 * object by the key matching its field name, with _display for display. All reads use getString,
 * so every key must exist; the first missing one throws JSONException and no object is returned.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeaturesLogin {
    public final String display;
    public final String title;
    public final String register;
    public final String username;
    public final String password;
    public final String forgotPassword;
    public final String loginFailed;
    public final String invalidCredentials;
    public final String publicationDoesntExist;
    public final String incorrectData;
    public final String maxLoginAttempts;
    public final String userLogin;
    public final String saveDetails;

    /**
     * The reads run in declaration order, so the exception names the first absent key, e.g.
     * forgotPassword when register, username and password are present but it is not.
     */
    public FlipbookTranslationsFeaturesLogin(JSONObject login) throws JSONException {
        display = login.getString("_display");
        title = login.getString("title");
        register = login.getString("register");
        username = login.getString("username");
        password = login.getString("password");
        forgotPassword = login.getString("forgotPassword");
        loginFailed = login.getString("loginFailed");
        invalidCredentials = login.getString("invalidCredentials");
        publicationDoesntExist = login.getString("publicationDoesntExist");
        incorrectData = login.getString("incorrectData");
        maxLoginAttempts = login.getString("maxLoginAttempts");
        userLogin = login.getString("userLogin");
        saveDetails = login.getString("saveDetails");
    }
}
