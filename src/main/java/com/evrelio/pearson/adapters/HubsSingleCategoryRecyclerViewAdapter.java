/*
 * Shows the article list of the hub category fragment reached through AppDetails, filling cells
 * from one shell layout. Each cell is styled by content type (video, twitter, flipbook or
 * default). Its height comes from a clamped row multiplier or, for flipbooks, from the first
 * article's image aspect. Clicks on tagged views go either to the fragment (open or share an
 * article) or to the inner FlipbookDownloader. The downloader runs one flipbook download at a time
 * and queues the rest. The download button's tag doubles as its state ("download", "pause",
 * "completed"), and both onClick and the downloader read and rewrite it.
 */
package com.evrelio.pearson.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadDelegate;
import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.fragments.HubsCategoriesViewFragment;
import com.evrelio.pearson.fragments.HubsSingleCategoryViewFragment;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HubsSingleCategoryRecyclerViewAdapter extends RecyclerView.Adapter<HubsSingleCategoryRecyclerViewAdapter.ViewHolder> {

    /**
     * Column slot values that onBindViewHolder stores in ViewHolder.articlePosition; this class
     * only assigns them and never reads them back.
     */
    public static final int ARTICLE_MID = 0;
    public static final int ARTICLE_LEFT = 1;
    public static final int ARTICLE_RIGHT = 2;
    private static final String TAG = HubsSingleCategoryRecyclerViewAdapter.class.getSimpleName();

    /**
     * One downloader is shared by every holder of this adapter, so its single-active-download rule
     * applies across the whole list.
     */
    private FlipbookDownloader flipbookDownloader = new FlipbookDownloader();
    /**
     * Held weakly so the downloader's getContext can reach the RecyclerView's context without
     * keeping that view alive.
     */
    private WeakReference<RecyclerView> recyclerViewWeakReference;

    public HubsSingleCategoryRecyclerViewAdapter() {
        Log.d(TAG, "Created");
    }

    /**
     * Stops the active download, passing its own url.
     */
    public void stopDownloading(){
        // Only an active download has bookinfo set. Queued urls stay in the queue, and because
        // false is passed, stop does not start the next one.
        if(flipbookDownloader != null && flipbookDownloader.bookinfo != null) {
            // A null holder makes stop fall back to its stored holder when resetting the button.
            flipbookDownloader.stop(flipbookDownloader.bookinfo.getBookinfoUrl(),null,false);
        }
    }

    /**
     * Views of one cell. The item view's tag is set to the holder itself, so a nested view can
     * find the holder by walking up its parents. Clicks are dispatched on the clicked view's
     * string tag.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final FrameLayout imageContainer;
        public final SimpleDraweeView articleImageView;
        public final TextView articleTitleTextView;
        public final TextView articleDateTextView;
        public final LinearLayout articleGradient;
        public final TextView authorTextView;
        public final TextView catTitle;
        public final TextView recyclerSeperator;
        public final RelativeLayout cellContainer;
        public final RelativeLayout titleBar;
        public final ImageView arrowIcon;
        public final ImageView articleShareButton;
        public final ImageView downloadButton;
        public final ImageView twitterIcon;
        public final ImageView videoButton;
        public final TextView downloadText;
        /**
         * Captured at click time and handed to the fragment as the image to expand from.
         */
        Drawable loadingImage = null;
        public Boolean first = true;
        public int articlePosition = ARTICLE_MID;

        public ViewHolder(View itemView) {
            super(itemView);
            titleBar = itemView.findViewById(R.id.category_title_bar);
            arrowIcon = itemView.findViewById(R.id.arrow_icon);
            cellContainer = itemView.findViewById(R.id.hubs_cell_container);
            articleTitleTextView = itemView.findViewById(R.id.recycler_article_title);
            articleDateTextView = itemView.findViewById(R.id.recycler_date_text);
            recyclerSeperator = itemView.findViewById(R.id.recycler_seperator);
            articleImageView = itemView.findViewById(R.id.recycler_article_drawee);
            catTitle = itemView.findViewById(R.id.category_title);
            articleShareButton = itemView.findViewById(R.id.article_share_button);
            authorTextView = itemView.findViewById(R.id.recycler_author_text);
            downloadText = itemView.findViewById(R.id.download_text);
            downloadButton = itemView.findViewById(R.id.download_button);
            videoButton = itemView.findViewById(R.id.video_view_button);
            twitterIcon = itemView.findViewById(R.id.twitter_icon);
            imageContainer = itemView.findViewById(R.id.article_drawee_container);
            articleGradient = itemView.findViewById(R.id.article_gradient);
            // Each view may be absent from the inflated layout; a missing one is only logged and
            // gets no click handling.
            if(articleTitleTextView != null) {
                articleTitleTextView.setOnClickListener(this);
                // The title, image, container and video button all share the "article" tag, so
                // each of them opens the article.
                articleTitleTextView.setTag("article");
            } else {
                Log.d(TAG,"articleTitleTextView is null");
            }
            if(articleImageView != null) {
                articleImageView.setOnClickListener(this);
                articleImageView.setTag("article");
            } else {
                Log.d(TAG,"articleImageView is null");
            }
            if(imageContainer != null) {
                imageContainer.setOnClickListener(this);
                imageContainer.setTag("article");
            } else {
                Log.d(TAG,"imageContainer is null");
            }
            if(downloadButton != null) {
                downloadButton.setOnClickListener(this);
                // This tag is rewritten later to "pause", "completed" or "download", and onClick
                // branches on whatever value it holds at the time.
                downloadButton.setTag("download");
            } else {
                Log.d(TAG,"downloadButton is null");
            }
            if(videoButton != null) {
                videoButton.setOnClickListener(this);
                videoButton.setTag("article");
            } else {
                Log.d(TAG,"videoButton is null");
            }
            if(articleShareButton != null) {
                articleShareButton.setOnClickListener(this);
                articleShareButton.setTag("share");
            } else {
                Log.d(TAG,"articleShareButton is null");
            }
            // The cell root's tag is the holder; onClick's parent walk for the download button
            // depends on this.
            itemView.setTag(this);
        }

        @Override
        public void onClick(View view) {
            // The fragment is read from a static field on each click. If that field is null, the
            // click is dropped.
            HubsSingleCategoryViewFragment hubsSingleCategoryViewFragment = AppDetails.hubsSingleCategoryViewFragment;
            if (hubsSingleCategoryViewFragment == null) {
                Log.d(TAG, "Fragment is lost, slipping onClick action");
                return;
            }
            // getAdapterPosition returns NO_POSITION while the adapter's data change has not been
            // laid out yet.
            int position = this.getAdapterPosition();

            if (position == RecyclerView.NO_POSITION) {
                // cannot get position for now
                Log.w(TAG, "Cannot determine view position at the moment");
                return;
            }
            List<HubsArticle> articles = hubsSingleCategoryViewFragment.articles;
            // The position indexes the same fragment list that onBindViewHolder and getItemCount
            // read.
            HubsArticle article = articles.get(position);
            // No action runs until the hub controller's categories are set.
            if (AppDetails.hubsController.currentCategories != null) {
                if (view.getTag().equals("article")) {
                    loadingImage = this.articleImageView.getTopLevelDrawable();
                    // The article opens only when the fragment does not report scrolling.
                    if (!hubsSingleCategoryViewFragment.isScrolling()) {
                        hubsSingleCategoryViewFragment.loadArticleExpandingArticleImage(loadingImage, position, article);
                    }
                } else if (view.getTag().equals("share")) {
                    String hubId = AppDetails.hubId;
                    hubsSingleCategoryViewFragment.openshare(article.optionUrl, article.categoryId, hubId, article.article_id, article.getTitle());
                } else if (view.getTag().equals("download")) {
                    if(flipbookDownloader != null) {
                        // The article's page url is turned into its bookinfo.json url, which the
                        // downloader uses as the key for the active download and the queue.
                        String flipbookUrl = flipbookDownloader.downloadUrlFrom(article.optionUrl);
                        Log.d(TAG, "download " + flipbookUrl + " using flipbookDownloader");
                        // Climbs five ancestors from the clicked button to the cell root whose tag
                        // is the ViewHolder. Changing how deeply the button is nested in the
                        // layout breaks this cast.
                        View container = (View)view.getParent().getParent().getParent().getParent().getParent();
                        ViewHolder holder = (ViewHolder)container.getTag();
                        if(holder == null){
                            Log.e(TAG,"Error getting ViewHolder!");
                        }
                        // A null holder still starts or queues the download, but then no button is
                        // switched to pause here.
                        flipbookDownloader.download(flipbookUrl,holder);
                    } else {
                        Log.d(TAG, "Already downloading or no flipbookDownloader");
                    }
                } else if (view.getTag().equals("pause")) {
                    if(flipbookDownloader != null) {
                        String flipbookUrl = flipbookDownloader.downloadUrlFrom(article.optionUrl);
                        Log.d(TAG,"stop downloading " + flipbookUrl + " using flipbookDownloader");
                        View container = (View)view.getParent().getParent().getParent().getParent().getParent();
                        ViewHolder holder = (ViewHolder)container.getTag();
                        if(holder == null){
                            Log.e(TAG,"Error getting ViewHolder!");
                        }
                        // Passing true means stopping the active download starts the next queued
                        // one; stopping a queued url only removes it from the queue.
                        flipbookDownloader.stop(flipbookUrl,holder,true);
                    } else {
                        Log.d(TAG, "No flipbookDownloader");
                    }
                } else if (view.getTag().equals("completed")) {
                    Log.d(TAG, "Downloading is completed. Nothing to do.");
                }
            } else {
                Log.e(TAG, "currentCategories: not set");
            }
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for FlipbookDownloader.getContext.
        recyclerViewWeakReference = new WeakReference<>(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);


        // Inflate the custom layout
        View articleView = inflater.inflate(R.layout.hubs_cell_shell, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(articleView);
        // Every item uses the same shell layout; onBindViewHolder decides which parts are visible.
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        Log.d(TAG, "onBindViewHolder");
        final ViewHolder holder = viewHolder;
        View view = holder.itemView;

        // The adapter keeps no copy of the list, so the fragment's list and the adapter's
        // notifications must stay in step.
        HubsArticle article = AppDetails.hubsSingleCategoryViewFragment.articles.get(position);

        TextView textView = holder.articleTitleTextView;
        SimpleDraweeView imageView = holder.articleImageView;
        TextView textViewDate = holder.articleDateTextView;
        RelativeLayout titleBar = holder.titleBar;
        RelativeLayout cellContainer = holder.cellContainer;
        // Every cell in this adapter hides the category title bar and shows the article container.
        titleBar.setVisibility(View.GONE);
        cellContainer.setVisibility(View.VISIBLE);
        TextView downloadText = holder.downloadText;
        ImageView dButton = holder.downloadButton;
        ImageView vButton = holder.videoButton;
        ImageView articleShareButton = holder.articleShareButton;
        ImageView twitterIcon = holder.twitterIcon;
        TextView authorTextView = holder.authorTextView;
        FrameLayout imageContainer = holder.imageContainer;
        LinearLayout articleGradient = holder.articleGradient;

        // Clamps the fragment's multiplier to [0.5, 2]; for example 3.0 becomes 2 and 0.2 becomes
        // 0.5.
        double rowHeightMultiplier = Math.min(Math.max(0.5, AppDetails.hubsSingleCategoryViewFragment.menuViewRowHeight), 2);
        int tempHeight;
        // Seven-inch tablets get the phone base height of 240dp; larger tablets get 300dp.
        if (AppDetails.is7inchTablet || !AppDetails.isTablet) {
            tempHeight = Utils.quickDpToPx(240);
        } else {
            tempHeight = Utils.quickDpToPx(300);
        }
        // For example, 240dp at a multiplier of 1.5 gives the pixel value of 360dp, truncated to
        // an int.
        int targetTempHeight = (int) ((double) tempHeight * rowHeightMultiplier) ;

        // The aspect comes from the first article, not the bound one, so all flipbook cells get
        // the same height. The list is non-empty whenever a position is bound.
        double imageAspect = AppDetails.hubsSingleCategoryViewFragment.articles.get(0).imageAspect;
        // A flipbook with a positive aspect takes its height from the column width. Every other
        // case keeps the multiplier-based height.
        if(imageAspect > 0 && article.contentType != null && (article.contentType.equals("flipbook"))){
            int screenWidth = (int)Utils.getScreenResolution(AppDetails.baseActivity).first;

            int lpWidth;
            if(!HubsCategoriesViewFragment.usePhoneSpan()){
                // Integer division. For example, a 1080px screen in three columns gives lpWidth
                // 360, and an aspect of 0.75 gives lpHeight 480.
                lpWidth = (int)(screenWidth / 3);
            } else {
                lpWidth = (int)(screenWidth / 2);
            }
            int lpHeight = (int)((double)lpWidth / imageAspect);
            targetTempHeight = lpHeight;
            Log.d(TAG,"LPPARAMS width: " + lpWidth + " aspect: " + imageAspect);

            // The cast assumes the drawee's parent is a FrameLayout; the image is made to fill the
            // cell height set below.
            FrameLayout.LayoutParams lpTemp = (FrameLayout.LayoutParams)imageView.getLayoutParams();
            lpTemp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(lpTemp);

            if(!HubsCategoriesViewFragment.usePhoneSpan()) {
                // Three columns: positions 0, 3, 6 are left; 1, 4 are middle; 2, 5 are right.
                if(position % 3 == 0){
                    holder.articlePosition = ARTICLE_LEFT;
                } else if(position % 3 == 1){
                    holder.articlePosition = ARTICLE_MID;
                } else {
                    holder.articlePosition = ARTICLE_RIGHT;
                }
            } else {
                // Two columns: even positions are left and odd positions are right.
                if(position % 2 == 0){
                    holder.articlePosition = ARTICLE_LEFT;
                } else {
                    holder.articlePosition = ARTICLE_RIGHT;
                }
            }
        } else {
            if (!HubsCategoriesViewFragment.usePhoneSpan()) {
                // Five-step cycle of left, middle, right, left, right. For example, position 7
                // gives 7 % 5 = 2, which is right.
                if (position % 5 == 0) {
                    holder.articlePosition = ARTICLE_LEFT;
                } else if (position % 5 == 1) {
                    holder.articlePosition = ARTICLE_MID;
                } else if (position % 5 == 2) {
                    holder.articlePosition = ARTICLE_RIGHT;
                } else if (position % 5 == 3) {
                    holder.articlePosition = ARTICLE_LEFT;
                } else if (position % 5 == 4) {
                    holder.articlePosition = ARTICLE_RIGHT;
                }
            } else {
                // In phone span, every non-flipbook cell is middle.
                holder.articlePosition = ARTICLE_MID;
            }
        }

        // The new height is written into the item view's existing layout params object.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = targetTempHeight;

        // For a null entry nothing below runs, so the recycled views keep their earlier text and
        // image.
        if (article != null) {
            String textStyle = AppDetails.hubsSingleCategoryViewFragment.menuViewTextFormat;

            String title = article.getTitle();
            if (title != null) {
                Spanned fmtTitle = Utils.applyTextStyle(title, textStyle);
                textView.setText(fmtTitle);
            } else {
                textView.setText("");
            }

            String authorString = article.getAuthorName();
            if (authorString != null) {
                Spanned aTitle = Utils.applyTextStyle(authorString, textStyle);
                authorTextView.setText(aTitle);
            } else {
                authorTextView.setText("");
            }

            String date = article.getDate();
            String humanizedDate = "";
            // A parsed date is shown humanised. If parsing fails or the humanised text is empty,
            // the raw string is shown instead; a null date shows nothing.
            Date parsedDate = Utils.parseDate(date);
            if (parsedDate != null) {
                humanizedDate = Utils.humaniseDate(AppDetails.baseActivity, parsedDate);
            }
            if (humanizedDate.length() > 0) {
                Spanned dateSp = Utils.applyTextStyle(humanizedDate, textStyle);
                textViewDate.setText(dateSp);
            } else if (date != null) {
                // trouble interpreting the date, better to display the string
                Spanned dateSp = Utils.applyTextStyle(date, textStyle);
                textViewDate.setText(dateSp);
            } else {
                textViewDate.setText("");
            }

            String contentType = article.contentType != null ? article.contentType : "";
            int hubsMenuViewItemTitleColor = AppDetails.hubsSingleCategoryViewFragment.menuViewItemTitleColor;
            int hubsMenuViewItemDateColor = AppDetails.hubsSingleCategoryViewFragment.menuViewItemDateColor;
            int hubsMenuViewItemIconColor = AppDetails.hubsSingleCategoryViewFragment.menuViewItemIconColor;
            // A new gradient is built on every bind from the fragment's colour array.
            GradientDrawable articleImageGradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, AppDetails.hubsSingleCategoryViewFragment.menuViewItemGradientColors);
            articleGradient.setBackground(articleImageGradient);
            // Author and separator are made visible again on each bind because the flipbook branch
            // hides them and holders are recycled.
            authorTextView.setVisibility(View.VISIBLE);
            holder.recyclerSeperator.setVisibility(View.VISIBLE);
            // A missing contentType was read as an empty string above, so such an article takes
            // the default branch.
            if (contentType.contentEquals("youtube") || contentType.contentEquals("vimeo")) {

                // Each branch sets the visibility of every optional control, since a recycled
                // holder may still carry another content type's state.
                downloadText.setVisibility(View.GONE);
                dButton.setVisibility(View.GONE);
                vButton.setVisibility(View.VISIBLE);
                vButton.setColorFilter(hubsMenuViewItemIconColor);
                articleShareButton.setVisibility(View.GONE);
                twitterIcon.setVisibility(View.GONE);
                imageContainer.setBackgroundColor(Color.parseColor("#000000"));
                articleGradient.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                textView.setTextColor(hubsMenuViewItemTitleColor);
                textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textViewDate.setTextColor(hubsMenuViewItemDateColor);
                authorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                authorTextView.setTextColor(hubsMenuViewItemDateColor);
                holder.recyclerSeperator.setTextColor(hubsMenuViewItemDateColor);
            } else if (contentType.contentEquals("twitter")) {
                downloadText.setVisibility(View.GONE);
                dButton.setVisibility(View.GONE);
                vButton.setVisibility(View.GONE);
                articleShareButton.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                imageContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
                articleGradient.setVisibility(View.GONE);
                twitterIcon.setVisibility(View.VISIBLE);

                textViewDate.setTextColor(Color.parseColor("#000000"));
                // setTextSize with a plain float is in sp, so 10 and 14 here match the unit used
                // in the other branches.
                textViewDate.setTextSize(10);

                textView.setTextColor(Color.parseColor("#000000"));
                textView.setTextSize(14);
                authorTextView.setTextColor(Color.parseColor("#000000"));
                // Replaces the styled author text set above with "@" plus the raw author name and
                // a bullet.
                authorTextView.setText("@" + authorString + " •");
                textViewDate.setTextSize(10);
                // Replaces the styled title with the title parsed as HTML, and the link movement
                // method makes its links tappable.
                textView.setText(Html.fromHtml("<html>" + title + "</html>"));
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                Log.d("TWITTER title", "" + title);



            } else if (contentType.contentEquals("flipbook")) {
                downloadText.setVisibility(View.VISIBLE);
                // The progress text starts empty; the downloader's progress callback fills it only
                // while this holder is the tracked one.
                downloadText.setText("");
                String  flipbookUrl = flipbookDownloader.downloadUrlFrom (article.optionUrl);
                // This BookInfo is built only to test for live view; no loading is started here.
                BookInfo bookInfo = new BookInfo(flipbookUrl, BookInfo.getFilesDirectoryForFlipbook(flipbookUrl, AppDetails.baseActivity), false);
                if (bookInfo.isLiveView()) {
                    dButton.setVisibility(View.GONE);
                } else {
                    dButton.setVisibility(View.VISIBLE);
                    // Button state in priority order: files on disk shows completed, an active or
                    // queued url shows pause, anything else shows download.
                    if(BookInfo.isFlipbookDownloaded(flipbookUrl, AppDetails.baseActivity)) {
                        dButton.setImageResource(R.drawable.completed);
                        dButton.setTag("completed");
                    } else if(flipbookDownloader != null){
                        if(flipbookDownloader.isDownloadingFrom(flipbookUrl)){
                            dButton.setImageResource(R.drawable.pause);
                            dButton.setTag("pause");
                        } else {
                            dButton.setImageResource(R.drawable.download_arrow);
                            dButton.setTag("download");
                        }
                        // Re-points the downloader at this recycled cell so progress and
                        // completion update the cell now showing this url.
                        flipbookDownloader.updateViewHolder(flipbookUrl,holder);
                    }
                }
                // The tint is applied even when the button was hidden just above.
                dButton.setColorFilter(hubsMenuViewItemIconColor);
                vButton.setVisibility(View.GONE);
                articleShareButton.setVisibility(View.GONE);
                twitterIcon.setVisibility(View.GONE);
                imageContainer.setBackgroundColor(Color.parseColor("#000000"));
                articleGradient.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                textView.setTextColor(hubsMenuViewItemTitleColor);
                textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textViewDate.setTextColor(hubsMenuViewItemDateColor);
                authorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                authorTextView.setTextColor(hubsMenuViewItemDateColor);
                // Flipbook cells hide the author and the separator.
                authorTextView.setVisibility(View.GONE);
                holder.recyclerSeperator.setTextColor(hubsMenuViewItemDateColor);
                holder.recyclerSeperator.setVisibility(View.GONE);
            } else {
                downloadText.setVisibility(View.GONE);
                dButton.setVisibility(View.GONE);
                vButton.setVisibility(View.GONE);
                articleShareButton.setVisibility(View.VISIBLE);
                articleShareButton.setColorFilter(hubsMenuViewItemIconColor);
                twitterIcon.setVisibility(View.GONE);
                imageContainer.setBackgroundColor(Color.parseColor("#000000"));
                articleGradient.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                textView.setTextColor(hubsMenuViewItemTitleColor);
                textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textViewDate.setTextColor(hubsMenuViewItemDateColor);
                authorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                authorTextView.setTextColor(hubsMenuViewItemDateColor);
                holder.recyclerSeperator.setTextColor(hubsMenuViewItemDateColor);
            }

            boolean imageSet = false;
            String stringUrl = article.imageURL;
            if (stringUrl != null) {
                // The scaled url adds a width parameter, but the emptiness check below tests the
                // original url.
                String scaledPath = Utils.getImageScalingUrl(stringUrl, "&w=400");
                if (!stringUrl.contentEquals("")) {
                    Uri uri = Uri.parse(scaledPath);
                    imageView.setImageURI(uri);
                    imageSet = true;
                }
            }
            if (!imageSet) {
                // With no usable url the drawee is still given a new Uri, which replaces any
                // request left from the holder's earlier binding.
                Uri uri = Uri.parse("");
                imageView.setImageURI(uri);
            }
        }
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount");
        // The count is read live from the fragment list and is never cached.
        return AppDetails.hubsSingleCategoryViewFragment.articles.size();
    }

    /**
     * Runs one BookInfo load at a time. Waiting urls and their holders sit in two parallel lists.
     * Holders are referenced weakly, so a collected cell simply stops receiving updates. Queue
     * changes happen in synchronized methods, but the delegate callbacks are not synchronized.
     */
    private class FlipbookDownloader implements BookInfoDownloadDelegate {

        /**
         * The holder whose button and progress text follow the active download; it may be empty or
         * point to a recycled cell.
         */
        private WeakReference<ViewHolder> holder;
        private BookInfo bookinfo;
        private boolean isDownloading = false;
        /**
         * Set by stop and cleared by each new download; when set, the completion callback skips
         * the toast and does not advance the queue.
         */
        private boolean isStopping = false;
        /**
         * Parallel to holdersQueue: index i of each list belongs to the same entry. download
         * appends to both, stop removes the same index from both, and downloadNext takes the head
         * of both.
         */
        private List<String> urlsQueue;
        private List<WeakReference<ViewHolder>> holdersQueue;

        public FlipbookDownloader(){
            super();
            urlsQueue = new ArrayList<String>();
            holdersQueue = new ArrayList<WeakReference<ViewHolder>>();
        }

        /**
         * True when the url is the active download or is waiting in the queue; binding uses this
         * to show the pause icon.
         */
        public boolean isDownloadingFrom(String url){
            if(isDownloading && bookinfo != null && bookinfo.getBookinfoUrl().equals(url)){
                return true;
            }
            if(urlsQueue.contains(url)){
                return true;
            }
            return false;
        }

        /**
         * For example, ".../book/index.html" becomes ".../book/files/data/bookinfo.json"; a url
         * without "index.html" is returned unchanged.
         */
        public String downloadUrlFrom(String webView){
            String fullLink = webView.replace("index.html","files/data/bookinfo.json");
            return fullLink;
        }

        public synchronized void download(String url, ViewHolder holder){
            // While a download is active, a new non-null url not already queued is appended
            // together with its holder. Every busy call still shows the toast.
            if(isDownloading){
                if(url != null && !urlsQueue.contains(url)) {
                    urlsQueue.add(url);
                    holdersQueue.add(new WeakReference(holder));
                } else if (url == null) {
                    Log.e(TAG,"Tried to download from (null)");
                } else {
                    Log.e(TAG,"The url is already in queue. This should not happen");
                }
                String msg = AppDetails.appContext.getResources().getString(R.string.download_already);
                Utils.writeToast(msg);
                Log.d(TAG,"Cannot download, another downloading in progress, adding to queue");
            } else {
                // A null holder leaves the previously stored holder in place.
                if(holder != null) {
                    this.holder = new WeakReference<ViewHolder>(holder);
                }
                isDownloading = true;
                isStopping = false;
                // Loads into the flipbook's own files directory and reports progress, completion
                // and failure back through this delegate.
                bookinfo = new BookInfo(url, BookInfo.getFilesDirectoryForFlipbook(url, AppDetails.baseActivity), false);
                bookinfo.startLoadingWithDownloadDelegate(this);
            }
            // The button shows pause whether the url was started or only queued.
            if(holder != null){
                ImageView dButton = holder.downloadButton;
                dButton.setImageResource(R.drawable.pause);
                dButton.setTag("pause");
            }
        }

        /**
         * With download=true, stopping the active item starts the next queued one.
         * stopDownloading() passes the active url and false.
         */
        public synchronized void stop(String url, ViewHolder holder, boolean download){
            // Stopping the active url resets its button (the given holder first, then the stored
            // one), stops the BookInfo tasks and clears the active state.
            if(isDownloading && bookinfo != null && bookinfo.getBookinfoUrl().equals(url)){
                ImageView dButton = null;
                if(holder != null){
                    dButton = holder.downloadButton;
                } else if(this.holder != null && this.holder.get() != null) {
                    dButton = this.holder.get().downloadButton;
                }
                if(dButton != null) {
                    dButton.setImageResource(R.drawable.download_arrow);
                    dButton.setTag("download");
                    dButton.setVisibility(View.VISIBLE);
                }
                if(bookinfo != null) {
                    isStopping = true;
                    bookinfo.stopTasks();
                }
                isDownloading = false;
                bookinfo = null;
                this.holder = null;
                if(download) {
                    downloadNext();
                }
            } else if (url != null && urlsQueue.contains(url) && urlsQueue.size() > 0){
                int index = urlsQueue.indexOf(url);
                String targetUrl = urlsQueue.get(index);
                WeakReference<ViewHolder> targetHolderReference = holdersQueue.get(index);
                if(targetUrl != null && targetUrl.contentEquals(url)){
                    ImageView dButton = null;
                    if(holder != null){
                        dButton = holder.downloadButton;
                    } else if(targetHolderReference != null && targetHolderReference.get() != null) {
                        dButton = targetHolderReference.get().downloadButton;
                    }
                    if(dButton != null) {
                        dButton.setImageResource(R.drawable.download_arrow);
                        dButton.setTag("download");
                        dButton.setVisibility(View.VISIBLE);
                    }
                }
                urlsQueue.remove(index);
                holdersQueue.remove(index);
                Log.d(TAG,"Removed from download queue: " + url);
            }
        }

        /**
         * Every caller clears isDownloading first, so the download call below starts the head url
         * instead of queueing it again.
         */
        private synchronized void downloadNext(){
            Log.d(TAG,"downloadNext");
            String targetUrl = null;
            WeakReference<ViewHolder> targetHolder = null;
            if(urlsQueue.size() >= 1){
                targetUrl = urlsQueue.remove(0);
            }
            if(holdersQueue.size() >= 1){
                targetHolder = holdersQueue.remove(0);
            }
            if(targetUrl != null) {
                download(targetUrl, targetHolder.get());
            }
        }

        /**
         * Empties every queue slot that points at this holder, so a recycled cell is not updated
         * for a url it no longer shows.
         */
        private void clearQueuedHolder(ViewHolder holder){
            for(int i = 0; i < holdersQueue.size(); i++){
                if(holdersQueue.get(i).get() == holder){
                    holdersQueue.set(i, new WeakReference<ViewHolder>(null));
                }
            }
        }

        /**
         * Called on each flipbook bind. If the url is the active download, this holder becomes the
         * tracked one. Otherwise the holder is dropped as the active one and attached to the url's
         * queue slot if there is one. For example, a cell recycled from active book A to queued
         * book B loses A's updates and takes over B's slot.
         */
        public synchronized void updateViewHolder(String flipbookUrl, ViewHolder holder){
            clearQueuedHolder(holder);
            if(!isDownloading || bookinfo == null || !bookinfo.getBookinfoUrl().equals(flipbookUrl)) {

                if(this.holder != null && holder == this.holder.get()){
                    this.holder = new WeakReference<ViewHolder>(null);
                }

                for(int i = 0; i < urlsQueue.size(); i++){
                    String url = urlsQueue.get(i);
                    WeakReference<ViewHolder> targetHolderReference = holdersQueue.get(i);
                    if (url != null && url.contentEquals(flipbookUrl)) {
                        holdersQueue.set(i,new WeakReference(holder));
                        break;
                    }
                }
                return;
            }
            this.holder = new WeakReference<ViewHolder>(holder);
        }

        @Override
        public void bookInfoUpdatingProgress(float fraction, BookInfo bookInfo) {
            Log.d(TAG,"Downloading " + bookInfo.getBookinfoUrl() + " Progress: " + fraction);
            TextView tv = null;
            if(this.holder != null && this.holder.get() != null) {
                tv = this.holder.get().downloadText;
            }
            if(tv != null) {
                // The value is truncated and shown as a percent without scaling; for example 42.7
                // shows "42 %".
                int progress = (int)fraction;
                tv.setText(progress + " %");
            }
        }

        @Override
        public void bookInfoDownloadCompleted(BookInfo bookInfo) {
            Log.d(TAG,"downloadCompleted: " + bookInfo.getBookinfoUrl());
            // Callbacks for any book other than the current one are ignored, including those
            // arriving after stop has set bookinfo to null.
            if(bookInfo == null || bookInfo.getBookinfoUrl() == null || bookinfo == null || bookinfo.getBookinfoUrl() == null || !bookinfo.getBookinfoUrl().contentEquals(bookInfo.getBookinfoUrl())) return;
            // bookinfo stays set, but isDownloadingFrom and stop also require isDownloading, so
            // the finished book no longer counts as active.
            isDownloading = false;
            if(this.holder != null && this.holder.get() != null) {
                ImageView dButton = this.holder.get().downloadButton;
                dButton.setImageResource(R.drawable.completed);
                dButton.setTag("completed");
                dButton.setVisibility(View.VISIBLE);
                TextView tv = this.holder.get().downloadText;
                if(tv != null) {
                    tv.setText("");
                }
            }
            // A stop in progress suppresses both the toast and the start of the next queued url.
            if(!isStopping) {
                String msg = AppDetails.appContext.getResources().getString(R.string.download_f);
                Utils.writeToast(msg);
                downloadNext();
            }
        }

        /**
         * Shared by both failure callbacks. It uses the same current-book guard as completion,
         * resets the button, shows the error toast and advances the queue when download is true.
         */
        private void processError(BookInfo bookInfo, boolean download){
            if(bookInfo == null || bookInfo.getBookinfoUrl() == null ||bookinfo == null || bookinfo.getBookinfoUrl() == null || !bookinfo.getBookinfoUrl().contentEquals(bookInfo.getBookinfoUrl())) return;
            isDownloading = false;
            String msg = AppDetails.appContext.getResources().getString(R.string.download_err);
            Utils.writeToast(msg);
            if(this.holder != null && this.holder.get() != null) {
                ImageView dButton = this.holder.get().downloadButton;
                dButton.setImageResource(R.drawable.download_arrow);
                dButton.setTag("download");
                dButton.setVisibility(View.VISIBLE);
            }
            if(download){
                downloadNext();
            }
        }

        @Override
        public void bookInfoDownloadFailedNetwork(BookInfo bookInfo) {
            Log.d(TAG,"Flipbook download error: network");
            processError(bookInfo, true);
        }

        @Override
        public void bookInfoDownloadFailedDiskSpace(BookInfo bookInfo) {
            Log.d(TAG,"Flipbook download error: disk");
            processError(bookInfo, true);
        }

        @Override
        public boolean networkAvailable() {
            // Availability is checked against the application context, not the RecyclerView.
            return Utils.isNetworkAvailable(AppDetails.appContext);
        }

        @Override
        public Context getContext() {
            // Returns null once the RecyclerView has been collected or before the adapter is
            // attached.
            if(recyclerViewWeakReference != null && recyclerViewWeakReference.get() != null){
                return recyclerViewWeakReference.get().getContext();
            }
            return null;
        }

    };
}
