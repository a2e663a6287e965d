/*
 * Feeds a RecyclerView grid of hub categories in which each category fills a fixed block of
 * numArticlesPerCategory + 1 positions: a header cell, then article cells, padded with null
 * fillers. The constructor flattens AppDetails.hubsController.currentCategories into three
 * parallel lists (article, image aspect, row-position code) indexed by adapter position.
 * onBindViewHolder reads those lists to size each cell, style it by content type and turn every
 * block's first position into a category title bar. ViewHolder routes taps by the tag on the
 * tapped view, either to the categories fragment or to the shared FlipbookDownloader.
 * FlipbookDownloader runs one flipbook download at a time, queues further requests, and pushes
 * progress and state to whichever bound holder currently shows each url.
 */
package com.evrelio.pearson.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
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
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.content.hubs.HubsCategoryInterface;
import com.evrelio.pearson.fragments.HubsCategoriesViewFragment;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The three parallel lists must always have the same length, so every add in the constructor
 * touches all three together; a mismatch would make bind read another cell's aspect or position.
 */
public class HubsCategoriesRecyclerViewAdapter extends RecyclerView.Adapter<HubsCategoriesRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = HubsCategoriesRecyclerViewAdapter.class.getSimpleName();
    /**
     * Row-position codes kept in articlePositions and copied onto the ViewHolder at bind;
     * ARTICLE_NULL marks a padding cell whose entry in objects is null.
     */
    public static final int ARTICLE_MID = 0;
    public static final int ARTICLE_LEFT = 1;
    public static final int ARTICLE_RIGHT = 2;
    public static final int ARTICLE_SINGLE = 3;
    public static final int ARTICLE_NULL = -1; // empty filler cell

    /**
     * A null entry here is bound as an invisible, zero-height cell, and getObject returns it as
     * null.
     */
    private final ArrayList<HubsArticle> objects = new ArrayList<>(); // objects corresponding to recyclerview positions
    private final ArrayList<Double> aspectRatios = new ArrayList<>(); // aspect ratios corresponding to recyclerview positions
    private final ArrayList<Integer> articlePositions = new ArrayList<>(); // position in row corresponding to recyclerview positions
    /**
     * Number of article cells after each header; it is also the block period used to detect header
     * positions and the tablet column count used to size flipbook cells. The constructor
     * overwrites the default of 2.
     */
    public int numArticlesPerCategory = 2;
    /**
     * One instance per adapter, shared by every holder, so the active download, its queue and its
     * flags outlive rebinding and recycling of cells.
     */
    private FlipbookDownloader flipbookDownloader = new FlipbookDownloader();
    /**
     * Held weakly so the adapter does not keep a detached RecyclerView alive;
     * FlipbookDownloader.getContext is its only reader.
     */
    private WeakReference<RecyclerView> recyclerViewWeakReference;

    /**
     * Copies the categories' articles into the adapter's own lists once, so later changes to the
     * currentCategories list do not change positions until a new adapter is built.
     */
    public HubsCategoriesRecyclerViewAdapter(int totalArticlesPerCategory) {
        super();
        Log.d(TAG, "Created");

        this.numArticlesPerCategory = totalArticlesPerCategory;
        ArrayList<HubsCategory> currentCategories = AppDetails.hubsController.currentCategories;
        // for each category turn articles into a list
        for (int c = 0; c < currentCategories.size(); c++) {
            HubsCategory category = currentCategories.get(c);
            // number of articles to display
            int numArticlesInCategory = Math.min(category.numArticles, numArticlesPerCategory);
            // A category without articles still takes its header slot, as a null filler, so that
            // every category keeps numArticlesPerCategory + 1 rows.
            if (numArticlesInCategory <= 0) {
                objects.add(null);
                aspectRatios.add(1.0);
                articlePositions.add(ARTICLE_NULL);
            }

            // Tablet trace with numArticlesPerCategory 3 and two non-null articles, two of them
            // downloaded: header (article 0, LEFT), article 0 LEFT, article 1 RIGHT, then one null
            // filler, four positions in all.
            if (!HubsCategoriesViewFragment.usePhoneSpan()) { // Tablet Logic

                int nArticles = 0;
                // Every cell of the category, fillers included, uses the first article's image
                // aspect, or 1 when there is no first article.
                double aspect = category.getArticle(0) == null ? 1 : category.getArticle(0).imageAspect;

                for (int i = 0; i < numArticlesInCategory ; i++) {

                    // The header position holds article 0 itself, which bind and onClick use to
                    // find the category through its categoryId; if article 0 is null the header is
                    // bound as a hidden filler.
                    if (i == 0) {
                        // category cell
                        objects.add(category.getArticle(i));
                        aspectRatios.add(aspect);
                        articlePositions.add(ARTICLE_LEFT); // anything other than single if it is category text
                    }
                    // display empty on cells if not available
                    if (category.getArticle(i) != null) {
                        objects.add(category.getArticle(i));
                        aspectRatios.add(aspect);

                        // position in row
                        if (category.currentDownloadedArticles() == 1) {
                            articlePositions.add(ARTICLE_SINGLE);
                        } else {
                            if (i == 0) {
                                articlePositions.add(ARTICLE_LEFT);
                            } else {
                                // The last displayed index becomes RIGHT and indexes between the
                                // first and last become MID; with one displayed article index 0 is
                                // both first and last and stays LEFT.
                                if (i == (numArticlesInCategory - 1)) {
                                    articlePositions.add(ARTICLE_RIGHT);
                                } else {
                                    articlePositions.add(ARTICLE_MID);
                                }
                            }
                        }
                        nArticles++;
                    }
                }

                // Pads with nulls up to numArticlesPerCategory article cells. Example: 3 per
                // category and 1 non-null article gives 2 fillers.
                if (nArticles < numArticlesPerCategory) {
                    int numberOfNullsToInsert = numArticlesPerCategory - nArticles;
                    for (int j = 0; j < numberOfNullsToInsert; j++) {
                        objects.add(null);
                        aspectRatios.add(aspect);
                        articlePositions.add(ARTICLE_NULL);
                    }
                    Log.w(TAG, "Inserted " + numberOfNullsToInsert + " spaces in category " +  category.getTitle());
                }
            }
            else { // Phone Logic

                // Phone branch: same block layout as the tablet branch, but row positions depend
                // on the first article's content type instead of index and download count.
                int nArticles = 0;
                HubsArticle firstArticle = category.getArticle(0);
                double aspect = category.getArticle(0) == null ? 1 : category.getArticle(0).imageAspect;

                for (int i = 0; i < numArticlesInCategory ; i++) {

                    if (i == 0) {
                        // category cell
                        objects.add(category.getArticle(i));
                        aspectRatios.add(aspect);
                        articlePositions.add(ARTICLE_MID);
                    }
                    // display empty on cells if not available
                    if (category.getArticle(i) != null) {

                        if (firstArticle != null && firstArticle.contentType != null) {
                            // Flipbook categories alternate LEFT and RIGHT by index parity to fill
                            // two-cell phone rows (0 LEFT, 1 RIGHT, 2 LEFT); all other types, and
                            // a first article with no content type, give MID.
                            if (firstArticle.contentType.equals("flipbook")) {
                                objects.add(category.getArticle(i));
                                aspectRatios.add(aspect);

                                if ((i % 2) == 0) articlePositions.add(ARTICLE_LEFT);
                                else articlePositions.add(ARTICLE_RIGHT);
                            } else {
                                objects.add(category.getArticle(i));
                                aspectRatios.add(aspect);
                                articlePositions.add(ARTICLE_MID);
                            }
                        } else {
                            objects.add(category.getArticle(i));
                            aspectRatios.add(aspect);
                            articlePositions.add(ARTICLE_MID);
                        }
                        nArticles++;
                    }
                }
                // Same padding as the tablet branch, so every category still occupies
                // numArticlesPerCategory + 1 positions on phones.
                if (nArticles < numArticlesPerCategory) {
                    int numberOfNullsToInsert = numArticlesPerCategory - nArticles;
                    for (int j = 0; j < numberOfNullsToInsert; j++) {
                        objects.add(null);
                        aspectRatios.add(aspect);
                        articlePositions.add(ARTICLE_NULL);
                    }
                    Log.w(TAG, "Inserted " + numberOfNullsToInsert + " spaces in category " +  category.getTitle());
                }
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so FlipbookDownloader.getContext can reach a Context while the adapter is attached.
        this.recyclerViewWeakReference = new WeakReference<RecyclerView>(recyclerView);
    }

    /**
     * Stops only the active download; the null holder makes stop reset the button of the holder it
     * tracked itself, and false keeps the queue from advancing, so queued urls stay queued.
     */
    public void stopDownloading() {
        if (flipbookDownloader != null && flipbookDownloader.bookinfo != null) {
            flipbookDownloader.stop(flipbookDownloader.bookinfo.getBookinfoUrl(), null, false);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Log.d(TAG, "onCreateViewHolder");
        // Every position inflates the same shell layout; header, article and filler looks come
        // only from toggling its parts during bind.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hubs_cell_shell, parent, false);

        ViewHolder vh = new ViewHolder(view);

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.w(TAG, "onBindViewHolder, TODO: do not do too much work in this method!");
        Integer articlePosition;

        // row height scale, clamped to 0.5 .. 2.0
        double summaryRowHeight = AppDetails.hubsCategoriesViewFragment.summaryRowHeight;
        summaryRowHeight = Math.max(0.5, summaryRowHeight);
        summaryRowHeight = Math.min(2.0, summaryRowHeight);
        double gridHeight;

        final View itemView = holder.itemView;

        // All three lists are read at the same position, which is why the constructor keeps them
        // in step.
        final HubsArticle articleItem = objects.get(position);
        articlePosition = articlePositions.get(position);
        holder.articlePosition = articlePosition;

        // Fillers are hidden with zero height, yet each still counts as a position, so the modulus
        // header test further down stays aligned with the blocks.
        if (articleItem == null) {
            itemView.setVisibility(View.INVISIBLE);
            gridHeight = Utils.quickDpToPx(240);
            gridHeight = 0;

            GridLayoutManager.LayoutParams grlp = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
            grlp.height = (int) gridHeight;
            itemView.setLayoutParams(grlp);
            // Returning here leaves the holder's inner views as a previous bind left them; they
            // are hidden only through itemView's visibility.
            return;
        } else {
            itemView.setVisibility(View.VISIBLE);
        }

        // cache views
        TextView articleTitleLabel = holder.articleTitleTextView;
        SimpleDraweeView articleImage = holder.articleImageView;
        TextView articleDateLabel = holder.articleDateTextView;
        RelativeLayout titleBar = holder.titleBar;
        RelativeLayout cell = holder.cellContainer;
        TextView categoryTitle = (TextView) holder.catTitle;
        ImageView arrowIcon = (ImageView) holder.arrowIcon;
        // Holders are recycled between header and article positions, so the title bar and cell
        // container are reset here; the header branch at the end flips them back for header
        // positions.
        titleBar.setVisibility(View.GONE); // category title bar is gone by default
        cell.setVisibility(View.VISIBLE);

        TextView downloadText = (TextView) holder.downloadText;
        ImageView downloadButton = (ImageView) holder.downloadButton;
        ImageView videoViewButton = (ImageView) holder.videoButton;
        ImageView articleShareButton = (ImageView) holder.articleShareButton;
        ImageView twitterButton = (ImageView) holder.twitterIcon;
        TextView authorNameLabel = (TextView) holder.authorTextView;
        FrameLayout imageContainer = (FrameLayout) holder.imageContainer;
        LinearLayout articleGradient = (LinearLayout) holder.articleGradient;

        // Example: a summaryRowHeight of 1.5 makes the row 240dp × 1.5 = 360dp, converted to
        // pixels.
        gridHeight = Utils.quickDpToPx(240);
        gridHeight = gridHeight *  summaryRowHeight; // Scale grid row height

        GridLayoutManager.LayoutParams grlp = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();

        double imageAspect = aspectRatios.get(position); // width:height

        // Flipbook cells with a positive aspect take their height from the cover's width:height
        // ratio instead of the fixed row height.
        if (imageAspect > 0 && articleItem.contentType != null && articleItem.contentType.equals("flipbook")) {
            int cellWidth, cellHeight;
            // Starts from the full screen width, then divides it by the number of cells in a row.
            cellWidth = (Integer) Utils.getScreenResolution(AppDetails.baseActivity).first;


            // phone rows hold 2 cells, tablet rows numArticlesPerCategory cells
            if(!HubsCategoriesViewFragment.usePhoneSpan()){
                cellWidth = (int) (cellWidth / (double) numArticlesPerCategory);
            }
            else {
                cellWidth = (int) (cellWidth / (double) 2);
            }

            // Example: a 1080px phone screen gives 540px cells, and an aspect of 0.75 gives 540 /
            // 0.75 = 720px height; a 2048px tablet with 3 per category gives 682px cells.
            cellHeight = (int) (cellWidth / imageAspect);
            Log.d(TAG, "LPPARAMS width: " + cellWidth + " aspect: " + imageAspect + " category: " + articleItem.getCatID());

            // The image fills whatever height the grid cell receives below.
            FrameLayout.LayoutParams fllp = (FrameLayout.LayoutParams) articleImage.getLayoutParams();
            fllp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            articleImage.setLayoutParams(fllp);

            grlp.height = cellHeight;

        }
        else {
            grlp.height = (int) gridHeight;
        }
        itemView.setLayoutParams(grlp);

        //build Text attritbutes
        String textAttributes = AppDetails.hubsCategoriesViewFragment.summaryTextFormat;
        String articleTitle = articleItem.getTitle();

        // Null title and author clear the label so a recycled holder does not keep a previous
        // article's text.
        if (articleTitle != null) {
            Spanned finalString = Utils.applyTextStyle(articleTitle, textAttributes);
            articleTitleLabel.setText(finalString);
        } else {
            articleTitleLabel.setText("");
        }

        String authorNameString = articleItem.getAuthorName();
        if (authorNameString != null) {
            Spanned finalString = Utils.applyTextStyle(authorNameString, textAttributes);
            authorNameLabel.setText(finalString);
        } else {
            authorNameLabel.setText("");
        }

        // DATE TEXT
        String dateString = articleItem.getDate(); // server date string
        String humanisedDate = "";

        // When parseDate gives null, the humanised string stays empty and the raw server string is
        // shown, or nothing when there is no date string at all.
        Date serverDate = Utils.parseDate(dateString);

        if (serverDate != null) {
            humanisedDate = Utils.humaniseDate(AppDetails.baseActivity, serverDate);
        }

        if (humanisedDate.length() > 0) { // humanised date string
            Spanned finalString = Utils.applyTextStyle(humanisedDate, textAttributes);
            articleDateLabel.setText(finalString);
        } else if (dateString != null) { // server date string
            Spanned finalString = Utils.applyTextStyle(dateString, textAttributes);
            articleDateLabel.setText(finalString);
        } else {
            articleDateLabel.setText("");
        }


        final String contentType = articleItem.contentType;

        int summaryItemTitleColor =  AppDetails.hubsCategoriesViewFragment.summaryItemTitleColor;
        int summaryItemDateColor =  AppDetails.hubsCategoriesViewFragment.summaryItemDateColor;
        int summaryItemIconColor =  AppDetails.hubsCategoriesViewFragment.summaryItemIconColor;


        // setup gradient
        articleGradient.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, AppDetails.hubsCategoriesViewFragment.summaryItemGradientColors));
        // Reset before the type branches because the flipbook branch hides the author and
        // separator and the tablet rule hides date and separator; recycled holders would otherwise
        // keep those states.
        authorNameLabel.setVisibility(View.VISIBLE);
        articleDateLabel.setVisibility(View.VISIBLE);
        holder.recyclerSeperator.setVisibility(View.VISIBLE);

        // Video cells show the play icon tinted with the fragment's icon color and hide download,
        // share and tweet controls.
        if (contentType.contentEquals("youtube") || contentType.contentEquals("vimeo")) { // YouTube and Vimeo
            downloadText.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            videoViewButton.setVisibility(View.VISIBLE);
            videoViewButton.setColorFilter(summaryItemIconColor);
            articleShareButton.setVisibility(View.GONE);
            twitterButton.setVisibility(View.GONE);
            imageContainer.setBackgroundColor(Color.parseColor("#000000"));
            articleGradient.setVisibility(View.VISIBLE);
            articleImage.setVisibility(View.VISIBLE);


            articleTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            articleTitleLabel.setTextColor(summaryItemTitleColor);

            articleDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            articleDateLabel.setTextColor(summaryItemDateColor);

            authorNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            authorNameLabel.setTextColor(summaryItemDateColor);

            holder.recyclerSeperator.setTextColor(summaryItemDateColor);
        }
        else if (contentType.contentEquals("twitter")){
            downloadText.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            videoViewButton.setVisibility(View.GONE);
            articleShareButton.setVisibility(View.GONE);
            articleImage.setVisibility(View.GONE);
            imageContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
            articleGradient.setVisibility(View.GONE);
            twitterButton.setVisibility(View.VISIBLE);

            articleDateLabel.setTextColor(Color.parseColor("#000000"));
            articleDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);

            articleTitleLabel.setTextColor(Color.parseColor("#000000"));
            articleTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

            authorNameLabel.setTextColor(Color.parseColor("#000000"));
            // Example: author "abc" is shown as "@abc •".
            String displayName = "@" + authorNameString + " " + "\u2022";
            authorNameLabel.setText(displayName);
            authorNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);

            // The title is parsed as HTML and given LinkMovementMethod so links inside the tweet
            // text respond to taps.
            Spanned title = Html.fromHtml("<html>" + articleTitle + "</html>");
            articleTitleLabel.setText(title);
            articleTitleLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else if (contentType.contentEquals("flipbook")) { // flipbook
            downloadText.setVisibility(View.VISIBLE);
            downloadText.setText("");
            videoViewButton.setVisibility(View.GONE);
            articleShareButton.setVisibility(View.GONE);
            twitterButton.setVisibility(View.GONE);
            imageContainer.setBackgroundColor(Color.parseColor("#000000"));
            articleGradient.setVisibility(View.VISIBLE);
            articleImage.setVisibility(View.VISIBLE);

            // The button state is keyed by the bookinfo.json url derived from the article url, the
            // same key the downloader uses.
            String flipbookUrl = flipbookDownloader.downloadUrlFrom(articleItem.optionUrl);
            BookInfo articleBookInfo = new BookInfo(flipbookUrl, BookInfo.getFilesDirectoryForFlipbook(flipbookUrl, AppDetails.baseActivity), false);

            // Live-view books show no download button.
            if (articleBookInfo.isLiveView()) {
                downloadButton.setVisibility(View.GONE);
            } else {
                downloadButton.setColorFilter(summaryItemIconColor);
                downloadButton.setVisibility(View.VISIBLE);

                // Icon and tag change together: the tag is what onClick dispatches on, so
                // "completed", "pause" and "download" each select a different click action.
                if (BookInfo.isFlipbookDownloaded(flipbookUrl, AppDetails.baseActivity)) {
                    downloadButton.setImageResource(R.drawable.completed);
                    downloadButton.setTag("completed");
                } else {
                    if (flipbookDownloader != null) {
                        // True for the active url and for queued ones, so a queued flipbook also
                        // shows pause.
                        boolean isDownloading = flipbookDownloader.isDownloadingFrom(flipbookUrl);
                        if (isDownloading) {
                            downloadButton.setImageResource(R.drawable.pause);
                            downloadButton.setTag("pause");
                        } else {
                            downloadButton.setImageResource(R.drawable.download_arrow);
                            downloadButton.setTag("download");
                        }
                        // Tells the downloader this holder now shows this url, so progress and
                        // state changes reach the visible cell and not a holder since reused for
                        // another url.
                        flipbookDownloader.updateViewHolder(flipbookUrl, holder);
                    }
                }
            }
            articleTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            articleTitleLabel.setTextColor(summaryItemTitleColor);

            articleDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            articleDateLabel.setTextColor(summaryItemDateColor);

            authorNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            authorNameLabel.setTextColor(summaryItemDateColor);

            authorNameLabel.setVisibility(View.GONE);

            holder.recyclerSeperator.setTextColor(summaryItemDateColor);

            holder.recyclerSeperator.setVisibility(View.GONE);

        }
        else { // any other content type is treated as an article

            downloadText.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            videoViewButton.setVisibility(View.GONE);
            articleShareButton.setVisibility(View.VISIBLE);
            articleShareButton.setColorFilter(summaryItemIconColor);
            twitterButton.setVisibility(View.GONE);
            imageContainer.setBackgroundColor(Color.parseColor("#000000"));
            articleGradient.setVisibility(View.VISIBLE);
            articleImage.setVisibility(View.VISIBLE);
            articleTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);

            articleTitleLabel.setTextColor(summaryItemTitleColor);

            articleDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            articleDateLabel.setTextColor(summaryItemDateColor);

            authorNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            authorNameLabel.setTextColor(summaryItemDateColor);

            holder.recyclerSeperator.setTextColor(summaryItemDateColor);
        }


        // If its not a phone remove the date and line seperator.
        if (!HubsCategoriesViewFragment.usePhoneSpan() && !contentType.contentEquals("flipbook") ) {
            articleDateLabel.setVisibility(View.INVISIBLE);
            holder.recyclerSeperator.setVisibility(View.INVISIBLE);
        }



        // Update side menu
        ArrayList<HubsCategoryInterface> sideMenuCells = new ArrayList<HubsCategoryInterface>();
        for (HubsCategory category: AppDetails.hubsController.currentCategories) {
            sideMenuCells.add(category);
        }
        AppDetails.baseActivity.sidePanelHubsAdapter.reload(sideMenuCells);

        // image ...
        String imageurl = articleItem.imageURL;
        boolean articleImageAvailable = false;
        if (imageurl != null) {
            // The scaled url is computed first, but an empty imageURL falls through to clearing
            // the image, so a recycled holder does not show the previous article's picture.
            String scaledImgURL = Utils.getImageScalingUrl(imageurl, "&w=400");

            if (!imageurl.contentEquals("")) {
                articleImage.setImageURI(Uri.parse(scaledImgURL));
                articleImageAvailable = true;
            }
        }
        if (!articleImageAvailable) {
            articleImage.setImageURI("");
        }

        // Header test: with numArticlesPerCategory 2 the blocks have 3 positions and positions 0,
        // 3 and 6 are headers. Null headers returned earlier, so articleItem is article 0 here.
        if ((position % (numArticlesPerCategory + 1)) == 0 || position == 0) {

            // reset Height because maybe that grid was a flipbook
            grlp = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
            // 100dp replaces the row or flipbook height computed above for header positions.
            grlp.height = (int) Utils.quickDpToPx(100); // change the height

            //reset visibility if it was gone
            titleBar.setVisibility(View.VISIBLE);

            String colorStr = "";
            categoryTitle.setText("");
            // Scans every category for a cat_id equal to the article's categoryId; the loop does
            // not break, so the last match wins, and with no match the title stays empty.
            for (int i = 0; i < AppDetails.hubsController.currentCategories.size(); i++) {
                if (AppDetails.hubsController.currentCategories.get(i).cat_id != null && articleItem.categoryId != null){
                    if (AppDetails.hubsController.currentCategories.get(i).cat_id.contentEquals(articleItem.categoryId) == true) {
                        categoryTitle.setText(AppDetails.hubsController.currentCategories.get(i).getTitle());
                        colorStr = AppDetails.hubsController.currentCategories.get(i).colorString;
                    }
                }
                else{
                    Log.d(TAG, "categoryId: " + "NULL");
                }
            }

            int summarySectionTextColor =  AppDetails.hubsCategoriesViewFragment.summarySectionTextColor;
            // Title text and arrow icon share the fragment's section text color.
            categoryTitle.setTextColor(summarySectionTextColor);
            arrowIcon.setColorFilter(summarySectionTextColor);

            // Hiding the cell container leaves only the title bar visible, which turns this
            // article cell into a header.
            cell.setVisibility(cell.GONE);

        }

    }


    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount");
        // Always numCategories × (numArticlesPerCategory + 1), since each category adds a full
        // block.
        return objects.size();
    }

    /**
     * Returns null for an out-of-range position as well as for filler positions.
     */
    public HubsArticle getObject(int position) {
        if (position < 0 || position >= getItemCount()) {
            return null;
        }
        return objects.get(position);
    }

    // VIEW HOLDER
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView articleTitleTextView, articleDateTextView, recyclerSeperator;
        public final SimpleDraweeView articleImageView;
        public final TextView authorTextView, downloadText;
        public final ImageView downloadButton, videoButton, articleShareButton, twitterIcon, arrowIcon;
        public final FrameLayout imageContainer;
        public final LinearLayout articleGradient;
        public final RelativeLayout titleBar, cellContainer;
        public final TextView catTitle;

        /**
         * Captured on article taps and passed with the position to
         * loadArticleExpandingArticleImage.
         */
        Drawable loadingImage = null;
        public Boolean first = true;
        /**
         * Row-position code copied from articlePositions on each bind.
         */
        public int articlePosition = 0;

        /**
         * Each tappable part gets a tag naming its action; onClick dispatches on the tapped view's
         * tag. A missing view is only logged and gets no listener.
         */
        public ViewHolder(View v) {
            super(v);

            titleBar = (RelativeLayout)v.findViewById(R.id.category_title_bar);
            arrowIcon = (ImageView)v.findViewById(R.id.arrow_icon);
            cellContainer = (RelativeLayout)v.findViewById(R.id.hubs_cell_container);
            articleTitleTextView = (TextView) v.findViewById(R.id.recycler_article_title);
            articleDateTextView = (TextView) v.findViewById(R.id.recycler_date_text);
            recyclerSeperator = (TextView) v.findViewById(R.id.recycler_seperator);
            articleImageView = (SimpleDraweeView)v.findViewById(R.id.recycler_article_drawee);
            catTitle = (TextView)v.findViewById(R.id.category_title);
            articleShareButton = (ImageView)v.findViewById(R.id.article_share_button);
            authorTextView = (TextView)v.findViewById(R.id.recycler_author_text);
            downloadText= (TextView)v.findViewById(R.id.download_text);
            downloadButton = (ImageView)v.findViewById(R.id.download_button);
            imageContainer = (FrameLayout)v.findViewById(R.id.article_drawee_container);
            articleGradient = (LinearLayout)v.findViewById(R.id.article_gradient);
            videoButton = (ImageView)v.findViewById(R.id.video_view_button);
            twitterIcon = (ImageView)v.findViewById(R.id.twitter_icon);

            if(titleBar != null) {
                titleBar.setOnClickListener(this);
                titleBar.setTag("cat");
            }
            else {
                Log.d(TAG, "titleBar is null");
            }

            if (articleTitleTextView != null) {
                articleTitleTextView.setOnClickListener(this);
                articleTitleTextView.setTag("article");
            }
            else {
                Log.d(TAG, "articleTitleTextView is null");
            }

            if (imageContainer != null) {
                imageContainer.setOnClickListener(this);
                imageContainer.setTag("article");
            }
            else {
                Log.d(TAG, "imageContainer is null");
            }

            if (downloadButton != null) {
                downloadButton.setOnClickListener(this);
                // The download button starts as "download"; bind and the downloader later rewrite
                // its tag to "pause" or "completed", which changes what the same tap does.
                downloadButton.setTag("download");
            }
            else {
                Log.d(TAG, "downloadButton is null");
            }

            if (articleImageView != null) {
                articleImageView.setOnClickListener(this);
                articleImageView.setTag("article");
            }
            else {
                Log.d(TAG, "articleImageView is null");
            }

            if (videoButton != null) {
                videoButton.setOnClickListener(this);
                videoButton.setTag("article");
            }
            else {
                Log.d(TAG, "videoButton is null");
            }

            if (articleShareButton != null) {
                articleShareButton.setOnClickListener(this);
                articleShareButton.setTag("share");
            }
            else {
                Log.d(TAG, "articleShareButton is null");
            }

            // The root view carries the holder, so code holding a child view can climb to the root
            // and get the holder back.
            v.setTag(this);
        }

        public void onClick(View v) {
            // NO_POSITION is returned while the adapter's data is being updated, so the tap is
            // dropped instead of indexing objects.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                Log.w(TAG, "Cannot determine view position at the moment");
                return;
            }

            // At a header position this is article 0, whose categoryId identifies the category.
            HubsArticle article = objects.get(position);

            if (AppDetails.hubsController.currentCategories == null) {
                Log.e(TAG, "currentCategories: not set");
                return;
            }

            if (v.getTag().equals("cat")) {
                HubsCategory category = null;

                for (int i = 0; i < AppDetails.hubsController.currentCategories.size(); i++) {
                    // Like the bind loop, this null-checks cat_id and categoryId.
                    if (AppDetails.hubsController.currentCategories.get(i).cat_id != null && article.categoryId != null && AppDetails.hubsController.currentCategories.get(i).cat_id.contentEquals(article.categoryId) == true) {
                        category = AppDetails.hubsController.currentCategories.get(i);
                        break;
                    }
                }
                if (category != null) {
                    AppDetails.hubsCategoriesViewFragment.loadCategoryArticles(category);
                }
                else {
                    Log.e(TAG, "Cannot find category with id: " + article.categoryId);
                }
            }
            else if (v.getTag().equals("article")) {
                loadingImage = articleImageView.getTopLevelDrawable();
                // Taps that arrive while the fragment reports scrolling are ignored.
                if (!AppDetails.hubsCategoriesViewFragment.isScrolling()) {
                    AppDetails.hubsCategoriesViewFragment.loadArticleExpandingArticleImage(loadingImage, position, article);
                }
            }
            else if (v.getTag().equals("share")) {
                String hubId = AppDetails.hubId;
                // Passes the article's option url, its category id, the hub id, its id and its
                // title to the fragment's share flow.
                AppDetails.hubsCategoriesViewFragment.openshare(article.optionUrl, article.categoryId, hubId, article.article_id, article.getTitle());
            }
            else if (v.getTag().equals("download")) {
                if (flipbookDownloader != null) {
                    String url = flipbookDownloader.downloadUrlFrom(article.optionUrl);
                    Log.d(TAG, "download " + url + " using flipbookDownloader");
                    // the cell root view five levels up carries this ViewHolder as its tag
                    ViewHolder holder = (ViewHolder) ((View) v.getParent().getParent().getParent().getParent().getParent()).getTag();
                    if (holder == null) {
                        Log.e(TAG, "Error getting ViewHolder!");
                    }
                    // The holder is passed on even if the lookup failed; download skips its button
                    // update when the holder is null.
                    flipbookDownloader.download(url, holder);
                }
                else {
                    Log.d(TAG, "Already downloading or no flipbookDownloader");
                }
            }
            else if (v.getTag().equals("pause")) {
                if (flipbookDownloader != null) {
                    String url = flipbookDownloader.downloadUrlFrom(article.optionUrl);
                    Log.d(TAG, "stop downloading " + url + " using flipbookDownloader");
                    ViewHolder holder = (ViewHolder) ((View) v.getParent().getParent().getParent().getParent().getParent()).getTag();
                    if (holder == null) {
                        Log.e(TAG, "Error getting ViewHolder!");
                    }
                    // true makes stop start the next queued url after stopping the active one; a
                    // url that is only queued is simply removed.
                    flipbookDownloader.stop(url, holder, true);
                }
                else {
                    Log.d(TAG, "No flipbookDownloader");
                }
            }
            else if (v.getTag().equals("completed")) {
                Log.d(TAG, "Downloading is completed. Nothing to do.");
            }
        }
    }


    /**
     * Runs at most one BookInfo load; further requests wait in urlsQueue with their holders at the
     * same index in holdersQueue. Holder references are weak so recycled or discarded holders can
     * be collected. isDownloading plus bookinfo identify the active url, and holder is the cell
     * that shows its progress.
     */
    private class FlipbookDownloader implements BookInfoDownloadDelegate {

        private BookInfo bookinfo;
        private WeakReference<ViewHolder> holder;
        private boolean isDownloading = false;
        /**
         * Set when the active download is stopped and cleared when a new one starts; while set, a
         * completion callback neither toasts nor advances the queue.
         */
        private boolean isStopping = false;
        /**
         * Index i of urlsQueue and holdersQueue describe the same request, so both lists are
         * always added to and removed from together.
         */
        private List<String> urlsQueue = new ArrayList<>();
        private List<WeakReference<ViewHolder>> holdersQueue = new ArrayList<>();

        /**
         * Checks the active url first, then the queue.
         */
        public boolean isDownloadingFrom(String downloadUrl) {

            if (isDownloading) {
                if (bookinfo != null && bookinfo.getBookinfoUrl().equals(downloadUrl)) return true;
            }
            if (urlsQueue.contains(downloadUrl)) return true;
            return false;
        }

        public String downloadUrlFrom(String articleUrl) {

            // Example: "book/index.html" becomes "book/files/data/bookinfo.json"; a url without
            // "index.html" is returned unchanged.
            String downloadUrl = articleUrl.replace("index.html", "files/data/bookinfo.json");

            return downloadUrl;
        }

        public synchronized void download(String url, ViewHolder h) {

            if (isDownloading) {
                // Queued urls stay unique; a repeat or a null url is only logged, though the toast
                // below is still shown.
                if (url != null && !urlsQueue.contains(url)) {
                    urlsQueue.add(url);
                    holdersQueue.add(new WeakReference<>(h));
                }
                else {
                    Log.e(TAG, url != null ? "The url is already in queue. This should not happen" : "Tried to download from (null)");
                }
                Utils.writeToast(AppDetails.appContext.getResources().getString(R.string.download_already));
                Log.d(TAG, "Cannot download, another downloading in progress, adding to queue");
            }
            else {
                // When h is null, the previous holder reference is left as it was.
                if (h != null) holder = new WeakReference<>(h);
                isDownloading = true;
                isStopping = false;
                bookinfo = new BookInfo(url, BookInfo.getFilesDirectoryForFlipbook(url, AppDetails.baseActivity), false);
                // Progress, completion and failure are reported back through this object's
                // delegate methods.
                bookinfo.startLoadingWithDownloadDelegate(this);
            }

            // Both a started and a queued request switch the button to pause, so a second tap
            // reaches stop and cancels it.
            if (h != null) {
                ImageView downloadButton = h.downloadButton;
                downloadButton.setImageResource(R.drawable.pause);
                downloadButton.setTag("pause");
            }
        }

        public synchronized void stop(String url, ViewHolder h, boolean removeFromQueue) {

            // Two cases: the url is the active download, which is stopped and cleared; or it is
            // queued, and is just taken out of the queue.
            if (isDownloading && bookinfo != null && bookinfo.getBookinfoUrl().equals(url)) { // pause / stop

                // The button is found through the given holder, else through the tracked one, and
                // reset to the download state.
                ImageView downloadButton = null;
                if (h != null) {
                    downloadButton = h.downloadButton;
                }
                else {
                    if (holder != null && holder.get() != null) {
                        downloadButton = holder.get().downloadButton;
                    }
                }
                if (downloadButton != null) {
                    downloadButton.setImageResource(R.drawable.download_arrow);
                    downloadButton.setTag("download");
                    downloadButton.setVisibility(View.VISIBLE);
                }

                if (bookinfo != null) {
                    // isStopping is set before stopTasks, so a completion callback that arrives
                    // while bookinfo still matches skips the toast and the queue advance.
                    isStopping = true;
                    bookinfo.stopTasks();
                }

                // Cleared after stopTasks, so a later callback for this BookInfo no longer matches
                // and is ignored.
                isDownloading = false;
                bookinfo = null;
                holder = null;

                if (removeFromQueue) downloadNext();
            }
            else if (url != null && urlsQueue.contains(url) && urlsQueue.size() > 0) { // otherwise remove from queue

                // indexOf finds the single entry, since download keeps urls unique; its holder
                // sits at the same index.
                int index = urlsQueue.indexOf(url);
                String previous_url = urlsQueue.get(index);
                WeakReference<ViewHolder> previous_h = holdersQueue.get(index);
                if (previous_url != null && previous_url.contentEquals(url)) {
                    ImageView downloadButton = null;
                    if (h != null) {
                        downloadButton = h.downloadButton;
                    } else {
                        if (previous_h != null && previous_h.get() != null) {
                            downloadButton = previous_h.get().downloadButton;
                        }
                    }
                    if (downloadButton != null) {
                        downloadButton.setImageResource(R.drawable.download_arrow);
                        downloadButton.setTag("download");
                        downloadButton.setVisibility(View.VISIBLE);
                    }
                }
                // Removing at the same index from both lists keeps them aligned.
                urlsQueue.remove(index);
                holdersQueue.remove(index);
                Log.d(TAG, "Removed from download queue: " + url);
            }
        }

        private synchronized void downloadNext() {
            Log.d(TAG, "downloadNext");
            // Pops the head of both lists; they are parallel, so both yield an entry or neither
            // does.
            String url = urlsQueue.size() >= 1 ? urlsQueue.remove(0) : null;
            WeakReference<ViewHolder> h = holdersQueue.size() >= 1 ? holdersQueue.remove(0) : null;

            // The weak holder may already be cleared, either collected or detached by
            // updateViewHolder; download then runs without touching any button.
            if (url != null) download(url, h.get());
        }

        // called when a ViewHolder is bound to a flipbook cell
        public synchronized void updateViewHolder(String url, ViewHolder h) {
            // A holder recycled from a queued url no longer stands for that url.
            for (int i = 0; i < holdersQueue.size(); i++) {
                if (holdersQueue.get(i).get() == h) {
                    holdersQueue.set(i, new WeakReference<ViewHolder>(null));
                }
            }

            // If h now shows the active url it becomes the progress target; otherwise, if it was
            // the target, it is detached because it now shows another url.
            if (isDownloading && bookinfo != null && bookinfo.getBookinfoUrl().equals(url)) {
                holder = new WeakReference<>(h);
                return;
            }
            else {
                if (holder != null && h == holder.get()) {
                    holder = new WeakReference<>(null);
                }
            }

            // Attaches h to the queued entry for this url, so stop and downloadNext reach the
            // visible cell; only the first match is updated, since urls are unique.
            for (int i = 0; i < urlsQueue.size(); i++) {
                String previous_url = urlsQueue.get(i);
                WeakReference<ViewHolder> previous_h = holdersQueue.get(i);
                if (previous_url != null && previous_url.contentEquals(url)) {
                    holdersQueue.set(i, new WeakReference<>(h));
                    return;
                }
            }
        }

        @Override
        public void bookInfoUpdatingProgress(float progress, BookInfo bookInfo) {
            Log.d(TAG, "Downloading " + bookInfo.getBookinfoUrl() + " Progress: " + progress);

            TextView downloadText = null;
            if (holder != null && holder.get() != null) {
                downloadText = holder.get().downloadText;
            }

            // The cast truncates, so 42.7 shows as "42 %".
            if (downloadText != null) downloadText.setText(((int)progress) + " %");
        }


        @Override
        public void bookInfoDownloadCompleted(BookInfo bookInfo) {
            Log.d(TAG, "downloadCompleted: " + bookInfo.getBookinfoUrl());

            // Acts only when the finished BookInfo has the active url; a callback for a stopped or
            // replaced download has no match and is ignored.
            if (bookInfo != null && bookInfo.getBookinfoUrl() != null &&
                bookinfo != null && bookinfo.getBookinfoUrl() != null &&
                bookinfo.getBookinfoUrl().contentEquals(bookInfo.getBookinfoUrl())) {

                isDownloading = false;

                if (holder != null && holder.get() != null) {
                    ImageView downloadButton = holder.get().downloadButton;
                    downloadButton.setImageResource(R.drawable.completed);
                    downloadButton.setTag("completed");
                    downloadButton.setVisibility(View.VISIBLE);
                    TextView downloadText = holder.get().downloadText;
                    if (downloadText != null) downloadText.setText("");
                }

                // After a user stop the queue is left alone; otherwise a success toast is shown
                // and the next queued url starts.
                if (!isStopping) {
                    Utils.writeToast(AppDetails.appContext.getResources().getString(R.string.download_f));
                    downloadNext();
                }
            }
        }

        /**
         * Same url guard as completion; shows an error toast and resets the tracked button to
         * download so a tap can retry, then starts the next queued url when tryDownloadNext is
         * true, which both failure callbacks pass.
         */
        private void processError(BookInfo bookInfo, boolean tryDownloadNext) {

            if (bookInfo != null && bookInfo.getBookinfoUrl() != null &&
                bookinfo != null && bookinfo.getBookinfoUrl() != null &&
                bookinfo.getBookinfoUrl().contentEquals(bookInfo.getBookinfoUrl())) {

                isDownloading = false;
                Utils.writeToast(AppDetails.appContext.getResources().getString(R.string.download_err));

                if (holder != null && holder.get() != null) {
                    ImageView downloadButton = holder.get().downloadButton;
                    downloadButton.setImageResource(R.drawable.download_arrow);
                    downloadButton.setTag("download");
                    downloadButton.setVisibility(View.VISIBLE);
                }

                if (tryDownloadNext) downloadNext();
            }
        }

        @Override
        public void bookInfoDownloadFailedNetwork(BookInfo bookInfo) {
            Log.d(TAG, "Flipbook download error: network");
            processError(bookInfo, true);
        }

        @Override
        public void bookInfoDownloadFailedDiskSpace(BookInfo bookInfo) {
            Log.d(TAG, "Flipbook download error: disk");
            processError(bookInfo, true);
        }

        @Override
        public boolean networkAvailable() {
            // Asked by BookInfo through the delegate; answered from the application context, not
            // the RecyclerView's.
            boolean available = Utils.isNetworkAvailable(AppDetails.appContext);
            return available;
        }

        @Override
        public Context getContext() {

            // Null when the adapter is not attached or the RecyclerView has been collected.
            if (recyclerViewWeakReference != null && recyclerViewWeakReference.get() != null) {
                return recyclerViewWeakReference.get().getContext();
            }

            return null;
        }
    }
}
