/*
 * Shows a login form and, once the user is signed in, a list of that user's apps. Picking an app
 * loads it and removes this fragment. login() posts the credentials and stores the returned API
 * key in AppDetails.loadedApiKey. It saves the credentials according to the remember checkbox,
 * then calls loadAppList(), which fills the parallel arrays apps and ids and binds them to the
 * list view. The visibility of layoutAppList is the shared state that switches between form and
 * list: it decides what onResume reloads and how a failed list request is handled. A cached API
 * key opens the list straight away, and cached credentials trigger an automatic login in onResume.
 */
package com.evrelio.pearson.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.controllers.PreviewAppController;
import com.evrelio.pearson.helpers.HttpGetter;
import com.evrelio.pearson.helpers.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFormFragment extends BaseFragment {
    private static final String TAG = AppFormFragment.class.getSimpleName();

    private EditText txtUsername;
    private EditText txtPassword;
    private LinearLayout btnLogin;
    private TextView txtLogin;
    private ProgressBar progressLogin;
    private CheckBox checkRememberPassword;
    /**
     * Taken from the inflated view in onCreateView and used for toasts, the list adapter and the
     * input method service, so those calls need onCreateView to have run first.
     */
    private Context context;

    private LinearLayout layoutAppList;
    private ListView listViewApps;
    private Button buttonBackToLogin;
    private ProgressBar progressAppList;

    /**
     * apps and ids are parallel: index i of both comes from the same JSON element, so a list
     * position selects its id directly in the item click handler.
     */
    private String[] apps;
    private String[] ids;

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }
    /**
     * Applies light, medium and regular Roboto faces to fixed view ids. Ids not present in the
     * inflated layout give null and are skipped. The early return happens only when all three
     * faces are null.
     */
    private void setFonts(View view) {
        Typeface lightFont = Typeface.createFromAsset(AppDetails.appContext.getAssets(), "fonts/Roboto-Light.ttf");
        Typeface mediumFont = Typeface.createFromAsset(AppDetails.appContext.getAssets(), "fonts/Roboto-Medium.ttf");
        Typeface regularFont = Typeface.createFromAsset(AppDetails.appContext.getAssets(), "fonts/Roboto-Regular.ttf");

        if (lightFont == null && mediumFont == null && regularFont == null) {
            Log.e(TAG, "Cannot load font from assets");

            return;
        }

        int[] fontItemsL3 = { R.id.pleaseLogin, R.id.passwordHelp, R.id.txtUsername, R.id.txtPassword};

        for (int id : fontItemsL3) {
            TextView elem = view.findViewById(id);

            if (elem != null) elem.setTypeface(lightFont);
        }

        int[] fontItemsL4 = { R.id.txtLogin };

        for (int id : fontItemsL4) {
            TextView elem = view.findViewById(id);

            if (elem != null) elem.setTypeface(mediumFont);
        }

        int[] fontItemsL5 = { R.id.checkRememberPassword };

        for (int id : fontItemsL5) {
            TextView elem = view.findViewById(id);

            if (elem != null) elem.setTypeface(regularFont);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        FirebaseAnalytics.getInstance(getContext());

        View view  = inflater.inflate(R.layout.activity_app_form, container, false);
        // Kept before setFonts and before any handler runs, because toasts, the adapter and
        // hideKeyboard all read this field.
        context = view.getContext();

        setFonts(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // Publishes this instance through AppDetails.appFormFragment so code outside the fragment
        // can reach it.
        AppDetails.appFormFragment = this;

        txtUsername = view.findViewById(R.id.txtUsername);
        txtPassword = view.findViewById(R.id.txtPassword);
        btnLogin = view.findViewById(R.id.btnLogin);
        txtLogin = view.findViewById(R.id.txtLogin);
        progressLogin = view.findViewById(R.id.progressLogin);

        layoutAppList = view.findViewById(R.id.layoutAppList);
        listViewApps = view.findViewById(R.id.listViewApps);
        buttonBackToLogin = view.findViewById(R.id.buttonBackToLogin);
        progressAppList = view.findViewById(R.id.progressAppList);

        View settingsButtonView = view.findViewById(R.id.settingsButton);

        if (settingsButtonView != null) {
            settingsButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDetails.baseActivity.openSettingsPanel(v);
                }
            });
        }

        // A cached key longer than four characters that isn't the "EMPTY" marker login() uses for
        // failure counts as an open session. The key becomes current and the list is shown, so
        // onResume takes its loadAppList branch instead of the login form.
        String apiKey = CacheController.getCachedAPIKey();

        if (apiKey.length() > 4 && !"EMPTY".equals(apiKey)) {
            AppDetails.loadedApiKey = apiKey;
            setAppListVisibility(true);
        }

        buttonBackToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the cached username is removed here; the cached API key and remember flag
                // stay as stored.
                CacheController.removeCachedUsername();
                setAppListVisibility(false);
            }
        });

        checkRememberPassword = view.findViewById(R.id.checkRememberPassword);
        checkRememberPassword.setChecked(CacheController.getCachedRememberPassword());

        // Each username edit runs the watcher (password autofill and mod_ commands); Enter or Done
        // in the password field logs in.
        txtUsername.addTextChangedListener(textEditorWatcher);
        txtPassword.setOnEditorActionListener(onEditorActionListener);

        Button passwordHelp = view.findViewById(R.id.passwordHelp);

        passwordHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help event is logged only while AppDetails.trackingOn is set; the help page
                // opens in either case.
                if (AppDetails.trackingOn) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppDetails.baseActivity);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "help");
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }

                Utils.openInChromeCustomTab("https://www.appportal.example/app-portal-instructions.html");
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // txtLogin is GONE while a request is running (setLoginProgressVisibility(true)),
                // so taps during a login are ignored and no second request is sent.
                if (txtLogin.getVisibility() == View.VISIBLE) {
                    login();
                    hideKeyboard();
                }
            }
        });
    }

    /**
     * Builds the authenticate URL from AppDetails.centralEndpoint(); if the URL is malformed it
     * returns with no feedback. An empty username stops the call, but an empty password is still
     * sent.
     */
    private void login() {
        String endpoint = AppDetails.centralEndpoint() + "authenticate";
        URL url;

        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        final String username = txtUsername.getText().toString();
        final String password = txtPassword.getText().toString();

        if (username == null || username.length() <= 0 || password == null) {
            Log.d(TAG, "TODO: show warning");
            return;
        }

        // JSONObject.quote escapes quotes and backslashes, so a username a"b goes out as "a\"b"
        // and can't break the JSON body.
        String body = "{\"emailAddress\":" + JSONObject.quote(username) + ",\"password\":" + JSONObject.quote(password) + ",\"service\":\"apps\"}";

        Log.d(TAG, "URL: " + url);

        // process() returns null on every path and only sets loadedApiKey when the response has
        // data.apiKey. onPostExecute therefore judges success purely from AppDetails.loadedApiKey.
        new HttpGetter(url, "Authenticate", new HttpGetter.IPostProcess() {
            @Override
            public String process(String html) {
                try {
                    JSONObject jObject  = new JSONObject(html);

                    if (jObject.has("data")) {
                        AppDetails.loadedApiKey = jObject.getJSONObject("data").getString("apiKey");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }, "POST", body) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Resetting the key before the request makes a missing, malformed or keyless
                // response read as failure, instead of leaving a key from an earlier login in
                // place.
                AppDetails.loadedApiKey = "EMPTY";
                setLoginProgressVisibility(true);
            }

            @Override
            protected void onPostExecute(String string) {
                // On failure the spinner is swapped back for the button text. On success the
                // spinner stays until loadAppList's onPostExecute or its URL error hides it.
                if (AppDetails.loadedApiKey == null || AppDetails.loadedApiKey.equals("EMPTY")) {
                    setLoginProgressVisibility(false);
                    Toast.makeText(AppDetails.baseActivity, "Access denied", Toast.LENGTH_LONG).show();

                    return;
                }

                // With remember on, the password, the flag and the username are cached. With it
                // off, the stored password for this username is set to null and the username isn't
                // cached here.
                if (checkRememberPassword.isChecked()) {
                    CacheController.cachePassword(username, password);
                    CacheController.cacheRememberPassword(true);
                    CacheController.cacheUsername(username);
                } else {
                    CacheController.cachePassword(username, null);
                    CacheController.cacheRememberPassword(false);
                }

                CacheController.cacheAPIKey(AppDetails.loadedApiKey);
                loadAppList();
            }
        }.execute(url);
    }

    /**
     * Always hides the keyboard, then shows exactly one of txtLogin and progressLogin; the
     * visibility of txtLogin is what gates the login button.
     */
    private void setLoginProgressVisibility(boolean val) {
        hideKeyboard();

        if (val) {
            txtLogin.setVisibility(View.GONE);
            progressLogin.setVisibility(View.VISIBLE);
        } else {
            progressLogin.setVisibility(View.GONE);
            txtLogin.setVisibility(View.VISIBLE);
        }
    }

    private void setAppListVisibility(boolean val) {
        if (val) {
            layoutAppList.setVisibility(View.VISIBLE);
        } else {
            layoutAppList.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the user's apps with AppDetails.apiKey() as a query parameter. A malformed URL
     * restores the login button and stops. process() returns the data array as a string, or null
     * when the response has no data or isn't valid JSON.
     */
    private void loadAppList() {
        String endpoint = AppDetails.appsEndpoint() + "rest/appProtected/userApps?apiKey=" + AppDetails.apiKey();
        URL url;

        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            setLoginProgressVisibility(false);
            return;
        }

        progressAppList.setVisibility(View.VISIBLE);

        new HttpGetter(url, "AppList", new HttpGetter.IPostProcess() {
            @Override
            public String process(String html) {
                try {
                    JSONObject jObject  = new JSONObject(html);

                    if (jObject.has("data")) {
                        return jObject.getJSONArray("data").toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }) {
            @Override
            protected void onPostExecute(String string) {
                setLoginProgressVisibility(false);
                progressAppList.setVisibility(View.GONE);

                // A null result is handled by state. If the login form is showing, a toast reports
                // it. If the list is already visible (cached key or onResume refresh), it is
                // treated as a lapsed session: the username is forgotten and the form returns.
                if (string == null) {
                    if (layoutAppList.getVisibility() == View.GONE) {
                        Toast.makeText(AppDetails.baseActivity, "Error requesting app list", Toast.LENGTH_LONG).show();
                    } else {
                        CacheController.removeCachedUsername();
                        setAppListVisibility(false);
                    }

                    return;
                }

                try {
                    JSONArray json = new JSONArray(string);

                    // Every element must have name and id, or getString throws and the catch below
                    // applies. Example: [{"name":"A","id":"12"}] gives apps ["A"] and ids ["12"].
                    apps = new String[json.length()];
                    ids = new String[json.length()];

                    for (int i = 0; i < json.length(); ++i) {
                        JSONObject appOBj = json.getJSONObject(i);

                        apps[i] = appOBj.getString("name");
                        ids[i] = appOBj.getString("id");
                    }

                    // simple_list_item_1 shows each name in its text1 view, in the same order as
                    // ids.
                    ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, apps);

                    listViewApps.setAdapter(adapter);
                    listViewApps.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Positions outside ids are ignored, so a click can never
                                    // index past the array.
                                    if (position < 0 || position >= ids.length) {
                                        return;
                                    }

                                    loadApp(ids[position]);
                                }
                            }
                    );

                    setAppListVisibility(true);
                } catch (JSONException|NullPointerException e) {
                    e.printStackTrace();

                    if (layoutAppList.getVisibility() == View.GONE) {
                        Toast.makeText(AppDetails.baseActivity, "Error requesting app list", Toast.LENGTH_LONG).show();
                    } else {
                        CacheController.removeCachedUsername();
                        setAppListVisibility(false);
                    }

                    return;
                }
            }
        }.execute(url);
    }

    /**
     * Needs a network connection first. All whitespace is stripped from the id, so "12 34" becomes
     * "1234". The loadParentApp overload is chosen by AppDetails.useNewApi. Success closes this
     * fragment and failure shows a toast. The analytics event is logged whenever tracking is on,
     * whatever the result.
     */
    private void loadApp(String pin) {
        if (!Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.no_internet_for_app, Toast.LENGTH_LONG).show();
            return;
        }

        pin = pin.replaceAll("\\s+","");
        Log.v(TAG, "Pin is: " + pin);

        if (AppDetails.useNewApi) {
            if (!PreviewAppController.loadParentApp(pin, false, "{}", "{}")) {
                Toast.makeText(context, R.string.could_not_find_app, Toast.LENGTH_LONG).show();
            } else {
                close();
            }
        } else {
            if (!PreviewAppController.loadParentApp(pin, false)) {
                Toast.makeText(context, R.string.could_not_find_app, Toast.LENGTH_LONG).show();
            } else {
                close();
            }
        }

        if (AppDetails.trackingOn) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppDetails.baseActivity);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, pin);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            // A hardware Enter key event and the soft keyboard's Done action both log in, and
            // returning true consumes them. Other actions return false and get default handling.
            if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard();
                login();
                return true;
            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                login();
                return true;
            }
            return false;
        }
    };

    // Fills in a cached password for known e-mails; hidden "mod_*" commands typed as username toggle environments
    private final TextWatcher textEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null) return;

            String username = s.toString();

            // Runs on every change. Text longer than two characters that contains "@" is treated
            // as an e-mail, and a password cached for it is filled in.
            if (username.length() > 2 && username.contains("@")) {
                String password = CacheController.getCachedPasswordFor(username);

                if (password != null) {
                    txtPassword.setText(password);
                }
            } else {
                // Only exact matches act. Each toggle flips its AppDetails flag, saves it through
                // CacheController, reports the new state and clears the field. Clearing re-enters
                // this watcher with an empty string, which matches nothing.
                if (username.equals("mod_dev")) {
                    AppDetails.useDevEnv = !AppDetails.useDevEnv;

                    CacheController.cacheUseDevEnv(AppDetails.useDevEnv);

                    if (AppDetails.useDevEnv) {
                        Toast.makeText(context, "App will now use Development Endpoints", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "App will now use Production Endpoints", Toast.LENGTH_LONG).show();
                    }

                    txtUsername.setText("");
                } else if (username.equals("mod_rc")) {
                    AppDetails.useReleaseCandidateEnv = !AppDetails.useReleaseCandidateEnv;

                    CacheController.cacheUseReleaseCandidateEnv(AppDetails.useReleaseCandidateEnv);

                    if (AppDetails.useReleaseCandidateEnv) {
                        Toast.makeText(context, "App will now use RC Endpoints", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "App will now don't use RC Endpoints", Toast.LENGTH_LONG).show();
                    }

                    txtUsername.setText("");
                } else if (username.equals("mod_resell")) {
                    AppDetails.useResellerEnv = !AppDetails.useResellerEnv;

                    CacheController.cacheUseResellerEnv(AppDetails.useResellerEnv);

                    if (AppDetails.useResellerEnv) {
                        Toast.makeText(context, "App will now use Reseller Endpoints", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "App will now don't use Reseller Endpoints", Toast.LENGTH_LONG).show();
                    }

                    txtUsername.setText("");
                } else if (username.equals("mod_reset")) {
                    // Clears every cache and both fields, so no cached key or credentials are left
                    // for the next onResume to use.
                    CacheController.clearCache();

                    txtUsername.setText("");
                    txtPassword.setText("");

                    Toast.makeText(context, "Cleared all caches.", Toast.LENGTH_LONG).show();
                } else if (username.equals("mod_set")) {
                    // The field is cleared before the settings panel opens, so the command text
                    // isn't left behind; the fragment's root view is passed as the panel's view
                    // argument.
                    txtUsername.setText("");
                    AppDetails.baseActivity.openSettingsPanel(getView());
                }
            }
        }

        public void afterTextChanged(Editable s) {}
    };

    /**
     * Runs after onViewCreated, so the views are bound. With the list showing, the list is
     * reloaded. Otherwise a cached username longer than two characters is restored, or both fields
     * are cleared.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        if (layoutAppList.getVisibility() == View.VISIBLE) {
            loadAppList();
        } else {
            String cachedUsername = CacheController.getCachedUsername();

            if (cachedUsername != null && cachedUsername.length() > 2) {
                if (txtUsername != null) {
                    txtUsername.setText(cachedUsername);
                }
            } else {
                if (txtUsername != null) {
                    txtUsername.setText("");
                }

                if (txtPassword != null) {
                    txtPassword.setText("");
                }
            }

            // Setting the username runs the watcher, which fills a cached password for e-mail
            // usernames. That is how both fields can be filled here, and why an automatic login
            // follows.
            if (txtUsername.getText().length() > 2 && txtPassword.getText().length() > 1) {
                login();
            }
        }
    }

    /**
     * Checks whether a file of this name exists in the app's internal files directory, using
     * getFileStreamPath.
     */
    private Boolean isCached(String fileName) {
        File file = AppDetails.appContext.getFileStreamPath(fileName);

        return file.exists();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Without an attached view and window token there is nothing to hide, so the call does
        // nothing. HIDE_NOT_ALWAYS leaves a keyboard that was opened explicitly.
        if (getView() != null && getView().getWindowToken() != null) {
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hides the keyboard and the list before asking fragmentsController to remove this fragment,
     * so neither stays on screen.
     */
    private void close() {
        Log.d(TAG, "close");

        hideKeyboard();
        setAppListVisibility(false);

        AppDetails.baseActivity.fragmentsController.removeAppFormFragment();
    }
}
