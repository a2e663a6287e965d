/*
 * Hosts a full-screen flipbook reader. It loads a publication description through BookInfo and
 * shows a themed preloader while BookInfo reports progress through its delegate callbacks, then
 * sizes a FlipbookPageRecycler inside a zoom layout and reveals it. The activity is itself the
 * data provider and delegate for the pager, thumbnails, feature panels, audio and video players,
 * clipping tool and hub lists, so most user actions come back into goToPage, setPageWithIndex or a
 * dialog fragment. Shared state includes the BookInfo instance, the auto flip timer and pause
 * flag, the audio playback flags and a static login-lock flag. BookInfo survives recreation in a
 * retained FlipbookSaveStateFragment; the current page goes into the saved bundle and, on stop,
 * into shared preferences.
 */
package com.evrelio.nativeapp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDelegate;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.FlipbookQuickStateData;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.SearchProvider;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsMenu;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteArticle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteCategory;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.dialogs.CommentDialog;
import com.evrelio.nativeapp.tdiflipbook.dialogs.LoginDialog;
import com.evrelio.nativeapp.tdiflipbook.features.featurebar.FeaturePanel;
import com.evrelio.nativeapp.tdiflipbook.features.panels.bookmarks.BookmarkDelegate;
import com.evrelio.nativeapp.tdiflipbook.features.panels.bookmarks.BookmarkFragment;
import com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool.ClippingDialog;
import com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool.ClippingToolView;
import com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool.ClippingToolViewDelegate;
import com.evrelio.nativeapp.tdiflipbook.features.panels.contents.ContentsDialog;
import com.evrelio.nativeapp.tdiflipbook.features.panels.search.SearchFragment;
import com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails.Thumbnail;
import com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails.ThumbnailFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.AdvertDialogFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.AnimationFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.BannerView;
import com.evrelio.nativeapp.tdiflipbook.fragments.FlipbookHubFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.ImageGalleryDialogFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.InfoDialogFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.VideoPlayerFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.WebPageDialogFragment;
import com.evrelio.nativeapp.tdiflipbook.tasks.LoginVerificationTask;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookSaveStateFragment;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.evrelio.nativeapp.tdiflipbook.views.AudioPlayerView;
import com.evrelio.nativeapp.tdiflipbook.views.VideoPlayerView;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookDataProvider;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookPageRecycler;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookRecyclerDelegate;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.BetterZoomLayout;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.ZoomLayout;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageFrame;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageInteractiveGridDelegate;
import com.evrelio.nativeapp.tdiflipbook.views.thumbnailPager.FlipbookThumbnailsRecycler;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every listed interface is implemented on the activity itself, so callbacks from the pager,
 * thumbnails, panels, players and BookInfo all read and write the same fields declared below.
 */
public class FlipbookActivity extends FragmentActivity implements WebLinkHandler
        , VideoPlayerView.VideoPlayerDelegate
        , PageInteractiveGridDelegate
        , WebPageDialogFragment.WebFragmentInterface
        , FlipbookDataProvider
        , FlipbookRecyclerDelegate
        , ThumbnailFragment.OnThumbnailSelectedListener
        , SearchFragment.SearchFragmentListener
        , FlipbookHubFragment.OnListFragmentInteractionListener
        , ClippingToolViewDelegate
        , AudioPlayerView.AudioPlayerEventListener
        , BookInfoDelegate
        , BookmarkDelegate
        , FlipbookThumbnailsRecycler.FlipbookThumbnailsRecyclerCallback
        , ContentsDialog.ContentsMenuCallback
        , BookInfoProvider {


    //Flag to let ui know if we are coming back from configuration change or if is new activity
    private boolean configurationChanged = true;
    //Flag to let ui know that pager has just been sized
    private boolean pagerSizeChanged = false;

    /**
     * Built with this activity and trashed in onDestroy. Web panels are delegated to it, and
     * processAudioBookEventWithSourcePage reads isTrashed() so that a page turn can still proceed
     * while the audio-playing flag is set.
     */
    private final FlipbookActivityHelper activityHelper = new FlipbookActivityHelper(this);

    //Views
    private BetterZoomLayout viewPagerWrapper;
    /**
     * Set in getViewsFromLayout and used by nearly every callback without a null check, so those
     * callbacks assume the layout was found.
     */
    private FlipbookPageRecycler viewPager;
    private TextView pageCounter;

    private BookInfo bookInfo;

    /**
     * Compared with the incoming path before Picasso reloads either background image view.
     */
    private String lastBackgroundImagePath = "";

    /**
     * Static, so it is shared by every instance in the process. onCreate sets it to true only when
     * a saved bundle exists, and it is otherwise only written to the log.
     */
    private static Boolean resumeCheck;
    /**
     * Boxed Boolean that stays null until onResume (with no BookInfo yet) or a restored bundle
     * sets it. onSaveInstanceState writes it only when it is non-null.
     */
    private Boolean autoFlipPaused;
    private final String TAG = "FullscreenViewActivity";

    private FirebaseAnalytics analytics;

    /**
     * Holds the last bitmap from the clipping dialog until the storage permission result arrives;
     * tempBitmapForSharing chooses between saving it and sharing it.
     */
    private Bitmap tempBitmap;
    private boolean tempBitmapForSharing;

    private ImageButton closeButton;

    //Feature panel
    private FeaturePanel featurePanel;
    /**
     * The view that slides up and down when the feature panel opens or closes; featurePanel is the
     * content inside it.
     */
    private RelativeLayout featurePanelHolder;
    private FlipbookActivityPanelHelper panelHelper;
    private FrameLayout featurePanelButton;
    /**
     * Both panel flags start true in getViewsFromLayout because the panels are laid out open;
     * animateFlipbookIntoView closes them once the book is shown.
     */
    private boolean isFeaturePanelOpen;
    private boolean isThumbnailsPanelOpen;

    private BannerView bannerImage;

    /**
     * Becomes true the first time setPagerFrame manages to size the pager. After that, size
     * changes only recentre the pager.
     */
    private boolean pagerFrameSet;

    /**
     * A page index to open once the book is shown; -1 means none, and animateFlipbookIntoView then
     * uses index 0.
     */
    private int resumetoPage = -1;
    private FlipbookBroadcastReciever reciever;

    private RelativeLayout preloaderContainer;
    private ProgressBar preloaderSpinner;
    private TextView preloaderText;
    private ImageView preloaderImage;
    /**
     * Re-created on each autoFlip call; cancelled on pause, when a feature panel pauses auto flip,
     * and before each reschedule.
     */
    private Timer autoFlipTimer;
    /**
     * Schedules the timed login lock for LOGIN_TIME books; cancelled in onDestroy and before it is
     * rescheduled.
     */
    private Timer loginTimer;
    private LoginDialog loginDialog;

    private ImageView introImageView;
    private FlipbookThumbnailsRecycler thumbnailsRecycler;
    private RelativeLayout thumbnailsHolder;
    private FrameLayout thumbnailsButton;
    /**
     * Feature panel background and icon colours, copied from BookInfo when preloading finishes,
     * and used to tint panel buttons and backgrounds.
     */
    public int ftCol;
    public int arrowColor;
    private RelativeLayout fullScreenContainer;
    private RelativeLayout popUpPanel;
    private CardView audioPanel;

    /**
     * True from audioPlayerDidStartPlaying until the player ends. While true,
     * shouldAudioPlayerStartPlaying refuses other players and page-turn timers.
     */
    private boolean audioCurrentlyPlaying;
    public boolean audioPopUpOpen;

    /**
     * Set just before openAudioPanel calls play(), so that player's own start check passes even
     * when another flag would block it.
     */
    private boolean preparingAudioPlayback;
    private Handler pageTurnHandler;
    /**
     * True while a postDelayed page-turn timer is pending; it blocks both new audio and audio-book
     * page moves.
     */
    private boolean pageDelayTimerRunning;
    /**
     * Created lazily on the first idle callback and reused. It fades the page counter out 1000 ms
     * after the pager stops moving.
     */
    private ObjectAnimator pageCounterAnimOut;

    public boolean loginPanelOpen;
    /**
     * Static so it survives activity recreation. onResume re-locks when it is set, and onStop
     * clears it unless the stop is part of a configuration change.
     */
    private static boolean shouldBeLoginLocked = false;

    private AudioPlayerView currentAudio;
    private View.OnClickListener closeAudioClickListener;
    private Button resetZoom;
    private RelativeLayout popupContainer;

    /**
     * Updated by pagerMoving and pagerIsIdle; pagerIsIdle reads it before starting the fade-out.
     */
    private boolean pagerIdle;

    @Override
    public RelativeLayout getFullScreenContainer() {
        return fullScreenContainer;
    }

    /**
     * Builds the per-flipbook cache folder as the flipbook files directory, a "/",
     * FlipbookUtils.md5 of the flipbook string, and a trailing "/". The folder is created when
     * missing, and null is returned if mkdirs fails, so callers must handle a null path.
     */
    public static String getFilesDirectoryForFlipbook(String flipbook, Context context) {


        String folder = FlipbookUtils.getFlipbookFilesDir(context) + "/" + FlipbookUtils.md5(flipbook) + "/";

        File dir = new File(folder);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                folder = null;
            }
        }
        return folder;
    }


    public void closeFlipbook() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The receiver is created in onStart and unregistered in onPause, so each resume
            // registers the current instance for connectivity broadcasts.
            if(reciever != null) {
                registerReceiver(reciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Problem registering receiver", e);
        }



        try {
            // A BookInfo restored from the save-state fragment may still hold the delegate of the
            // destroyed activity, so it is re-pointed here.
            if(bookInfo != null) {
                bookInfo.setDelegate(this);
            }

            // First load: the bookinfoUrl extra is preferred and the flipbook extra is the
            // fallback. With neither present, nothing loads and the preloader stays on screen.
            if (bookInfo == null ) {
                autoFlipPaused = false;
                Intent intent = getIntent();
                String flipbook = intent.getStringExtra("flipbook");
                String newBookinfoUrl = intent.getStringExtra("bookinfoUrl");

                if(newBookinfoUrl == null){
                    newBookinfoUrl = flipbook;
                }

                if (newBookinfoUrl != null) {

                    // Point the url at the bookinfo json file unless it already names a bookinfo file.
                    if (!newBookinfoUrl.contains("bookinfo.xml") && !newBookinfoUrl.contains("bookinfo.json")) {
                        newBookinfoUrl = newBookinfoUrl + "files/data/bookinfo.json";
                    }

                    try {
                        // The cache folder comes from BookInfo's own helper and is keyed by the
                        // flipbook extra, not by the derived URL.
                        bookInfo = new BookInfo(newBookinfoUrl, BookInfo.getFilesDirectoryForFlipbook(flipbook, this), true);
                    } catch (Exception e) {
                        // A constructor failure shows a non-cancelable dialog whose only button
                        // finishes the activity; a message is supplied when the exception has
                        // none.
                        String errorMessage = e.getMessage();
                        if( errorMessage == null){
                            errorMessage = "The publication could not be opened. Please contact the publisher for further information";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(errorMessage).setTitle("Sorry");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FlipbookActivity.this.finish();
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } finally {
                        // Loading starts only when the constructor succeeded, so a failure leaves
                        // bookInfo null and shows only the dialog.
                        if(bookInfo != null) {
                            bookInfo.startLoadingWithDelegate(this);
                        }
                    }


                }

            } else {
                // configurationChanged starts true for each new instance and is cleared in
                // onPause. This branch therefore runs once, on the first resume of a recreated
                // activity whose restored BookInfo is already ready, and replays the setup that
                // the callbacks performed for the earlier instance.
                if(bookInfo.readyToView() && configurationChanged){
                    setPagerFrame("Configuration change.");

                    //Load the background image again from its local file
                    String imagePath = bookInfo.getBackgroundImagePath();

                    if (imagePath != null && new File(imagePath).exists()) {
                        bookinfoRetrievedBackgroundImageWithLocalPath(imagePath, bookInfo);
                    }

                    // Calling the preload-finished callback directly re-applies theme colours,
                    // panels, banners, close button, login timer and pager data, then animates the
                    // book into view again.
                    BookinfoFinishedPreloadingPages(bookInfo.getPreCacheAmount(), bookInfo);

                    setIntroImage(bookInfo);


                    autoFlip(false);

                    if (!bookInfo.isFeaturesEnabled()) {
                        featurePanel.setVisibility(View.GONE);
                        featurePanelHolder.setVisibility(View.GONE);
                        featurePanelButton.setVisibility(View.GONE);
                    }
                }
            }

            // Re-shows the login lock after recreation when the earlier instance was locked.
            if(FlipbookActivity.shouldBeLoginLocked){
                lockForLogin();
            }



            // A zoom level above 1 left over from before the pause is reset so the reader resumes
            // at full view.
            if(viewPagerWrapper != null
                    && bookInfo != null
                    && bookInfo.readyToView()
                    && viewPagerWrapper.getCurrentZoomLevel() > 1
                    ){
                viewPagerWrapper.resetZoom();
            }
        } catch (NullPointerException e) {
            Log.e("TAG", "Null pointer on resume", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Shows the intro image only in landscape, when presentation view is off and covers are not
     * centred; otherwise it hides the image. When introImageEnabled is false, or either argument
     * or the view is null, visibility is left as it is.
     */
    private void setIntroImage(BookInfo bookInfo) {
        try{
            if (bookInfo != null && introImageView != null && bookInfo.introImageEnabled) {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && !bookInfo.isPresentationViewEnabled()
                        && bookInfo.centerCovers == false
                        ){

                    introImageView.setVisibility(View.VISIBLE);
                    FlipbookUtils.getPicasso()
                            .load(new File(bookInfo.getIntroImagePath()))
                            .into(introImageView);

                }else{
                    introImageView.setVisibility(View.GONE);
                }

            }
        }catch (NullPointerException error){
            Log.e(TAG, error.toString());
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen is set before setContentView so the layout is inflated without the status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "Flipbook Screen", null);

        // A non-null bundle means the system recreated this activity. The page and auto flip state
        // come from the bundle, and the intent extras are ignored.
        resumeCheck = false;
        if (savedInstanceState != null) {

            resumeCheck = true;
            // Bundle.getInt returns 0 when "lastPage" is missing, which happens when the book was
            // not ready at save time, so the book then reopens at index 0.
            resumetoPage = savedInstanceState.getInt("lastPage");
            autoFlipPaused = savedInstanceState.getBoolean("autoFlipPaused");


        } else {
            resumetoPage = -1;


            Intent intent = getIntent();


            // A launch from the "recent" shortcut reports shortcut use on API 25 and later and
            // reopens the page stored by onStop.
            boolean isRecentLaunch = intent.getBooleanExtra("recentLaunch", false);
            if (isRecentLaunch) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                    if (shortcutManager != null) {
                        shortcutManager.reportShortcutUsed("recent");
                    }
                }


                try {
                    SharedPreferences prefs = getSharedPreferences("flipbooks", Context.MODE_PRIVATE);

                    int page = prefs.getInt("lastIssuePage", 1);

                    // onStop stores a 1-based page number, so a stored 7 resumes at index 6. The
                    // stored fallback 0 gives -1, which animateFlipbookIntoView treats as index 0.
                    resumetoPage = page - 1;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to get last page", e);
                }

            } else if (intent.hasExtra("page")) {
                int page = intent.getIntExtra("page", -1);
                resumetoPage = page;
            }
        }

        closeAudioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipbookActivity.this.closeAudioPanel();
            }
        };


        Log.i(TAG, "Page to resume to: " + resumetoPage);
        setContentView(R.layout.activity_fullscreen_view);

        // Enable hardware acceleration for the window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);


        FragmentManager fm = getSupportFragmentManager();
        // The retained fragment hands back the BookInfo saved by onSaveInstanceState. popBookInfo
        // is used, so the fragment does not keep holding it.
        FlipbookSaveStateFragment stateSaver = FlipbookSaveStateFragment.getInstance(fm);


        bookInfo = stateSaver.popBookInfo();
        if (bookInfo != null) {
            bookInfo.setDelegate(this);
        }


        // All listener wiring and theming depend on the views having been found; on failure only
        // an error is logged and the activity stays blank.
        if (getViewsFromLayout() == true) {

            viewPagerWrapper.requestLayout();
            viewPager.requestLayout();

            featurePanelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFeaturePanelOpen) {
                        closeFeaturePanel();
                    } else {
                        openFeaturePanel();
                    }
                }
            });


            thumbnailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isThumbnailsPanelOpen){
                        closeThumbnailsPanel();
                    } else{
                        openThumbnailsPanel();
                    }
                }
            });

            resetZoom.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    viewPagerWrapper.resetZoom();
                    v.setVisibility(View.INVISIBLE);
                }
            });

            // Three cases follow. A ready BookInfo skips the preloader. A BookInfo still loading
            // gets the preloader themed from its colours. With no BookInfo at all, colours cached
            // from an earlier open are applied while onResume starts a fresh load.
            if (bookInfo != null && bookInfo.readyToView()) {

                fullScreenContainer.setBackgroundColor(bookInfo.getBackgroundColor());
                preloaderContainer.setVisibility(View.GONE);

                if (bookInfo.isFeaturesEnabled()) {
                    featurePanel.setEnabledFeatures(bookInfo.getEnabledFeatures());
                } else {
                    featurePanelHolder.setVisibility(View.GONE);
                }

                setIntroImage(bookInfo);

                if (pageCounter != null && bookInfo.getSkinTheme() == BookInfo.SkinTheme.LIGHT_THEME) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pageCounter.setBackground(getResources().getDrawable(R.drawable.circle_white, null));
                    } else {
                        pageCounter.setBackground(getResources().getDrawable(R.drawable.circle_white));
                    }
                    pageCounter.setTextColor(Color.BLACK);
                }

                if (pageCounter != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_enabled}, // enabled
                    };

                    int[] colors = new int[]{
                            bookInfo.getFeaturePanelBackgroundColor(),
                    };

                    ColorStateList myList = new ColorStateList(states, colors);
                    pageCounter.setBackgroundTintList(myList);
                    pageCounter.setTextColor(bookInfo.getFeaturePanelIconColor());
                }

            } else if (bookInfo != null) {
                bookInfo.setDelegate(this);
                preloaderContainer.setBackgroundColor(bookInfo.getBackgroundColor());
                fullScreenContainer.setBackgroundColor(bookInfo.getBackgroundColor());
                preloaderImage.setImageURI(Uri.parse("file://" + bookInfo.getPreloaderImagePath()));
                preloaderText.setText(R.string.LOADING);
                preloaderText.setTextColor(bookInfo.getPreLoaderColor());

                // MULTIPLY tints the spinner's indeterminate drawable with the preloader colour.
                preloaderSpinner.getIndeterminateDrawable().setColorFilter(bookInfo.getPreLoaderColor(), android.graphics.PorterDuff.Mode.MULTIPLY);

                if(bookInfo.bottomNavigationEnabled == false) {
                    thumbnailsHolder.setVisibility(View.INVISIBLE);
                }

            }else{
                loadQuickStateData();
            }

            setIntroImage(bookInfo);
        } else {
            Log.e(TAG, "Something went horribly wrong in onCreate");
        }


    }


    /**
     * Applies preloader and background styling that an earlier session saved in the
     * "flipbookquickstate" preferences. The stored data is looked up by the flipbook extra; the
     * URL extras only decide whether a lookup happens. Without saved data nothing changes.
     */
    private void loadQuickStateData(){


        String flipbook = getIntent().getStringExtra("flipbook");
        String newBookinfoUrl = getIntent().getStringExtra("bookinfoUrl");

        if(newBookinfoUrl == null){
            newBookinfoUrl = flipbook;
        }

        if(newBookinfoUrl != null){
            SharedPreferences prefs = getSharedPreferences("flipbookquickstate", MODE_PRIVATE);
            FlipbookQuickStateData data = FlipbookQuickStateData.dataFromPreferencesForUrl(flipbook, prefs);

            if( data != null){
                preloaderContainer.setBackgroundColor(data.getBackgroundColor());
                fullScreenContainer.setBackgroundColor(data.getBackgroundColor());
                preloaderText.setText(R.string.LOADING);
                preloaderText.setTextColor(data.getPreloadColor());
                preloaderSpinner.getIndeterminateDrawable().
                        setColorFilter(data.getPreloadColor(), android.graphics.PorterDuff.Mode.MULTIPLY);

                Picasso.with(this).load(new File(data.getPreloaderImage()))
                        .noFade()
                        .into(preloaderImage);

                if( data.getBackgroundImage() != null){
                    // A null BookInfo is passed because none exists yet; the background callback
                    // does not use it.
                    bookinfoRetrievedBackgroundImageWithLocalPath(data.getBackgroundImage(), null);
                }
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    private boolean getViewsFromLayout() {
        boolean success = false;
        try {
            viewPager = (FlipbookPageRecycler) findViewById(R.id.pager);
            viewPagerWrapper = (BetterZoomLayout) findViewById(R.id.pagerwrapper);

            pageCounter = (TextView) findViewById(R.id.page_counter);

            // On smartphones in portrait the counter starts fully transparent and is faded in by
            // flipbookPagerDidDisplayPageWithIndex.
            boolean needsPageCounterAlpha = isDeviceSmartphone() && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);

            if(needsPageCounterAlpha) {
                pageCounter.setAlpha(0.0f);
                pageCounter.setVisibility(View.VISIBLE);
            }

            bannerImage = (BannerView) findViewById(R.id.bannerButton);
            this.isFeaturePanelOpen = true;
            isThumbnailsPanelOpen = true;
            featurePanel = (FeaturePanel) findViewById(R.id.featureHolder);
            featurePanelButton = (FrameLayout) findViewById(R.id.featureButton);
            featurePanelHolder = (RelativeLayout) findViewById(R.id.featurePanel);


            // The panel helper is built here with the current bookInfo, which is null on a first
            // launch; BookinfoDidFinishReadingXml hands it the loaded instance later.
            panelHelper = new FlipbookActivityPanelHelper(this, bookInfo, new FlipbookActivityPanelHelper.CallBack() {
                @Override
                public void pauseAutoFlip(BookInfo.Feature feature) {
                    // Opening any feature other than auto flip marks auto flip as paused when it
                    // is enabled. The timer is cancelled in every case.
                    if (bookInfo.autoFlipEnabled && feature != BookInfo.Feature.AUTO_FLIP ) {
                        autoFlipPaused = true;
                    }

                    if (autoFlipTimer != null) {
                        autoFlipTimer.cancel();
                    }
                }

                @Override
                public void resumeAutoFlip() {
                    // Acts as a toggle. When auto flip is not paused, it pauses and reports
                    // "Paused"; when paused, it clears the flag and restarts the timer through
                    // autoFlip(false).
                    if (!autoFlipPaused) {
                        Toast.makeText(FlipbookActivity.this, "Autoflip Paused", Toast.LENGTH_SHORT).show();
                        autoFlipPaused = true;
                        return;
                    }

                    Toast.makeText(FlipbookActivity.this, "Autoflip Resumed", Toast.LENGTH_SHORT).show();
                    autoFlipPaused = false;
                    autoFlip(false);
                }

                @Override
                public void openClippingTool() {
                    FlipbookActivity.this.openClippingTool();
                }

                @Override
                public PageCell[] visiblePageCells() {
                    return viewPager.getVisiblePageCells();
                }

                @Override
                public int getCurrentPage() {
                    return FlipbookActivity.this.getCurrentPage();
                }

                @Override
                public void openPanel(String panel) {
                    FlipbookActivity.this.showFeaturePopUpPanel(panel);
                }

                @Override
                public void closePanel() {
                        FlipbookActivity.this.closeFeaturePanel();

                }
            });
            featurePanel.setDelegate(panelHelper);



            introImageView = (ImageView) findViewById(R.id.introImage);


            thumbnailsRecycler = (FlipbookThumbnailsRecycler) findViewById(R.id.thumbnailsPager);
            thumbnailsHolder = (RelativeLayout) findViewById(R.id.thumbnailsHolder);
            thumbnailsButton = (FrameLayout) findViewById(R.id.thumbnailsButton);


            popUpPanel = (RelativeLayout) findViewById(R.id.popup_panel);
            popupContainer = (RelativeLayout) findViewById(R.id.popup_container);

            audioPanel = (CardView) findViewById(R.id.audio_panel);

            resetZoom = (Button) findViewById(R.id.zoomResetButton);

            fullScreenContainer = (RelativeLayout) findViewById(R.id.FullScreenContainer);

            preloaderContainer = (RelativeLayout) findViewById(R.id.splashContainer);
            preloaderSpinner = (ProgressBar) findViewById(R.id.preloaderSpinner);
            preloaderText = (TextView) findViewById(R.id.loadingText);
            preloaderImage = (ImageView) findViewById(R.id.preloaderImage);


            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to inflate all views from layout");
        }
        return success;
    }





    /**
     * Only ZoomLayout views receive gestures; every other view is refused.
     */
    @Override
    public boolean gesturesEnabled(View view) {
        if (view instanceof ZoomLayout) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hands the bookinfo to the retained state fragment and stores the current page and the
     * auto flip state in the bundle.
     *
     * @param savedInstanceState The bundle to store data in
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        FragmentManager fm = getSupportFragmentManager();
        FlipbookSaveStateFragment stateSaver = FlipbookSaveStateFragment.getInstance(fm);

        // Always save bookinfo
        stateSaver.saveBookInfo(bookInfo);

        // Save the current page
        if (bookInfo != null && bookInfo.readyToView()) {
            // positionOfCurrentPage is read only when the book is ready, because the pager has no
            // pages before that.
            savedInstanceState.putInt("lastPage", viewPager.positionOfCurrentPage());
        }


        if (autoFlipPaused != null)
            savedInstanceState.putBoolean("autoFlipPaused", autoFlipPaused);


        // Always call the superclass to persist other views
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Only reports the new orientation to Crashlytics and analytics; no layout or pager sizing
     * happens here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        Log.i(TAG, "--------------------------------Configuration Change-------------------------");

        boolean landscape = newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;


        Crashlytics.log("Configuration changed to " + (landscape ? "Landscape" : "Portrait"));
        Bundle bundle = new Bundle();
        bundle.putString("orientation", landscape ? "Landscape" : "Portrait");
        analytics.logEvent("orientation_change", bundle);
    }

    @Override
    public boolean isFinishing() {


        return super.isFinishing();
    }

    @Override
    public void onDestroy() {
        // Trashing the helper first means isTrashed() is already true during the rest of teardown.
        // The login timer is cancelled so its task cannot lock a destroyed activity.
        activityHelper.trash();
        if (loginTimer != null) {
            loginTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the next auto flip while the activity is not visible; onResume or the intro
        // animation restart it with autoFlip(false).
        if (autoFlipTimer != null) {
            autoFlipTimer.cancel();
            autoFlipTimer.purge();
        }


        closeFeaturePanel();


        // Clearing the flag limits onResume's restore branch to the first resume after creation.
        configurationChanged = false;

        if(reciever != null) {
            try {
                // Unregistering can throw if the receiver was never registered, for example when
                // registration failed in onResume, so the failure is only logged.
                unregisterReceiver(reciever);
            } catch (Exception e) {
                Log.w(TAG, "Problem unregistering network receiver", e);
            }
        }


    }

    @Override
    protected void onStop() {

        SharedPreferences prefs = getSharedPreferences("flipbooks", Context.MODE_PRIVATE);


        try {
            // Stores the 1-based page number from numberOfCurrentPage. If reading it throws, 0 is
            // stored instead.
            int page = getCurrentPage();
            prefs.edit().putInt("lastIssuePage", page).apply();
        } catch (Exception e) {
            prefs.edit().putInt("lastIssuePage", 0).apply();
            Log.e(TAG, "Failed to store lastIssuePage");
        }
        super.onStop();

        // On a real stop, as opposed to a rotation, the login lock is dropped and BookInfo's
        // background tasks are stopped; a rotation keeps both for the next instance.
        if (!isChangingConfigurations()) {
            shouldBeLoginLocked = false;
            if (bookInfo != null) {
                bookInfo.stopTasks();
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // A fresh receiver is built on every start; onResume registers it.
        reciever = new FlipbookBroadcastReciever();
        reciever.setNetworkCallback(new FlipbookBroadcastReciever.FlipbookConnectivityCallback() {
            @Override
            public void networkConnectionChanged(boolean online) {
                // Going offline during downloads shows a long toast that closes when tapped. Any
                // other change, including going offline with no downloads, reloads the pager data.
                if(!online && FlipbookActivity.this.bookInfo != null && FlipbookActivity.this.bookInfo.downloadsInProgress()){
                    @SuppressLint("ShowToast") final Toast t = Toast.makeText(FlipbookActivity.this, "Internet connection lost, some pages or media may not load correctly.",  Toast.LENGTH_LONG);
                    t.getView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            t.cancel();
                        }
                    });
                    t.show();
                }else{
                    FlipbookActivity.this.viewPager.reloadData();
                }
            }
        });

    }


    public void setPage(int page) {

        if (viewPager != null) {
            Page pageObj = bookInfo.getPage(page);
            viewPager.setPageWithIndex(pageObj.getPageNumber());
        }
    }

    /**
     * Same folder rule as the static helper above, using this activity as the context; null is
     * returned when the folder cannot be created.
     */
    @Override
    public String getFilesDirectoryForFlipbook(String flipbook) {
        String folder = FlipbookUtils.getFlipbookFilesDir(this) + "/" + FlipbookUtils.md5(flipbook) + "/";

        File dir = new File(folder);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                folder = null;
            }
        }
        return folder;
    }

    /**
     * The timer is scheduled only while auto flip is enabled and not paused. Each tick posts
     * autoFlip(true) back to the main thread, which advances one page and schedules the next tick.
     */
    public void autoFlip(Boolean autoFlip) {

        if (bookInfo == null) {
            return;
        }

        try {
            if (!autoFlipPaused && bookInfo.autoFlipEnabled) {
                // java.util.Timer runs its task on its own thread, so the page change is posted
                // through a main-looper handler.
                final Handler mainHandler = new Handler(this.getMainLooper());
                if (autoFlip) {
                    // getCurrentPage is 1-based and goToPage takes an index, so passing the number
                    // moves one page forward. At index 2 the number is 3, so goToPage(3) shows
                    // index 3. On the last page the number equals getNumPages, auto flip pauses
                    // and the next timer is not set.
                    if (getCurrentPage() >= bookInfo.getNumPages()) {
                        autoFlipPaused = true;
                    } else {
                        goToPage(getCurrentPage());
                    }
                }

                // Cancelling first keeps at most one pending tick, even when autoFlip is called
                // from several places.
                if (autoFlipTimer != null) {
                    autoFlipTimer.cancel();
                    autoFlipTimer.purge();
                }
                autoFlipTimer = new Timer();
                // The delay is autoFlipInterval seconds converted to milliseconds; an interval of
                // 5 fires after 5000 ms.
                autoFlipTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Runnable myRunnable = new Runnable() {
                            public void run() {
                                try {
                                    autoFlip(true);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }, bookInfo.autoFlipInterval * 1000);
            }
        } catch (NullPointerException e){
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Refreshes the preloader view fields from the layout before showing the reading-data status.
     */
    @Override
    public void BookinfoDidStartReadingXml(BookInfo bookInfo) {
        preloaderSpinner = (ProgressBar) findViewById(R.id.preloaderSpinner);
        preloaderText = (TextView) findViewById(R.id.loadingText);
        preloaderContainer = (RelativeLayout) findViewById(R.id.splashContainer);
        preloaderImage = (ImageView) findViewById(R.id.preloaderImage);

        preloaderText.setText(R.string.READING_DATA);
    }

    /**
     * Loads the same file into the reader background and the splash background. Each view is
     * reloaded only when it has no drawable yet or the path differs from lastBackgroundImagePath.
     * bookInfo may be null when called from cached quick-state data.
     */
    @Override
    public void bookinfoRetrievedBackgroundImageWithLocalPath(@NonNull String localPath, @Nullable BookInfo bookInfo) {
        AppCompatImageView imageView = (AppCompatImageView) findViewById(R.id.flipbookBackgroundImageView);
        if (imageView.getDrawable() == null || !localPath.equals(this.lastBackgroundImagePath)) {
            Picasso.with(this).load(new File(localPath)).fit().into(imageView);
        }


        AppCompatImageView imageView2 = (AppCompatImageView) findViewById(R.id.flipbookSplashBackgroundImageView);
        if (imageView2.getDrawable() == null || !localPath.equals(this.lastBackgroundImagePath)) {
            Picasso.with(this).load(new File(localPath)).fit().into(imageView2);
        }


    }

    @Override
    public void BookinfoRetrievedBackgroundColor(int backgroundColor, BookInfo bookInfo) {

        preloaderContainer.setBackgroundColor(backgroundColor);
        fullScreenContainer.setBackgroundColor(backgroundColor);
    }

    @Override
    public void BookinfoRetrievedPreloaderImageWithLocalPath(String localPath, BookInfo bookInfo) {
        preloaderImage.setImageURI(Uri.parse("file://" + localPath));
        preloaderText.setText(R.string.READING_CONTENT);
    }

    @Override
    public void BookinfoRetrievedPreloaderTextColor(int color, BookInfo bookInfo) {
        preloaderText.setTextColor(color);
        preloaderSpinner.getIndeterminateDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void BookinfoFinishedPreloadingPages(int level, final BookInfo bookInfo) {
        // new Handler() binds to the looper of the thread delivering this callback; the login
        // timer posts its lock through it.
        final Handler handler = new Handler();

        ftCol = bookInfo.getFeaturePanelBackgroundColor();
        arrowColor = bookInfo.getFeaturePanelIconColor();

        // Theme selection follows the book's skin: DARK_THEME gives DarkAppTheme and anything else
        // LightAppTheme.
        this.setTheme(bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME ? R.style.DarkAppTheme : R.style.LightAppTheme);

        setIntroImage(bookInfo);

        if (bookInfo.isFeaturesEnabled()) {
            featurePanel.setEnabledFeatures(bookInfo.getEnabledFeatures());
            // A colour of 0 leaves the default panel colours in place.
            if( ftCol != 0 ){
                Drawable background = featurePanelButton.getBackground();
                // Only GradientDrawable and ColorDrawable backgrounds are supported; any other
                // drawable type fails the ColorDrawable cast.
                if (background.getClass() == GradientDrawable.class) {
                    ((GradientDrawable) background).setColor(ftCol);
                } else {
                    ((ColorDrawable) background).setColor(ftCol);
                }
                background = featurePanel.getBackground();
                if (background.getClass() == GradientDrawable.class) {
                    ((GradientDrawable) background).setColor(ftCol);
                } else {
                    ((ColorDrawable) background).setColor(ftCol);
                }
            }
        } else {
            featurePanelHolder.setVisibility(View.GONE);
        }
        // Ensure the features panel is hidden away.
        if (!bookInfo.isFeaturesEnabled()) {
            featurePanel.setVisibility(View.GONE);
            featurePanelHolder.setVisibility(View.GONE);
            featurePanelButton.setVisibility(View.GONE);
        }

        // Banners appear only when enabled and at least one banner exists; the list is copied into
        // an array for BannerView.
        if (bookInfo.isBannersEnabled() && bookInfo.banners != null && bookInfo.banners.size() > 0) {
            bannerImage.setVisibility(View.VISIBLE);
            bannerImage.initBanners(bookInfo.banners.toArray(new BannerItem[bookInfo.banners.size()]), bookInfo.getBannerInterval());
        } else {
            bannerImage.setVisibility(View.GONE);
        }



        // The thumbnail strip and its button are tinted with ftCol without the zero check used for
        // the feature panel.
        Drawable background = thumbnailsRecycler.getBackground();
        if (background.getClass() == GradientDrawable.class) {
            ((GradientDrawable) background).setColor(ftCol);
        } else {
            ((ColorDrawable) background).setColor(ftCol);
        }

        background = thumbnailsButton.getBackground();
        if (background.getClass() == GradientDrawable.class) {
            ((GradientDrawable) background).setColor(ftCol);
        } else {
            ((ColorDrawable) background).setColor(ftCol);
        }




        // INVISIBLE keeps the thumbnails area in the layout while hiding it.
        if(bookInfo.bottomNavigationEnabled == false){
            thumbnailsHolder.setVisibility(View.INVISIBLE);
        }

        closeButton = (ImageButton) findViewById(R.id.flipbookClose);



        // On API 21 and later, the last two tints from the feature panel colours are the ones that
        // remain. Below API 21 the close button is hidden.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            boolean isLightTheme = (bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME);


            closeButton.setImageTintList(ColorStateList.valueOf(isLightTheme ?
                    Color.WHITE : Color.BLACK));

            ColorStateList stateList = ColorStateList.valueOf(!isLightTheme ? Color.WHITE : Color.BLACK);
            closeButton.setBackgroundTintList(stateList);
            closeButton.setImageTintList(ColorStateList.valueOf(bookInfo.getFeaturePanelIconColor()));
            ColorStateList myList = ColorStateList.valueOf(bookInfo.getFeaturePanelBackgroundColor());
            closeButton.setBackgroundTintList(myList);
        }else{
            closeButton.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFlipbook();
            }
        });


        // A LOGIN_TIME book locks after getUserLoginTimeoutSeconds; 30 seconds gives a 30000 ms
        // delay. A pending timer from an earlier call is cancelled first.
        if (!bookInfo.isUserAuthenticated()) {

            if (bookInfo.isUserLoginEnabled() && bookInfo.getUserLoginType() == BookInfo.UserLoginType.LOGIN_TIME) {

                long delay = bookInfo.getUserLoginTimeoutSeconds() * 1000;

                if (loginTimer != null) {
                    loginTimer.cancel();
                }
                loginTimer = new Timer();
                loginTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The lock runs on the handler's thread rather than the Timer thread.
                        // timerLocked records that this lock came from the timer.
                        handler.post(new Runnable() {
                            public void run() {
                                lockForLogin();
                                bookInfo.timerLocked = true;
                            }
                        });
                    }
                }, delay);
            }
        }


        // The frame may not be set here if the pager has no measured size yet; pagerSizeChanged
        // and the animation end retry it.
        setPagerFrame("Bookinfo ready.");


        viewPager.reloadData();


        // The reveal waits for translations. Success and failure both continue, so a translation
        // failure does not block the book.
        if (FlipbookTranslations.getInstance().isInitialised()) {
            animateFlipbookIntoView();
        } else {
            FlipbookTranslations.getInstance().initialiseUsingDefaultsWithCallback(this, new FlipbookTranslations.FlipbookTranslationCallack() {
                @Override
                public void success() {
                    animateFlipbookIntoView();
                }

                @Override
                public void failed() {
                    animateFlipbookIntoView();
                }
            });
        }


    }

    /**
     * Slides the preloader up by the pager's height over 300 ms after a 100 ms delay. At animation
     * start the pager gets its delegate and start page; at animation end the book becomes
     * interactive.
     */
    private void animateFlipbookIntoView() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(preloaderContainer, "translationY", -viewPager.getAccurateHeight());
        animator.setDuration(300);
        animator.setStartDelay(100);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The pager receives its delegate only now, so it reads pages and layout from this
                // activity once the BookInfo is ready.
                viewPager.delegateReady(FlipbookActivity.this);
                viewPager.setPageWithIndex(resumetoPage > -1 ? resumetoPage : 0);


                float width = (float) bookInfo.getOrgPageWidth();
                float height = (float) bookInfo.getOrgPageHeight();
                // The width-to-height ratio sizes the thumbnails; a 600 by 800 page gives 0.75.
                float ratio = width / height;

                thumbnailsRecycler.setRightToLeft(bookInfo.isRightToLeft());
                thumbnailsRecycler.setPages(bookInfo.getPages(), bookInfo.getFlipbookFilesUrl(), ratio);
                thumbnailsRecycler.setPage(0);

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // After reloading, the preloader is removed from layout, a LOGIN_START book is
                // locked, and the panels that started open are closed.
                viewPager.reloadData();
                preloaderContainer.setVisibility(View.GONE);
                if (bookInfo.isUserLoginEnabled()
                        && !bookInfo.isUserAuthenticated()
                        && bookInfo.getUserLoginType() == BookInfo.UserLoginType.LOGIN_START
                        ) {
                    FlipbookActivity.this.lockForLogin();
                }

                setPagerFrame("Animation End");


                FlipbookActivity.this.closeFeaturePanel();
                FlipbookActivity.this.closeThumbnailsPanel();
                // Auto flip starts only after the reveal and uses the full interval before the
                // first turn.
                autoFlip(false);
                Log.i(TAG, "Animation END: page:" + resumetoPage + ", check" + String.valueOf(resumeCheck));

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    public void BookinfoDidFinishReadingXml(BookInfo bookInfo) {
        preloaderText.setText(R.string.DOWNLOADING_ASSETS);

        // The helper was built before the BookInfo existed, so it receives the loaded instance
        // here.
        if (this.panelHelper != null) {
            this.panelHelper.setBookInfo(bookInfo);
        }

        if (pageCounter != null && bookInfo.getSkinTheme() == BookInfo.SkinTheme.LIGHT_THEME) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pageCounter.setBackground(getResources().getDrawable(R.drawable.circle_white, null));
            } else {
                pageCounter.setBackground(getResources().getDrawable(R.drawable.circle_white));
            }
            pageCounter.setTextColor(Color.BLACK);
        }

        // Tints the counter background with the feature panel colour for both the enabled and
        // active states, and colours its text with the icon colour.
        if (pageCounter != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
                    new int[]{android.R.attr.state_active},
            };

            int[] colors = new int[]{
                    bookInfo.getFeaturePanelBackgroundColor(),
                    bookInfo.getFeaturePanelBackgroundColor(),
            };

            ColorStateList myList = new ColorStateList(states, colors);
            pageCounter.setBackgroundTintList(myList);
            pageCounter.setTextColor(bookInfo.getFeaturePanelIconColor());
        }


    }

    @Override
    public void BookinfoFailedToReadXml(BookInfo bookInfo, String errorMessage) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorMessage).setTitle("Failed to open publication");
            builder.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FlipbookActivity.this.finish();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            // If the dialog cannot be shown, the activity finishes at once so the user is not left
            // on the preloader.
            this.finish();
        }

        try {
            if (bookInfo != null) {
                Crashlytics.log("Failed to read bookinfo file: " + bookInfo.getBookinfoUrl());
            }
        } catch (Exception error) {
            Log.e(TAG, error.toString());
        }


    }

    /**
     * The dialog's only button finishes the activity; back-press dismissal leaves the preloader in
     * place.
     */
    @Override
    public void magazineIsNotValidForBookinfo(BookInfo bookInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Apologies, the flipbook is not associated with a valid template").setTitle("Ooops");
        builder.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlipbookActivity.this.finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void BookinfoFinishedDownloadingPage(int pageIndex, BookInfo bookInfo) {

        // Only a download for the page currently shown triggers an immediate refresh; other pages
        // pick up their images when displayed.
        if (viewPager != null && viewPager.positionOfCurrentPage() == pageIndex) {
            viewPager.updatePage(pageIndex);
        }
    }

    @Override
    public BookInfo getBookInfo() {
        return bookInfo;
    }

    @Override
    public void pagerDidZoomWithLevel(Object pager, float level) {
        // Zooming above 1 pauses auto flip. Returning to exactly 1 resumes it. Any level below 1
        // snaps back through resetZoomP, because levels of 1 and above are handled by the first
        // two branches.
        if (level > 1.0f) {

            if (bookInfo.autoFlipEnabled) {
                autoFlipPaused = true;
            }

        } else if (level == 1.0f) {

            if (autoFlipPaused) {
                autoFlipPaused = false;
                autoFlip(false);
            }

        } else if (level < 1.3) {

            resetZoomP();

        }



        // The panels and close button hide only above 1.3, so 1.2 pauses auto flip but keeps the
        // controls, 1.5 hides them, and 0.8 resets the zoom and shows them.
        if(level > 1.3){
            featurePanelHolder.setVisibility(View.INVISIBLE);
            thumbnailsHolder.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
        }else{
            featurePanelHolder.setVisibility(View.VISIBLE);
            thumbnailsHolder.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }


        // A LOGIN_ZOOM book locks on every zoom callback while the user is not authenticated,
        // whatever the level.
        boolean loggedIn = bookInfo.isUserAuthenticated();
        if (bookInfo.isUserLoginEnabled()
                && !loggedIn
                && bookInfo.getUserLoginType() == BookInfo.UserLoginType.LOGIN_ZOOM) {
            lockForLogin();
        }

    }


    //Flipbook recycler


    @Override
    public FlipbookRecyclerDelegate.FlipbookReadDirection readDirectionForFlipbookRecycler(Object pager) {
        // Without a BookInfo the pager reads left to right.
        if (bookInfo != null) {
            FlipbookRecyclerDelegate.FlipbookReadDirection readDirection = bookInfo.isRightToLeft() ?
                    FlipbookRecyclerDelegate.FlipbookReadDirection.READ_RIGHT_LEFT
                    : FlipbookRecyclerDelegate.FlipbookReadDirection.READ_LEFT_RIGHT;
            return readDirection;
        } else {
            FlipbookRecyclerDelegate.FlipbookReadDirection readDirection = FlipbookRecyclerDelegate.FlipbookReadDirection.READ_LEFT_RIGHT;
            return readDirection;
        }
    }

    @Override
    public BookInfo getBookinfo() {
        return bookInfo;
    }

    //Login

    public void unlockPublication() {
        // Clears the static lock and marks the user authenticated, so later lockForLogin calls do
        // nothing. The timer lock and verifying flags are reset.
        shouldBeLoginLocked = false;


        bookInfo.setUserAuthenticated(true);

        if (bookInfo.timerLocked == true) {
            bookInfo.timerLocked = false;
        }

        bookInfo.verifyingSavedLogin = false;

    }

    public void lockForLogin() {
        lockForLogin(false);
    }

    /**
     * Does nothing unless login is enabled and the user is not authenticated. With a saved login,
     * an online device verifies it in the background. Otherwise the login dialog is shown.
     */
    public void lockForLogin(boolean invalidLogin) {
        if (bookInfo.isUserLoginEnabled()
                && !bookInfo.isUserAuthenticated()
                ) {


            shouldBeLoginLocked = true;

            boolean hasSavedLogin = bookInfo.hasSavedLogin();

            // offlineLogin holds when there is no network, a saved login exists and the grace
            // check passes. In that case neither verification nor the dialog runs.
            boolean offlineLogin = !FlipbookActivity.this.isNetworkOnline() &&
                    hasSavedLogin && bookInfo.checkLoginGrace();


            boolean verifySavedLogin = (FlipbookActivity.this.isNetworkOnline() || offlineLogin);


            // invalidLogin skips the saved-login route, so a rejected saved login goes straight to
            // the dialog instead of being verified again.
            if (hasSavedLogin && verifySavedLogin && !invalidLogin) {
                if (FlipbookActivity.this.isNetworkOnline()) {
                    FlipbookActivity.this.verifyLogin();
                }
            } else {

                loginPanelOpen = true;

                // The dialog is created once and reused. Its callback starts the same verification
                // as a saved login.
                if (loginDialog == null) {
                    loginDialog = new LoginDialog(this, bookInfo, new LoginDialog.CallBack() {
                        @Override
                        public void verifyLogin() {
                            FlipbookActivity.this.verifyLogin();
                        }
                    });
                }

                if (!loginDialog.isShowing()) {

                    // A failed show leaves the static lock set, so the next resume tries again.
                    if (!loginDialog.show(this)) {
                        Log.e(TAG, "Could not open login dialog");
                        shouldBeLoginLocked = true;
                    }
                }

            }

        }
    }


    /**
     * Maps each failed result to a toast, clears the saved login and forces the dialog. A
     * LOGIN_SUCCESS result still saves the login and unlocks.
     */
    public void showInvalidLogin(BookInfo.LoginResult result) {

        boolean loginSucceeded = false;
        Toast toast = null;

        switch (result) {
            case LOGIN_SUCCESS:
                Log.e(TAG, "Login is invalid but result is success ??");
                loginSucceeded = true;
                bookInfo.saveCurrentLogin();
                break;
            case BAD_PASSWORD:
                toast = Toast.makeText(getApplicationContext(), "Invalid Login Details", Toast.LENGTH_SHORT);
                break;
            case ACCOUNT_DISABLED:
                toast = Toast.makeText(getApplicationContext(), "Account disabled for this user", Toast.LENGTH_SHORT);
                break;
            case SERVER_ERROR:
                toast = Toast.makeText(getApplicationContext(), "Server error - please try again later", Toast.LENGTH_SHORT);
                break;
            case SERVER_UNAVAILABLE:
                toast = Toast.makeText(getApplicationContext(), "Login server is currently under maintenance, please try again in a few moments", Toast.LENGTH_SHORT);
                break;
            case UNKNOWN:
                toast = Toast.makeText(getApplicationContext(), "An unknown error occurred and we were unable to login", Toast.LENGTH_SHORT);
                break;
            case NETWORK_ERROR:
                toast = Toast.makeText(getApplicationContext(), "A network error occurred. Please check your internet connection", Toast.LENGTH_SHORT);
                break;
        }

        if (toast != null) {
            toast.show();
        }

        if (loginSucceeded) {
            unlockPublication();
        } else {
            // Removing the saved login before lockForLogin(true) means a later lock also skips
            // verification.
            bookInfo.removeSavedLogin();
            FlipbookActivity.this.lockForLogin(true);
        }
    }

    /**
     * Runs LoginVerificationTask against the BookInfo. Success unlocks the publication; every
     * other result goes through showInvalidLogin.
     */
    private void verifyLogin() {

        LoginVerificationTask task = new LoginVerificationTask(bookInfo,
                new LoginVerificationTask.Callback() {
                    @Override
                    public void loginCompletedWithResult(BookInfo.LoginResult result) {

                        switch (result) {
                            case LOGIN_SUCCESS:
                                unlockPublication();
                                break;
                            default:
                                showInvalidLogin(result);
                                break;
                        }

                    }
                });

        task.login();
    }


    //Pager

    @Override
    public int numberOfPagesForFlipbookPager(Object pager) {

        // Reports zero pages until a BookInfo exists, so the pager is empty before loading.
        if (bookInfo != null) {
            return bookInfo.getNumPages();
        } else {
            return 0;
        }
    }

    /**
     * Cancels a pending fade so the counter stays visible while moving, and shows the 1-based page
     * number.
     */
    @Override
    public void pagerMoving() {
        pagerIdle = false;
        if(pageCounterAnimOut != null){
            pageCounterAnimOut.cancel();
        }
        int page = viewPager.numberOfCurrentPage();
        pageCounter.setText(String.valueOf(page));
    }

    @Override
    public void pagerIsIdle() {
        pagerIdle = true;
        // The fade is 100 ms long and starts 1000 ms after idle; it starts only when the counter
        // is visible.
        if(pageCounterAnimOut == null) {
            pageCounterAnimOut = ObjectAnimator.ofFloat(pageCounter, "alpha", 0.0f);
            pageCounterAnimOut.setDuration(100);
            pageCounterAnimOut.setStartDelay(1000);

        }
        if(pagerIdle && pageCounter.getAlpha() > 0.0f) {
            pageCounterAnimOut.start();
        }
    }

    @Override
    public void flipbookPagerDidDisplayPageWithIndex(int indexOfCurrentPage, Object pager) {

        // Fades the counter back in over 100 ms whenever a page displays while it is partly or
        // fully transparent.
        if(pageCounter != null && pageCounter.getAlpha() < 1.0f) {

            ObjectAnimator animator = ObjectAnimator.ofFloat(pageCounter, "alpha",  1.0f);
            animator.setDuration(100);
            animator.start();
        }

        // Index 0 re-evaluates the intro image and may start background audio. Other indexes hide
        // the intro image and move the thumbnail strip.
        if (indexOfCurrentPage == 0) {
            setIntroImage(bookInfo);

            boolean loginSuccess = !bookInfo.isUserLoginEnabled() || bookInfo.isUserAuthenticated();

            // If the backgroundAudio is NOT playing (i.e hasn't been launched yet) on this page but there is an audio feature.
            if (!getBookInfo().isBackgroundAudioPlaying() && (getBookInfo().getBackgroundAudioOn() && loginSuccess)) {
                String target = getBookInfo().getBackgroundAudioTarget();
                openAudioPanel(getBookInfo().getBackgroundAudioLocal(), target, indexOfCurrentPage, false, false);
                // The flag is set after opening so that returning to the first page does not start
                // the background audio a second time.
                getBookInfo().setBackgroundAudioPlaying(true);
            }
        } else {

            introImageView.setVisibility(View.GONE);
            thumbnailsRecycler.setPage(indexOfCurrentPage);
        }

        if (bookInfo.isUserLoginEnabled()
                && !bookInfo.isUserAuthenticated()
                && bookInfo.getUserLoginType() == BookInfo.UserLoginType.LOGIN_PAGE) {
            // The login page number is 1-based while the index is 0-based, so a login page of 5
            // locks on index 4.
            if (indexOfCurrentPage == bookInfo.getUserLoginPageNumber() - 1) {
                lockForLogin();
            }
        }

        Crashlytics.log("Opened page " + indexOfCurrentPage);
    }


    @Override
    public boolean autoPlaysAllowed() {

        boolean bookInfoReady = bookInfo != null && bookInfo.readyToView();

        // Auto play is denied only when login is enabled and the user is not authenticated; with
        // no BookInfo, readiness alone decides.
        boolean permittedUser = !(bookInfo != null
                && bookInfo.isUserLoginEnabled()
                && !bookInfo.isUserAuthenticated());


        Log.v(TAG, "AutoPlay Check: BookInfo Ready: " + bookInfoReady + ", User Authorised: " + permittedUser + ", Scroll state OK:true");


        return (bookInfoReady && permittedUser);
    }

    @Override
    public boolean isAudioPopUpOpen() {
        return this.audioPopUpOpen;
    }

    @Override
    public void closeOpenPanels() {
        // Background audio keeps its panel open; only page audio is closed.
        if (this.audioPopUpOpen && !getBookInfo().isBackgroundAudioPlaying()) {
            closeAudioPanel();
        }
    }

    @Override
    public boolean verticalScrolling() {
        // Both layout flags stay false until the BookInfo is ready, so an early pager lays out
        // vertically off and left to right.
        return bookInfo != null
                && bookInfo.readyToView()
                && bookInfo.isVerticalScroll();
    }

    @Override
    public boolean rightToLeft() {
        return bookInfo != null
                && bookInfo.readyToView()
                && bookInfo.isRightToLeft();
    }

    @Override
    public void flipbookPagerWillFinishDisplayingPageWithIndex(int pageIndex, View view, Object pager) {
        // Only cells of the main pager that are already detached have their image cleared;
        // attached cells keep theirs.
        if (pager == viewPager) {
            if (view.getParent() == null) {
                PageCell imageView = (PageCell) view;
                imageView.clearImage();
            }
        }
    }

    @Override
    public int numberOfPagesToDisplay(Object pager) {

        // Page recycler with a bookinfo
        if (pager instanceof FlipbookPageRecycler && bookInfo != null) {

            boolean presentationView = bookInfo.isPresentationViewEnabled();
            if (presentationView) {
                // Presentation view, enforce one page always.
                Log.i(TAG, "pager will have 1 page. (Presentation)");
                return 1;
            } else {

                // Work out based on orientation.
                int orientation = getResources().getConfiguration().orientation;
                Boolean landScape = orientation == Configuration.ORIENTATION_LANDSCAPE;

                // Square pages show one page even in landscape; other landscape books show a
                // two-page spread.
                boolean squarePage = bookInfo.getOrgPageHeight() == bookInfo.getOrgPageWidth();

                if (landScape && squarePage) {
                    Log.i(TAG, "pager will have 1 page. (Square)");
                    return 1;
                } else if (landScape) {
                    Log.i(TAG, "pager will have 2 pages. (Landscape)");
                    return 2;
                } else {
                    Log.i(TAG, "pager will have 1 page. (Portrait)");
                    return 1;
                }
            }
        } else if (bookInfo == null) {
            Log.i(TAG, "pager will have 1 page. (Null Bookinfo)");
            return 1;
        }

        Log.i(TAG, "pager will have 1 page. (Unknown pager)");
        return 1;

    }

    @Override
    public boolean flipbookPagerSupportsGestures(Object pager) {
        boolean allowsGestures = false;
        // Gestures are allowed only for the main page pager, not for the thumbnail pager.
        if (pager == viewPager) {
            allowsGestures = true;
        }
        return allowsGestures;
    }


    private void openClippingTool() {

        Crashlytics.log("Opening clipping tool");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "clipping_tool");
        bundle.putInt("page", getCurrentPage());

        analytics.logEvent("open_feature", bundle);
        // Visible cells switch to their large images before the overlay captures them;
        // closeClippingTool switches them back.
        PageCell[] cells = viewPager.getVisiblePageCells();
        for (PageCell cell :
                cells) {
            if (cell != null) {
                cell.setLargeImage();
            }
        }


        ClippingToolView view = new ClippingToolView(this, viewPagerWrapper);
        view.setDelegate(this);

        fullScreenContainer.addView(view);
    }

    @Override
    public void openCommentDialogWith(@NonNull String userId) {
        Crashlytics.log("Opening comment dialog with email: " + userId);
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "comment");
        bundle.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", bundle);

        new CommentDialog(this, bookInfo, userId, getCurrentPage()).show();
    }


    // Audio
    @Override
    public boolean shouldAudioPlayerStartPlaying(AudioPlayerView player) {

        // Only a player opened by openAudioPanel gets past the preparing check. Page-turn timers
        // pass null, so they are blocked while audio plays or another timer is pending.
        if (player != null) {
            if (preparingAudioPlayback) {
                return true;
            }
        }
        if (audioCurrentlyPlaying || pageDelayTimerRunning) {
            return false;
        } else {
            return true;
        }


    }

    @Override
    public void audioPlayerDidStartPlaying(AudioPlayerView player) {
        audioCurrentlyPlaying = true;
        preparingAudioPlayback = false;
    }

    /**
     * Ending playback closes the panel. For audio books and track players it then may turn the
     * page from the player's source page.
     */
    @Override
    public void audioPlayerDidEndPlaying(AudioPlayerView player) {

        preparingAudioPlayback = false;
        audioCurrentlyPlaying = false;
        closeAudioPanel();

        if (getBookInfo().isAudioBookEnabled() || player.isTrack()) {
            processAudioBookEventWithSourcePage(player.getIndexOfSourcePage());
        }

    }

    @Override
    public void startPageTurnDelayTimer(int delay, final int sourcePage) {
        // A delay of -1 means no page-turn timer.
        boolean canPlay = shouldAudioPlayerStartPlaying(null);


        if (delay > -1 && canPlay) {
            if (pageTurnHandler == null) {
                pageTurnHandler = new Handler();
            }

            // Values of 1000 or more are taken as milliseconds and cut to whole seconds;
            // everything is then multiplied by 1000. A delay of 2500 waits 2000 ms, a delay of 3
            // waits 3000 ms, and a delay of 0 posts with no wait.
            if (delay >= 1000) {
                delay = delay / 1000;
            }

            pageDelayTimerStarted();


            // The handler is created once on the calling thread and reused for every timer.
            pageTurnHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    pageDelayTimerRunning = false;
                    pageDelayTimerEnded(sourcePage);
                }
            }, delay * 1000);
        }
    }

    private void pageDelayTimerStarted() {
        pageDelayTimerRunning = true;
    }

    private void pageDelayTimerEnded(int sourcePage) {
        pageDelayTimerRunning = false;
        processAudioBookEventWithSourcePage(sourcePage);
    }


    private void processAudioBookEventWithSourcePage(int sourcePage) {

        // A move is allowed only when no delay timer is pending, no playback is being prepared,
        // and audio has stopped, or the helper has been trashed.
        boolean canMove = !pageDelayTimerRunning
                && !preparingAudioPlayback
                && (!audioCurrentlyPlaying || activityHelper.isTrashed());


        if (canMove) {
            int[] visiblePages = viewPager.getVisiblePageIndexes();
            // With one visible page the recycler is sent to index sourcePage, unless that is past
            // the last page. With two visible pages it only moves when the source is the
            // right-hand page; a source on the left page does not turn.
            if (visiblePages.length == 1 && sourcePage < getBookInfo().getNumPages()) {
                goToPage(sourcePage);
                // One second after the move, forceAutoRunItems starts the auto-run items on the
                // page now shown.
                new Handler(FlipbookActivity.this.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.forceAutoRunItems();
                    }
                }, 1000);

            } else if (visiblePages.length == 2) {

                PageCell pageCell = null;

                // This doesnt look to be checking for anything, just getting page cell.
                if (visiblePages[0] == sourcePage) {
                    pageCell = viewPager.getVisiblePageCells()[1];
                } else if (visiblePages[1] == sourcePage) {
                    goToPage(visiblePages[1]);

                    new Handler(FlipbookActivity.this.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.forceAutoRunItems();
                        }
                    }, 1000);

                }
            }
        }
    }




    // Features

    private void openFeaturePanel() {
        // translationY 0 slides the feature panel into place; closeFeaturePanel moves it up by the
        // panel's height.
        ObjectAnimator animator = ObjectAnimator.ofFloat(featurePanelHolder, "translationY", 0);
        animator.setDuration(300);
        animator.start();

        ImageView imageButton = (ImageView) featurePanelHolder.findViewById(R.id.featureButtonImage);
        imageButton.setImageResource(R.drawable.au_light);
        int col = arrowColor;
        int red = (col & 0x00ff0000);
        int blue = (col & 0x0000ff00);
        int green = (col & 0x000000ff);
        float mx[] = {0, 0, 0, 0, red / 65535, 0, 0, 0, 0, blue / 255, 0, 0, 0, 0, green, 0, 0, 0, 1, 0};
        imageButton.setColorFilter(new ColorMatrixColorFilter(mx));
        isFeaturePanelOpen = true;
    }

    private void openThumbnailsPanel(){
        // Thumbnails are loaded on every open. Closing moves the holder down by the recycler's
        // height.
        thumbnailsRecycler.load();
        ObjectAnimator animator = ObjectAnimator.ofFloat(thumbnailsHolder, "translationY", 0);
        animator.setDuration(300);
        animator.start();

        ImageView imageButton = (ImageView) thumbnailsButton.findViewById(R.id.thumbnailsButtonImage);
        imageButton.setImageResource(R.drawable.ad_light);
        int col = arrowColor;
        int red = (col & 0x00ff0000);
        int blue = (col & 0x0000ff00);
        int green = (col & 0x000000ff);
        float mx[] = {0, 0, 0, 0, red / 65535, 0, 0, 0, 0, blue / 255, 0, 0, 0, 0, green, 0, 0, 0, 1, 0};
        imageButton.setColorFilter(new ColorMatrixColorFilter(mx));
        isThumbnailsPanelOpen = true;
    }

    private void closeThumbnailsPanel(){
        ObjectAnimator animator = ObjectAnimator.ofFloat(thumbnailsHolder, "translationY", thumbnailsRecycler.getHeight());
        animator.setDuration(300);
        animator.start();

        ImageView imageButton = (ImageView) thumbnailsButton.findViewById(R.id.thumbnailsButtonImage);
        imageButton.setImageResource(R.drawable.au_light);
        int col = arrowColor;
        int red = (col & 0x00ff0000);
        int blue = (col & 0x0000ff00);
        int green = (col & 0x000000ff);
        float mx[] = {0, 0, 0, 0, red / 65535, 0, 0, 0, 0, blue / 255, 0, 0, 0, 0, green, 0, 0, 0, 1, 0};
        imageButton.setColorFilter(new ColorMatrixColorFilter(mx));
        isThumbnailsPanelOpen = false;
    }

    public void closeFeaturePanel() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(featurePanelHolder, "translationY", -featurePanel.getAccurateHeight());
        animator.setDuration(300);
        animator.start();

        ImageView imageButton = (ImageView) featurePanelHolder.findViewById(R.id.featureButtonImage);
        imageButton.setImageResource(R.drawable.ad_light);
        int col = arrowColor;
        int red = (col & 0x00ff0000);
        int blue = (col & 0x0000ff00);
        int green = (col & 0x000000ff);
        float mx[] = {0, 0, 0, 0, red / 65535, 0, 0, 0, 0, blue / 255, 0, 0, 0, 0, green, 0, 0, 0, 1, 0};
        imageButton.setColorFilter(new ColorMatrixColorFilter(mx));
        isFeaturePanelOpen = false;

    }



    // Bookmarks
    @Override
    public void bookmarkPanelSelectedPageAtIndex(int index) {
        int numberOfPagesForFlipbookPager = numberOfPagesForFlipbookPager(viewPager);
        boolean isDualPageLayout = numberOfPagesForFlipbookPager == 2;
        this.viewPager.setPageWithIndex(isDualPageLayout ? index - 1 : index);
    }


    @Override
    public String imagePathForPageThumbnailAtIndex(int index) {
        Page page = bookInfo.getPage(index);
        return page.getRemoteThumbImagePath();
    }

    @Override
    public int indexOfCurrentPage() {
        return viewPager.numberOfCurrentPage() - 1;
    }

    @Override
    public String filesUrlOfCurrentFlipbook() {
        return bookInfo.getFlipbookFilesUrl();
    }

    /**
     * Before the frame is set, a ready book retries setPagerFrame. Afterwards the pager is only
     * recentred using the wrapper's child size.
     */
    @Override
    public void pagerSizeChanged(@Nullable String reason) {
        if (bookInfo != null && bookInfo.readyToView() && !pagerFrameSet) {
            pagerSizeChanged = true;
            setPagerFrame(reason);
        } else if (pagerFrameSet) {

            viewPager.setX((viewPagerWrapper.getChildWidth() - viewPager.viewWidth()) / 2);
            viewPager.setY((viewPagerWrapper.getChildHeight() - viewPager.viewHeight()) / 2);
        }
    }


    /**
     * Sizes the pager to the largest page that fits the measured space while keeping the original
     * aspect ratio, doubles the width for two-page spreads and centres the pager in its wrapper.
     * The frame is set only once.
     */
    private void setPagerFrame(String reason) {

        if (viewPager.getVisibility() != View.VISIBLE) {
            Log.w(TAG, "Making pager visible " + reason);
            viewPager.setVisibility(View.VISIBLE);
        }

        float availableWidth = viewPager.pixelWidthOfPage();
        float availableHeight = viewPager.getViewHeight();


        // Both sizes are 0 before the first layout pass; the call returns early and
        // pagerSizeChanged retries later.
        if (availableWidth == 0 || availableHeight == 0) {
            pagerFrameSet = false;
            Log.w(TAG, "Pager frame not set. Pager size not yet calculated. " + availableWidth + "x" + availableHeight + " " + reason);
            return;
        }

        // Only ever allow pager frame to be set once.
        if (pagerFrameSet) {
            Log.w(TAG, "Pager frame not set. Pager frame already calculated and set. " + reason);
            return;
        }

        Log.i(TAG, "Setting pager frame " + reason);


        pagerFrameSet = true;

        float originalWidth = bookInfo.getOrgPageWidth();
        float originalHeight = bookInfo.getOrgPageHeight();
        // Pages taller than wide fit by height first. Square and wide pages fit by width first.
        boolean portrait = originalHeight > originalWidth;
        boolean twoPageSpread = numberOfPagesToDisplay(viewPager) == 2;

        float ratio = 0;

        PageFrame frame;
        if (portrait) {

            // For a 600 by 800 page in 500 by 900: the scale is 1.125, giving a width of 675 that
            // exceeds 500, so the frame is 500 by 666.7. With 700 available, 675 fits and the
            // frame is 675 by 900.
            float potentialScale = availableHeight / originalHeight;
            float modifiedWidth = originalWidth * potentialScale;
            if (modifiedWidth > availableWidth) {
                ratio = (originalHeight / originalWidth);
                float modifiedHeight = ratio * availableWidth;

                frame = new PageFrame(0, 0, availableWidth, modifiedHeight, potentialScale, ratio);
            } else {
                frame = new PageFrame(0, 0, modifiedWidth, availableHeight, potentialScale, ratio);
            }


        } else {
            // For an 800 by 600 page in 1000 by 600: the scale is 1.25, giving a height of 750
            // that exceeds 600, so the width becomes 800 and the height 600. Since 800 fits in
            // 1000, the frame is 800 by 600.
            float potentialScale = availableWidth / originalWidth;
            float modifiedHeight = originalHeight * potentialScale;
            float modifiedWidth;

            if (modifiedHeight > availableHeight) {
                ratio = (originalWidth / originalHeight);
                modifiedWidth = ratio * availableHeight;
                modifiedHeight = availableHeight;
            } else {
                modifiedWidth = availableWidth;
            }

            if (modifiedWidth > availableWidth) {
                ratio = (originalHeight / originalWidth);
                modifiedHeight = ratio * availableWidth;
            } else {
                availableWidth = modifiedWidth;
            }

            frame = new PageFrame(0, 0, availableWidth, modifiedHeight, potentialScale, ratio);
        }


        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
        params.height = Math.round(frame.height);
        // The height matches one page; a two-page spread doubles the width, so an 800-pixel page
        // gives a 1600-pixel pager.
        params.width = twoPageSpread ? Math.round(frame.width * 2) : Math.round(frame.width);

        viewPager.setLayoutParams(params);


        // Center the pager within its wrapper.
        viewPager.setX((viewPagerWrapper.getViewWidth() - params.width) / 2);
        viewPager.setY((viewPagerWrapper.getViewHeight() - params.height) / 2);

        Log.i(TAG, "Pager frame set " + reason);

    }





    public void showFeaturePopUpPanel(String panel) {
        boolean isSmartphoneDevice = isDeviceSmartphone();
        // Bookmarks and thumbnails use 2 columns on smartphones and 3 elsewhere; search is fixed
        // at one column.
        int columnCount = isSmartphoneDevice ? 2 : 3;

        // Panel names are matched ignoring case, and "thumbs" is accepted as an alias for
        // "thumbnails". Unknown names are only logged.
        if (panel.equalsIgnoreCase("bookmarks")) {
            Crashlytics.log("Opening bookmarks panel");
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "bookmarks");
            bundle.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", bundle);

            BookmarkFragment fragment = BookmarkFragment.newInstance(columnCount, bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME);
            fragment.show(getSupportFragmentManager(), "bookmarkFragment");
        } else if (panel.equalsIgnoreCase("search")) {
            Crashlytics.log("Opening search panel");
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "search");
            bundle.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", bundle);

            SearchFragment fragment = SearchFragment.newInstance(1, bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME);
            fragment.setSearchProvider(bookInfo.getSearchProvider());
            fragment.show(getSupportFragmentManager(), "searchFragment");
        } else if (panel.equalsIgnoreCase("thumbnails")
                || panel.equalsIgnoreCase("thumbs")) {
            Crashlytics.log("Opening thumbnails panel");
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "thumbnails");
            bundle.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", bundle);

            ArrayList<Thumbnail> thumbnailList = new ArrayList<>();

            for (Page p : bookInfo.getPages()) {
                // Each thumbnail stores the page number and its 0-based index; onThumbnailSelected
                // navigates by the index.
                thumbnailList.add(new Thumbnail(p.getPageNumber(), p.getPageNumber() - 1, p.getRemoteThumbImagePath(), p.getThumbImagePath()));
            }

            ThumbnailFragment thumbnailFragment = ThumbnailFragment.newInstance(columnCount, thumbnailList, bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME);
            thumbnailFragment.show(getSupportFragmentManager(), "thumbnailFragment");

        } else if (panel.equalsIgnoreCase("contents")) {
            Crashlytics.log("Opening contents menu panel");
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "contents");
            bundle.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", bundle);

            FragmentManager fm = getSupportFragmentManager();

            // A RuntimeException while building or showing the contents dialog is logged and the
            // panel is not shown.
            try {
                ContentsDialog.newInstance(getContentsMenu(),
                        bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME).show(fm, "contentsMenu");
            } catch (RuntimeException e) {
                Log.e(TAG, "Contents menu could not be launched", e);
            }

        } else {
            Log.e(TAG, "Could not open feature panel.", new RuntimeException("Unknown feature type: " + panel));
        }


    }




    public ContentsMenu getContentsMenu() {
        return bookInfo.getContentsMenu();
    }

    @Override
    public void openWebPanel(String url) {
        Crashlytics.log("Opening web panel");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "web_button");
        bundle.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", bundle);

        activityHelper.openWebPanel(url);
    }

    @Override
    public void openInfoPanel(InteractiveItem data) {
        Crashlytics.log("Opening info panel");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "info_button");
        bundle.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", bundle);

        InfoDialogFragment.newInstance(data.getTitle(), data.getTextContent(), bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME).show(getSupportFragmentManager(), "infoDialog");
    }

    @Override
    public void openVideoPanel(InteractiveItem data) {
        // Fragment panels are not started during a rotation or finish, when a transaction could
        // not complete.
        if (isChangingConfigurations() || isFinishing()) {
            return;
        }
        Crashlytics.log("Opening video panel");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "video_panel");
        bundle.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", bundle);

        String target = data.target;
        // The local path swaps the remote files URL prefix for the local directory plus "files/".
        // A target of the files URL followed by "media/a.mp4" maps to the local directory followed
        // by "files/media/a.mp4".
        String localTarget = data.target.replace(bookInfo.getFlipbookFilesUrl(), bookInfo.getLocalFilesDirectory() + "files/");

        VideoPlayerFragment videoPlayerFragment = VideoPlayerFragment.newInstance(data.videoType, target , localTarget, fullScreenContainer, new VideoPlayerFragment.VideoCloseCallback() {
            @Override
            public void onClose() {
                    FlipbookActivity.this.popupContainer.setVisibility(View.INVISIBLE);
            }
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.popup_container, videoPlayerFragment);
        // The popup container is shown before the commit and hidden again by the fragment's close
        // callback.
        popupContainer.setVisibility(View.VISIBLE);
        transaction.commit();


    }

    @Override
    public void openImageGallery(InteractiveItem data) {

        if (isChangingConfigurations() || isFinishing()) {
            return;
        }
        Crashlytics.log("Opening image gallery");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "image_gallery");
        bundle.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", bundle);

        boolean darkTheme = bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME;
        ImageGalleryDialogFragment fragment = ImageGalleryDialogFragment.newInstance(data, darkTheme, bookInfo.getFlipbookFilesUrl());
        fragment.show(getSupportFragmentManager(), "ImageGalleryDialogFragment");
    }

    @Override
    public void openInteractivePopUpDialogFragment(InteractiveItem data) {
        if (isChangingConfigurations() || isFinishing()) {
            return;
        }
        Crashlytics.log("Opening hub panel");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "hub_panel");
        bundle.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any fragment tagged "dialog" is removed. Adding the transaction to the back stack lets
        // Back dismiss the hub dialog.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        FlipbookHubFragment fragment = FlipbookHubFragment.newInstance(data, bookInfo, bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME);
        fragment.show(ft, "hubdialog");
    }

    @Override
    public void openAnimationPanelWithUrl(String url) {

        if (isChangingConfigurations() || isFinishing()) {
            return;
        }
        Crashlytics.log("Opening animation panel");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "animation_panel");
        bundle.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", bundle);


        // Nothing opens without a BookInfo, since the theme comes from it.
        if (bookInfo != null) {

            boolean darkTheme = bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME;
            FragmentManager fm = getSupportFragmentManager();
            AnimationFragment animationFragment = AnimationFragment.newInstance(darkTheme, url);
            animationFragment.show(fm, "animationFragment");

        }


    }

    @Override
    public void openAdPanel(InteractiveItem data) {


        if (isChangingConfigurations() || isFinishing()) {
            return;
        }
        Crashlytics.log("Opening advert panel");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "advert_panel");
        bundle.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", bundle);

        String localTarget = data.localTarget;

        String target = data.target;
        String adLink = data.getAdLink();

        // A target without "http" is treated as relative to the flipbook files URL, so
        // "ads/a.html" becomes the files URL followed by "ads/a.html".
        if (!target.contains("http")) {
            target = bookInfo.getFlipbookFilesUrl() + target;
        }

        // Sets the pause flag directly; nothing in this method restarts auto flip.
        autoFlipPaused = true;

        AdvertDialogFragment dialogFragment = AdvertDialogFragment.newInstance(localTarget,
                target,
                adLink);
        // show can throw IllegalStateException when called after the activity saved its state, so
        // that case is logged instead of crashing.
        try {
            dialogFragment.show(getSupportFragmentManager(), "advertFragment");
        } catch (IllegalStateException e) {
            Log.e(TAG, "Could not launch ad panel", e);
            Crashlytics.logException(e);
        }
    }

    @Override
    public void openAudioPanel(String local, String remote, int pageIndex, boolean muted, boolean isTrack) {

        Crashlytics.log("Opening audio panel");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "audio_panel");
        bundle.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", bundle);

        AudioPlayerView audioPlayer = new AudioPlayerView(this);
        audioPlayer.configure(local, remote);
        audioPlayer.setTrack(isTrack);
        audioPlayer.setDelegate(this, pageIndex);


        // The player is attached and played only when the popup panel exists; otherwise it is
        // created and discarded.
        if (popUpPanel != null) {

            preparingAudioPlayback = true;

            // A muted request keeps the panel invisible while the player is still added and
            // started.
            audioPanel.setVisibility(muted ? View.INVISIBLE : View.VISIBLE);

            audioPopUpOpen = true;
            audioPanel.addView(audioPlayer);
            currentAudio = audioPlayer;


            // The shared close listener is attached each time a player opens.
            ImageButton closeAudioButton = (ImageButton) findViewById(R.id.audio_close);
            closeAudioButton.setOnClickListener(closeAudioClickListener);

            audioPlayer.play();

        }
    }

    /**
     * Assumes openAudioPanel has set currentAudio. The player is stopped before it is removed from
     * the panel.
     */
    public void closeAudioPanel() {
        audioPanel.setVisibility(View.GONE);
        currentAudio.stop();
        audioPanel.removeView(currentAudio);
        audioPopUpOpen = false;
    }


    //Helpers

    @Override
    public void goToPage(String page) {

        // Takes a 1-based page number as text. Zoom is reset and the thumbnail strip closed before
        // moving.
        Crashlytics.log("Going to page (String) " + page);
        Bundle bundle = new Bundle();
        bundle.putInt("page", getCurrentPage());
        analytics.logEvent("jump_to_page", bundle);

        if (this.viewPagerWrapper.getCurrentZoomLevel() > 1.0f) {
            this.viewPagerWrapper.resetZoom();
        }

        closeThumbnailsPanel();


        try {
            // Page audio is closed on a jump, while background audio and audio books keep playing.
            boolean shouldCloseAudio = audioCurrentlyPlaying && !bookInfo.getBackgroundAudioOn() && !bookInfo.isAudioBookEnabled();
            if (shouldCloseAudio) {
                closeAudioPanel();
            }

            // "5" gives index 4. With a two-page spread, odd numbers step back one more to 3, the
            // left page of the spread. "1" gives -1, which is clamped to 0. "0" does not move.
            int gotoNumber = Integer.parseInt(page);
            if (gotoNumber != 0) {
                --gotoNumber;
                if (Integer.parseInt(page) % 2 > 0 && numberOfPagesToDisplay(this.viewPager) == 2) {
                    --gotoNumber;
                }

                if (gotoNumber < 0) {
                    gotoNumber = 0;
                }

                this.viewPager.setPageWithIndex(gotoNumber);
            }
        } catch (NullPointerException error) {
            Log.e(TAG, "Could not jump to page", error);
            Crashlytics.logException(error);
        }
    }

    @Override
    public void goToPage(int pageNumber) {
        // Takes a 0-based index, unlike the String overload.
        Crashlytics.log("Going to page (int) " + pageNumber);
        if (this.viewPagerWrapper.getCurrentZoomLevel() > 1.0f) {
            this.viewPagerWrapper.resetZoom();
        }

        closeThumbnailsPanel();
        this.viewPager.setPageWithIndex(pageNumber);
    }

    /**
     * Returns the pager's 1-based page number; index-based callers subtract one, as
     * indexOfCurrentPage does.
     */
    public int getCurrentPage() {
        return viewPager.numberOfCurrentPage();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out transition is applied to every finish, including those from error dialogs.
        overridePendingTransition(R.anim.book_slide_in_right, R.anim.book_slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves zoom; a second Back at full view closes the reader.
        if (viewPagerWrapper.getZoomLevel() > 1.0F) {
            resetZoomP();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    public void resetZoomP() {

        viewPagerWrapper.resetZoom();
    }


    /**
     * Uses the active network's state. Any exception, such as a missing service, reports offline.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                status = false;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
        return status;

    }

    @Override
    public void startActivity(Intent intent) {
        // Links with no handling app raise ActivityNotFoundException, which is turned into a
        // cancelable dialog; openUri's fallbacks rely on this.
        try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                String errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = "Your device can not open this type of link";
                }
                Crashlytics.log("No activity: " + e.toString());
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(errorMessage).setTitle("Sorry");
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (NullPointerException error) {
                Log.e(TAG, error.toString());
            }
        }
    }

    @Override
    public void closeClippingTool(ClippingToolView clippingToolView) {

        // Restores the small images that openClippingTool switched to large images, then removes
        // the overlay.
        PageCell[] cells = viewPager.getVisiblePageCells();
        for (PageCell cell :
                cells) {
            if (cell != null) {
                cell.setSmallImage();
            }
        }

        fullScreenContainer.removeView(clippingToolView);

    }

    @Override
    public void clippingToolGotBitmap(ClippingToolView clippingToolView, Bitmap clippedBitmap) {


        fullScreenContainer.removeView(clippingToolView);


        // The dialog's callbacks only store the bitmap and whether it is meant for sharing; the
        // save or share happens in onRequestPermissionsResult.
        ClippingDialog clippingDialog = new ClippingDialog(this, bookInfo, getCurrentPage(), clippedBitmap, new ClippingDialog.CallBack() {
            @Override
            public void saveTempBitmap(Bitmap bitmap) {
                tempBitmapForSharing = false;
                tempBitmap = bitmap;

            }

            @Override
            public void saveShareBitmap(Bitmap bitmap) {
                tempBitmapForSharing = true;
                tempBitmap = bitmap;
            }
        });

        clippingDialog.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a grant for request code 12 is acted on; a denial or any other code does nothing.
        if (requestCode == 12
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (!tempBitmapForSharing) {
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                // The image is inserted into the gallery with a timestamped title and a
                // confirmation dialog is shown.
                MediaStore.Images.Media.insertImage(getContentResolver(), tempBitmap, "Flipbook Clipping " + timeStamp, "Clipping");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Image saved to gallery").setTitle("Saved");
                builder.setCancelable(true);

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                String url = MediaStore.Images.Media.insertImage(getContentResolver(), tempBitmap, "Flipbook Clipping " + timeStamp, "Clipping");
                // insertImage returns null when the insert fails, so sharing stops with a toast.
                if (url == null) {
                    Toast.makeText(this, "Unable to share image", Toast.LENGTH_SHORT).show();
                    return;
                }
                Uri uri = Uri.parse(url);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(sendIntent, "Flipbook Clipping"));

            }
        }
    }

    @Override
    public void onListFragmentInteraction(HubsLiteArticle item, HubsLiteCategory category) {

        // Articles, write and email items get a hub URL built here; every other type opens its own
        // optionUrl.
        String url = item.optionUrl;
        String type = item.contentType;

        // Articles, write and email items get a url built from the hub base, with "/api/" replaced
        // by "/", the hub, category and article ids, and "?partial=true". Other item types use their
        // own option url.
        if (type.equalsIgnoreCase("articles") || type.equalsIgnoreCase("write") || type.equalsIgnoreCase("email")) {
            String baseUrl = bookInfo.getHubController().getHubsUrl();
            baseUrl = baseUrl.replace("/api/", "/");

            // For hub 12, category 3 and article 45, the path is "12/section/3/article/45",
            // appended to the rewritten base with "?partial=true".
            String path = bookInfo.getHubController().getHubId() + "/section/" + category.getCategoryId() + "/article/" + item.article_id;
            String partialLaunch = "?partial=true";


            url = baseUrl + path + partialLaunch;

            Log.i(TAG, "Launching url: " + url);

        }


        // The custom tab toolbar takes the feature panel background colour.
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        int color = this.bookInfo.getFeaturePanelBackgroundColor();
        intentBuilder.setToolbarColor(color);
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    @Override
    public void onListFragmentInteraction(SearchProvider.SearchResult searchData) {
        // Search results carry 1-based page numbers, so one is subtracted to get the index.
        goToPage(searchData.pageNumber - 1);
    }

    @Override
    public void onThumbnailSelected(Thumbnail thumbnail) {
        goToPage(thumbnail.getPageIndex());
    }

    @Override
    public float maxScale() {
        // Without a BookInfo the zoom limit is 4x.
        if (bookInfo != null) {
            return bookInfo.getMaxZoomLevel();
        }

        return 4.0f;
    }


    @Override
    public boolean isDeviceSmartphone() {
        return FlipbookUtils.isDeviceSmartphone(this);
    }

    @Override
    public boolean networkAvailable() {
        return FlipbookUtils.isNetworkOnline(this);
    }



    //VideoPlayerDelegate (Shared)

    @Override
    public Window getVideoWindow() {
        return this.getWindow();
    }


    //WebLinkHandler (Shared)

    @Override
    public void openUri(Uri uri) {

        try {

            // A null URI or a URI with no scheme is logged and ignored.
            if (uri == null || uri.getScheme() == null) {
                Log.e(TAG, "Uri is null");
                return;
            }

            // http and https open in a custom tab with the book's colours. Other schemes go to
            // ACTION_VIEW through the overridden startActivity.
            boolean httpUri = uri.getScheme().equalsIgnoreCase("https") || uri.getScheme().equalsIgnoreCase("http");
            if (httpUri) {
                Crashlytics.log("Opening Uri");
                Log.i(TAG, "Opening url in custom tab: " + uri.toString());
                final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(bookInfo.getFeaturePanelBackgroundColor());
                builder.setSecondaryToolbarColor(bookInfo.getFeaturePanelIconColor());
                CustomTabsIntent intent = builder.build();
                try {
                    intent.launchUrl(FlipbookActivity.this, uri);

                } catch (ActivityNotFoundException anfe) {
                    // With no custom tab provider, the URI is sent to any app that handles
                    // ACTION_VIEW; other launch errors show a toast and are logged.
                    Crashlytics.log("Opening http uri in chrome");
                    Log.e(TAG, "Could not open chrome custom tab", anfe);
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(uri);
                    startActivity(myIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Could not open chrome custom tab", e);
                    Toast.makeText(FlipbookActivity.this, "Failed to open url. Url invalid", Toast.LENGTH_SHORT).show();
                    Crashlytics.logException(e);

                }
            } else {
                Crashlytics.log("Opening non http Uri");
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(uri);
                startActivity(myIntent);
            }
        } catch (NullPointerException error) {
            Log.e(TAG, "Failed to open URL", error);
        }
    }

    @Override
    public void openUrl(String url) {
        try {
            // Any exception raised while parsing or opening the URL is logged.
            openUri(Uri.parse(url));
        } catch (Exception e) {
            Log.e(TAG, "Could not open string url", e);
        }
    }

    @Override
    public Context getBookContext(BookInfo bookInfo) {
        // Every BookInfo gets this activity as its context, whichever instance asks.
        return this;
    }

}
