/*
 * Shows an interactive item's image gallery in a dialog with a themed close toolbar. newInstance
 * sets the item, the theme and the files URL directly on the instance, and onCreateView reads them
 * to configure the ImageGalleryView's slideshow and items. The fragment acts as the gallery's
 * WebLinkHandler and forwards each link to the hosting activity; a pause dismisses it.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.evrelio.nativeapp.tdiflipbook.views.imageGallery.ImageGalleryView;

public class ImageGalleryDialogFragment extends DialogFragment implements WebLinkHandler {

    private InteractiveItem item;
    private boolean darkTheme;
    private String flipbookFilesUrl;

    public ImageGalleryDialogFragment() {
        // Required empty public constructor
    }

    /**
     * These values live only in fields, not in an arguments bundle, so item must be set before
     * onCreateView dereferences it.
     */
    public static ImageGalleryDialogFragment newInstance(InteractiveItem item, boolean darkTheme, String flipbookFilesUrl) {
        ImageGalleryDialogFragment fragment = new ImageGalleryDialogFragment();
        fragment.item = item;
        fragment.darkTheme = darkTheme;
        fragment.flipbookFilesUrl = flipbookFilesUrl;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_gallery_dialog, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.galleryToolbar);
        if (darkTheme) {
            toolbar.inflateMenu(R.menu.close_light);
        } else {
            toolbar.inflateMenu(R.menu.close);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ImageGalleryDialogFragment.this.dismiss();
                return true;
            }
        });

        ImageGalleryView galleryView = (ImageGalleryView) view.findViewById(R.id.galleryView);
        // Links opened from the gallery reach this fragment first and then the activity.
        galleryView.setHandler(this);

        // The slideshow flag and duration come from the item before setUp receives the base URL
        // and the gallery items.
        galleryView.setSlideshowEnabled(item.galleryIsSlidshow);
        galleryView.setSlideshowDuration(item.galleryDuration);

        galleryView.setUp(flipbookFilesUrl, item.getGalleryItems(), false);

        return view;
    }

    public void onPause() {
        super.onPause();
        this.dismiss();
    }

    @Override
    public void openUri(Uri uri) {
        // The cast throws when the activity does not implement WebLinkHandler; openUrl below
        // follows the same rule.
        WebLinkHandler handler = ((WebLinkHandler) getActivity());
        handler.openUri(uri);
    }

    @Override
    public void openUrl(String url) {
        WebLinkHandler handler = ((WebLinkHandler) getActivity());
        handler.openUrl(url);
    }
}
