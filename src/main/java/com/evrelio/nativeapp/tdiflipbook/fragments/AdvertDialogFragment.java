package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * This class serves as a simple dialog for showing adverts to the user.
 *
 */
public class AdvertDialogFragment extends DialogFragment {
    private static final String TAG = "AdvertDialogFragment";

    // the arg names for getting/setting things in the arguments bundle
    private static final String ARG_LOCAL = "local"; // downloaded version
    private static final String ARG_REMOTE = "remote"; // remote url (backup if the local doesn't exist)
    private static final String ARG_URL = "url";

    private String local; // the downloaded version
    private String remote; // the url to stream if we cant load from the downloaded version
    private String url;

    // the context should implement whatever functionality is necessary to open the URL, if it exists.
    private Context context;

    public AdvertDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AdvertDialogFragment.
     */
    public static AdvertDialogFragment newInstance(String local, String remote, String url) {
        AdvertDialogFragment fragment = new AdvertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOCAL, local);
        args.putString(ARG_REMOTE, remote);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            local = getArguments().getString(ARG_LOCAL);
            remote = getArguments().getString(ARG_REMOTE);
            url = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_advert_dialog, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.adimageview);

        // The file is only a preferred source; when it is missing the remote url is streamed
        // instead, so both arguments should be set.
        File file = new File(local);

        if (file.exists()) {
            imageView.setImageURI(Uri.fromFile(file));
        } else {
            // the file doesn't exist
            Uri imageUri = Uri.parse(remote);
            // Picasso loads asynchronously and shows the broken image drawable if the remote load
            // fails.
            Picasso.with(getContext()).load(imageUri).error(R.drawable.broken_image).into(imageView);
        }


        // we want all clicks on the view to open the associated url, if it exists
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the image do nothing unless the attached context can open links; a
                // null url is passed through as given.
                if (context instanceof WebLinkHandler) {
                    ((WebLinkHandler) context).openUrl(url);
                }
            }
        });

        // makes sure touch events are consumed, so that touches to this component don't affect the contained views.
        view.setClickable(true);

        // A tap anywhere outside the image dismisses the advert, since the image consumes its own
        // clicks first.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept only between attach and detach so click handlers never reach a detached context.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window background is made transparent so only the advert image shows, not the
        // default dialog frame.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        //remove background
        try {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Exception attempting to set transparent background on dialog", e);
        }
        return dialog;
    }

    /**
     * The advert never survives a pause; it is dismissed rather than restored when the user
     * returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

}
