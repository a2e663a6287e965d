/*
 * Keeps per-section rotating queues of ads, loaded from an XML feed fetched over HTTP, plus a
 * global "show an ad after N articles" setting. loadAdsFromSource starts a background task. That
 * task calls getUriXmlPullParser to open the connection and obtain a parser, then walks the XML
 * events. It fills adList one section at a time and finally disconnects the shared connection
 * field. Callers then check hasAdsForSection before taking ads with getNextAdForSection, which
 * rotates each section's list so ads are served round-robin.
 */
package com.evrelio.pearson.controllers;

import android.os.AsyncTask;
import android.util.Log;

import com.evrelio.pearson.content.Ad;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdController {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static AdController instance = null;
    /**
     * Stays 0 until a showAfter element with a valid nArticles attribute has been parsed.
     */
    private long showAdAfterArticles;
    /**
     * Set by getUriXmlPullParser and left open so the parser can read its stream. The task
     * disconnects it only after the whole document has been walked.
     */
    private HttpURLConnection connection = null;
    private String xmlSourceUrl;
    /**
     * Keys are lower-cased with the default locale, both when stored and when looked up, so "News"
     * and "news" reach the same list.
     */
    private Map<String, ArrayList<Ad>> adList = new HashMap<String, ArrayList<Ad>>();

    static public synchronized AdController getInstance() {
        // Synchronized on the class, so concurrent first calls still create only one instance. The
        // source URL can be replaced afterwards through updateAdSource.
        if(instance == null) instance = new AdController("http://ads.example/test/ads.xml");
        return instance;
    }

    private AdController(String sourceUrl) {
        xmlSourceUrl = sourceUrl;
    }

    public void clearAds() {
        if(adList.size() > 0) adList.clear();
    }
    public void updateAdSource(String sourceUrl) {
        xmlSourceUrl = sourceUrl;
    }
    public void loadAdsFromSource() {
        // Returns immediately. adList and showAdAfterArticles are filled later on the AsyncTask's
        // background thread, so reads made right after this call may still see the old or empty
        // state.
        new ReadSourceXmlTask().execute(xmlSourceUrl);
    }
    public long showAdAfterNArticles() { return showAdAfterArticles; }
    /**
     * Returns false both for an unknown section and for a section whose list is empty.
     */
    public Boolean hasAdsForSection(String section) {
        section = section.toLowerCase(Locale.getDefault());
        ArrayList<Ad> arr = adList.get(section);
        return arr != null && arr.size() > 0;
    }

    /**
     * Move the 0-index ad of the section to the end of the array and return it
     * @param section name of the section
     * @return Next ad in the queue for a section
     */
    public Ad getNextAdForSection(String section) {
        // Precondition: hasAdsForSection(section) must be true. Otherwise adsForSection is null or
        // empty, and get(0) throws. Example: with [A, B, C] the call returns A and leaves [B, C,
        // A], so the next call returns B.
        section = section.toLowerCase(Locale.getDefault());
        ArrayList<Ad> adsForSection = adList.get(section);
        Ad currentAd = adsForSection.get(0);
        adsForSection.remove(0);
        adsForSection.add(currentAd);
        return currentAd;
    }

    /**
     * Returns null when the parser cannot be created, when the connection fails, or when setInput
     * fails. On success the connection field is still open and backs the parser's input.
     */
    private XmlPullParser getUriXmlPullParser(String url) {
        XmlPullParser parser;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            Log.d("getUriXmlPullParser","Unable to create XmlPullParser", e);
            return null;
        }

        InputStream stream = null;
        try{

            URL u = null;
            try {
                u = new URL(url);
            }catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // A malformed URL leaves u null, so connection is null and the next line throws. The
            // outer catch then returns null.
            connection = (HttpURLConnection) (u != null ? u.openConnection() : null);
            connection.setRequestProperty("User-Agent", "reader-apps-android");
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            // The connection stays open while the stream is parsed
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // For any status other than 200, stream stays null and is passed to setInput as
                // is.
                stream = connection.getInputStream();
            }
        }catch (Exception e) {
            if (connection != null) connection.disconnect();
            return null;
        }

        try {
            // A null encoding lets the parser detect the document's encoding itself.
            parser.setInput(stream, null);
        } catch (Exception e) {
            return null;
        }

        return parser;
    }

    private class ReadSourceXmlTask extends AsyncTask<String, Integer, Boolean> {
        String tag = "AdXmlTask";

        /**
         * currentKey and currentList hold the section being parsed between its start tag and its
         * end tag.
         */
        String currentKey;
        ArrayList<Ad> currentList;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String nodename = "";
                // Stays -1 if getEventType throws, which still enters the loop.
                int eventType = -1;
                XmlPullParser pullParser;
                if(params.length == 0) {
                    Log.e(tag, "No urls");
                    return false;
                }

                pullParser = getUriXmlPullParser(params[0]);
                if(pullParser != null) {
                    try {
                        eventType = pullParser.getEventType();
                    } catch(Exception e) {

                    }
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // We have an opening tag
                        if (eventType == XmlPullParser.START_TAG) {
                            nodename = "";
                            // Attempt to read node name
                            try {
                                nodename = pullParser.getName();
                            } catch (Exception e) {}

                            if (nodename.equalsIgnoreCase("section")) { // Section start
                                // Each section start begins a fresh list. A section without a name
                                // attribute keeps the previous currentKey.
                                currentList = new ArrayList<>();
                                int attributeCount = pullParser.getAttributeCount();
                                for (int i = 0; i < attributeCount; i++) {
                                    String attrName = pullParser.getAttributeName(i);
                                    String attrValue = pullParser.getAttributeValue(i);
                                    if (attrName.equalsIgnoreCase("name")) {
                                        currentKey = attrValue.toLowerCase(Locale.getDefault());
                                    }
                                }
                            } else if (nodename.equalsIgnoreCase("ad")) { // Ad settings
                                int attributeCount = pullParser.getAttributeCount();
                                Boolean external = false;
                                String srcLandscape = "";
                                String srcPortrait = "";
                                String link = "";
                                String background = "";
                                String textColor = "";
                                String head = "";
                                String skip = "";
                                long timeout = 0;
                                // Attributes that are not listed are ignored. Missing ones keep
                                // the defaults above: empty strings, a timeout of 0 and external
                                // false.
                                for (int i = 0; i < attributeCount; i++) {
                                    String attrName = pullParser.getAttributeName(i);
                                    String attrValue = pullParser.getAttributeValue(i);
                                    if (attrName.equalsIgnoreCase("link")) {
                                        link = attrValue;
                                    } else if (attrName.equalsIgnoreCase("sourcelandscape")) {
                                        srcLandscape = attrValue;
                                    } else if (attrName.equalsIgnoreCase("sourceportrait")) {
                                        srcPortrait = attrValue;
                                    } else if (attrName.equalsIgnoreCase("timeout")) {
                                        try {
                                            // A value such as "5000" becomes 5000, widened to
                                            // long. A non-numeric value is logged and the timeout
                                            // stays 0.
                                            timeout = Integer.parseInt(attrValue);
                                        } catch (NumberFormatException e) {
                                            Log.d(tag, "Invalid timeout value", e);
                                        }
                                    } else if (attrName.equalsIgnoreCase("background")) {
                                        background = attrValue;
                                    } else if (attrName.equalsIgnoreCase("textColor")) {
                                        textColor = attrValue;
                                    } else if (attrName.equalsIgnoreCase("head-text")) {
                                        head = attrValue;
                                    } else if (attrName.equalsIgnoreCase("skip-text")) {
                                        skip = attrValue;
                                    } else if (attrName.equalsIgnoreCase("external")) {
                                        // Only the exact value "1" marks the ad as external;
                                        // "true" or "yes" leave it false.
                                        external = attrValue.equalsIgnoreCase("1");
                                    }
                                }
                                // Ads are appended in document order, and that order is the
                                // starting order of the rotation.
                                currentList.add(new Ad(srcPortrait, srcLandscape, link, timeout, background, textColor, head, skip, external));
                            } else if (nodename.equalsIgnoreCase("showAfter")) {
                                int attributeCount = pullParser.getAttributeCount();
                                for (int i = 0; i < attributeCount; i++) {
                                    String attrName = pullParser.getAttributeName(i);
                                    String attrValue = pullParser.getAttributeValue(i);
                                    if (attrName.equalsIgnoreCase("nArticles")) {
                                        try {
                                            // Applies to every section. If the feed has several
                                            // showAfter elements, the last valid one wins.
                                            showAdAfterArticles = Integer.parseInt(attrValue);
                                        } catch (NumberFormatException e) {
                                            Log.d(tag, "Invalid nArticles value", e);
                                        }
                                    }
                                }
                            }
                        } // end if
                        else if (eventType == XmlPullParser.END_TAG) {
                            // Attempt to read node name
                            nodename = "";
                            try {
                                nodename = pullParser.getName();
                            } catch (Exception e) {}

                            if (nodename.equalsIgnoreCase("section")) { // Section end
                                // The list is published only when its section closes. A later
                                // section with the same name replaces the earlier list instead of
                                // merging with it.
                                adList.put(currentKey, currentList);
                            }
                        } // end else if
                        // Parse errors thrown here reach the XmlPullParserException or IOException
                        // catch, and the task returns false.
                        eventType = pullParser.next();
                    } // end while loop
                } // end if

                // Close connection
                if (connection != null) connection.disconnect();
            }
            catch (XmlPullParserException ex){
                return false;
            }
            catch(IOException ioEx){
                return false;
            }
            return true;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. A failure is only logged, and adList keeps whatever was
            // stored before the error.
            if(!result)
                Log.d("Ad Queue", "Unable to retrieve ads");
        }
    }
}
