/*
 * Loads a hub's categories and their articles from the hubs JSON endpoint, falls back to cached
 * JSON when a fetch or parse fails, and refreshes the cache after a good network load.
 * loadCategoriesForPublication fetches the sections array and parses it into currentCategories. It
 * then runs fetchArticlesForCategory for each category, which attaches parsed articles to the
 * matching HubsCategory by id. Categories must therefore be parsed before any articles are.
 * HubRefreshTask re-fetches articles for one or all categories on the AsyncTask thread pool and
 * then calls a HubRefreshCallback; currentCategory and currentArticle only hold a selection set
 * through their accessors.
 */
package com.evrelio.pearson.controllers;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.content.hubs.HubsArticleCacheTask;
import com.evrelio.pearson.content.hubs.HubsCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubsController {
 	
	private static final String TAG 			= "HubsController";
	
	/**
	 * Replaced by a new list on each category parse; article threads and the refresh task read it
	 * to look categories up by id.
	 */
	public ArrayList<HubsCategory> 		currentCategories 	= new ArrayList<>();
	private HubsCategory 					currentCategory 	= null;
	private HubsArticle 					currentArticle		= null;

	/**
	 * Returns 0 once categories are parsed, from the network or the cache, and articles are
	 * loaded. Otherwise it returns an HTTP status of 400 or more, a negative code for connection,
	 * I/O or JSON failures, or -1 when a category cannot be built.
	 */
	public int loadCategoriesForPublication(String pin, String hub) {
		String reqUrl = AppDetails.hubsEndpoint()+hub+"/sections"+"?"+"appkey="+AppDetails.appkey;
		// The seconds timestamp in t is added only to the requested URL; the cache is addressed
		// with reqUrl, which leaves it out.
		String tmpUrl = reqUrl+"&t="+getTimeStamp();
		
		// Stays -2 if the URL cannot be built, so the cache path below is taken.
		int 	code 		= -2;
		String 	jsonListing = "";
	    long 	beforeReq, afterReq, beforeProcess, afterProcess;

		beforeReq = System.currentTimeMillis();
		Log.i(TAG, "Loading hub at Url: "+reqUrl);
		try {
			URL url=null;
			try
			{
			     url=new URL(tmpUrl);
			}
			catch(MalformedURLException e)
			{
			     e.printStackTrace();
			}

		    if (url!=null) {
				HttpURLConnection con 		= (HttpURLConnection) url.openConnection();		
				StringBuilder builder 		= new StringBuilder();
				con.setRequestProperty("User-Agent", "3dissue-apps-android");
	            con.setRequestProperty("Accept", "application/json");
	            con.setRequestMethod("GET");   
	            con.setDoInput(true);
				long before=System.currentTimeMillis();
		        int response = 0;
		        try {
					con.connect();
					// Only a code of 0 lets the downloaded listing be parsed further down.
					code = 0;
				} catch (ConnectException e) {
					code = -3;
				}
				response = con.getResponseCode();
				// Statuses 200 to 399 count as success; any other status becomes the return code,
				// e.g. 404, unless the cache parses.
				if(response<200 || response>=400){
					con.disconnect();
					Log.e(TAG,"HubController failed to retrieve data from api with status code: "+response); 
					code = response;
				}
				else {
					Log.i(TAG,"HubController successfully received data from api with status code: "+response);
				}
	            long after=System.currentTimeMillis();
				Log.d(TAG, "Hub loading phase 1 part 1: "+(after-before)/(double)1000);
				
				before=System.currentTimeMillis();
	 			// On an error status getInputStream throws an IOException, so the body is never
	 			// read and the status is kept as the code.
	 			InputStream inStream = con.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
	 			String inputLine;
			    
			    while ((inputLine = reader.readLine()) != null) {
			        builder.append(inputLine);
			    }
			    after=System.currentTimeMillis();
			    Log.d(TAG, "Hub loading phase 1 part 2: "+(after-before)/(double)1000);
	 			jsonListing = builder.toString();
				con.disconnect();
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		    // Keeps an HTTP error status such as 500 set above, while a code of 0 or -3 becomes
		    // -2.
		    if (code < 400) {
		        code = -2;
		    }
		}
		afterReq = System.currentTimeMillis();
		Log.d(TAG,"Hub loading phase 1: "+(double)(afterReq-beforeReq)/(double)1000);
		beforeReq = System.currentTimeMillis();
		// Short-circuit: the network listing is parsed only when the fetch gave 0. Both a failed
		// fetch and a nonzero parse fall to the cache keyed pin_hub, and its parse result replaces
		// code; with no cached JSON the earlier code is returned.
		if (code != 0 || (code = parseCategoriesJson(jsonListing)) != 0) {
			Log.w(TAG, "Trying to load cached json");
			String cached = CacheController.getJson(pin+"_"+hub, reqUrl);
			if (cached != null) {
				code = parseCategoriesJson(cached);
			}
		} else {
			// loaded ok, update the cache
			if (AppDetails.articleCacheEnabled) {
				Log.w(TAG, "Caching categories json");
				CacheController.updateJson(pin + "_" + hub, reqUrl, jsonListing);
			}
		}
		afterReq = System.currentTimeMillis();
		Log.d(TAG,"Hub loading phase 2: "+(double)(afterReq-beforeReq)/(double)1000);
		if (code != 0) {
			return code;
		}

		beforeReq = System.currentTimeMillis();
		// Runs only after categories exist, since articles are attached to categories found by id.
		loadArticlesForCategories(pin, hub);
		afterReq = System.currentTimeMillis();
		Log.d(TAG,"Hub loading phase 3: "+(double)(afterReq-beforeReq)/(double)1000);

		return 0;
	}
	
	/**
	 * Makes two passes over the array: the first sets the featured icon fields, the second builds
	 * categories through addCategory. Returns 0, -1 when a category cannot be created, or -2 on
	 * malformed JSON or a missing id, icon_type or icon field. currentCategories is replaced
	 * before the loops, so a failed parse can leave it empty or partly filled.
	 */
	private int parseCategoriesJson(String jsonListing) {
		long before, after;
		try {
			JSONArray entries=new JSONArray(jsonListing);
			currentCategories=new ArrayList<HubsCategory>();

			// featured is reset for each entry, so only featured entries set the featured icon;
			// the last such entry wins.
			boolean featured = false;
			before=System.currentTimeMillis();
			// Cleared first, so a listing with no featured entry leaves both fields empty.
			AppDetails.featuredIconType = AppDetails.featuredIcon = "";
			for (int j=0; j<entries.length(); j++) {
				JSONObject object=new JSONObject(entries.getString(j));
				// every entry must carry an id
				object.get("id").toString();
				featured = false;
				if(object.has("featured")) {
					featured=object.getBoolean("featured");
				}
				if(featured){
					AppDetails.featuredIconType = object.getString("icon_type");
					AppDetails.featuredIcon = object.getString("icon");
				}
			}
			after=System.currentTimeMillis();
			Log.d(TAG,"Hub loading phase 2 part 1: "+(after-before)/(double)1000);
			before=System.currentTimeMillis();
			int size = entries.length();
			for (int j=0; j<size; j++) {
				JSONObject object=new JSONObject(entries.getString(j));
				String id = object.getString("id");
				// Stops at the first entry that cannot be built, keeping the categories added
				// before it.
				if(!addCategory(object, id)) {
					return -1;
				}
			}
			after=System.currentTimeMillis();
			Log.d(TAG,"Hub loading phase 2 part 2: "+(after-before)/(double)1000);
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		return 0;
	}

	/**
	 * Starts one thread per category, e.g. 5 categories start 5 threads, each fetching that
	 * category's articles. The threads share currentCategories for lookups and each adds articles
	 * to the category its parse resolves.
	 */
	private void loadArticlesForCategories(final String pin, final String hub) {
		int size = currentCategories.size();
		if (size > 0) {
			Thread []loadThreads = new Thread[size];
			for(int i = 0; i < size; i++) {
				final String catId = currentCategories.get(i).getCategoryId();
				loadThreads[i] = new Thread(new Runnable() {
					@Override
					public void run() {
						fetchArticlesForCategory(pin, hub, catId, false);
					}
				});
				loadThreads[i].start();
			}
			// Joining keeps the caller from going on before every category's articles are in; an
			// interrupted join just moves to the next thread.
			for(int i = 0; i < size; i++) {
				if (loadThreads[i] != null) {
					try {
						loadThreads[i].join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Downloads up to 50 items for one category and parses them; if that fails, it retries from
	 * JSON cached under pin_hubId_categoryId. Any exception during the fetch leaves jsonListing
	 * empty, which the parser rejects with -1, so the cache is tried.
	 */
	private void fetchArticlesForCategory(String pin, String hubId, String categoryId, boolean forceUpdateList) {
		String reqUrl = "/sections/"+categoryId+"/items"+"?"+"appkey="+AppDetails.appkey+"&items_count=50";
		String jsonListing = "";

		String rpcUrl = AppDetails.hubsEndpoint()+hubId+reqUrl;
		String tmpUrl = rpcUrl+"&t="+getTimeStamp();
		Log.i(TAG, "Loading articles at Url: "+rpcUrl);
		try {
			URL url=null;
			try
			{
			     url=new URL(tmpUrl);
			}
			catch(MalformedURLException e)
			{
			     e.printStackTrace();
			}
		    if (url!=null) {
				HttpURLConnection con = (HttpURLConnection) url.openConnection();		
				StringBuilder builder = new StringBuilder();
				con.setRequestProperty("User-Agent", "3dissue-apps-android");
	            con.setRequestProperty("Accept", "application/json");
	            con.setRequestMethod("GET");   
	            con.setDoInput(true);
	            try {
	            	con.connect();
	            } catch (ConnectException e) {
					Log.d(TAG, "Articles: " + "Connection Fail");
	            }
				int response=con.getResponseCode();
				if(response<200 || response>=400){
					con.disconnect();
					Log.e(TAG,"HubController failed to retrieve data from api with status code: "+response); 
				}
				else {
					Log.i(TAG,"HubController successfully received data from api with status code: "+response);
				}
	 			InputStream inStream = con.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
	 			String inputLine;
			    while ((inputLine = reader.readLine()) != null) {
			        builder.append(inputLine);
			    }
	 			jsonListing = builder.toString();
				con.disconnect();
		    } else {
				Log.d(TAG, "Articles: " + "Connection Null");
			}

		} catch (Exception e) {
		    e.printStackTrace();
	     }
		int code = parseArticlesJson(jsonListing, categoryId, forceUpdateList);
		if (code != 0) {
			// loading articles from cache, if this does not work return no articles at all
			jsonListing = CacheController.getJson(pin + "_" + hubId + "_" + categoryId, rpcUrl);
			code = parseArticlesJson(jsonListing, categoryId, forceUpdateList);
			if (code != 0) {
				Log.e(TAG, "Error parsing cached articles json: "+code+". Cannot load articles");
			}
		} else {
			// loaded json from website successfully, update the cache
			if (AppDetails.articleCacheEnabled) {
				Log.w(TAG, "Caching articles json");
				CacheController.updateJson(pin + "_" + hubId + "_" + categoryId, rpcUrl, jsonListing);
			}
		}
	}
	
	/**
	 * Returns 0, -1 for null or empty input, or -2 for malformed JSON. Articles added before a
	 * JSON error stay added. With forceUpdateList each article's array index goes to addArticle,
	 * otherwise -1 does.
	 */
	private int parseArticlesJson(String jsonListing, String thisSection, boolean forceUpdateList) {
		if (jsonListing == null || jsonListing.contentEquals("")) {
			Log.w(TAG, "parseAndStoreArticlesJson: empty json");
			return -1;
		}
		try {
			JSONArray entries=new JSONArray(jsonListing);
			for (int h=0; h<entries.length(); h++) {
				JSONObject object = new JSONObject(entries.getString(h));
				// Starts from the requested section for each article.
				HubsCategory articleCategory = getCategoryWithId(thisSection);
				// The article's own section id takes precedence over the requested category
				if (object.has("section_id")) {
					String sectionId = object.getString("section_id");
					if (sectionId != null && thisSection != null && !sectionId.equalsIgnoreCase(thisSection)) {
						Log.w(TAG, "Category id in article differs from category id we are loading articles for!");
					}
					// If section_id names no known category the requested one is kept; if neither
					// exists the article is dropped.
					HubsCategory tmpCategory = getCategoryWithId(sectionId);
					if (tmpCategory != null) {
						articleCategory = tmpCategory;
					}
				} else {
					Log.w(TAG, "Article to add does not have a category id");
				}
				if (articleCategory != null) {
					articleCategory.addArticle(object, forceUpdateList ? h : -1);
				} else {
					Log.e(TAG, "Cannot find category to add article to");
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "Error parsing articles json: "+e);
			return -2;
		}

		// Also runs after a successful parse of cached JSON.
		if (AppDetails.articleCacheEnabled) {
			// cache the category's articles in the background
			new HubsArticleCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getCategoryWithId(thisSection));
		}

		return 0;
	}
	
	public int count() {
		// Guards against a null list, though parsing only ever assigns a new list.
		if (currentCategories == null) {
			return 0;
		}
		return currentCategories.size();
	}
	
	// Retrieve a populated list of categories
	public ArrayList<HubsCategory> getCategories() {
		return currentCategories;
	}
	
	// Return category object with a given id
	public HubsCategory getCategoryWithId(String categoryId) {
		for(HubsCategory category : currentCategories){
			// Matches ids case-insensitively and returns the first match; a null id matches
			// nothing.
			if(category.getCategoryId().equalsIgnoreCase(categoryId))
				return category;
		}
		return null;
	}
	
	public HubsCategory getCategoryAtIndex(int index) {
		int maxIndex = count() - 1;
		if (count() == 0) {
			return null;
		}
		// Out-of-range indices, negatives included, map to the first category; e.g. index 7 with 3
		// categories returns index 0.
		if (index < 0 || index > maxIndex) {
			index = 0;
		}
		return currentCategories.get(index);
	}
	
	public HubsCategory getCurrentCategory() {
		return currentCategory;
	}
	
	public void setCurrentCategory(HubsCategory category) {
		if (category != null) {
			Log.d(TAG, "setCurrentCategory: "+category.getCategoryId());
		} else {
			Log.d(TAG, "setCurrentCategory: "+"null");
		}
		this.currentCategory = category;
	}

	public HubsArticle getCurrentArticle() {
		return currentArticle;
	}
	
	public void setCurrentArticle(HubsArticle article) {
		if (article != null) {
			Log.d(TAG, "setCurrentArticle: "+article.getArticleID());
		} else {
			Log.d(TAG, "setCurrentArticle: "+"null");
		}
		this.currentArticle = article;
	}
	
	// Create a category, or update the article count of the existing one
	private boolean addCategory(JSONObject object, String categoryId) {
		
		// Locate category if it already exists
		HubsCategory category = getCategoryWithId(categoryId);
		
		// Returns false only when HubsCategory cannot be built. A repeated id in one listing only
		// copies the later entry's items_count, and a missing items_count keeps the old count.
		if (category == null) {
			try {
				// Create category 
				long before, after;
				before = System.currentTimeMillis();
				category = new HubsCategory(object);
				after=System.currentTimeMillis();
				Log.d(TAG,"Hub loading phase 2 part 2 HubsCategory creation: "+(after-before)/(double)1000);

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "Error parsing category: "+e);
				return false;
			}
			// Add new category to list
			currentCategories.add(category);
		} else {
			try {
				category.numArticles = object.getInt("items_count");
			} catch (JSONException e) {
				Log.w(TAG, "Error updating number of the articles: " + e);
			}
		}
				
		return true;
	}
	
	private String getTimeStamp()
	{
		// Whole seconds, so requests made within the same second carry the same t value.
		return  (new Long(System.currentTimeMillis()/1000).toString()); 
	}
	
	/**
	 * Called from onPostExecute, so it runs on the main thread after the refresh.
	 */
	public interface HubRefreshCallback {
		void completed();
	}

	/**
	 * Returns at once; the fetches run on the AsyncTask thread pool and the callback fires when
	 * they finish.
	 */
	public void refreshCategories(HubRefreshCallback callback) {
		HubRefreshTask refreshTask = new HubRefreshTask(callback);
		refreshTask.run();
	}
	public void refreshCategory(HubRefreshCallback callback, HubsCategory category) {
		HubRefreshTask refreshTask = new HubRefreshTask(callback, category);
		refreshTask.run();
	}
	private class HubRefreshTask extends AsyncTask<Integer, Integer, Integer> {
		private boolean   singleCategory;
		private HubsCategory  category;
		private HubRefreshCallback 	callback;

		public HubRefreshTask(@NonNull HubRefreshCallback callback) {
			this.callback = callback;
			singleCategory = false;
		}

		public HubRefreshTask(@NonNull HubRefreshCallback callback, @NonNull HubsCategory category) {
			this.callback = callback;
			// A null category makes the task refresh every category instead.
			singleCategory = category != null;
			this.category = category;
		}

		public void run() {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			callback.completed();
		}

		@Override
		protected Integer doInBackground(Integer... ignoredParams) {
			if (singleCategory) {
				fetchArticlesForCategory(
						AppDetails.pin,
						AppDetails.hubId,
						this.category.getCategoryId(),
						true);
			} else {
				for (HubsCategory category : currentCategories) {
					fetchArticlesForCategory(
							AppDetails.pin,
							AppDetails.hubId,
							category.getCategoryId(),
							true);
				}
			}
			return null;
		}
	}
}
