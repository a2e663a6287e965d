/*
 * Builds a full-screen loading view in code: a logo above a bold centred title, a horizontal
 * progress bar below the title and a status label under the bar. The view then moves the bar
 * through timed steps until a caller ends the run. startLoadingWithDelegate stores the delegate
 * and starts incrementProgress, which animates the bar to 14, 28, 42 and 56 percent over one
 * second each, calling itself again from each animation's end, and at 70 it schedules the
 * slower-than-usual label text instead. endLoading sets allowedToEnd, then ends at once, finishes
 * the bar with a one-second animation, or leaves the running step chain to notice the flag.
 * didEndLoading reports the outcome to the delegate, and reset prepares the view for another run.
 */
package com.evrelio.pearson.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.helpers.Utils;

public class LoadingScreenView extends RelativeLayout {
    private static final String TAG = LoadingScreenView.class.getSimpleName();

    //variables
    private static final int timeBeforeExtendedLoad = 12;
    /**
     * Step target at or above which incrementProgress stops animating and hands off to
     * beginLongLoad; with steps of 14 the last animated target is 56.
     */
    private static final int percentBeforeLongLoad = 70;
    private static final int timeBeforeLongLoad = 5;
    /**
     * Seconds each progress step animates for; multiplied by 1000 for the ObjectAnimator duration.
     */
    private static final int iterationTime = 1;
    /**
     * Set by endLoading and cleared by didEndLoading and reset; while true,
     * startLoadingWithDelegate returns early and the step chain ends instead of continuing.
     */
    private Boolean allowedToEnd = false;
    /**
     * True while a progress step is pending or animating; endLoading only starts its own finishing
     * animation when this is false, and otherwise leaves the step chain to pick up allowedToEnd.
     */
    private Boolean stillRunning = false;
    private Boolean isEnding = false;
    /**
     * When true, startLoadingWithDelegate hides the bar, title and label, leaving only the logo
     * and the background.
     */
    private Boolean parentMode = false;
    private Handler mainHandler;
    /**
     * Pending extended-load runnable posted by beginLongLoad, kept so endLoading can remove it
     * from mainHandler.
     */
    private Runnable task;

    //UI elements
    private ProgressBar progressBar;
    private TextView loadingTitle;
    private TextView updateLabel;
    private ImageView loadingTitleImage;
    private String loadText = "Please Wait ...";
    private String extendedLoadText = "This is taking longer than usual";

    private int viewWidth;
    private int viewHeight;

    /**
     * Public flag that this class only ever clears, in reset.
     */
    public boolean endAnimationBeingPerformed;

    //delegation
    public interface LoadingScreenViewDelegate {
        void loadingScreenProgressLongLoadStarted(LoadingScreenView instance);
        void loadingScreenProgressEnded(LoadingScreenView instance, Boolean userPassedLoadScreen);
    }

    /**
     * Set only through startLoadingWithDelegate, which rejects null; didEndLoading logs instead of
     * calling back when it was never set.
     */
    private LoadingScreenViewDelegate delegate;

    public LoadingScreenView(Context context) {
        super(context);

        this.initCommon(context);
    }

    public LoadingScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initCommon(context);
    }

    public LoadingScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.initCommon(context);

    }

    /**
     * Visibility is applied only in startLoadingWithDelegate, so this must be set before starting
     * a run.
     */
    public void setParentMode(Boolean mode) {
        parentMode = mode;
    }

    private void initCommon(Context context) {
        // Handler on the context's main looper, used for the delayed extended-load task so
        // endLoading can cancel it.
        mainHandler = new Handler(context.getMainLooper());

        // Generated ids let the RelativeLayout rules below position each child relative to its
        // siblings.
        int titleId = Utils.generateViewId();
        int logoId = Utils.generateViewId();
        int progressId = Utils.generateViewId();

        int extraTextId = Utils.generateViewId();

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // SRC_IN tints the bar's progress drawable with the launch foreground color.
        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.launchForegroundColor), PorterDuff.Mode.SRC_IN);

        loadingTitle = new TextView(context);
        loadingTitleImage = new ImageView(context);
        updateLabel = new TextView(context);

        progressBar.setMax(100);

        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        loadingTitle.setLayoutParams(loadingParams);
        loadingTitle.setId(titleId);
        loadingTitle.setTextSize(14);
        loadingTitle.setTypeface(null, Typeface.BOLD);

        RelativeLayout.LayoutParams loadingTitleImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The logo sits above the centred title, with a 60-pixel bottom margin between them.
        loadingTitleImageParams.addRule(RelativeLayout.ABOVE, titleId);
        loadingTitleImageParams.setMargins(20, 10, 20, 60);
        loadingTitleImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        loadingTitleImage.setLayoutParams(loadingTitleImageParams);
        loadingTitleImage.setImageResource(R.drawable.logox3);
        loadingTitleImage.setId(logoId);

        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.BELOW, titleId);
        progressBarParams.setMargins(20, 10, 20, 10);
        progressBarParams.addRule(CENTER_HORIZONTAL, TRUE);
        // Aligning both edges with the title makes the bar span the title's width; onLayout also
        // copies the title's measured width into these params.
        progressBarParams.addRule(ALIGN_LEFT, titleId);
        progressBarParams.addRule(ALIGN_RIGHT, titleId);
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setId(progressId);

        RelativeLayout.LayoutParams updateLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        updateLabelParams.addRule(RelativeLayout.BELOW, progressId);
        updateLabelParams.addRule(CENTER_HORIZONTAL, TRUE);
        updateLabel.setLayoutParams(updateLabelParams);
        updateLabel.setId(extraTextId);

        updateLabel.setTextSize(14);

        this.addView(loadingTitle);
        this.addView(loadingTitleImage);
        this.addView(progressBar);
        this.addView(updateLabel);

        this.setBackgroundColor(getResources().getColor(R.color.launchBackgroundColor));
        loadingTitle.setTextColor(getResources().getColor(R.color.launchForegroundColor));
        updateLabel.setTextColor(getResources().getColor(R.color.launchForegroundColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setLetterSpacing exists only from Lollipop onward, so older devices keep the default
            // spacing.
            loadingTitle.setLetterSpacing((float) 0.8);
        }
    }

    /**
     * Starts a run. It throws NullPointerException for a null delegate and does nothing while an
     * end has been requested but not yet delivered. The title shows the loading text in upper
     * case, and the label is reset to the default text.
     */
    public void startLoadingWithDelegate(LoadingScreenViewDelegate d, String loadingText) {
        if (allowedToEnd) {
            Log.d(TAG, "Allowed to end");

            return;
        }

        if (d != null) {
            this.delegate = d;
        } else {
            throw new NullPointerException("Delegate for loading screen cannot be null");
        }

        allowedToEnd = false;
        stillRunning = true;
        isEnding = true;

        loadingTitle.setText(loadingText.toUpperCase());
        updateLabel.setText(loadText);

        // Starts the step chain at 14 percent with one-second steps; incrementProgress raises the
        // target from there.
        incrementProgress(14, iterationTime);

        // The delegate is told at once, before the bar has moved.
        d.loadingScreenProgressLongLoadStarted(this);

        if (parentMode) {
            progressBar.setVisibility(INVISIBLE);
            loadingTitle.setVisibility(INVISIBLE);
            updateLabel.setVisibility(INVISIBLE);
        } else {
            progressBar.setVisibility(VISIBLE);
            loadingTitle.setVisibility(VISIBLE);
            updateLabel.setVisibility(VISIBLE);

        }

    }

    /**
     * A pending extended-load task is removed first so the label cannot change after ending. When
     * forced, the delegate is called at once with userPassedLoadScreen false. When not forced and
     * no step is running, the bar animates to 100 over one second and the delegate gets true on
     * end or cancel. When a step is still running, only allowedToEnd is set, and the next step
     * callback calls back here with stillRunning false.
     */
    public void endLoading(Boolean forced) {
        if (mainHandler != null && task != null) {
            mainHandler.removeCallbacks(task);
            task = null;
        }

        allowedToEnd = true;

        Log.i(TAG, "End called");

        if (forced) {
            didEndLoading(true);
            isEnding = false;
        } else if (!stillRunning) {
            isEnding = true;
            Log.i(TAG, "End animation setup");
            final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 100);
            animation.setDuration(1000);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    Log.i(TAG, "End animation started");
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    didEndLoading(false);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    didEndLoading(false);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // Posting to the main looper makes the animation start on the main thread even when
            // endLoading is called from another thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            });
        }
    }

    /**
     * Returns the bar to 0 and the label to its default text so the view can be started again;
     * stillRunning and the delegate are left as they are.
     */
    public void reset() {
        this.isEnding = false;
        this.allowedToEnd = false;
        this.progressBar.setProgress(0);
        this.updateLabel.setText(this.loadText);
        this.endAnimationBeingPerformed = false;
    }

    /**
     * Sets the bar directly; a value above the next step's target stops the step chain when that
     * step begins.
     */
    public void setProgress(int progress) {
        this.progressBar.setProgress(progress);
    }

    /**
     * Passes userPassedLoadScreen as the inverse of forced, then clears allowedToEnd so a new
     * start is accepted.
     */
    private void didEndLoading(Boolean forced) {
        Log.i(TAG, "Finished loading");

        if (delegate != null) {
            Log.i(TAG, "Finished loading with delegate");
            delegate.loadingScreenProgressEnded(this, !forced);
            isEnding = false;
        } else {
            Log.i(TAG, "Error: no delegate");
        }

        allowedToEnd = false;
    }

    /**
     * One step of the progress chain, called again from each animation's end or cancel with the
     * target raised by 14. Traced from a start, the targets 14, 28, 42 and 56 each animate for one
     * second, and 70 fails the percentBeforeLongLoad check and goes to beginLongLoad. If
     * allowedToEnd was set in the meantime, the chain stops and calls endLoading(false), which now
     * sees stillRunning false and runs the finishing animation.
     */
    private void incrementProgress(final int usuableAmount, final int usableSeconds) {
        if (allowedToEnd) {
            Log.i(TAG, "Ending loading");
            stillRunning = false;
            isEnding =  false;
            endLoading(false);
        } else if (usuableAmount < percentBeforeLongLoad && !allowedToEnd) {
            // If the bar is already past this target, for example after setProgress(80) while the
            // target is 42, the chain stops without reaching the long-load phase.
            if (usuableAmount < progressBar.getProgress()) {
                stillRunning = false;
                return;
            }

            Log.i(TAG, "Setting progress "+usuableAmount+"%");

            stillRunning = true;

            final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", usuableAmount);
            animation.setDuration(usableSeconds * 1000);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    Log.i(TAG, "Progress incrementation started");
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    incrementProgress(usuableAmount + 14, usableSeconds);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // A cancelled step also advances, so cancelling does not stall the chain.
                    incrementProgress(usuableAmount + 14, usableSeconds);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            });
        } else {
            Log.i(TAG, "Starting long load");
            stillRunning = false;

            beginLongLoad();
        }
    }

    /**
     * Schedules the extended-load text 12 seconds later; the runnable checks allowedToEnd again,
     * so an end requested in the meantime leaves the label alone.
     */
    private void beginLongLoad() {
        stillRunning = false;

        task = new Runnable() {
            @Override
            public void run() {
                if (!allowedToEnd) {
                    beginExtendedLoad();
                }
            }
        };

        mainHandler.postDelayed(task, timeBeforeExtendedLoad * 1000);
    }

    private void beginExtendedLoad() {
        Log.i(TAG, "Starting extended load");

        stillRunning = false;
        // Only the label changes; the bar stays where the last step left it.
        updateLabel.setText(extendedLoadText);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        Log.i(TAG, "Visibility set");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Matches the bar's width to the title's measured width after each layout; the new value
        // is read on a later measure pass.
        ViewGroup.LayoutParams pl = progressBar.getLayoutParams();
        pl.width = loadingTitle.getMeasuredWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int olw, int oh) {
        super.onSizeChanged(w, h, olw, oh);

        // Records the view's pixel size on each size change.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);

        viewWidth = w;
        viewHeight = h;
    }
}
