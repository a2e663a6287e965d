/*
 * Finds a flipbook's bookinfo and its version. It derives a base URL from a bookinfo or index.html
 * address and builds three candidates in a fixed order: issue.json, bookinfo.json, then
 * bookinfo.xml. Each candidate has a remote URL and a local path under baseDir. performCheck takes
 * the next candidate, and checkUrl either uses a local copy or downloads and validates one. The
 * first success goes to versionFound, while each failure moves on to the next candidate. Once all
 * have failed, failed() receives the last error.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.utils.JoinableArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class BookinfoVersionChecker {

    /**
     * urlsToCheck and pathsToCheck are parallel lists: index 0 of each belongs to the same
     * candidate, and both are consumed from the front together.
     */
    private ArrayList<String> urlsToCheck;
    private ArrayList<String> pathsToCheck;
    private VersionCheckerCallback callback;

    private static final String TAG = "BookinfoVersionChecker";

    /**
     * Static, so it is shared across instances. It is rebuilt only when missing or when its looper
     * thread has died, so checks can run on an earlier caller's thread. A new handler needs a
     * Looper on the calling thread.
     */
    private static Handler callbackHandler;

    /**
     * For ".../a/b/files/data/bookinfo.json", the three trailing segments are dropped, leaving [a,
     * b] to join onto scheme and host. For ".../a/b/index.html", only the file segment is dropped.
     * Any other file name leaves just scheme and host.
     */
    void runWithCallback(String bookinfoUrlOrStartPage, String baseDir, VersionCheckerCallback callback) {

        this.callback = callback;
        Uri url = Uri.parse(bookinfoUrlOrStartPage);
        String filename =url.getLastPathSegment();
        JoinableArrayList path = new JoinableArrayList();
        path.addAll(url.getPathSegments());
        String baseUrl = url.getScheme() + "://" + url.getHost() + "/";

        if (filename.equalsIgnoreCase("bookinfo.json") || filename.equalsIgnoreCase("bookinfo.xml")) {
            path.remove(path.size() - 1); // last one
            path.remove(path.size() - 1);
            path.remove(path.size() - 1);
            baseUrl += path.stringWithSeperatingString("/");
        } else if (filename.equalsIgnoreCase("index.html")) {
            path.remove(path.size() - 1);
            baseUrl += path.stringWithSeperatingString("/");
        }

        // Try the different locations
        String issueJsonUrl = baseUrl + "data/issue.json";
        String bookinfoJsonUrl = baseUrl + "files/data/bookinfo.json";
        String bookinfoXmlUrl = baseUrl + "files/data/bookinfo.xml";
        String issueJsonFile = baseDir + "data/issue.json";
        String bookinfoJsonFile = baseDir + "files/data/bookinfo.json";
        String bookinfoXmlFile = baseDir + "files/data/bookinfo.xml";

        this.urlsToCheck = new ArrayList<String>();
        urlsToCheck.add(issueJsonUrl);
        urlsToCheck.add(bookinfoJsonUrl);
        urlsToCheck.add(bookinfoXmlUrl);

        this.pathsToCheck = new ArrayList<String>();
        pathsToCheck.add(issueJsonFile);
        pathsToCheck.add(bookinfoJsonFile);
        pathsToCheck.add(bookinfoXmlFile);

        if (callbackHandler == null || !callbackHandler.getLooper().getThread().isAlive()) {
            callbackHandler = new Handler(Looper.myLooper());
        }
        // Posted rather than called, so the first check runs after this method returns.
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                performCheck(null);
            }
        });
    }


    /**
     * errorMessage is the failure of the previous candidate. It is reported only once no
     * candidates remain.
     */
    private void performCheck(@Nullable String errorMessage) {
        if (urlsToCheck.size() > 0) {
            String url = urlsToCheck.get(0);
            String filePath = pathsToCheck.get(0);

            // remove(Object) drops the first equal entry, which here is the one just read at index
            // 0.
            urlsToCheck.remove(url);
            pathsToCheck.remove(filePath);

            // filename
            File file = new File(filePath);
            String filename = file.getName();
            Integer extension = url.indexOf("/data/");
            // For baseDir "/x/" and "files/data/bookinfo.json", dir is "/x/files/data/". The
            // remote directory strips "data/bookinfo.json", leaving the base plus "files/". For
            // issue.json it is the bare base.
            String dir = filePath.replace(filename, "");
            String remoteDir = url;
            remoteDir = remoteDir.replace("data/" + filename, "");
            checkUrl(url, dir, filename, remoteDir);
        } else if (errorMessage != null) {
            callback.failed(errorMessage, null);
        } else {
            callback.failed("All known urls failed", null);
        }
    }


    /**
     * An existing local file is reported at once, with no network call. Otherwise the directory is
     * created and the file downloaded into it.
     */
    private void checkUrl(final String url, final String dir, final String fileName, final String remoteDir) {
        final File existingFile = new File(dir + fileName);
        if (existingFile.exists()) {
            // Already stored locally, report its version
            success(new VersionCheckerResult(existingFile.getAbsolutePath(), url, remoteDir, versionOfFile(url, existingFile)));
        } else {
            // download
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            AndroidNetworking.download(url, dir, fileName)
                    .setPriority(Priority.HIGH)
                    .setTag(url)
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            final File json = new File(dir + fileName);
                            if (!json.exists()) {
                                return;
                            }
                            // Only URLs containing "json" are validated. The XML candidate goes
                            // straight to success.
                            if (url.contains("json")) {
                                boolean valid = false;
                                try {

                                    //  file exists, test it...
                                    final FileInputStream stream = new FileInputStream(json);

                                    //read file content
                                    String jsonStr = null;

                                    try {
                                        FileChannel fc = stream.getChannel();
                                        // Maps the whole file and decodes it with the platform
                                        // default charset. A read failure leaves jsonStr null, so
                                        // the parse below fails too.
                                        MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                                        jsonStr = Charset.defaultCharset().decode(bb).toString();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        stream.close();
                                    }
                                    //Escape early if cannot parse the json
                                    JSONObject obj = new JSONObject(jsonStr);
                                    valid = true;
                                } catch (Exception e) {
                                    Log.e(TAG, "JSON validation failed", e);
                                } finally {
                                    // The invalid file is deleted so that the existing-file
                                    // shortcut does not reuse it later. The next candidate is then
                                    // tried.
                                    if (!valid) {
                                        if (json.exists()) {
                                            json.delete();
                                        }
                                        performCheck("File received but not valid json");
                                        return;
                                    }
                                }
                            }
                            success(new VersionCheckerResult(json.getAbsolutePath(), url, remoteDir, versionOfFile(url, json)));
                        }

                        @Override
                        public void onError(ANError error) {
                            // Removes any partial download before trying the next candidate with
                            // this error message.
                            if (existingFile.exists()) {
                                existingFile.delete();
                            }
                            performCheck(error.getLocalizedMessage());
                        }
                    });
        }
    }


    /**
     * issue.json always counts as 100 and bookinfo.xml as 70. A JSON bookinfo reads its version
     * from either of two key chains. When the file cannot be read or a key is missing, it stays at
     * 70.
     */
    private int versionOfFile(String originalUrl, File jsonFile) {
        // force issue json file to be a high version
        if (jsonFile.getAbsolutePath().contains("issue.json")) {
            return 100;
        }

        // Force old xml version
        if (jsonFile.getAbsolutePath().contains("bookinfo.xml")) {
            return 70;
        }

        // Read the version
        int version = 70;
        JSONObject root = FlipbookUtils.getUriJsonObject(originalUrl, jsonFile.getAbsolutePath());
        if (root != null) {
            try {
                if (root.has("value000")) {
                    version = root.getJSONObject("value000").getJSONObject("value030").getInt("value310");
                } else {
                    version = root.getJSONObject("v000").getJSONObject("v030").getInt("v310");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not determine the bookinfo version", e);
            }
        }
        return version;
    }


    /**
     * Receives either the found result or a failure message.
     */
    interface VersionCheckerCallback {
        void versionFound(VersionCheckerResult versionCheckerResult);

        void failed(String cancelled, @Nullable Throwable t);
    }

    private void success(VersionCheckerResult msg) {
        callback.versionFound(msg);
    }
}
