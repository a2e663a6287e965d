/*
 * Shows one hub article's video in an embedded web view above a scrollable grid of the category's
 * other videos, with a floating back button on top. A caller first passes an article and its
 * category to loadVideo, which stores the video id, video type, title, author, date and a list of
 * the category's articles. The views are then built in onCreateView and onViewCreated, and
 * onActivityCreated calls playVideo to load the player page from that stored state.
 * playVideoFromList switches to another article from the stored list along the same path. close
 * tears down the web view and sets closingWindow so that onPause no longer talks to it.
 */
package com.evrelio.pearson.fragments;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.adapters.HubsVideoListAdapter;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.helpers.Utils;
import com.evrelio.pearson.views.HTML5WebView;
import com.evrelio.pearson.views.NoncrashingGridLayoutManager;

import java.util.ArrayList;

public class HubsVideoFragment extends BaseFragment {
    private static final String TAG = HubsVideoFragment.class.getSimpleName();

    private RelativeLayout vidContainer;
    private HTML5WebView webView;

    /**
     * Fallback page, loaded as inline HTML when the article's content type is neither vimeo nor
     * youtube.
     */
    private final String unknownVideo = "<html><body>Video Type unknown</body></html>";

    /**
     * Player host pages; playVideo appends the video id as a query parameter to whichever one
     * matches videoType.
     */
    private final String youtubeUrl = "https://assets.example/app-resources/youtube.html";
    private final String vimeoUrl = "https://assets.example/app-resources/vimeo.html";


    private TextView videoTitle;
    private TextView authorName;
    private TextView videoDate;

    /**
     * vidId and videoType are always set together by videoSourceFromArticle and read by playVideo;
     * until an article is loaded they stay empty and unknown, so playVideo would show the fallback
     * page.
     */
    private String vidId = "";
    private int videoType = VIDEO_TYPE_UNKNOWN;

    private static final int VIDEO_TYPE_UNKNOWN = 0;
    private static final int VIDEO_TYPE_YOUTUBE = 1;
    private static final int VIDEO_TYPE_VIMEO = 2;

    private String title;
    private String author;
    private String date;

    private RecyclerView videoGridView;
    private FrameLayout floatButton;
    private ImageView floatButtonImage;

    private HubsCategory category;

    /**
     * The category's non-null articles, collected in loadVideo; playVideoFromList indexes into
     * this list and close empties it.
     */
    public ArrayList<HubsArticle> currentVideoArticleList = new ArrayList<>();

    /**
     * Set only by close, so onPause skips sending pauseVideo once the web view has been blanked
     * and released.
     */
    private Boolean closingWindow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.hubs_article_video_view, container, false);

        floatButton = (FrameLayout) view.findViewById(R.id.hubs_video_floating_button);
        floatButtonImage = (ImageView) view.findViewById(R.id.hubs_video_floating_button_image);
        // SRC_IN keeps only the icon's alpha shape and fills it with white.
        floatButtonImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        floatButton.bringToFront();
        floatButton.setVisibility(View.VISIBLE);

        webView = (HTML5WebView) view.findViewById(R.id.hubs_video_web_view);
        webView.setBackgroundColor(Color.WHITE);
        // These callbacks show or hide the floating button as the web view is touched, loads pages
        // or enters and leaves full screen.
        webView.setCallback(webViewCallback);

        vidContainer = (RelativeLayout) view.findViewById(R.id.web_vid_container);

        videoTitle = (TextView) view.findViewById(R.id.hubs_video_title_text);
        authorName = (TextView) view.findViewById(R.id.vid_author_text);
        videoDate = (TextView) view.findViewById(R.id.vid_date_text);

        if (AppDetails.isSideMenuEnabled()) {
            AppDetails.baseActivity.setSidePanelEnabled(true);
        } else {
            AppDetails.baseActivity.setSidePanelEnabled(false);
        }

        return view;
    }

    private void loadDefaultHtml() {
        webView.loadData(unknownVideo, "text/html", "utf-8");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG,"onActivityCreated, vidId:" + vidId);

        super.onActivityCreated(savedInstanceState);

        // The floating button acts as back navigation for the whole video screen.
        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDetails.baseActivity.onBackPressed();
            }
        });

        // Phones and 7-inch tablets get 16/12 sp text, larger tablets 22/14 sp; the same split
        // decides grid columns and video height.
        if(AppDetails.is7inchTablet || !AppDetails.isTablet){
            videoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            authorName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            videoDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }else{
            videoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            authorName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            videoDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        // Runs after all views are bound, using the state stored earlier by loadVideo.
        playVideo();

    }

    private void playVideo(){
        if (videoType == VIDEO_TYPE_VIMEO) {
            // For example, vidId "12345" gives vimeoUrl + "?videoId=12345".
            String url = vimeoUrl + "?videoId=" + vidId;
            webView.loadUrl(url);

        } else if (videoType == VIDEO_TYPE_YOUTUBE) {

            // The YouTube page also receives seek=false and time=0 as query parameters.
            String url = youtubeUrl + "?videoId=" + vidId + "&seek=false&time=0";

            Log.d(TAG, "YOUTUBE URL: "+url);

            webView.loadUrl(url);

        } else {

            loadDefaultHtml();
        }

        // The texts are set for every video type, so the fallback page still shows the article's
        // title, author and date.
        videoTitle.setText(title);
        authorName.setText(author);
        videoDate.setText(date);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        HubsVideoListAdapter hubsVideoListAdapter = new HubsVideoListAdapter();
        videoGridView = (RecyclerView) view.findViewById(R.id.hubs_video_list);

        // One column on phones and 7-inch tablets, two on larger tablets.
        if(AppDetails.is7inchTablet || !AppDetails.isTablet) {
            videoGridView.setAdapter(hubsVideoListAdapter);
            hubsVideoListAdapter.notifyDataSetChanged();

            final NoncrashingGridLayoutManager layoutManager = new NoncrashingGridLayoutManager(AppDetails.appContext, 1, GridLayoutManager.VERTICAL, false);
            videoGridView.setLayoutManager(layoutManager);

        } else {
            videoGridView.setAdapter(hubsVideoListAdapter);
            hubsVideoListAdapter.notifyDataSetChanged();

            final NoncrashingGridLayoutManager layoutManager = new NoncrashingGridLayoutManager(AppDetails.appContext, 2, GridLayoutManager.VERTICAL, false);
            videoGridView.setLayoutManager(layoutManager);
        }

        // On API 23 and up, every change in scroll offset shows the button; older versions show it
        // only when a drag begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoGridView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                    showButton();
                }
            });
        } else {
            videoGridView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int scrollState) {
                    super.onScrollStateChanged(view, scrollState);

                    if(scrollState == RecyclerView.SCROLL_STATE_DRAGGING){
                        showButton();
                    }
                }
            });
        }

        // The grid is measured with its layout-param width and height passed directly as measure
        // specs before the video area is sized.
        ViewGroup.LayoutParams params = videoGridView.getLayoutParams();
        videoGridView.measure(params.width, params.height);

        updateVideoLayout();
    }

    /**
     * Fills the parent in landscape; in portrait the container height is fixed at 200dp on phones
     * and 7-inch tablets or 400dp on larger tablets. The web view is then reloaded so the player
     * page lays out at the new size.
     */
    public void updateVideoLayout() {
        if (AppDetails.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            vidContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            if (AppDetails.is7inchTablet || !AppDetails.isTablet) {
                vidContainer.getLayoutParams().height = Utils.quickDpToPx(200);
            } else {
                vidContainer.getLayoutParams().height = Utils.quickDpToPx(400);
            }
        }
        webView.reload();
    }



    /**
     * The web view is blanked and dropped before the controller removes the view; closingWindow
     * then stops onPause from calling into it.
     */
    public void close(){
        destroyWebView();
        AppDetails.baseActivity.fragmentsController.removeVideoView();
        currentVideoArticleList.clear();
        closingWindow = true;
    }

    private void destroyWebView() {
        if (webView != null) {
            // Loading about:blank stops the running player before history and cache are cleared;
            // nulling the field lets the null checks elsewhere see it is gone.
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.clearCache(true);
            webView.freeMemory();
            webView = null;
        }
    }


    /**
     * Only stores state; nothing is played here, the video starts when playVideo runs from
     * onActivityCreated.
     */
    public void loadVideo(HubsArticle article, HubsCategory category){
        this.category = category;

        videoSourceFromArticle(article);
        if( currentVideoArticleList != null && currentVideoArticleList.size() > 0) {
            // removeAll with the list itself as argument empties it.
            currentVideoArticleList.removeAll(currentVideoArticleList);
        }

        if(this.category != null) {
            // Null articles are skipped, so list positions can differ from category indices: with
            // numArticles 3 and index 1 null, the list is [a0, a2] and position 1 is a2.
            for (int i = 0; i < this.category.numArticles; i++) {
                if (this.category.getArticle(i) != null) {
                    currentVideoArticleList.add(this.category.getArticle(i));
                }
            }
        }

        this.title = article.title;
        this.author = article.authorName;
        this.date = article.getDate();
    }

    /**
     * appPosition indexes currentVideoArticleList, not the category; an out-of-range position
     * makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public void playVideoFromList(int appPosition){
        HubsArticle article = currentVideoArticleList.get(appPosition);

        videoSourceFromArticle(article);
        webView.loadUrl(null);

        this.title = article.title;
        this.author = article.authorName;
        this.date = article.getDate();

        playVideo();
    }


    protected void videoSourceFromArticle(HubsArticle article){
        this.vidId = article.videoId;

        if(article.contentType.equalsIgnoreCase("vimeo")){
            this.videoType = VIDEO_TYPE_VIMEO;

            if(this.vidId.contains("http")) {
                try {
                    Uri url = Uri.parse(this.vidId);
                    this.vidId = url.getLastPathSegment();

                } catch (Exception ex) {
                    Log.w(TAG, "Problem extracting vimeo video id from uri");
                }
            }
        } else if(article.contentType.equalsIgnoreCase("youtube")){
            this.videoType = VIDEO_TYPE_YOUTUBE;
        } else {
            this.videoType = VIDEO_TYPE_UNKNOWN;
        }
    }

    /**
     * The button appears on touch, on page-load start and when full screen closes; it is hidden
     * when a page finishes loading or full screen opens.
     */
    private final HTML5WebView.HTML5WebViewCallback webViewCallback = new HTML5WebView.HTML5WebViewCallback(){
        @Override
        public void onTouch() {
            showButton();
        }

        @Override
        public void onCustomViewClosed() {
            showButton();
        }

        @Override
        public void onCustomViewOpened() {
            hideButton();
        }

        @Override
        public void pageLoadStarted() {
            showButton();
        }

        @Override
        public void pageLoaded() {
            hideButton();
        }
    };

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        if(!closingWindow) {
            if (webView != null) {
                // Calls a pauseVideo() function in the loaded player page.
                webView.loadUrl("javascript:pauseVideo()");
            }
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        if(videoGridView != null) {
            // Every resume scrolls the grid back to its first item.
            videoGridView.scrollToPosition(0);
        }
    }

    /**
     * Acts only while the button is hidden, so repeated touches during the visible period don't
     * queue extra hides. Each time it is shown, one hide is posted to the main looper 2000 ms
     * later, and the web view callbacks may hide it earlier.
     */
    private void showButton(){
        if(floatButton.getVisibility() != View.VISIBLE) {
            floatButton.bringToFront();
            floatButton.setVisibility(View.VISIBLE);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideButton();
                }
            }, 2000);
        }
    }

    private void hideButton(){
        // INVISIBLE keeps the button's layout space.
        floatButton.setVisibility(View.INVISIBLE);
    }
}
