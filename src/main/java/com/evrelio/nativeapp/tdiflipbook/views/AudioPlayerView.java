/*
 * Implements a compact audio player: a play/pause button, a seek bar and a loading spinner over a
 * MediaPlayer subclass that keeps the button icon, the paused flag and the delegate in step with
 * playback. configure must supply both paths before play. play asks the delegate for permission,
 * then either resumes a paused player or builds a new one that prefers the local file and falls
 * back to the remote URI, preparing it asynchronously while the spinner shows. Starting playback
 * schedules a runnable that advances the seek bar every 500 ms and stops the player at the end.
 * The delegate is held weakly, and detaching from the window releases the player.
 */
package com.evrelio.nativeapp.tdiflipbook.views;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.evrelio.nativeapp.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AudioPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{

    private static final String TAG = "AudioPlayerView";

    public boolean isTrack() {
        return track;
    }

    public void setTrack(boolean track) {
        this.track = track;
    }

    private boolean track;

    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private ProgressBar spinner;
    private int viewHeight;
    private boolean preparing;
    private boolean paused;
    private TrackableMediaPlayer mediaPlayer;
    private String localPath;
    private String remotePath;

    /**
     * The listener is held through a WeakReference so this view does not keep it alive. The page
     * index is stored alongside it and exposed by getIndexOfSourcePage.
     */
    public void setDelegate(AudioPlayerEventListener delegate, int indexOfSourcePage)
    {
        delegateRef = new WeakReference<AudioPlayerEventListener>(delegate);
        this.indexOfSourcePage = indexOfSourcePage;
    }

    public int getIndexOfSourcePage() {
        return indexOfSourcePage;
    }

    private int indexOfSourcePage;

    private WeakReference<AudioPlayerEventListener> delegateRef;
    /**
     * Returns null when no delegate was set or the delegate has been collected, so callers check
     * before each use.
     */
    private AudioPlayerEventListener getDelegate()
    {
        return (delegateRef != null) ? delegateRef.get() : null;
    }

    public interface  AudioPlayerEventListener {
        /*
        Should return false to indicate audio should not start playing.
     */
        boolean shouldAudioPlayerStartPlaying(AudioPlayerView audioView);

        void audioPlayerDidStartPlaying(AudioPlayerView audioView);

        void audioPlayerDidEndPlaying(AudioPlayerView audioView);

    }

    /**
     * On any touch on the seek bar, the player seeks to the bar's progress, which is in
     * milliseconds because start() sets the max to the duration. Returning false lets the SeekBar
     * still handle the touch and move its thumb.
     */
    private OnTouchListener seekBarTouchListener
            = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            SeekBar seekBar = (SeekBar) v;
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(seekBar.getProgress());
            }

            return false;
        }
    };

    /**
     * A playing player is paused; anything else goes through play(), which also handles resuming.
     */
    private View.OnClickListener playPauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                pause();
            }
            else {
                play();
            }
        }
    };


    public AudioPlayerView(Context context) {
        super(context);
        initCommon(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    private void initCommon(Context context) {
        inflate(context, R.layout.audioplayer_layout, this);

        playPauseButton = (ImageButton) findViewById(R.id.audio_play_pause);
        seekBar = (SeekBar) findViewById(R.id.audio_seekbar);
        spinner = (ProgressBar) findViewById(R.id.audio_spinner);
        // A player exists from construction, so the isPlaying checks have an object to query
        // before the first play; play() replaces it.
        mediaPlayer = new TrackableMediaPlayer();

        seekBar.setOnTouchListener(seekBarTouchListener);
        playPauseButton.setOnClickListener(playPauseClickListener);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Empty strings are rejected as well as nulls, and both cases throw NullPointerException.
     */
    public void configure(String localPath, String remotePath) {
        if ((localPath == null || remotePath == null) ||
        (localPath.equalsIgnoreCase("") || remotePath.equalsIgnoreCase(""))) {
            throw new NullPointerException("The paths for audio sources cannot be null");
        }

        this.localPath = localPath;
        this.remotePath = remotePath;
    }

    public void play() {
        // Without a delegate, playback only resumes a paused player
        boolean play = ((getDelegate() != null) ? getDelegate().shouldAudioPlayerStartPlaying(this) : false);

        // Playback proceeds when the delegate allows it or when a paused player is being resumed.
        // A playing player is paused, a paused one is restarted through start(), which clears the
        // flag, and otherwise a fresh player is built.
        if (play || paused)
        {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            else if (paused) {
                mediaPlayer.start();
            }
            else {


                try {
                    // Any earlier instance is released before the player is replaced.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new TrackableMediaPlayer();
                    // The listeners are attached before the data source is set and preparation
                    // begins, so onPrepared and onCompletion reach this view.
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    File localFile = new File(localPath);
                    if (localFile.exists()) {
                        String localDataSrc = "file://" + localPath;
                        mediaPlayer.setDataSource(getContext(), Uri.parse(localDataSrc));
                    }
                    else {
                        mediaPlayer.setDataSource(getContext(), Uri.parse(remotePath));
                    }

                    // Cleared again in onPrepared. Until then the spinner replaces the button, so
                    // play cannot be tapped during preparation.
                    preparing = true;

                    spinner.setVisibility(View.VISIBLE);
                    playPauseButton.setVisibility(View.GONE);
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        else {
            Log.i(TAG, "Did not start playing media as checks failed");
        }
    }


    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }


    /**
     * Releases the player and drops the reference, so the next play() builds a new one. The
     * delegate hears of the end only if a player existed.
     */
    public void stop ()
    {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

            if (getDelegate() != null) {
                getDelegate().audioPlayerDidEndPlaying(this);
            }
        }

    }

    /**
     * mp is the TrackableMediaPlayer, so start() also shows the pause icon, begins the seek bar
     * updates and notifies the delegate.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        spinner.setVisibility(View.INVISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        mp.start();
    }

    /**
     * Only notifies the delegate; the player is kept and not released here.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getDelegate() != null) {
            getDelegate().audioPlayerDidEndPlaying(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = heightMeasureSpec;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Leaving the window stops and releases the player. Resetting paused keeps a later play()
        // from taking the resume branch when no player exists.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            paused = false;

        }
    }

    /**
     * The overrides keep the button icon and the paused flag in step with every start, stop and
     * pause, whichever path calls them.
     */
    private class TrackableMediaPlayer extends MediaPlayer {

        @Override
        public void start() throws IllegalStateException {
            super.start();
            // The seek bar range is the duration in milliseconds, so progress and seekTo share
            // units. Posting the update runnable begins the progress loop.
            seekBar.setMax(getDuration());
            post(mUpdateRunnable);
            playPauseButton.setImageResource(android.R.color.transparent);
            playPauseButton.setImageResource(R.drawable.audio_pause);

            paused = false;
            if (getDelegate() != null) {
                getDelegate().audioPlayerDidStartPlaying(AudioPlayerView.this);
            }
        }

        @Override
        public void stop() throws IllegalStateException {
            super.stop();
            playPauseButton.setImageResource(android.R.color.transparent);
            playPauseButton.setImageResource(R.drawable.audio_play);
            paused = false;
        }

        @Override
        public void pause() throws IllegalStateException {
            super.pause();
            playPauseButton.setImageResource(android.R.color.transparent);
            playPauseButton.setImageResource(R.drawable.audio_play);
            // A true paused flag lets play() resume with start() instead of building a new player,
            // even when no delegate approves.
            paused = true;
        }
    }


    /**
     * Each run posts a check to the main thread. At the end position it calls the view's stop(),
     * which releases the player; otherwise it copies the current position to the seek bar. It
     * reschedules itself every 500 ms only while playing, so pausing ends the loop and start()
     * posts it again.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        public void run() {

            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    if (seekBar != null && mediaPlayer != null) {
                        if (mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration()) {
                            stop();
                        }
                        else {
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                        }
                    }
                }
            });



            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                postDelayed(mUpdateRunnable, 500);
            }
        }
    };


}
