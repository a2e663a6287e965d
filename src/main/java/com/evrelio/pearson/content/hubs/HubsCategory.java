/*
 * Models one hub section built from its JSON: title, type, colour, server item count, an icon
 * rendered as small and large HTML documents, and an ordered list of articles seeded with the
 * section's main article. The constructor does all of this at once, including a blocking download
 * of a remote image icon into the app cache. Articles grow through addArticle, addArticlesWithRows
 * or getMoreArticles, which pages from the server after the id of the last article held.
 * getArticles hands them out in pages of the static NUM_TO_LOAD by moving the currentArticle
 * cursor, while numToLoad and incrementNumToShow track a separate show count; numToLoad must run
 * first to replace its -1 sentinel.
 */
package com.evrelio.pearson.content.hubs;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.helpers.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubsCategory implements HubsCategoryInterface{

	
	private static final String TAG="HubsCategory";
	/**
	 * Page size shared by every instance. Each constructor overwrites it with 25 on tablets or 10
	 * otherwise, so the section built last decides it for all of them. It sizes the arrays
	 * returned by getArticles and the items_count sent to the server.
	 */
	private static int NUM_TO_LOAD=30;

	public String title;
    /**
     * First character of the title, upper-cased, set once in the constructor.
     */
    private String cap_latter;
	public int color;
    /**
     * Icon source as received, with an "http:" prefix when an image source has '/' as its second
     * character; the HTML wrappers are held in smallIcon and largeIcon instead.
     */
    public String icon;
    /**
     * Complete HTML documents for the icon; both stay null for letter icons.
     */
    private String smallIcon;
    private String largeIcon;

    /**
     * Remote icon URL and the cache file it is downloaded to; when both are already set,
     * generateIcons reuses the file and downloads again only if the file is missing.
     */
    private String orgIconUrl;
    private String localIconUrl;

	public String hubId;
	public String cat_id;
	private String pub_id;

	public String authorName;
	private String type;
	/**
	 * Cursor for getArticles: the index of the last article handed out, or -1 before the first
	 * page.
	 */
	private int currentArticle = -1;

	public String colorString;
	public boolean isCollapsed=false;

    /**
     * Total item count reported by the server as items_count, which canLoadMore compares with the
     * show count; it can exceed the number of articles downloaded.
     */
    public int numArticles;

    public enum IconShape { SQUARE, ROUNDED, CIRCLE};
    private IconType iconType;

	/**
	 * Number of articles to show; -1 means unset until numToLoad first runs.
	 */
	private long numArticlesToShow=-1;

    /**
     * Set only by addFeaturedArticle and kept outside the articles list.
     */
    private HubsArticle featuredArticle;

	private Boolean working=false;

	/**
	 * Ordered articles of the section; index 0 holds the main article when the constructor found
	 * one, and later pages are appended after it.
	 */
	private ArrayList<HubsArticle> articles;

	public HubsCategory(JSONObject cat) throws JSONException {

        // A missing or non-boolean featured value is logged and treated as false.
        Boolean featured=false;
        try {
            if(cat.has("featured"))
                featured = cat.getBoolean("featured");
        }catch(Exception e){
            Log.e(TAG, "Could not find feature: " + e.toString());
        }

		// id, title, type, color and items_count are required: a missing key throws JSONException,
		// an empty title throws on substring, and an unparsable colour makes Color.parseColor
		// throw.
		cat_id = cat.get("id").toString();
		title = cat.get("title").toString();

        cap_latter = title.substring(0, 1).toUpperCase();

		type = cat.get("type").toString();
        colorString = cat.get("color").toString();
        color = Color.parseColor(colorString);

        numArticles = cat.getInt("items_count");

        if(AppDetails.isTablet || AppDetails.is7inchTablet)
            NUM_TO_LOAD = 25;
        else
            NUM_TO_LOAD = 10;

        // Defaults for a section without an icon key; iType stays empty, which later makes
        // generateIcons choose a letter icon. When the icon key is present, icon_type,
        // icon_bg_color, icon_shape and icon_border must be present too, while both sizes stay
        // optional.
        String iType ="";
        String iconTypeStr = "svg";
        String color = "";
        String shape= "square";
        String border="0";
        String outerSize="100";
        String innerSize="100";

        if(cat.has("icon")) {
            iType = cat.get("icon").toString();
            iconTypeStr = cat.get("icon_type").toString();
            color = cat.getString("icon_bg_color");
            shape = cat.getString("icon_shape");
            border = cat.getString("icon_border");
            if(cat.has("icon_outer_size"))
                outerSize = cat.getString("icon_outer_size");
            if(cat.has("icon_inner_size"))
                innerSize = cat.getString("icon_inner_size");
        }

        Log.d(TAG, "iconType: " + iconTypeStr);

        //overrite feature properties
        if(featured){
            iType = AppDetails.featuredIcon;
            iconTypeStr = AppDetails.featuredIconType;
        }

        long startTime = System.currentTimeMillis();

        // Can block on a network download when the icon is a remote image.
        generateIcons(iType, iconTypeStr, border, shape, outerSize, innerSize, color);

        long endTime = System.currentTimeMillis();
        Log.d(TAG, "Hub loading phase 2 part 2 generate Icons:" + (float) (endTime - startTime) / 1000);

        //Attempt to load the featured article from the JSON
        JSONObject featuredArticle = null;
        try{
            featuredArticle = cat.getJSONObject("main_article");
        }catch(Exception e){
            Log.w(TAG, "Error reading featured article");
        }

        // The main article goes in at index 0, so getArticles, nextArticle and previousArticle
        // treat it as the first entry; without a main_article the list starts empty.
        if(this.articles==null)
            this.articles = new ArrayList<HubsArticle>();
		//Add the featured article to the list of articles
        if(featuredArticle !=null)
            this.articles.add(new HubsArticle(featuredArticle, colorString, true, type, cat_id));
        
	}

    /**
     * Parses main_article from its string form and stores it only in featuredArticle, not in the
     * list, tagging it with this section's type and id; after this isFeaturedSection returns true.
     */
    public void addFeaturedArticle(JSONObject cat) throws JSONException {

        JSONObject article = new JSONObject(cat.getString("main_article"));
        featuredArticle = new HubsArticle(article, colorString, true, type);
        featuredArticle.contentType = type;
        featuredArticle.categoryId = cat_id;
    }

    public boolean isFeaturedSection() {
        return featuredArticle != null;
    }

	@Override
	public HubsCategoryInterface.IconType iconType(){

        // Any value other than the three supported types, null included, is reported as a letter
        // icon.
        if(iconType == null || (iconType != IconType.LETTER && iconType != IconType.SVG && iconType != IconType.IMAGE))
            return IconType.LETTER;

        return iconType;
	}

    /**
     * Picks the icon type from the inputs, builds the border CSS, and fills smallIcon and
     * largeIcon; the small version sizes its frame by the outer percentage, while the large one
     * always fills 100%.
     */
    private void generateIcons(String iType, String iconType, String borderWidth, String shape, String outerSize, String innerSize,  String background_color){

        Log.d(TAG, "generateIcons: " + iconType);

        long outerPercent = 100;
        long innerPercent = 100;


        // Sizes are whole percentages. Null, empty or text containing "null" keeps 100, but any
        // other non-numeric text makes Long.parseLong throw out of the constructor.
        if(outerSize!=null && !outerSize.contains("null") && outerSize.length()>0)
            outerPercent = Long.parseLong(outerSize);

        if(innerSize!=null && !innerSize.contains("null") && innerSize.length()>0)
            innerPercent = Long.parseLong(innerSize);

        if(background_color==null)
            background_color="";

        // Any type other than svg, compared without regard to case, is treated as an image.
        if(iconType.equalsIgnoreCase("svg"))
            this.iconType = IconType.SVG;
        else
            this.iconType = IconType.IMAGE;

        String icon;

        IconShape iconShape = IconShape.SQUARE;
        if(shape.equalsIgnoreCase("rounded"))
            iconShape = IconShape.ROUNDED;
        else if(shape.equalsIgnoreCase("circle"))
                iconShape = IconShape.CIRCLE;


        // An empty or literal "null" source overrides the type chosen above, so no HTML is built
        // and the icon falls back to a letter.
        if(iType.equalsIgnoreCase("")||iType.contentEquals("null"))
            this.iconType = IconType.LETTER;

        // Rounded and circle shapes append a radius to the border width: for example, border "2"
        // with circle becomes "border: 2; border-radius: 50%;". Square leaves the width as it is.
        switch (iconShape){
            case SQUARE:
                break;
            case CIRCLE:
                borderWidth = borderWidth+"; border-radius: 50%;";
                break;
            case ROUNDED:
                borderWidth = borderWidth+"; border-radius: 10%;";
                break;
        }

        String border = "border: "+borderWidth;

        // Colours shorter than four characters, such as an empty string, become transparent.
        if(background_color.length()<4)
            background_color="transparent";

        if(this.iconType == IconType.IMAGE && iType.substring(1,2).equalsIgnoreCase("/")){
            iType = "http:"+iType;
        }

        icon = iType;
        this.icon = icon;

        if(this.iconType == IconType.IMAGE && !iType.contains("http://") && !iType.contains("https://")) {
            String url = iType.replaceAll(" ", "%20");
            icon = "<div class='image' style='background-image:url(" + url + ");'></div>";
        }else if(this.iconType == IconType.IMAGE){

            String localIconUrl = null;
            // When a remote URL and its cache path are already known, the file is reused and
            // downloaded again only if it no longer exists. Otherwise the path is derived from the
            // URL and the download runs now, on the calling thread.
            if(orgIconUrl!=null && this.localIconUrl!=null) {
                localIconUrl = this.localIconUrl;
                if (!(new File(this.localIconUrl)).exists())
                    setIcon(orgIconUrl, this.localIconUrl);
            }else {
                orgIconUrl = iType;
                this.localIconUrl = generateLocalIconPath(orgIconUrl);
                setIcon(orgIconUrl, this.localIconUrl);
                localIconUrl = this.localIconUrl;
            }
            localIconUrl = localIconUrl.replaceAll(" ", "%20");
            icon =  "<div class='image' style='width:100%;height:100%;background-image:url(file://" + localIconUrl + ");'></div>";
        }

        switch (this.iconType){
            case LETTER:
                break;
            // For SVG the raw markup in icon sits inside nested placer, wrapper, outer and inner
            // divs. The :before padding-top of 100% on outer keeps the frame square, and the svg
            // element takes the inner percentage of the width.
            case SVG:

                this.smallIcon = "<html><style>body{display:block; padding:0; margin:0;align:center; " +
                        "padding-top:0 !important; padding-bottom:0 !important; padding-left:0 !important; padding-right:0 !important;" +
                        "margin-top:0 !important; margin-bottom:0 !important; margin-left:0 !important; margin-right:0 !important;" +
                        "}.image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}.image:after{fragmentContent:'';} .placer { display: table; position: absolute; height: 100%; width: 100%; } " +
                        " div{max-height:100% !important; max-width:100% !important;}" +
                        " div.wrapper{display: table-row; vertical-align: middle;margin-left:auto; margin-right:auto; height:100%; width:100%;} div.outer{display: table-cell;overflow:hidden;float: middle;position: relative; "+border+" !important; " +
                        "height:100%; width:"+outerPercent+"%; " +
                        "margin-left:auto; margin-right:auto; max-width:99% !important;}div.outer:before{ fragmentContent: ''; display: block; padding-top: 100%;} div.inner{" +
                        "padding:0;position: " +
                        " absolute; top: 0;left: 0;bottom: 0;right: 0; background-color:"+ background_color +"; margin-left:auto; margin-right:auto; text-align:center;}" +
                        "svg{width:" + innerPercent+ "%; height:100%} </style>" +
                        " <body> <div class='placer'><div class='wrapper'> <div class='outer'> <div class='inner'>" +icon+ "</div></div></div></div></body></html>";


                this.largeIcon = "<html><style>body{display:block; padding:0; margin:0;align:center; " +
                            "padding-top:0 !important; padding-bottom:0 !important; padding-left:0 !important; padding-right:0 !important;" +
                            "margin-top:0 !important; margin-bottom:0 !important; margin-left:0 !important; margin-right:0 !important;" +
                            "}.image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}.image:after{fragmentContent:'';} .placer { display: table; position: absolute; height: 100%; width: 100%; } " +
                            " div{max-height:100% !important; max-width:100% !important;}" +
                            " div.wrapper{display: table-row; vertical-align: middle;margin-left:auto; margin-right:auto; height:100%; width:100%;} div.outer{display: table-cell;overflow:hidden;float: middle;position: relative; "+border+" !important; " +
                            "height:100%; width:100%; " +
                            "margin-left:auto; margin-right:auto; max-width:99% !important;}div.outer:before{ fragmentContent: ''; display: block; padding-top: 100%;} div.inner{" +
                            "padding:0;position: " +
                            " absolute; top: 0;left: 0;bottom: 0;right: 0; background-color:"+ background_color +"; margin-left:auto; margin-right:auto; text-align:center;}" +
                            "svg{width:" + innerPercent + "%; height:100%} </style> <body>" +
                            " <div class='placer'><div class='wrapper'> <div class='outer'> <div class='inner'>" +
                            icon+
                            "</div></div></div></div></body></html>";

                break;
            case IMAGE:

                // Centres the inner box vertically: an inner size of 60 gives (100-60)/2 = 20, so
                // margin-top is 20%.
                long margin = (100-innerPercent)/2;

                // Border width in points, used to shrink the placer. Because border always has a
                // space after "border:", the parse is always attempted: a plain number such as "2"
                // gives 2, while a width with an appended radius fails to parse and keeps 4.
                long borderWidthLong = 4;
                try {
                    if(border.indexOf(" ")>0) {
                        String nSize = border.replace("border: ", "");
                        if(!nSize.contentEquals("   "))
                            borderWidthLong = Long.parseLong(nSize);
                    }
                }catch(Exception e){
                    // keep the default border width
                }

                String placerWidth;
                // Before KitKat the placer spans 100%; later versions subtract the border with
                // calc, for example calc(100% - 2pt) for a border of 2.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    placerWidth = 100+"%";
                }else{
                    placerWidth = "calc(100% - " + borderWidthLong + "pt)";
                }

                this.smallIcon = "<html> <style>body{margin-top:0; margin-bottom:0; margin-left:0; margin-right:0; align:center;} .image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}.image:after{fragmentContent:'';} " +
                        ".placer { display: table; position: absolute; height: 100%; width:"+ placerWidth +"; }" +
                        " div{max-height:100% !important; max-width:100% !important;}" +
                        " div.wrapper{display: table-cell; vertical-align: middle;margin-left:auto; margin-right:auto; height:100%; width:100%;} div.outer{overflow:hidden;float: middle;position: relative; "+border+" !important; " +
                        "height:100%; width:"+outerPercent+"%; " +
                        "margin-left:auto; margin-right:auto; max-width:100% !important;}div.outer:before{ fragmentContent: ''; display: block; padding-top: 100%;} div.inner{" +
                        "padding:0;position: " +
                        " absolute; top: 0;left: 0;bottom: 0;right: 0; background-color:"+background_color+"; " +
                        "margin-left:auto; margin-right:auto; width:"+innerPercent+"%; height:"+innerPercent+"%; margin-top:"+margin+"%;} </style>" +
                        " <body> <div class='placer'><div style='display:table-row;'><div class='wrapper'> <div class='outer'> <div class='inner'>" +
                        icon+
                        "</div></div></div></div></div></body></html>";

                this.largeIcon = "<html> <style>body{margin-top:0; margin-bottom:0; margin-left:0; margin-right:0; align:center;} .image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}" +
                        ".image:after{fragmentContent:'';} " +
                        ".placer { display: table; position: absolute; height: 100%; width:"+placerWidth+"; }" +
                        " div{max-height:100% !important; max-width:100% !important;}" +
                        " div.wrapper{display: table-cell; vertical-align: middle;margin-left:auto; margin-right:auto; height:100%; width:100%;} div.outer{overflow:hidden;float: middle;position: relative; "+border+" !important; " +
                        "height:100%; width:100%; " +
                        "margin-left:auto; margin-right:auto; max-width:100% !important;}div.outer:before{ fragmentContent: ''; display: block; padding-top: 100%;} div.inner{" +
                        "padding:0;position: " +
                        " absolute; top: 0;left: 0;bottom: 0;right: 0; background-color:"+background_color+"; " +
                        "margin-left:auto; margin-right:auto; width:"+innerPercent+"%; height:"+innerPercent+"%; margin-top:"+margin+"%;} </style>" +
                        " <body> <div class='placer'><div style='display:table-row;'><div class='wrapper'> <div class='outer'> <div class='inner'>" +
                        icon+
                        "</div></div></div></div></div></body></html>";

                break;
        }


        // A letter icon arrives here with both strings null and is forced to LETTER. Otherwise
        // only the first ":0%" in each document becomes ":0px"; with the default inner size of 100
        // the image margin is 0, so "margin-top:0%" turns into "margin-top:0px".
        if(smallIcon==null || largeIcon==null){
            this.iconType = IconType.LETTER;
            smallIcon=null;
            largeIcon=null;
        }else{
            smallIcon = smallIcon.replaceFirst(":0%", ":0px");
            largeIcon = largeIcon.replaceFirst(":0%", ":0px");
        }

    }

    /**
     * Downloads the icon to iconPath in 1 KB chunks on the calling thread, after passing the URL
     * through Utils.getImageScalingUrl with a 150 by 150 request. If an I/O error occurs after the
     * file was opened, the partial file is deleted, so the existence check in generateIcons finds
     * no file. The outcome is only logged, never returned.
     */
    private void setIcon(String iconUrl, String iconPath){

        URL url;
        URLConnection urlConnection;
        InputStream in=null;
        FileOutputStream out=null;
        String result = "fail";

        try {
            //get file
            iconUrl = Utils.getImageScalingUrl(iconUrl, "&w=150&h=150");

            url = new URL(iconUrl);
            urlConnection = url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "3dissue-apps-android");
            urlConnection.connect();

            in =   urlConnection.getInputStream();
            out = new FileOutputStream(iconPath);

            byte[] buffer = new byte[1024];
            int bytes = 0;
            while((bytes= in.read(buffer)) != -1)
                out.write(buffer,0,bytes);

            result = "success";

        } catch (IOException e) {
            Log.e(TAG, "Byte write error: " + e);
            e.printStackTrace();
            result = "fail";
            if (out != null && !new File(iconPath).delete()) {
                Log.d(TAG, "Error deleting incomplete icon: " + iconPath);
            }
        }finally{

            try{
                if(in!=null) in.close();
                if(out!=null) out.close();
            } catch (IOException e) {
                Log.e(TAG, "out close error: " +e);
            }
        }

        Log.d(TAG, "download icon: " +result);
    }

    private String generateLocalIconPath(String  iconUrl)
    {
        // Names the file by the URL's hashCode inside the app cache directory, so the same URL
        // always maps to the same file; the name may begin with a minus sign.
        String filePath = AppDetails.appContext.getCacheDir().getAbsolutePath()+"/"+iconUrl.hashCode();

        return filePath;
    }

	@Override
	public String getLargeIcon() {
		return largeIcon;
	}

    @Override
    public String getSmallIcon() {return smallIcon;}

    public HubsArticle getFeaturedArticle(){
        return featuredArticle;
    }

	/**
	 * Linear scan comparing ids without regard to case; returns null when no article matches.
	 */
	public HubsArticle getArticleWithId(String id){
		Iterator<HubsArticle> iter = articles.iterator();
		while(iter.hasNext()){
			HubsArticle pa = iter.next();
			if(pa.article_id.equalsIgnoreCase(id))
				return pa;
		}
		
		return null;
	}
	
	/**
	 * Compares the show count with the server total; calling it also sets up that count through
	 * numToLoad.
	 */
	public Boolean canLoadMore(){
		return numToLoad()<numArticles;
	}

    /**
     * Returns the article before the given one in list order. Returns null for the first entry,
     * for an article not in the list, for null input, or for an empty list.
     */
    public HubsArticle previousArticle(HubsArticle currentArticle){

        HubsArticle pArticle = null;
        if(currentArticle!=null && articles!=null && articles.size()>0){
            int index = articles.indexOf(currentArticle);
            index --;
            if(index >= 0)
                pArticle = articles.get(index);
        }

        return pArticle;
    }

    /**
     * Returns the article after the given one, or null when it is the last entry or the input or
     * list is null or empty.
     */
    public HubsArticle nextArticle(HubsArticle currentArticle){
        HubsArticle pArticle = null;
        if(currentArticle!=null && articles!=null && articles.size()>0){
            int index = articles.indexOf(currentArticle);
            if(articles.size()> index+1)
                pArticle = articles.get(index+1);
        }

        return pArticle;
    }
	
	/**
	 * True once the show count has reached the downloaded count, for example 7 shown of 7
	 * downloaded; while the count is still -1 it is false.
	 */
	public Boolean needsToDownloadMoreArticles(){
		return numArticlesToShow >= articles.size();
	}

    /**
     * Grows the show count by one step and clamps it to the downloaded count: 4 shown plus a step
     * of 4 with 7 downloaded gives 8, clamped to 7. Starting from the -1 sentinel, a step of 4
     * would give only 3.
     */
    public void incrementNumToShow(){
        long incrementNum = incrementNumber();
        numArticlesToShow += incrementNum;
        if(numArticlesToShow > articles.size())
            numArticlesToShow = articles.size();
    }

	/**
	 * On the first call, sets the show count to the smaller of one step and the list size, so a
	 * step of 4 with 3 articles gives 3. Later calls return the stored count unchanged even after
	 * the list grows.
	 */
	@Override
	public  long numToLoad() {


        if(articles==null){
            Log.d(TAG, "Articles is null, no articles to show");
            return 0;
        }

		if(numArticlesToShow == -1){
            numArticlesToShow = incrementNumber();

            numArticlesToShow = (articles.size()>numArticlesToShow)?(numArticlesToShow):articles.size();
		}
		return numArticlesToShow;
	}


	/**
	 * Step size: 4 articles, or 6 on a tablet in landscape.
	 */
	private long incrementNumber(){
        long multi = 2;
        if(AppDetails.isTablet && AppDetails.landscape)
            multi = 3;

        return 2*multi;
    }


	@Override
	public String getTitle() {
		if(title==null)
			return "";
		return title;
	}

    @Override
    public String getCapitalLetter() { return cap_latter;}
	
	@Override
	public String getCategoryId() {
		return cat_id;
	}

	public String getPublicationId() {
		return pub_id;
	}
	
	@Override
	public int getColor() {
		return color;
	}

    /**
     * Number of articles held locally, or 0 before the list exists.
     */
    public int currentDownloadedArticles(){
        int downloadedArticles = 0;
        if(articles!=null)
            downloadedArticles = articles.size();

        return downloadedArticles;
    }
	
	/**
	 * Returns the next page of NUM_TO_LOAD slots starting after the cursor, and advances the
	 * cursor. The test currentArticle + NUM_TO_LOAD > NUM_TO_LOAD - 1 reduces to currentArticle >=
	 * 0. The first call, with cursor -1, therefore uses only what is already downloaded, and later
	 * calls fetch from the server first. Slots past the end stay null: 10 slots and 3 articles
	 * from cursor -1 give three articles, seven nulls and cursor 2. Any exception yields null.
	 */
	public HubsArticle[] getArticles() {
		try{
			HubsArticle[] articles = new HubsArticle[NUM_TO_LOAD];
			
			if(currentArticle+NUM_TO_LOAD>NUM_TO_LOAD-1){

				
				String moreArticles = getMoreArticles();
				
				// getMoreArticles returns an empty string on success or when there is no last
				// article; any other text is an error that is only logged.
				if(!moreArticles.equalsIgnoreCase("")){
					Log.e(TAG, title+" Failed to get more articles from web: "+moreArticles);
				}
			}
			
			//Populate
			for(int i=0;i<NUM_TO_LOAD;i++){
				if(this.articles.size()>currentArticle+1){
					articles[i] = this.articles.get(currentArticle+1);
					currentArticle++;
				}
			}
			
			return articles;
		}catch(Exception e){
			Log.e(TAG, "Problem loading articles for category: "+e);
			return null;
		}
	}



    /*
    Download more articles by passing the number of articles already downloaded.
     */

	public HubsArticle[] getArticles(int numLoaded) {

        // Moves the cursor to just before the first article not yet shown. numLoaded 0 gives -1
        // and skips the server fetch; numLoaded 5 fetches and then fills from index 5. The fetch
        // result is ignored.
        currentArticle = numLoaded - 1;

		try{
			HubsArticle[] articles = new HubsArticle[NUM_TO_LOAD];
			
			if(currentArticle+NUM_TO_LOAD>NUM_TO_LOAD-1){
				getMoreArticles();
			}
			
			//Populate
			for(int i=0;i<NUM_TO_LOAD;i++){
				if(this.articles.size()>currentArticle+1){
					articles[i] = this.articles.get(currentArticle+1);
					currentArticle++;
				}
			}
			
			return articles;
		}catch(Exception e){
			Log.e(TAG, "Pressjack Category. Problem loading articles for category: "+e);
			return null;
		}
	}
	
	/**
	 * indexOf gives -1 for an absent article; 0 is returned only when the list does not exist.
	 */
	public int positionOfArticle(HubsArticle article){
		if(articles!=null)
			return articles.indexOf(article);
		return 0;
	}

	/**
	 * Out-of-range positions and a missing list return null.
	 */
	public HubsArticle getArticle(int position){
		if(position>=0 && articles!=null && position < articles.size())
			return articles.get(position);
		else
			return null;
	}

	/**
	 * Skips the article when an existing entry has the same non-null id, compared exactly with
	 * contentEquals, unlike the case-insensitive getArticleWithId; articles without an id are
	 * always added. pos -1 appends; any other value inserts there and shifts later entries, and
	 * ArrayList throws when pos is outside 0..size.
	 */
	public void addArticle(JSONObject newArticle, int pos)
	{
		HubsArticle hub_article = new HubsArticle(newArticle, colorString, false, type);
        Boolean duplicate = false;

        if(hub_article.article_id != null) {
            for (int i = 0; i < articles.size(); i++) {
                if (articles.get(i).article_id != null && articles.get(i).article_id.contentEquals(hub_article.article_id)) {
                    Log.w(TAG, "No need to add, we already have article with id " + hub_article.article_id);
                    duplicate = true;
                    break;
                }
            }
        }

        if(duplicate== false){
            if(pos==-1){
                articles.add(hub_article);

            }else{
                articles.add(pos, hub_article);
            }
        }


	}

    /**
     * Reads an array of sections, each with an items array, and tags every parsed article with
     * this section's id. Articles are collected in a local list and appended only after all of
     * them parse, so a JSONException partway through leaves this.articles unchanged. No duplicate
     * check is made.
     */
    public void addArticlesWithRows(JSONArray cats) throws JSONException {

        ArrayList<HubsArticle> articles = new ArrayList<HubsArticle>();

        for(int j=0; j<cats.length(); j++) {

            //parse the child section
            JSONObject feedsObject = new JSONObject(cats.getString(j));
            JSONArray itemsInSection = feedsObject.getJSONArray("items");

            for (int i=0; i<itemsInSection.length(); i++){
                JSONObject obj =new JSONObject(itemsInSection.getString(i));
                HubsArticle newArticle = new HubsArticle(obj, colorString, false, type);
                newArticle.categoryId = cat_id;
                articles.add(newArticle);
            }

        }

        if(this.articles==null)
            this.articles = new ArrayList<HubsArticle>();

        //Add the additional article to the  list of articles
        this.articles.addAll(articles);
    }

    /**
     * Same all-or-nothing append for a flat array of articles, the shape getMoreArticles receives;
     * it relies on the list the constructor creates.
     */
    private void addArticlesWithArray(JSONArray cats) throws JSONException {

        ArrayList<HubsArticle> hubsArticles = new ArrayList<>();

        for(int j=0; j<cats.length(); j++) {
            JSONObject obj =new JSONObject(cats.getString(j));
            HubsArticle newArticle = new HubsArticle(obj, colorString, false, type);
            newArticle.categoryId = cat_id;

                hubsArticles.add(newArticle);
        }

        //Add the additional article to the  list of articles
        this.articles.addAll(hubsArticles);
    }

	/**
	 * Fetches the page after the last article held, identified by its id, and appends it through
	 * addArticlesWithArray. Returns an empty string on success and also when the list is empty,
	 * since no request is made without a last id. Otherwise returns a status code, "No connection"
	 * or the exception text.
	 */
	public String getMoreArticles(){

		HttpURLConnection urlConnection = null;
        URL url = null;
        String result = "";
        InputStream in;
        BufferedReader reader;

        HubsArticle lastArticle =null;

        try{
            if(articles.size()>0)
                lastArticle = articles.get(articles.size()-1);
        }catch(Exception e)
        {
            lastArticle = null;
            Log.e(TAG, "Error getting last article: " + e);
        }

        if(lastArticle!=null){
            Log.d(TAG,"ADDING: last article: "+lastArticle.article_id);
        }else{
            Log.d(TAG,"Cannot get last article, not loading");
            return "";
        }


		String timeStamp = "&"+Utils.getTimeStamp();

		// The URL uses the app-wide AppDetails.hubId rather than this instance's hubId field, and
		// asks for NUM_TO_LOAD items.
		String GET_TEXT_URL = AppDetails.hubsEndpoint();
        GET_TEXT_URL+=AppDetails.hubId+"/sections/";
		GET_TEXT_URL+=cat_id;
		GET_TEXT_URL+="/items?last_id="+((lastArticle!=null)?lastArticle.article_id:"00");
		GET_TEXT_URL+="&appkey="+AppDetails.appkey+timeStamp+"&items_count="+NUM_TO_LOAD;


		try {
			try {
				url = new URL(GET_TEXT_URL);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			try {
				urlConnection = (url!=null)?(HttpURLConnection) url.openConnection():null;
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(urlConnection==null){
				return "No connection";
			}

            urlConnection.setRequestProperty("User-Agent", "3dissue-apps-android");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Cache-Control", "no-cache");
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			
			urlConnection.connect();

            int serverResponseCode = urlConnection.getResponseCode();

           // Statuses 403, 503 and 504 each show a toast through the app context and return the
           // code as a string without touching the list.
           if(serverResponseCode==403){
                Toast.makeText(AppDetails.appContext, R.string.content_server_error, Toast.LENGTH_LONG).show();
                Log.e(TAG, "Server Response 403");
                return "403";
            }else if(serverResponseCode==503){
               Toast.makeText(AppDetails.appContext, R.string.server_maintenance, Toast.LENGTH_LONG).show();
               Log.e(TAG, "Server Response 503");
               return "503";
            }else if(serverResponseCode==504){
               Toast.makeText(AppDetails.appContext, R.string.server_unavailable, Toast.LENGTH_LONG).show();
               Log.e(TAG, "Server Response 504");
               return "504";
            }

				// Any other status goes on to read the body. HttpURLConnection throws from
				// getInputStream for error statuses, so those end in the catch and return the
				// exception text.
				StringBuilder sb = new StringBuilder();
				in = urlConnection.getInputStream();
				reader =  new BufferedReader(new InputStreamReader(in));
				String line = "";
				
				while( (line = reader.readLine()) != null)
				         sb.append(line);
				result = sb.toString();


            // A parse failure here also lands in the catch, and the list stays unchanged because
            // addArticlesWithArray appends only after the whole array parses.
            addArticlesWithArray(new JSONArray(result));
            return "";

		} catch (Exception e) {
			Log.e(TAG,"Problem. Json did not load: "+e);
            result = e.toString();
		}
		
        
		return result;
	}

    /**
     * Only writes a debug log entry.
     */
    private void deQueue(){
        Log.d(TAG, "deQueued");
    }

    @Override
    public String getType(){
        return type;
    }

}
