/*
 * Static helpers for the flipbook. They hold one shared Picasso instance, turn a URL into a key
 * usable as a file name, and load JSON objects and arrays from a URL, a local file or a download
 * cached at a given path. They also open XML pull parsers on remote or local documents, hash and
 * encrypt strings, convert dp values, and check the network and device type. The JSON and XML
 * loaders finish in blocking AndroidNetworking or HttpURLConnection calls, so they must run off
 * the main thread.
 */
package com.evrelio.nativeapp.tdiflipbook.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.evrelio.nativeapp.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FlipbookUtils {

    private static final String TAG = "FlipbookUtils";

    /**
     * Written only by setPicasso, so getPicasso returns null until the library user has handed an
     * instance in.
     */
    private static Picasso picasso;
    private static boolean useInternal = false;
    private static boolean alreadyCheckedInternal = false;

    /**
     * The library users set up their own instance of picasso and hand it to the library
     * for usage.
     * @return our Picasso lib instance
     */
    public static Picasso getPicasso() {
        return picasso;
    }

    /**
     * Just like the name says. Makes uri more generic so I can have localpath = localpath + generifiedUrl(flipbookURI)
     * to give me a unique location on the phone where I can store the json
     * Changes "http://" to "insecure["
     * Changes https:// to "secure["
     * changes "/" to "]["
     * changes "?" to " Query:"
     *
     * example: http://app.example/8723/example-magazine/config.json
     * becomes = insecure[app.example][8723][example-magazine][config.json
     * @param url url to transform
     * @return generified version of the url
     */
    public static String generifyUrl(String url) {
        String tmpStr = url.replace("http://", "insecure[");
        tmpStr = tmpStr.replace("https://", "secure[");
        tmpStr = tmpStr.replace("/", "][");
        tmpStr = tmpStr.replace("?", " Query:");
        if (tmpStr.charAt(tmpStr.length()-1) == '[') {
            tmpStr = tmpStr.substring(0,tmpStr.length()-1);
        } else {
            tmpStr = tmpStr.replace("[ Query:", " Query:");
            //because of how the above ended up, it seems like
            // this is also necessary
        }
        tmpStr.replace(".", "_");
        return tmpStr;
    }

    /**
     * Returns the absolute path of the app's files directory.
     * @return files directory path.
     */
    public static String getFlipbookFilesDir(Context activityContext) {
        return activityContext.getFilesDir().getAbsolutePath();
    }

    /**
     * Hands a picasso instance to the library. If a picasso instance was previously used by library,
     * it shuts it down since it's no longer necessary.
     * For now turning off debug, since we don't want the extra print outs on logs
     * @param pic picasso instance used by library and external activities
     */
    public static void setPicasso(Picasso pic) {
        // Indicators are turned off on the incoming instance before it is stored. The previous
        // instance is shut down, so nothing may keep using it after it is replaced. A null
        // argument throws NullPointerException here before any state changes.
        pic.setIndicatorsEnabled(false);
        if (picasso != null) {
            picasso.shutdown();
        }
        picasso = pic;
    }

    /**
     * Just checks if a remote file exists before trying to use it
     * @param url
     * @return true if file appears to exist on remote location.
     */
    public static Boolean remoteFileExists(String url) {
        HttpURLConnection urlconnection;
        // Only strings containing an http or https scheme are probed. Local paths and anything
        // else return false without touching the network.
        if (url.contains("http://") || url.contains("https://")) {
            boolean wasRedirected = false;
            int count = 0;
            try {
                // Each pass sends a HEAD request, so only the status and headers are fetched. A
                // 301, 302, 303 or 307 response swaps url for the Location header and loops. The
                // second redirect ends the loop, so at most two requests are made, and a final 3xx
                // status still counts as existing.
                do {
                    URL urlconnURL = new URL(url);

                    // setFollowRedirects is a static setting for every HttpURLConnection in the
                    // process. The connection follows same-protocol redirects itself, so the
                    // manual loop mainly sees ones it does not follow, such as a switch between
                    // http and https.
                    HttpURLConnection.setFollowRedirects(true);
                    urlconnection = (HttpURLConnection) urlconnURL.openConnection();
                    urlconnection.setRequestMethod("HEAD");
                    if ( (urlconnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) ||
                            (urlconnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) ||
                            (urlconnection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) ||
                            (urlconnection.getResponseCode() == 307) ) {
                        url = urlconnection.getHeaderField("Location");
                        wasRedirected = true;
                        count++;

                    } else {
                        wasRedirected = false;
                    }

                } while (wasRedirected && (count < 2)); //if we were redirected. try one more time - see what's up

                // Any final status from 200 to 399 counts as existing. Any IOException along the
                // way returns false.
                return ((urlconnection.getResponseCode() > 199) && (urlconnection.getResponseCode() < 400));
            } catch (IOException e) {
                return false;
            }
        } else { return false; }
    }

    /**
     * this function needs to be called on a background thread
     * because it does a synchronous impl.
     * Use case: from the flipbook uri, load the json and return the JSONObject.
     * @param fullUrl
     * @return the root Json Object of the config or null if there's a problem.
     */
    public static JSONObject getUriJsonObject(@NonNull String fullUrl, @Nullable String appDirectory) {

        //This code will check for previous downloads first
        if (appDirectory != null && new File(appDirectory).exists()) {
            // An existing cache file always wins over the network, so the saved copy keeps being
            // returned until it is deleted.
            return jsonObjectFromFile(new File(appDirectory));
        }
        else if (appDirectory == null && (fullUrl.contains("https://") || fullUrl.contains("http://"))) {
            // With no cache path, an http or https URL is fetched and parsed in memory, and
            // nothing is written to disk.
            return getJsonObject(fullUrl);

        } else if (appDirectory == null){

            // With no cache path and no scheme, fullUrl is treated as a local file path.
            return jsonObjectFromFile(new File(fullUrl));
        } else {
            // A cache path that does not exist yet triggers a download to that location, which is
            // then read back.
            return downloadJsonObject(fullUrl, appDirectory);
        }
    }

    @Nullable
    private static JSONObject jsonObjectFromFile(File file) {
        // Reads the whole file line by line, restoring the newlines, then parses it. A missing
        // file, a read error or malformed JSON all end in null, the last two after logging.
        StringBuilder json = new StringBuilder();

        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));

                String line;
                while ((line = br.readLine()) != null) {
                    json.append(line);
                    json.append('\n');
                }
                return new JSONObject(json.toString());

            } catch (IOException | JSONException e) {
                Log.e("FlipbookUtils", "Failed to get JSONObject from file.", e);
            } finally {
                // The reader is closed in finally whether parsing succeeded or not. A failure
                // while closing does not change the result.
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException | NullPointerException e) {
                    // ignored
                }
            }
        }
        return null;
    }

    @Nullable
    private static JSONObject downloadJsonObject(@NonNull String fullUrl, @NonNull String appDirectory) {
        try {
            Uri url = Uri.parse(fullUrl);
            File file = new File(appDirectory);
            // The download is saved under the URL's last path segment, but the read below uses
            // appDirectory itself. The two only match when appDirectory ends in that same segment.
            String fileName = url.getLastPathSegment();

            // Parent directory of the target file
            String appDirPath = file.getAbsolutePath().replace(file.getName(), "");


            // Saves file locally
            if (!file.exists()) {
                // executeForDownload blocks until the transfer finishes or fails.
                ANResponse response =   AndroidNetworking.download(fullUrl, appDirPath, fileName)
                        .addHeaders("User-Agent", "Flipbook Viewer Android")
                        .build()
                        .executeForDownload();

                // On failure any partial file is deleted, so a later call downloads again instead
                // of treating it as a cache hit. The read below then finds no file and returns
                // null.
                if (!response.isSuccess()) {
                    if (file.exists()) {
                        file.delete();
                    }
                    Log.e("FlipbookUtils", "Failed to get JSONObject from url. " + response.getError().getErrorDetail());
                }
            }

            // Reached on a cache hit, a successful download and a failed one alike. Which of these
            // happened only shows in whether a parsed object or null comes back.
            return jsonObjectFromFile(file);

        } catch (NullPointerException npe) {

            // Any NullPointerException during setup or download is logged and reported as null
            // instead of being thrown.
            Log.w(TAG, "Null pointer exception while attempting to load json object", npe);
            return null;
        }
    }

    @Nullable
    private static JSONObject getJsonObject(@NonNull String fullUrl) {
        // A synchronous GET whose body AndroidNetworking parses as a JSON object. Any unsuccessful
        // response returns null.
        ANResponse response = AndroidNetworking.get(fullUrl)
                .addHeaders("User-Agent", "Flipbook Viewer Android")
                .build()
                .executeForJSONObject();

        if (response.isSuccess()) {
            return (JSONObject) response.getResult();
        }

        return null;
    }

    /**
     * Returns the JSONArray using the uri. If the uri is a url, it loads the json from the internet.
     * If the uri is a path, then it loads the uri from the local storage.
     * @param fullUrl Full path or url for json array.
     * @param appDirectory The local path to store json array.
     * @return JSONArray
     */
    public static JSONArray getUriJsonArray(String fullUrl, @Nullable String appDirectory) {

        // Loading json array from url
        if (appDirectory == null && (fullUrl.contains("https://") || fullUrl.contains("http://"))) {
            // Routes like getUriJsonObject but has no up-front cache check. With a cache path it
            // always goes through downloadJsonArray, which skips the download itself when the file
            // already exists.
            return getJsonArray(fullUrl);

        } else if (appDirectory == null) { // Looking for json array locally
            return jsonArrayFromFile(new File(fullUrl));
        } else {
            // Downloading json file to local directory
            return downloadJsonArray(fullUrl, appDirectory);
        }
    }

    @Nullable
    private static JSONArray getJsonArray(@NonNull String fullUrl) {
        // Array counterpart of getJsonObject, with the same header and the same null on failure.
        ANResponse response = AndroidNetworking.get(fullUrl)
                .addHeaders("User-Agent", "Flipbook Viewer Android")
                .build()
                .executeForJSONArray();

        if (response.isSuccess()) {
            return (JSONArray) response.getResult();
        }

        return null;
    }

    @Nullable
    private static JSONArray jsonArrayFromFile(File file) {
        // Same reading, closing and null rules as jsonObjectFromFile, but parsed as a JSONArray.
        StringBuilder json = new StringBuilder();

        if (file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));

                String line;
                while ((line = br.readLine()) != null) {
                    json.append(line);
                    json.append('\n');
                }
                return new JSONArray(json.toString());

            } catch (IOException | JSONException e) {
                Log.e("FlipbookUtils", "Failed to get jsonArray from file.", e);
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException | NullPointerException e) {
                    // ignored
                }
            }
        }
        return null;
    }

    @Nullable
    private static JSONArray downloadJsonArray(@NonNull String fullUrl, @NonNull String appDirectory) {
        try {
            Uri url = Uri.parse(fullUrl);
            File file = new File(appDirectory);
            String fileName = url.getLastPathSegment();

            // Parent directory of the target file
            String appDirPath = file.getAbsolutePath().replace(file.getName(), "");

            // Saves file locally
            if (!file.exists()) {
                ANResponse response =   AndroidNetworking.download(fullUrl, appDirPath, fileName)
                        .addHeaders("User-Agent", "Flipbook Viewer Android")
                        .build()
                        .executeForDownload();

                // As with objects, a failed download leaves no file behind, so the read below
                // returns null and the next call retries.
                if (!response.isSuccess()) {
                    if (file.exists()) {
                        file.delete();
                    }
                    Log.e("FlipbookUtils", "Failed to get JSONArray from url. " + response.getError().getErrorDetail());
                }
            }

            return jsonArrayFromFile(file);
        } catch (NullPointerException npe) {
            Log.w(TAG, "Null pointer exception while attempting to load json object", npe);
            return null;
        }
    }

    // Shared input stream source for the XML pull parser: follows up to two redirects
    // for remote documents, otherwise opens a local file.
    public static InputStream getInputStreamForParser(String remoteXmlDoc) {
        // The redirect counter works as in remoteFileExists: the loop stops after two redirects.
        int count = 0;
        if ((remoteXmlDoc.contains("http://") || remoteXmlDoc.contains("https://"))) {
            HttpURLConnection urlconnection;
            InputStream inputStream = null;
            boolean wasRedirected = false;
            try {
                do {
                    // Unlike remoteFileExists this sends a GET, so the final connection's body can
                    // be handed out as the stream.
                    URL urlconnURL = new URL(remoteXmlDoc);

                    HttpURLConnection.setFollowRedirects(true);
                    urlconnection = (HttpURLConnection) urlconnURL.openConnection();

                    if ( (urlconnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) ||
                            (urlconnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) ||
                            (urlconnection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) ||
                            (urlconnection.getResponseCode() == 307) ) {
                        remoteXmlDoc = urlconnection.getHeaderField("Location");
                        wasRedirected = true;
                        count++;
                    } else {
                        wasRedirected = false;
                    }

                } while (wasRedirected && (count < 2));

                // A final status from 200 to 399 returns the body stream, which the caller then
                // owns and must close. Other statuses and any IOException return null.
                if ((urlconnection.getResponseCode() > 199) && (urlconnection.getResponseCode() < 400)) {
                    inputStream = urlconnection.getInputStream();
                    return inputStream;
                } else {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
        } else {// otherwise, we just try to load it locally as a file.

            InputStream inputStream = null;
            // Local path: a missing file returns null right away. If opening still fails, the
            // stack trace is printed and null is returned as well.
            File xmlFile = new File(remoteXmlDoc);
            try {
                if (xmlFile.exists()) {
                    inputStream = new FileInputStream(xmlFile);
                } else {
                    return null;
                }
            } catch (FileNotFoundException nfe) {
                nfe.printStackTrace();
            }
            return inputStream;
        }
    }

    public static XmlPullParser getUriXmlPullParser(String remoteXmlDoc) {
        XmlPullParser rssParser = null;
        // Setup the pull parser
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness is switched on before the parser is created, so it applies to
            // every parser this method returns.
            parserFactory.setNamespaceAware(true);
            rssParser =  parserFactory.newPullParser();

        } catch (XmlPullParserException e) {
            Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", e);
            return null;
        }

        // The stream may be null when the document could not be reached. Any exception from
        // setInput makes the method return null. Otherwise the parser reads lazily from the
        // still-open stream.
        InputStream inStream = getInputStreamForParser(remoteXmlDoc);
        try {
            rssParser.setInput(inStream, null);

        } catch (Exception xppe) {
            return null;
        }
        return rssParser;
    }

    /**
     * compute an md5 for the given input.
     * **NOTE** by default, the encode for every string input is UTF-8
     * @param input String to get the md5 of
     * @return md5 as a string
     */
    public static String md5(String input)  {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                // Masking with 0xFF stops sign extension, so a byte of -1 gives "ff" and not
                // "ffffffff". The loop pads values below 16, for example 10 gives "a" and then
                // "0a". Sixteen digest bytes give 32 lowercase hex characters.
                String h = Integer.toHexString(0xFF & aDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Reached only when no MD5 provider is available, in which case the caller gets an
            // empty string.
            return "";
        }
    }

    public static String encryptAES(String keyStr, String data) {
        try {
            // The key is the UTF-8 bytes of keyStr, so it must be 16, 24 or 32 bytes long. Any
            // other length makes init throw, and the catch below returns null.
            byte[] raw = keyStr.getBytes("UTF-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is constant, so the same key and data always yield the same output string.
            IvParameterSpec spec = new IvParameterSpec(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, spec);
            // PKCS5 padding rounds the data up to the next 16-byte block, for example 5 bytes give
            // 16 bytes of ciphertext and 16 bytes give 32.
            byte[] encrypted = cipher.doFinal(data.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte aData : encrypted) {
                // Each ciphertext byte becomes two uppercase hex digits, and that hex text is what
                // gets Base64 encoded. Sixteen ciphertext bytes become 32 hex characters and then
                // 44 Base64 characters.
                hexString.append(String.format("%02X", aData));
            }
            final String hexStringEncoded = hexString.toString();
            byte[] encodedBytes = hexStringEncoded.getBytes();
            return Base64.encodeToString(encodedBytes, Base64.NO_WRAP);
        } catch (Exception ex) {
            // Any failure, whether encoding, cipher setup or encryption, returns null instead of
            // throwing.
            return null;
        }
    }

    public static int pixelsToDensityPixels(Context context, int pixels) {
        // Treats the input as a dp value, multiplies it by the display density and truncates to
        // int, so at density 2.0 an input of 15 gives 30.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, context.getResources().getDisplayMetrics());
    }

    public static float densityPixelsToPixels(Context context, float dps) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Same dp-to-pixel conversion without truncation, so 1.5 at density 3.0 gives 4.5.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, metrics);
    }

    public static boolean isNetworkOnline(Context context) {
        boolean status = false;
        try {
            // Returns true only when an active network reports CONNECTED. A missing service, no
            // active network or any exception, such as a missing network-state permission, gives
            // false.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return status;

    }

    public static boolean isDeviceSmartphone(Context context) {
        // A device counts as a smartphone whenever the tablet boolean resource is false for the
        // current configuration.
        return !context.getResources().getBoolean(R.bool.tablet);
    }

    /**
     * Collects the files whose names end with the given extension,
     * searching directories recursively.
     */
    private static class FileExtensionFinder implements FileFilter {
        /**
         * Compared against lowercased file names, so it only matches when given in lowercase.
         */
        private final String fileName;
        private final List<File> foundFiles;

        FileExtensionFinder(String fileName) {
            this.fileName = fileName;
            foundFiles = new ArrayList<>();
        }

        @Override
        public boolean accept(File pathname) {
            // Directories always pass the filter so that findFiles can descend into them.
            return pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(fileName);
        }

        /**
         * Matches pile up in one list across recursion and across calls, so reusing an instance
         * also returns earlier results.
         */
        List<File> findFiles(File... filesAndDirs) {
            for (File file : filesAndDirs) {
                if (file.isDirectory()) {
                    // listFiles returns null for a directory it cannot read, and looping over that
                    // null array throws NullPointerException.
                    findFiles(file.listFiles(this));
                }
                else if (file.getName().toLowerCase().endsWith(fileName)) {
                    foundFiles.add(file);
                }
            }
            return foundFiles;
        }
    }
}
