/*
 * Builds, entirely in code, one cell of the hubs list: a category heading with a forward arrow,
 * above an article panel that holds a 400dp image, a dark gradient, the title with an author •
 * date row, a cluster of bottom-right icons and a hidden download label. Both constructors run
 * initCommon, which creates every child view, sizes and styles it and gives it an id from R.id.
 * initCommon ends by calling setDefaultLayout, which nests the views into their parents. The
 * RelativeLayout rules refer to sibling ids, and sizes go through Utils.quickDpToPx, with some
 * sizes depending on the AppDetails tablet flags.
 */
package com.evrelio.pearson.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Cell used in the hubs RecyclerView.
 */
public class HubsRecyclerModularCell extends RelativeLayout {


    /**
     * Heading row at the top of the cell; it holds categoryTitle and arrowIcon, and its id is the
     * anchor that hubsCellContainer is placed below.
     */
    private RelativeLayout categoryTitleBar;
    private TextView categoryTitle;
    private ImageView arrowIcon;

    /**
     * Everything under the heading: a zero-height line followed by the article panel.
     */
    private RelativeLayout hubsCellContainer;
    private LinearLayout recyclerImageLine;

    /**
     * Black-backed panel whose children stack in add order (image, gradient, labels, icons,
     * download label), so later children draw over earlier ones.
     */
    private RelativeLayout articleContentContainer;
    private FrameLayout articleDraweeContainer;
    private SimpleDraweeView recyclerArticleDrawee;
    private LinearLayout articleGradient;
    private RelativeLayout recyclerArticleLabels;
    private TextView recyclerArticleTitle;
    private LinearLayout recyclerDateBar;
    private TextView recyclerAuthorText;
    private TextView recyclerSeperator;
    private TextView recyclerDateText;

    //Bottom Right Buttons
    private ImageView articleShareButton;
    /**
     * Starts GONE, like videoViewButton and downloadButton, so the share icon is the only one of
     * the four bottom-right icons shown by default.
     */
    private ImageView articlePlayVideoButton;
    private ImageView videoViewButton;
    private ImageView downloadButton;
    private TextView downloadText;

    //Bottom Left Button
    private ImageView twitterIcon;

    //Parent for all Buttons
    private RelativeLayout buttonHolder;

    /**
     * Code-only constructor; like the attribute constructor below, it builds the whole child tree
     * at once.
     */
    public HubsRecyclerModularCell(Context context) {
        super(context);
        initCommon(context);
    }

    /**
     * Attributes go only to RelativeLayout itself; the children still come from initCommon, not
     * from XML.
     */
    public HubsRecyclerModularCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);

    }

    /**
     * Every child is created first so the later steps can set rules between siblings, then each is
     * configured in turn, and setDefaultLayout runs last because it attaches all of them.
     */
    @TargetApi(21)
    private void initCommon(Context context) {

        categoryTitleBar = new RelativeLayout(context);
        categoryTitle = new TextView(context);
        arrowIcon = new ImageView(context);

        hubsCellContainer = new RelativeLayout(context);
        recyclerImageLine = new LinearLayout(context);
        articleContentContainer = new RelativeLayout(context);
        articleDraweeContainer = new FrameLayout(context);
        recyclerArticleDrawee = new SimpleDraweeView(context);
        articleGradient = new LinearLayout(context);
        recyclerArticleLabels = new RelativeLayout(context);
        recyclerArticleTitle = new TextView(context);
        recyclerDateBar = new LinearLayout(context);
        recyclerAuthorText = new TextView(context);
        recyclerSeperator = new TextView(context);
        recyclerDateText = new TextView(context);
        downloadText = new TextView(context);
        downloadButton = new ImageView(context);
        videoViewButton = new ImageView(context);
        articleShareButton = new ImageView(context);
        articlePlayVideoButton = new ImageView(context);
        twitterIcon = new ImageView(context);
        buttonHolder = new RelativeLayout(context);

        // CATEGORY TITLE
        RelativeLayout.LayoutParams categoryTitleBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        categoryTitleBar.setLayoutParams(categoryTitleBarParams);
        // The bar gets 4dp top and 1dp bottom padding; these margin and padding locals are reused
        // and reassigned for other views further down.
        int topMargin = Utils.quickDpToPx(4);
        int bottomMargin = Utils.quickDpToPx(1);
        categoryTitleBar.setPadding(0, topMargin, 0, bottomMargin);
        categoryTitleBar.setId(R.id.category_title_bar);


        RelativeLayout.LayoutParams hubsCellParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        hubsCellContainer.setLayoutParams(hubsCellParams);
        ((LayoutParams) hubsCellContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.category_title_bar);
        hubsCellContainer.setId(R.id.hubs_cell_container);

        RelativeLayout.LayoutParams categoryTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The title is vertically centred in the bar, then pushed 14dp in from the left and 24dp
        // down by padding.
        categoryTitleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        categoryTitle.setLayoutParams(categoryTitleParams);
        int leftPadding = Utils.quickDpToPx(14);
        topMargin = Utils.quickDpToPx(24);
        categoryTitle.setPadding(leftPadding, topMargin, 0, 0);
        categoryTitle.setTextColor(Color.parseColor("#000000"));
        // Only large tablets (isTablet true and is7inchTablet false) get 32sp; phones and 7-inch
        // tablets get 24sp.
        if (!AppDetails.is7inchTablet && AppDetails.isTablet) {
            categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
        } else {
            categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        }
        categoryTitle.setAllCaps(true);
        categoryTitle.setText("TEST");
        categoryTitle.setId(R.id.category_title);


        // Both branches below overwrite these starting values, so the branch alone decides the
        // size: 24x48dp on large tablets, 22x46dp otherwise.
        int iconSizeX = Utils.quickDpToPx(24);
        int iconSizeY = Utils.quickDpToPx(48);
        if (!AppDetails.is7inchTablet && AppDetails.isTablet) {
            iconSizeX = Utils.quickDpToPx(24);
            iconSizeY = Utils.quickDpToPx(48);
        } else {
            iconSizeX = Utils.quickDpToPx(22);
            iconSizeY = Utils.quickDpToPx(46);
        }

        RelativeLayout.LayoutParams arrowIconParams = new RelativeLayout.LayoutParams(iconSizeX, iconSizeY);
        arrowIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        arrowIcon.setLayoutParams(arrowIconParams);
        ((LayoutParams) arrowIcon.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.category_title);
        topMargin = Utils.quickDpToPx(26);
        arrowIcon.setPadding(0, topMargin, 0, 0);
        arrowIcon.setImageResource(R.drawable.arrow_forward);
        arrowIcon.setId(R.id.arrow_icon);


        // Zero height and a fully transparent colour, so the line takes no space and serves as the
        // anchor that articleContentContainer is placed BELOW.
        int imageLineHeight = Utils.quickDpToPx(0);
        LayoutParams imageLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, imageLineHeight);
        recyclerImageLine.setLayoutParams(imageLineParams);
        recyclerImageLine.setBackgroundColor(Color.parseColor("#00ff0000"));
        recyclerImageLine.setOrientation(LinearLayout.VERTICAL);
        recyclerImageLine.setId(R.id.recycler_image_line);


        RelativeLayout.LayoutParams articleContentLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        articleContentContainer.setLayoutParams(articleContentLayoutParams);
        ((LayoutParams) articleContentContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.recycler_image_line);
        articleContentContainer.setBackgroundColor(Color.parseColor("#000000"));
        articleContentContainer.setId(R.id.article_content_container);


        RelativeLayout.LayoutParams draweeContainerParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        articleDraweeContainer.setLayoutParams(draweeContainerParams);
        articleDraweeContainer.setId(R.id.article_drawee_container);

        // Fresco hierarchy that shows the no_image drawable, centre-cropped, until an image is
        // loaded into the drawee.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources()).build();
        hierarchy.setPlaceholderImage(R.drawable.no_image, ScalingUtils.ScaleType.CENTER_CROP);
        recyclerArticleDrawee.setHierarchy(hierarchy);

        // The picture is full width and 400dp tall on every device, since no branch changes this
        // height.
        int recyclerImageHeight = Utils.quickDpToPx(400);
        // Configure recycler Image width and height
        RelativeLayout.LayoutParams recyclerImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, recyclerImageHeight);
        recyclerArticleDrawee.setLayoutParams(recyclerImageParams);
        recyclerArticleDrawee.setId(R.id.recycler_article_drawee);


        LayoutParams gradientParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        articleGradient.setLayoutParams(gradientParams);
        articleGradient.setOrientation(LinearLayout.VERTICAL);
        // Eleven evenly spaced black stops run top to bottom from alpha 0 to 240 (about 94%
        // opaque), so the top of the image is untouched and the bottom, where the white labels
        // sit, is darkest; the last two stops are equal, so the bottom tenth is a flat band.
        int[] colors = new int[]{Color.argb(0, 0, 0, 0), Color.argb(20, 0, 0, 0), Color.argb(41, 0, 0, 0), Color.argb(61, 0, 0, 0),
                Color.argb(74, 0, 0, 0), Color.argb(84, 0, 0, 0), Color.argb(97, 0, 0, 0), Color.argb(153, 0, 0, 0),
                Color.argb(220, 0, 0, 0), Color.argb(240, 0, 0, 0), Color.argb(240, 0, 0, 0)};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        articleGradient.setBackground(gradientDrawable);
        articleGradient.setVisibility(View.VISIBLE);
        articleGradient.setId(R.id.article_gradient);


        //Title Layout
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        recyclerArticleLabels.setLayoutParams(labelParams);
        recyclerArticleLabels.setId(R.id.recycler_article_labels_layout);
        leftPadding = Utils.quickDpToPx(10);
        ((LayoutParams) recyclerArticleLabels.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        recyclerArticleLabels.setPadding(leftPadding, 0, 0, 0);
        recyclerArticleLabels.setId(R.id.recycler_article_labels);


        //Title Text View
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int allMargins = Utils.quickDpToPx(5);
        titleTextParams.setMargins(allMargins, allMargins, allMargins, 0);
        recyclerArticleTitle.setLayoutParams(titleTextParams);
        // Titles longer than three lines are cut with a trailing ellipsis.
        recyclerArticleTitle.setEllipsize(TextUtils.TruncateAt.END);
        recyclerArticleTitle.setMaxLines(3);
        recyclerArticleTitle.setTextColor(Color.parseColor("#ffffff"));
        recyclerArticleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        recyclerArticleTitle.setText("Article Title");
        recyclerArticleTitle.setId(R.id.recycler_article_title);


        RelativeLayout.LayoutParams dateTopLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        allMargins = Utils.quickDpToPx(5);
        dateTopLayoutParams.setMargins(allMargins, allMargins, allMargins, allMargins);
        recyclerDateBar.setLayoutParams(dateTopLayoutParams);
        ((LayoutParams) recyclerDateBar.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.recycler_article_title);
        recyclerDateBar.setId(R.id.recycler_dateBar);


        //Author Text
        RelativeLayout.LayoutParams authorTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        recyclerAuthorText.setLayoutParams(authorTextParams);
        recyclerAuthorText.setGravity(Gravity.CENTER_VERTICAL);

        recyclerAuthorText.setMaxLines(1);
        recyclerAuthorText.setTextColor(Color.parseColor("#ffffff"));
        recyclerAuthorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        recyclerAuthorText.setText("Author Text");
        recyclerAuthorText.setId(R.id.recycler_author_text);


        //Seperator Text
        RelativeLayout.LayoutParams seperatorTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        recyclerSeperator.setLayoutParams(seperatorTextParams);
        recyclerSeperator.setGravity(Gravity.CENTER_VERTICAL);
        recyclerSeperator.setMaxLines(1);
        recyclerSeperator.setTextColor(Color.parseColor("#ffffff"));
        recyclerSeperator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Bullet with a space on each side, placed between the author and the date.
        recyclerSeperator.setText(" • ");
        recyclerSeperator.setId(R.id.recycler_seperator);


        //Date Text
        int dateHeight = Utils.quickDpToPx(30);
        RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dateHeight);
        recyclerDateText.setLayoutParams(dateParams);
        recyclerDateText.setGravity(Gravity.CENTER_VERTICAL);
        recyclerDateText.setMaxLines(1);
        recyclerDateText.setTextColor(Color.parseColor("#ffffff"));
        recyclerDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        recyclerDateText.setId(R.id.recycler_date_text);


        // A 50x30dp label pinned to the panel's bottom-right corner; its 60dp bottom margin raises
        // it 60dp above the panel's bottom edge, and it starts GONE.
        int downloadTextWidth = Utils.quickDpToPx(50);
        int downloadTextHeight = Utils.quickDpToPx(30);
        RelativeLayout.LayoutParams downloadTextLayoutParams = new RelativeLayout.LayoutParams(downloadTextWidth, downloadTextHeight);
        allMargins = Utils.quickDpToPx(5);
        int rightMargin = Utils.quickDpToPx(15);
        bottomMargin = Utils.quickDpToPx(60);
        downloadTextLayoutParams.setMargins(allMargins, allMargins, rightMargin, bottomMargin);
        downloadText.setLayoutParams(downloadTextLayoutParams);
        RelativeLayout.LayoutParams downloadTextRules = ((RelativeLayout.LayoutParams) downloadText.getLayoutParams());
        downloadTextRules.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        downloadTextRules.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Right gravity keeps the text against the label's right edge, on the same side as the
        // icons.
        downloadText.setGravity(Gravity.RIGHT);
        downloadText.setVisibility(View.GONE);
        downloadText.setTextColor(Color.parseColor("#ffffff"));
        downloadText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        downloadText.setId(R.id.download_text);


        // The download arrow is 30x30dp with 15dp right and bottom margins; it, the video icon and
        // the share icon are all centred in buttonHolder, so they take the same spot and overlap
        // whenever more than one is visible.
        int imageDownloadWidth = Utils.quickDpToPx(30);
        int imageDownloadHeight = Utils.quickDpToPx(30);
        RelativeLayout.LayoutParams downloadButtonLayoutParams = new RelativeLayout.LayoutParams(imageDownloadWidth, imageDownloadHeight);
        allMargins = Utils.quickDpToPx(5);
        rightMargin = Utils.quickDpToPx(15);
        bottomMargin = Utils.quickDpToPx(15);
        downloadButtonLayoutParams.setMargins(allMargins, allMargins, rightMargin, bottomMargin);
        downloadButton.setLayoutParams(downloadButtonLayoutParams);
        RelativeLayout.LayoutParams arrowLayoutParams = (LayoutParams) downloadButton.getLayoutParams();
        arrowLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        arrowLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // On API 21 and above the drawable loads through Context.getDrawable, and on older
        // releases through ResourcesCompat with a null theme; both read from AppDetails.appContext
        // rather than the constructor's context, so that static must be set before any cell is
        // built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            downloadButton.setImageDrawable(AppDetails.appContext.getDrawable(R.drawable.download_arrow));
        } else {
            downloadButton.setImageDrawable(ResourcesCompat.getDrawable(AppDetails.appContext.getResources(), R.drawable.download_arrow, null));
        }
        downloadButton.setVisibility(View.GONE);
        downloadButton.setId(R.id.download_button);


        int imageVideoWidth = Utils.quickDpToPx(30);
        int imageVideoHeight = Utils.quickDpToPx(30);
        RelativeLayout.LayoutParams videoButtonLayoutParams = new RelativeLayout.LayoutParams(imageVideoWidth, imageVideoHeight);
        allMargins = Utils.quickDpToPx(5);
        videoButtonLayoutParams.setMargins(allMargins, allMargins, allMargins, allMargins);
        videoViewButton.setLayoutParams(videoButtonLayoutParams);
        RelativeLayout.LayoutParams videoLayoutParams = (LayoutParams) videoViewButton.getLayoutParams();
        videoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        videoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoViewButton.setImageDrawable(AppDetails.appContext.getDrawable(R.drawable.play));
        } else {
            videoViewButton.setImageDrawable(ResourcesCompat.getDrawable(AppDetails.appContext.getResources(), R.drawable.play, null));
        }
        videoViewButton.setVisibility(View.GONE);
        videoViewButton.setId(R.id.video_view_button);


        // The share icon is 40x40dp with a 5dp left margin and stays visible from the start.
        int imageShareWidth = Utils.quickDpToPx(40);
        int imageShareHeight = Utils.quickDpToPx(40);
        RelativeLayout.LayoutParams shareButtonParams = new RelativeLayout.LayoutParams(imageShareWidth, imageShareHeight);
        int leftMargin = Utils.quickDpToPx(5);
        shareButtonParams.setMargins(leftMargin, 0, 0, 0);
        articleShareButton.setLayoutParams(shareButtonParams);
        RelativeLayout.LayoutParams arrowShareParams = (LayoutParams) articleShareButton.getLayoutParams();
        arrowShareParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        arrowShareParams.addRule(RelativeLayout.CENTER_VERTICAL);

        int paddingTop = Utils.quickDpToPx(10);
        int paddingLeft = Utils.quickDpToPx(1);
        int paddingBottom = Utils.quickDpToPx(5);
        // The arguments are left, top, right, bottom, so the share icon gets 0 left, 5dp top, 1dp
        // right and 10dp bottom padding.
        articleShareButton.setPadding(0, paddingBottom, paddingLeft, paddingTop);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            articleShareButton.setImageDrawable(AppDetails.appContext.getDrawable(R.drawable.share));
        } else {
            articleShareButton.setImageDrawable(ResourcesCompat.getDrawable(AppDetails.appContext.getResources(), R.drawable.share, null));
        }

        articleShareButton.setId(R.id.article_share_button);


        // 10x10dp with 2dp padding on every side leaves a 6x6dp area for the play drawable; there
        // are also 5dp right and bottom margins.
        int imagePlayVideoWidth = Utils.quickDpToPx(10);
        int imagePlayVideoHeight = Utils.quickDpToPx(10);
        RelativeLayout.LayoutParams playVideoButtonParams = new RelativeLayout.LayoutParams(imagePlayVideoWidth, imagePlayVideoHeight);
        rightMargin = Utils.quickDpToPx(5);
        playVideoButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        playVideoButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        playVideoButtonParams.setMargins(0, 0, rightMargin, rightMargin);
        articlePlayVideoButton.setLayoutParams(playVideoButtonParams);
        paddingTop = Utils.quickDpToPx(2);
        paddingLeft = Utils.quickDpToPx(2);
        paddingBottom = Utils.quickDpToPx(2);
        articlePlayVideoButton.setPadding(paddingTop, paddingLeft, paddingTop, paddingBottom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            articlePlayVideoButton.setImageDrawable(AppDetails.appContext.getDrawable(R.drawable.play));
        } else {
            articlePlayVideoButton.setImageDrawable(ResourcesCompat.getDrawable(AppDetails.appContext.getResources(), R.drawable.play, null));
        }
        articlePlayVideoButton.setVisibility(View.GONE);
        articlePlayVideoButton.setId(R.id.article_play_video_button);


        // Wraps its centred icons and is pinned to the panel's bottom-right corner.
        int buttonHolderWidth = LayoutParams.WRAP_CONTENT;
        int buttonHolderHeight = LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams buttonHolderParams = new RelativeLayout.LayoutParams(buttonHolderWidth, buttonHolderHeight);
        buttonHolderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonHolderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonHolder.setLayoutParams(buttonHolderParams);


        // A 50x50dp icon with 15dp left padding and 2dp on the other three sides leaves a 33x46dp
        // image area; it starts GONE.
        int imageTwitterWidth = Utils.quickDpToPx(50);
        int imageTwitterHeight = Utils.quickDpToPx(50);
        RelativeLayout.LayoutParams twitterButtonParams = new RelativeLayout.LayoutParams(imageTwitterWidth, imageTwitterHeight);
        twitterButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        twitterButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftMargin = Utils.quickDpToPx(5);
        allMargins = Utils.quickDpToPx(5);
        twitterButtonParams.setMargins(leftMargin, allMargins, 0, 0);
        twitterIcon.setLayoutParams(twitterButtonParams);

        paddingBottom = Utils.quickDpToPx(2);
        paddingLeft = Utils.quickDpToPx(15);
        paddingTop = Utils.quickDpToPx(2);

        twitterIcon.setPadding(paddingLeft, paddingBottom, paddingTop, paddingBottom);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            twitterIcon.setImageDrawable(AppDetails.appContext.getDrawable(R.drawable.blue_twitter));
        } else {
            twitterIcon.setImageDrawable(ResourcesCompat.getDrawable(AppDetails.appContext.getResources(), R.drawable.blue_twitter, null));
        }

        twitterIcon.setVisibility(View.GONE);

        twitterIcon.setId(R.id.twitter_icon);
        //SETUP LAYOUT CHILD VIEWS


        setDefaultLayout();
    }

    /**
     * Attaches the children built in initCommon, so every field must already be set. Within each
     * parent, add order sets drawing order: in articleContentContainer the image is drawn first,
     * the gradient over it, then the labels, and the icons and download label on top.
     */
    private void setDefaultLayout() {


        // The cell fills its parent's width and wraps its content's height, with no padding and a
        // transparent background, so only the children paint.
        RelativeLayout.LayoutParams mMainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setPadding(0, 0, 0, 0);
        setLayoutParams(mMainLayoutParams);
        setBackgroundColor(Color.TRANSPARENT);


        // Heading first, then the article area, which its BELOW rule places under the heading.
        addView(categoryTitleBar);
        addView(hubsCellContainer);

        categoryTitleBar.addView(categoryTitle);
        categoryTitleBar.addView(arrowIcon);

        // The Twitter icon shares the FrameLayout with the image and is drawn over it.
        articleDraweeContainer.addView(recyclerArticleDrawee);
        articleDraweeContainer.addView(twitterIcon);

        hubsCellContainer.addView(recyclerImageLine);
        hubsCellContainer.addView(articleContentContainer);

        articleContentContainer.addView(articleDraweeContainer);
        articleContentContainer.addView(articleGradient);
        articleContentContainer.addView(recyclerArticleLabels);

        buttonHolder.addView(articleShareButton);
        buttonHolder.addView(articlePlayVideoButton);
        buttonHolder.addView(videoViewButton);
        buttonHolder.addView(downloadButton);

        articleContentContainer.addView(buttonHolder);
        articleContentContainer.addView(downloadText);

        // Row order is author, separator, date.
        recyclerDateBar.addView(recyclerAuthorText);
        recyclerDateBar.addView(recyclerSeperator);
        recyclerDateBar.addView(recyclerDateText);

        recyclerArticleLabels.addView(recyclerArticleTitle);
        recyclerArticleLabels.addView(recyclerDateBar);
    }
}
