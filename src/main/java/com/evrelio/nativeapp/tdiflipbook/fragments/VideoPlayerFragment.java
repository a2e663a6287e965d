/*
 * Shows a VideoPlayerView for one video and ties its playback to the fragment lifecycle. A
 * newInstance overload packs the video type and both paths into the arguments Bundle. onCreate
 * reads them back, and onCreateView hands them to the player's configure before onStart begins
 * playback. The fullscreen container and close callback are kept only on the instance, and the
 * fragment hands them and the activity window back to the player through its delegate methods.
 * Tapping the root view removes the fragment, and onDestroyView then fires the close callback.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.views.VideoPlayerView;

public class VideoPlayerFragment extends Fragment implements VideoPlayerView.VideoPlayerDelegate {

    /**
     * Bundle keys shared by both newInstance overloads and onCreate; renaming a key on one side
     * alone would leave the fields null.
     */
    private static final String VIDEO_TYPE = "VIDEO_TYPE";
    private static final String REMOTE_PATH = "REMOTE_PATH";
    private static final String LOCAL_PATH = "LOCAL_PATH";

    private VideoPlayerView.VideoType videoType;
    private String remotePath;
    private String localPath;
    private VideoPlayerView videoPlayer;
    private View view;
    /**
     * Fired from onDestroyView, so it runs on any teardown of the view, not only after the tap
     * that removes the fragment.
     */
    private VideoCloseCallback callback;
    ViewGroup fullscreenContainer;


    /**
     * Implemented by the caller of newInstance to learn when the player's view has been torn down.
     */
    public interface VideoCloseCallback{
        void onClose();
    }

    public VideoPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param videoType Videotype.
     * @param remotePath Remote URL to the media.
     * @param localPath Local path to the media file.
     * @return A new instance of fragment VideoPlayerFragment.
     */
    public static VideoPlayerFragment newInstance(VideoPlayerView.VideoType videoType, String remotePath, String localPath,ViewGroup fullscreenContainer,VideoCloseCallback callback) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        // The callback and fullscreen container go on fields rather than into the Bundle, so only
        // this instance holds them.
        fragment.callback = callback;
        // The type travels as its enum ordinal and onCreate maps it back with values(), so
        // reordering the VideoType constants changes which type a stored ordinal means.
        Bundle args = new Bundle();
        fragment.fullscreenContainer = fullscreenContainer;
        //Video type
        args.putInt(VIDEO_TYPE,videoType.ordinal());
        args.putString(REMOTE_PATH,remotePath);
        args.putString(LOCAL_PATH, localPath);
        fragment.setArguments(args);
        return fragment;
    }

    public static VideoPlayerFragment newInstance(String videoType, String remotePath, String localPath,ViewGroup fullscreenContainer,VideoCloseCallback callback) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.callback = callback;
        Bundle args = new Bundle();
        fragment.fullscreenContainer = fullscreenContainer;
        //Video type
        VideoPlayerView.VideoType videoPlayerType;
        // Matching is exact and case-sensitive: "youtube" gives YOUTUBE, "vimeo" gives VIMEO, and
        // any other text, such as "YouTube" or "mp4", falls back to FILE; a null string throws
        // NullPointerException.
        switch (videoType){
            case "youtube":{
                videoPlayerType = VideoPlayerView.VideoType.YOUTUBE;
                break;
            }
            case "vimeo":{
                videoPlayerType = VideoPlayerView.VideoType.VIMEO;
                break;
            }
            default:{
                videoPlayerType = VideoPlayerView.VideoType.FILE;
            }
        }
        args.putInt(VIDEO_TYPE,videoPlayerType.ordinal());
        args.putString(REMOTE_PATH,remotePath);
        args.putString(LOCAL_PATH, localPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments all three fields stay null and are passed to configure that way.
            this.videoType = VideoPlayerView.VideoType.values()[getArguments().getInt(VIDEO_TYPE)];
            this.remotePath = getArguments().getString(REMOTE_PATH);
            this.localPath = getArguments().getString(LOCAL_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_video_player_dialog, container, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the root view removes this fragment, which later runs
                // onDestroyView and the close callback.
                getActivity().getSupportFragmentManager().beginTransaction().remove(VideoPlayerFragment.this).commit();
            }
        });

        this.videoPlayer = (VideoPlayerView)view.findViewById(R.id.videoView);
        // Configured here, before onStart, which calls play on this same player.
        videoPlayer.configure(remotePath,localPath,videoType,getActivity());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        videoPlayer.play();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback; the next onStart starts it again on the same, still attached player.
        videoPlayer.stopPlayback();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(this.callback != null){
            // Called before the children are removed, while the player is still in the view tree.
            this.callback.onClose();
        }
        // Strips the root view's children once the view itself is being destroyed.
        if(view instanceof FrameLayout){
            ((FrameLayout)view).removeAllViews();
        } else if(view instanceof RelativeLayout){
            ((RelativeLayout)view).removeAllViews();
        } else if(view instanceof LinearLayout){
            ((LinearLayout)view).removeAllViews();
        }
    }

    @Override
    public ViewGroup getFullScreenContainer() {
        // Returns the container given to newInstance, or null for an instance built with the empty
        // constructor.
        return fullscreenContainer;
    }

    @Override
    public Window getVideoWindow() {
        // Relies on the fragment being attached, since getActivity returns null otherwise.
        return getActivity().getWindow();
    }
}
