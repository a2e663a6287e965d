/*
 * Loads a book's searchable page text and answers case-insensitive literal searches over it. The
 * constructor records the search file location and whether its URL contains ".json". parse then
 * fills two parallel lists, page text and page-number strings, from a version-100 JSON array, an
 * older JSON object, or XML, and raises the ready flag on success. Until parse finishes, the lists
 * are empty or partly filled, so findStringInData returns fewer or no results. The lists are never
 * cleared, so calling parse again appends duplicate entries.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchProvider {

	private static final String TAG = "SearchProvider";

	private boolean providerIsReady;
	private String searchFileUrl;
	private String searchFilePath;
	/**
	 * Parallel to pageNumbers: index i in both lists describes the same page.
	 */
	private List<String> pageData;
	private List<String> pageNumbers;
	private boolean usesJson;
	private int bookinfoVersion;

	public class SearchResult {

		public int pageNumber;
		public String snippet;

		public SearchResult(String snippet, int pageNumber) {
			this.pageNumber = pageNumber;
			this.snippet = snippet;
		}
	}

	public SearchProvider(String searchFileUrl, String searchFilePath, int bookinfoVersion) {
		this.searchFileUrl = searchFileUrl;
		this.searchFilePath = searchFilePath;
		pageData = new ArrayList<>();
		pageNumbers = new ArrayList<>();
		providerIsReady = false;
		// The ".json" test is a substring match anywhere in the URL. It only matters below version
		// 100, because parse uses the V100 reader for any newer book whatever the extension.
		usesJson = searchFileUrl.contains(".json");
		this.bookinfoVersion = bookinfoVersion;
		Log.i(TAG, "Starting with searchFileUrl: " + this.searchFileUrl + ". And Version: " + this.bookinfoVersion);
	}

	public boolean isReady() {
		return providerIsReady;
	}

	/**
	 * Pattern.quote makes the search literal, so characters such as "." or "*" match themselves.
	 * Only the first match on each page is reported, and results follow page-list order. An empty
	 * search string matches at position 0 on every page, returning each page's full text.
	 */
	public List<SearchResult> findStringInData(String searchString) {

		List<SearchResult> results = new ArrayList<>();

		Pattern pattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);

		for (int i = 0; i < pageData.size(); i++) {

			String str = pageData.get(i);

			Matcher matcher = pattern.matcher(str);

			if (matcher.find()) {

				// The snippet starts up to five characters before the match and runs to the end of
				// the page text. For "Hello world" and "WORLD", the match starts at 6, so the
				// snippet begins at 1: "ello world".
				int preStringLocation = matcher.start() - 5;
				if (preStringLocation < 0) {
					preStringLocation = 0;
				}

				String preString = str.substring(preStringLocation);

				// The stored page number is a string. A value that is not an integer throws
				// NumberFormatException here.
				SearchResult searchResult = new SearchResult(preString, Integer.parseInt(pageNumbers.get(i)));
				results.add(searchResult);
			}
		}

		return results;
	}

	public void parse() {
		Log.i(TAG, "Staring parse");
		if (bookinfoVersion >= 100) {
			parseJsonV100();
		} else if (usesJson) {
			parseJson();
		} else {
			parseXml();
		}
	}

	/**
	 * Expects an object whose "results" object holds a "page" array of entries with "pageNumber"
	 * and "data". If a JSONException stops the loop partway, the entries read so far stay in the
	 * lists but the provider is not marked ready.
	 */
	private void parseJson() {

		JSONObject jsonObject = FlipbookUtils.getUriJsonObject(searchFileUrl, searchFilePath);

		try {
			if (jsonObject != null) {
				JSONObject resultJsonObject = jsonObject.getJSONObject("results");
				JSONArray pageJsonArray = resultJsonObject.getJSONArray("page");
				for (int i = 0; i < pageJsonArray.length(); i++) {
					JSONObject object = pageJsonArray.getJSONObject(i);
					String page = object.getString("pageNumber");
					String data = object.getString("data");
					pageData.add(data);
					pageNumbers.add(page);
				}
				providerIsReady = true;
			} else {
				// A null result only logs. The provider stays not ready and nothing is retried
				// within this method.
				Log.e(TAG, "Json was null.. Retrying");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Expects a top-level array of objects with an integer "page" and a string "data". The page
	 * number is stored as a string to match the other readers. If the array is null or a
	 * JSONException occurs, the provider is left not ready.
	 */
	private void parseJsonV100() {

		JSONArray jsonArray = FlipbookUtils.getUriJsonArray(searchFileUrl, null);

		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String page = String.valueOf(object.getInt("page"));
					String data = object.getString("data");
					pageData.add(data);
					pageNumbers.add(page);
				}
				providerIsReady = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Each <page> element's text becomes one entry, numbered by its position from 1. The
	 * provider is marked ready even when no parser could be made.
	 */
	private void parseXml() {

		XmlPullParser parser = getUriXmlPullParser(searchFileUrl);
		if (parser != null) {

			int eventType = -1;

			// If reading the first event fails, eventType stays -1. The loop still runs and
			// advances with parser.next().
			try {
				eventType = parser.getEventType();
			} catch (Exception e) {
			}

			try {
				String tagName = "";
				while (eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {
						case XmlPullParser.START_TAG:
							tagName = parser.getName();
							switch (tagName) {
								case "page":
									// nextText returns the element's text and leaves the parser on
									// the matching end tag, which the END_TAG branch below then
									// ignores.
									String data = parser.nextText();
									pageData.add(data);
									pageNumbers.add(String.valueOf(pageData.size()));
									break;
								default:
									break;

							}
							break;
						case XmlPullParser.END_TAG:
							switch (tagName) {
								case "page":

									break;
								default:

									break;
							}
							break;
						default:
							break;
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				Log.e(TAG, "Problem parsing search file");
				return;
			}
		}

		providerIsReady = true;

	}

	/**
	 * Returns null if the factory cannot build a parser or the stream cannot be set as input. A
	 * null encoding lets the parser detect the encoding itself.
	 */
	protected XmlPullParser getUriXmlPullParser(String url) {
		XmlPullParser parser = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (XmlPullParserException e) {
			Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", e);
			return null;
		}

		InputStream inputStream = FlipbookUtils.getInputStreamForParser(url);

		try {
			parser.setInput(inputStream, null);
		} catch (Exception e) {
			parser = null;
		}

		return parser;
	}

}
