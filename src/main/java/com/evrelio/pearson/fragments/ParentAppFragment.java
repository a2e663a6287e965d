/*
 * Drives a drill-down menu for a parent app. Each level is the set of children whose
 * parentMappingId equals one mapping id, and it is shown as a single ParentSlidingGridFragment
 * inside a ViewPager. createPager builds the first level from topQMapId. A tapped app answer is
 * launched through PreviewAppController, while a tapped question answer goes through gotoNext and
 * nextPage to append the next level; the back controls call gotoPreviousList to step back one
 * level. The static allAnswers list holds one answer list per depth, pageNo is the visible depth,
 * and the controller's previousQuestions and previousPageStyles stacks record what to restore when
 * stepping back. setToStyle applies a ParentAppStyle to the header, logo, back arrow, background
 * and public cell fields.
 */
package com.evrelio.pearson.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.pearson.R;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.parent.Child;
import com.evrelio.pearson.content.parent.Parent;
import com.evrelio.pearson.content.parent.ParentAppStyle;
import com.evrelio.pearson.content.parent.SlidingGridCategory;
import com.evrelio.pearson.content.parent.SlidingGridItem;
import com.evrelio.pearson.controllers.NotificationsController;
import com.evrelio.pearson.controllers.ParentAppController;
import com.evrelio.pearson.controllers.PreviewAppController;
import com.evrelio.pearson.helpers.Blur;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ParentAppFragment extends BaseFragment {
    private final static String TAG = ParentAppFragment.class.getSimpleName();

    private Context context;
    private ParentAppStyle style;
    private RelativeLayout header;
    private SimpleDraweeView backgroundImage;

    private SimpleDraweeView logoImage;
    private TextView questionButton;
    private ImageView questionBackArrow;
    private SimpleDraweeView questionBackImage;
    /**
     * Question texts in the order they were reached: index 0 is the parent's root question,
     * handleCellClick appends one per question tapped, and an empty next level removes it again.
     */
    private List<String> questions = new ArrayList<>();
    /**
     * Text shown in questionButton whenever setToStyle runs.
     */
    private String currentQuestion;
    /**
     * Static, so shared by every instance; it is rebuilt with a single category on each level
     * change.
     */
    private static List<SlidingGridCategory> codeCategory;
    /**
     * Stack of levels kept across fragment instances: index d holds the answers shown at depth d,
     * so its size is normally pageNo + 1.
     */
    private static List<List<Answer>> allAnswers = new ArrayList<>();
    /**
     * Set by handleCellClick so that the next setQuestion(int) call only clears it instead of
     * switching question; the back listener also clears it.
     */
    private static boolean newQuestion = false;
    /**
     * Mapping id whose children form the first level; afterwards it tracks the id of the style
     * stored for the current depth.
     */
    private String topQMapId = null;
    /**
     * pageNo is the visible depth, previousPage the depth seen by the last page-selected callback,
     * and numPerPage only ever grows, by one per answer collected at any level.
     */
    private int pageNo = 0, numPerPage = 0, previousPage = 0;
    private RelativeLayout pagerContainerBackground;

    /**
     * Filled from the current style in setToStyle and null until a style has been applied.
     */
    public String cellAlpha, cellColor, cellTextColor, cellTagLineColor, cellTaglinePosition, dividerColor,
        dividerOpacity, cellArrowColor;
    public String cellArrowImageUrl = null;

    /**
     * Adapter page count, refreshed after each gotoNext; removePage does nothing while it is 1 or
     * less.
     */
    private int totalPages = 0;
    /**
     * Mapping id of the answer last drilled into; gotoPreviousList and the page listener look up
     * children and styles with it.
     */
    private String currentId;
    /**
     * Same list object the PagerAdapter reads. createPager and the level-changing methods replace
     * the first entry rather than adding pages alongside it.
     */
    private final List<ParentSlidingGridFragment> gridFragments = new ArrayList<>();
    private transient ViewPager parentMenuPager = null;

    /**
     * One selectable cell copied from a Child. pos is "single" for a lone item and "first" or
     * "last" at the ends of a longer list. Middle items keep whatever pos they already had.
     */
    private static class Answer implements Serializable {
        String appId = null;
        String answerText = null;
        String taglineText = null;
        String questionText = null;
        Boolean isApp = false;
        Boolean isQuestion = false;
        String mapping = null, cellImage, pos = null;
    }

    /**
     * Position of the last tapped cell, read by gotoNext when building the next level.
     */
    private int posClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.activity_parent_app_view, container, false);
        context = v.getContext();
        // The settings drawer is always hidden. The side menu frame and side panel are available
        // only while previewing an app.
        FrameLayout drawer = (FrameLayout) v.findViewById(R.id.parentSettingsFrame);
        drawer.setVisibility(View.GONE);
        if (AppDetails.isAppPreview()) {
            AppDetails.baseActivity.setSidePanelEnabled(true);
        } else {
            FrameLayout menu = (FrameLayout) v.findViewById(R.id.menuFrame);
            menu.setVisibility(View.GONE);
            AppDetails.baseActivity.setSidePanelEnabled(false);
        }
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(v, savedInstanceState);
        // With no controller there is nothing to list. The back views are not bound yet, so
        // onBackPressed falls through to finishing the activity.
        if (AppDetails.parentAppController == null) {
            Log.e(TAG, "No parentAppController");
            onBackPressed();
            return;
        }
        // allAnswers is static, so levels left by an earlier instance are discarded and this view
        // starts again at depth 0.
        if (allAnswers.size() > 0) {
            allAnswers.clear();
            pageNo = 0;
            previousPage = 0;
            topQMapId = null;
        }

        // The stacks live on the controller and are created only when missing, so existing entries
        // are kept.
        if (AppDetails.parentAppController.previousPageStyles == null) {
            AppDetails.parentAppController.previousPageStyles = new Stack<>();
        }
        if (AppDetails.parentAppController.previousQuestions == null) {
            AppDetails.parentAppController.previousQuestions = new Stack<>();
        }

        parentMenuPager = (ViewPager) v.findViewById(R.id.viewpager);
        logoImage = (SimpleDraweeView) v.findViewById(R.id.question_logo);
        questionBackImage = (SimpleDraweeView) v.findViewById(R.id.question_back_button_image);
        questionBackArrow = (ImageView) v.findViewById(R.id.question_back_arrow);
        header = (RelativeLayout) v.findViewById(R.id.question_header);
        questionButton = (TextView) v.findViewById(R.id.question_button);
        pagerContainerBackground = (RelativeLayout) v.findViewById(R.id.question_background_container);
        backgroundImage = (SimpleDraweeView) v.findViewById(R.id.question_background_image);

        if (ParentAppController.parent != null) {
            Parent p = ParentAppController.parent;
            // Only the first view creation seeds the root question; a null parent question becomes
            // an empty string, so questions[0] and the header text are never null.
            if (currentQuestion == null) {
                if (p.question != null) {
                    currentQuestion = p.question;
                } else {
                    currentQuestion = "";
                }
                questions.add(currentQuestion);
            }

            if (topQMapId == null) {
                if (p.mappingId != null) {
                    topQMapId = p.mappingId;
                }
            }
        } else {
            Log.w(TAG, "We have no ParentAppController.parent");
        }

        // createPager needs topQMapId to pick the first level. configureViews then styles the
        // views bound above, so the order matters.
        createPager();
        configureViews();

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected");
                // The page listener works from pageNo rather than the selected position, so the
                // depth set by nextPage or gotoPreviousList drives the question and style.
                setQuestion(pageNo);
                // A lower depth than before means a step back: apply the style stored for that
                // depth and drop the page that was left. Otherwise apply the style of the answer
                // just opened, if it has one.
                if (previousPage > pageNo) {
                    ParentAppStyle p = pageNo < AppDetails.parentAppController.parentAppStyles.size() ? AppDetails.parentAppController.parentAppStyles.get(pageNo) : null;
                    if (p != null) {
                        setToStyle(AppDetails.parentAppController.parentAppStyles.get(pageNo));
                        topQMapId = AppDetails.parentAppController.parentAppStyles.get(pageNo).id;
                    }
                    removePage(previousPage);
                } else {
                    if (getStyle(currentId) != null) {
                        setToStyle(getStyle(currentId));
                        topQMapId = currentId;
                    }
                }

                // Remembered so the next callback can tell a step back from a step forward.
                previousPage = pageNo;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                Log.d(TAG, "onPageScrolled");
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                Log.d(TAG, "onPageScrollStateChanged");
            }
        };

        parentMenuPager.addOnPageChangeListener(onPageChangeListener);

        // Both back views share one listener, so a custom back icon and the tinted arrow act the
        // same way.
        View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Pressed back button");
                newQuestion = false;
                gotoPreviousList(pageNo);
            }
        };
        questionBackImage.setOnClickListener(backClickListener);
        questionBackArrow.setOnClickListener(backClickListener);

        // Runs last because it may open a child app as soon as the menu is ready.
        handleNotification();
    }

    /**
     * Steps back one level. i is the current depth, and the answers stored at i - 1 are rebuilt
     * into a new grid fragment that replaces the visible one.
     */
    private void gotoPreviousList(int i) {
        Log.d(TAG, "gotoPreviousList");

        int j;
        String txt;
        ParentAppStyle style = null;
        List<Answer> items = new ArrayList<>();
        // With no levels stored, the children of currentId are collected as a single level. Only
        // one level then exists, so the method ends in the no-items branch.
        if (allAnswers.size() <= 0) {
            List<Child> child = AppDetails.parentAppController.allChildren;
            for (j = 0; j < child.size(); j++) {
                Child c = child.get(j);
                if (TextUtils.equals(c.parentMappingId, currentId)) {
                    Answer a = new Answer();
                    a.appId = c.appId;
                    a.answerText = c.answerText;
                    a.taglineText = c.additionalText;
                    a.mapping = c.mappingId;
                    a.cellImage = c.cellImage;
                    a.questionText = c.questionText;
                    if (a.questionText != null) {
                        a.isQuestion = true;
                    }

                    if (c.isApp) {
                        a.isApp = true;
                    }
                    // additionalText must be non-null because contentEquals is called on it. The
                    // literal text "null" is shown as an empty tagline.
                    if (a.taglineText.contentEquals("null")) {
                        a.taglineText = "";
                    }

                    items.add(a);
                    numPerPage += 1;
                }
            }
            allAnswers.add(items);
        }

        // Example: at pageNo 2 with three levels, level 1 is rebuilt, pageNo becomes 1, and level
        // 2 is removed from allAnswers at index pageNo + 1.
        if (allAnswers.size() > 1) {
            List<String> codeItemName = new ArrayList<>();
            SlidingGridCategory category = new SlidingGridCategory();

            for (j = 0; j < allAnswers.get(i - 1).size(); j++) {
                codeItemName.add(j, allAnswers.get(i - 1).get(j).answerText);
                items.add(allAnswers.get(i - 1).get(j));
                category.setName(codeItemName.get(j));
            }

            codeCategory = new ArrayList<>();
            codeCategory.add(category);
            List<SlidingGridItem> gridItem = new ArrayList<>();
            // Labels the ends of the list so the grid can treat the first and last cells
            // differently; a one-item list gets "single".
            for (j = 0; j < items.size(); j++) {
                if (items.size() == 1) {
                    items.get(j).pos = "single";
                } else if (j == 0) {
                    items.get(j).pos = "first";
                } else if (j == items.size() - 1) {
                    items.get(j).pos = "last";
                }
                gridItem.add(new SlidingGridItem(0, items.get(j).answerText, items.get(j).taglineText, items.get(j).isApp, "", items.get(j).cellImage,
                        items.get(j).pos, items.get(j).isQuestion));
            }

            SlidingGridItem[] gri = gridItem.toArray(new SlidingGridItem[0]);
            // Removing the first entry and adding the new one keeps the page count unchanged.
            gridFragments.remove(0);
            gridFragments.add(ParentSlidingGridFragment.newInstance(gri));
            pageNo -= 1;

            // Prefer the question saved on the stack when drilling in; fall back to the text
            // stored for the new depth.
            if (AppDetails.parentAppController.previousQuestions.size() > 0) {
                txt = AppDetails.parentAppController.previousQuestions.pop();
                setQuestion(txt);
            } else {
                setQuestion(pageNo);
            }

            // Pops the style nextPage pushed when this level was entered. The stack may be empty
            // if that level had no style of its own.
            if (AppDetails.parentAppController.previousPageStyles.size() > 0) {
                style = AppDetails.parentAppController.previousPageStyles.pop();
            }

            if (style != null) {
                setToStyle(style);
            }
            // parentAppStyles is indexed by depth here; a depth past its end keeps the current id.
            if (pageNo < AppDetails.parentAppController.parentAppStyles.size()) {
                topQMapId = AppDetails.parentAppController.parentAppStyles.get(pageNo).id;
            }
            ((PagerAdapter) parentMenuPager.getAdapter()).setFragments(gridFragments);
            parentMenuPager.getAdapter().notifyDataSetChanged();

            // Removed only after the adapter update. The index is pageNo + 1 because pageNo has
            // already been decremented.
            allAnswers.remove(pageNo + 1);
        } else {
            Toast.makeText(AppDetails.appContext, "No items available for this option", Toast.LENGTH_LONG).show();
            Log.d(TAG, "PAGES: " + parentMenuPager.getAdapter().getCount());
            // Drops the most recent question entry.
            questions.remove(questions.size() - 1);
        }

        // The field holds the style last applied, and the arrow is re-evaluated against the new
        // pageNo, so it hides again at depth 0.
        handleBackArrow(this.style);
    }

    /**
     * Switches to the question stored for depth i and pushes the current one for later. It is
     * skipped when i is past the end of questions or no question is set.
     */
    private void setQuestion(int i) {
        if (newQuestion) {
            newQuestion = false;
        } else {
            // Example: questions is ["Q0","Q1"] and i is 1, so "Q0" is pushed and "Q1" becomes
            // current.
            if (questions.size() > i && currentQuestion != null) {
                AppDetails.parentAppController.previousQuestions.add(currentQuestion);
                currentQuestion = questions.get(i);
            }
        }
    }

    private void setQuestion(String question) {
        currentQuestion = question;
    }

    private void close() {
        Log.d(TAG, "close");
        AppDetails.baseActivity.fragmentsController.removeParentAppFragment();
    }

    /**
     * Builds the visible level. On first use, the level is the children whose parentMappingId
     * equals topQMapId; TextUtils.equals also matches when both ids are null. Otherwise the
     * answers already stored for pageNo are reused.
     */
    private void createPager() {
        Log.d(TAG, "createPager");
        int j;

        List<String> codeItemName = new ArrayList<>();
        List<Answer> items = new ArrayList<>();

        if (allAnswers.size() < 1) {
            List<Child> child = AppDetails.parentAppController.allChildren;
            for (j = 0; j < child.size(); j++) {
                Child c = child.get(j);
                if (TextUtils.equals(c.parentMappingId, topQMapId)) {
                    Answer a = new Answer();
                    a.appId = c.appId;
                    a.answerText = c.answerText;
                    a.taglineText = c.additionalText;
                    a.questionText = c.questionText;
                    a.mapping = c.mappingId;
                    a.cellImage = c.cellImage;
                    if (a.questionText != null) {
                        a.isQuestion = true;
                    }
                    if (c.isApp) {
                        a.isApp = true;
                    }
                    if (a.taglineText.contentEquals("null")) {
                        a.taglineText = "";
                    }

                    items.add(a);
                    numPerPage += 1;
                }
            }
            allAnswers.add(items);
        } else {
            items = allAnswers.get(pageNo);
        }

        SlidingGridCategory category = new SlidingGridCategory();
        for (j = 0; j < items.size(); j++) {
            codeItemName.add(j, items.get(j).answerText);
            category.setName(codeItemName.get(j));
        }

        codeCategory = new ArrayList<>();
        codeCategory.add(category);
        List<SlidingGridItem> gridItem = new ArrayList<>();

        for (j = 0; j < items.size(); j++) {
            if (items.size() == 1) {
                items.get(j).pos = "single";
            } else if (j == 0) {
                items.get(j).pos = "first";
            } else if (j == items.size() - 1) {
                items.get(j).pos = "last";
            }

            gridItem.add(new SlidingGridItem(0, items.get(j).answerText, items.get(j).taglineText, items.get(j).isApp, "", items.get(j).cellImage,
                    items.get(j).pos, items.get(j).isQuestion));
        }
        SlidingGridItem[] gri = gridItem.toArray(new SlidingGridItem[0]);
        // Slot 0 is reused when a fragment already exists, so a recreated view does not add a
        // second page.
        if (gridFragments.size() == 0) {
            gridFragments.add(ParentSlidingGridFragment.newInstance(gri));
        } else {
            gridFragments.set(0, ParentSlidingGridFragment.newInstance(gri));
        }

        // A new adapter is created each time, bound to the activity's fragment manager and reading
        // gridFragments by reference.
        PagerAdapter mPagerAdapter = new PagerAdapter(AppDetails.baseActivity.getSupportFragmentManager(), gridFragments);
        parentMenuPager.setAdapter(mPagerAdapter);
        AppDetails.baseActivity.showAppsChooser();
    }

    /**
     * Case-sensitive, null-tolerant match on id. When several styles share an id, the last one
     * wins, whereas findStyleWithMappingId returns the first match and ignores case.
     */
    private ParentAppStyle getStyle(String mapping) {
        ParentAppStyle style = null;
        for (int i = 0; i < AppDetails.parentAppController.parentAppStyles.size(); i++) {
            if (TextUtils.equals(AppDetails.parentAppController.parentAppStyles.get(i).id, mapping)) {
                style = AppDetails.parentAppController.parentAppStyles.get(i);
            }
        }
        return style;
    }

    /**
     * A style already held by this fragment takes precedence, but only when the root mapping has a
     * style at all. With no style, the header controls are hidden instead.
     */
    private void configureViews() {
        Log.d(TAG, "configureViews");
        ParentAppStyle style = null;

        if (getStyle(topQMapId) != null) {
            if (this.style != null) {
                style = this.style;
            } else {
                style = getStyle(topQMapId);
            }
        }

        if (style != null) {
            setToStyle(style);
        } else {
            showAppList();
        }

    }

    private void showAppList() {
        Log.d(TAG, "showAppList");

        questionButton.setVisibility(View.GONE);
        questionBackArrow.setVisibility(View.GONE);
        questionBackImage.setVisibility(View.GONE);
        logoImage.setVisibility(View.GONE);
    }

    /**
     * Stores the style first, because updateBackground and the back arrow read it. The question
     * text is refreshed from currentQuestion on every call.
     */
    private void setToStyle(ParentAppStyle style) {
        Log.d(TAG, "setToStyle");
        this.style = style;

        questionButton.setText(currentQuestion);
        // Default faint background, replaced below when the style gives a main background opacity.
        pagerContainerBackground.setAlpha(0.1f);

        String color = "";

        if (style.getQuestionTextColor() != null) {
            color = style.getQuestionTextColor();
        }
        // An absent or empty text colour leaves the current colour in place. Color.parseColor
        // throws on a malformed value.
        if (!color.contentEquals("")) {
            questionButton.setTextColor(Color.parseColor(color));
        }

        handleBackArrow(style);

        // With a logo, the question text gets fixed 10-pixel vertical margins. Without one, it is
        // pushed down by Utils.quickDpToPx(100) on top and Utils.quickDpToPx(50) below.
        if (style.logoUrl != null) {
            logoImage.setImageURI(style.logoUrl);
            logoImage.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) questionButton.getLayoutParams();
            params.topMargin = 10;
            params.bottomMargin = 10;
            params.leftMargin = 0;
            questionButton.setLayoutParams(params);

        } else {
            logoImage.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) questionButton.getLayoutParams();
            params.topMargin = Utils.quickDpToPx(100);
            params.bottomMargin = Utils.quickDpToPx(50);
            params.leftMargin = Utils.quickDpToPx(0);
            questionButton.setLayoutParams(params);
        }

        String logoPos = style.getLogoAlignment();

        if (logoPos == null) {
            logoPos = "";
        }

        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();
        // Each branch removes the two competing rules by passing 0 before adding its own. Any
        // other alignment value leaves the earlier rules as they were.
        if (logoPos.contentEquals("left")) {
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        } else if (logoPos.contentEquals("right")) {
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        } else if (logoPos.contentEquals("center")) {
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        color = style.getHeaderColor();
        if (color != null) {
            header.setBackgroundColor(Color.parseColor(color));
        }
        // Default header transparency, overridden below when the style gives a header opacity.
        header.setAlpha(0.8f);

        color = style.getMainBackgroundColor();
        if (color != null) {
            pagerContainerBackground.setBackgroundColor(Color.parseColor(color));
        }

        // Called after this.style is assigned, since updateBackground reads the field.
        updateBackground();

        String alpha = style.getHeaderOpacity();
        if (alpha != null) {
            // Opacities are percentages: "80" gives 0.8f. A non-numeric value makes
            // Float.parseFloat throw.
            Float alphaValue = Float.parseFloat(alpha) / 100;
            header.setAlpha(alphaValue);
        }

        alpha = style.getMainBackgroundOpacity();
        if (alpha != null) {
            Float alphaValue = Float.parseFloat(alpha) / 100;
            pagerContainerBackground.setAlpha(alphaValue);
        }

        // Copies the cell settings into the public fields. The next grid built will have a style
        // to read, and a missing value is stored as null.
        cellColor = style.getCellColor();
        cellAlpha = style.getCellAlpha();
        parentMenuPager.setBackgroundColor(Color.TRANSPARENT);

        dividerColor = style.getCellDividerColor();

        dividerOpacity = style.getCellDividerOpacity();

        cellTextColor = style.getOptionLabelTextColor();
        cellArrowColor = style.getOptionSelectionArrowColor();
        cellTagLineColor = style.getOptionTaglineColor();
        cellTaglinePosition = style.getOptionTaglinePosition();
        cellArrowImageUrl = style.optionSelectionArrowIconUrl;
    }

    /**
     * Does nothing until a style is set, the view is bound, and the fragment is added and not
     * hidden.
     */
    public void updateBackground() {
        if (style == null
                || backgroundImage == null
                || !isAdded() || isHidden()) {
            Log.d(TAG, "Cannot update background");
            return;
        }

        String smallImageUrl = null;
        String largeImageUrl = null;

        // The image set for the current orientation is preferred, with the other orientation as
        // fallback. A set is chosen by whether its small URL is present.
        int orientation = AppDetails.appContext.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (style.backgroundSmallImagePortraitUrl != null) {
                smallImageUrl = style.backgroundSmallImagePortraitUrl;
                largeImageUrl = style.backgroundImagePortraitUrl;
            } else if (style.backgroundSmallImageLandscapeUrl != null) {
                smallImageUrl = style.backgroundSmallImageLandscapeUrl;
                largeImageUrl = style.backgroundImageLandscapeUrl;
            }
        } else {
            if (style.backgroundSmallImageLandscapeUrl != null) {
                smallImageUrl = style.backgroundSmallImageLandscapeUrl;
                largeImageUrl = style.backgroundImageLandscapeUrl;
            } else if (style.backgroundSmallImagePortraitUrl != null) {
                smallImageUrl = style.backgroundSmallImagePortraitUrl;
                largeImageUrl = style.backgroundImagePortraitUrl;
            }
        }

        // Both URLs are needed. The blurred small image is the low-resolution placeholder while
        // the large one loads, the previous controller is passed on for reuse, and the last image
        // stays if loading fails. Otherwise the image is cleared.
        if (smallImageUrl != null && largeImageUrl != null) {
            ImageRequest blurredRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(smallImageUrl))
                    .setPostprocessor(Blur.getBlurPostprocessor(getContext()))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setLowResImageRequest(blurredRequest)
                    .setImageRequest(ImageRequest.fromUri(largeImageUrl))
                    .setOldController(backgroundImage.getController())
                    .setRetainImageOnFailure(true)
                    .build();
            backgroundImage.setController(controller);
        } else {
            backgroundImage.setImageURI((String) null);
        }
    }

    /**
     * Tints the built-in arrow with the style's back-arrow colour and picks which back control is
     * visible for the current depth.
     */
    private void handleBackArrow(ParentAppStyle style) {
        Log.d(TAG, "handleBackArrow");
        Drawable drawable;
        // getDrawable on Context exists only from Lollipop on; older releases go through
        // ResourcesCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = AppDetails.appContext.getDrawable(R.drawable.arrow_left);
        } else {
            drawable = ResourcesCompat.getDrawable(AppDetails.appContext.getResources(), R.drawable.arrow_left, null);
        }

        String color = style.getBackArrowColor();

        int rgb = 0;

        // A missing colour leaves rgb at 0, so the arrow turns black.
        if (color != null) {
            rgb = Color.parseColor(color);

        }
        // Each channel is taken by masking and integer division. For "#FF0000", 0xFF0000 / 0xFFFF
        // gives 255 for r, and g and b are 0.
        float r = ((rgb & 0xff0000) / 0xffff);
        float g = ((rgb & 0xff00) / 0xff);
        float b = ((rgb & 0xff));

        // The first three rows zero the source colour and add r, g and b as constant offsets,
        // while the last row keeps alpha. The arrow becomes a solid colour with its original
        // transparency.
        float[] matrixColor = new float[]{
                0, 0, 0, 0, r,
                0, 0, 0, 0, g,
                0, 0, 0, 0, b,
                0, 0, 0, 1, 0
        };
        ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(matrixColor);

        if (drawable != null) {
            drawable.setColorFilter(cmcf);
        }
        // A back control appears only past depth 0, and a custom icon URL wins over the tinted
        // arrow. INVISIBLE rather than GONE keeps their space in the header.
        if (pageNo > 0) {
            if (style.backArrowIconUrl != null) {
                questionBackImage.setImageURI(style.backArrowIconUrl);
                questionBackImage.setVisibility(View.VISIBLE);
                questionBackArrow.setVisibility(View.INVISIBLE);
            } else {
                questionBackArrow.setImageDrawable(drawable);
                questionBackArrow.setVisibility(View.VISIBLE);
                questionBackImage.setVisibility(View.INVISIBLE);
            }
        } else {
            questionBackArrow.setVisibility(View.INVISIBLE);
            questionBackImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Drops the page at clickPage from the pager. It is ignored for a negative index, an index
     * beyond totalPages, or while there is at most one page.
     */
    private void removePage(int clickPage) {
        Log.d(TAG, "removePage");
        if (clickPage < 0 || clickPage > totalPages || totalPages <= 1) {
            Log.d(TAG, "removing page do nothing");
            return;
        }

        if (clickPage < gridFragments.size()) {
            gridFragments.remove(clickPage);
            ((PagerAdapter) parentMenuPager.getAdapter()).setFragments(gridFragments);
            int noFragments = gridFragments.size();
            Log.d(TAG, "noFragments: " + noFragments);
            parentMenuPager.getAdapter().notifyDataSetChanged();
            // Refreshed so the next call's guard sees the reduced count.
            totalPages = parentMenuPager.getAdapter().getCount();

            Log.d(TAG, "removePage");
        }
    }

    /**
     * clickPage is one past the current page, so the answers that were clicked sit at clickPage -
     * 1. The new child list is appended to allAnswers only when it is not empty.
     */
    private void nextPage(int clickPos, int clickPage) {
        Log.d(TAG, "nextPage");
        // The tapped answer's mapping becomes currentId and selects the children that form the
        // next level.
        String mapping = allAnswers.get(clickPage - 1).get(clickPos).mapping;
        currentId = mapping;
        int j;

        List<Answer> items = new ArrayList<>();
        for (j = 0; j < AppDetails.parentAppController.allChildren.size(); j++) {
            if (TextUtils.equals(AppDetails.parentAppController.allChildren.get(j).parentMappingId, mapping)) {
                Answer a = new Answer();
                Child c = AppDetails.parentAppController.allChildren.get(j);
                a.appId = c.appId;
                a.answerText = c.answerText;
                a.taglineText = c.additionalText;
                a.questionText = c.questionText;
                a.mapping = c.mappingId;
                a.cellImage = c.cellImage;
                if (a.questionText != null) {
                    a.isQuestion = true;
                }
                if (AppDetails.parentAppController.allChildren.get(j).isApp) {
                    a.isApp = true;
                }
                if (a.taglineText.contentEquals("null")) {
                    a.taglineText = "";
                }

                items.add(a);
                numPerPage += 1;
            }
        }

        if (items.size() > 0) {
            allAnswers.add(items);

            List<String> codeItemName = new ArrayList<>();
            SlidingGridCategory category = new SlidingGridCategory();

            for (j = 0; j < allAnswers.get(clickPage).size(); j++) {
                codeItemName.add(j, allAnswers.get(clickPage).get(j).answerText);
                category.setName(codeItemName.get(j));
            }

            codeCategory = new ArrayList<>();
            codeCategory.add(category);
            List<SlidingGridItem> gridItem = new ArrayList<>();

            for (j = 0; j < items.size(); j++) {
                if (items.size() == 1) {
                    items.get(j).pos = "single";
                } else if (j == 0) {
                    items.get(j).pos = "first";
                } else if (j == items.size() - 1) {
                    items.get(j).pos = "last";
                }
                gridItem.add(new SlidingGridItem(0, items.get(j).answerText, items.get(j).taglineText, items.get(j).isApp, "", items.get(j).cellImage,
                        items.get(j).pos, items.get(j).isQuestion));
            }
            SlidingGridItem[] gri = gridItem.toArray(new SlidingGridItem[0]);
            gridFragments.remove(0);
            gridFragments.add(ParentSlidingGridFragment.newInstance(gri));
            // pageNo now matches the index of the level just appended.
            pageNo += 1;

            ParentAppStyle ps = findStyleWithMappingId(mapping);
            if (ps != null) {
                // The outgoing style is pushed before switching so gotoPreviousList can pop it
                // back. With no style for this mapping, only the arrow is refreshed, and it now
                // shows because pageNo is above 0.
                AppDetails.parentAppController.previousPageStyles.add(style);
                setToStyle(ps);
            } else if (style != null) {
                handleBackArrow(style);
            }

            // parentAppStyles is indexed by depth here; a depth past its end keeps the current id.
            if (pageNo < AppDetails.parentAppController.parentAppStyles.size()) {
                topQMapId = AppDetails.parentAppController.parentAppStyles.get(pageNo).id;
            }
            ((PagerAdapter) parentMenuPager.getAdapter()).setFragments(gridFragments);
            parentMenuPager.getAdapter().notifyDataSetChanged();
        } else {
            Toast.makeText(AppDetails.appContext, "No items available for this option", Toast.LENGTH_LONG).show();
            Log.d(TAG, "" + parentMenuPager.getAdapter().getCount());
            // Undoes the question entry that handleCellClick appended before calling gotoNext.
            questions.remove(questions.size() - 1);
        }
    }

    /**
     * Acts on the answer at position in the current level and ignores taps outside the stored
     * answers.
     */
    public void handleCellClick(int position) {
        posClick = position;
        Log.d(TAG, "handleCellClick, PAGE NO " + pageNo);
        if (allAnswers.size() <= pageNo || allAnswers.get(pageNo).size() <= position) {
            return;
        }
        // App answers open the child app. After a successful load, doOnPause removes this
        // fragment's back-press handler. A missing app id gets a dialog instead of a toast.
        if (allAnswers.get(pageNo).get(position).isApp) {
            if (allAnswers.get(pageNo).get(position).appId != null) {

                if (!PreviewAppController.loadChildApp(allAnswers.get(pageNo).get(position).appId)) {
                    Toast.makeText(context, R.string.could_not_find_app, Toast.LENGTH_LONG).show();
                } else {
                    doOnPause();
                }
            } else {
                Log.d(TAG, "Null Option");
                showNoAppMsg();
            }
        } else {
            // Question answers push the current question, make the answer's question current, and
            // set newQuestion so the following setQuestion(int) call does not replace it.
            if (allAnswers.get(pageNo).get(position).isQuestion) {
                if (allAnswers.size() > pageNo) {
                    if (currentQuestion != null) {
                        AppDetails.parentAppController.previousQuestions.add(currentQuestion);
                    }

                    currentQuestion = allAnswers.get(pageNo).get(position).questionText;

                    newQuestion = true;
                }
                // Appended before the next level is built; nextPage removes it again if the
                // question has no children.
                questions.add(currentQuestion);
                gotoNext();
            } else {
                Toast.makeText(AppDetails.appContext, "No items available for this option", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Case-insensitive search that tolerates a null style list; a null mapping matches nothing.
     */
    private ParentAppStyle findStyleWithMappingId(String mapping) {
        if (AppDetails.parentAppController.parentAppStyles != null) {
            for (ParentAppStyle style : AppDetails.parentAppController.parentAppStyles) {
                if (style.id.equalsIgnoreCase(mapping)) {
                    return style;
                }
            }
        }
        return null;
    }

    /**
     * Clears the static levels and the shared app list. With the flag set, the controller is also
     * nulled, so a later onViewCreated backs out until a controller is supplied again.
     */
    public void resetParentApp(Boolean reloadSelectedAppResources) {
        Log.d(TAG, "resetParentApp");
        if (allAnswers != null) {
            allAnswers.clear();
        }
        if (AppDetails.allAppListItems != null) {
            AppDetails.allAppListItems.clear();
        }

        if (reloadSelectedAppResources && AppDetails.parentAppController != null) {
            AppDetails.parentAppController = null;
        }
    }

    /**
     * The clicked answers sit at depth pageNo, so pageNo + 1 is passed as the page being opened.
     * totalPages is refreshed for removePage.
     */
    private void gotoNext() {
        Log.d(TAG, "gotoNext");

        nextPage(posClick, pageNo + 1);
        totalPages = parentMenuPager.getAdapter().getCount();
    }

    /**
     * Non-cancelable, so the user must tap OK to dismiss it.
     */
    private void showNoAppMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("No items available for this option").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Opens a pending child from a notification only when it matches an app child of this parent,
     * ignoring case. The pending id is cleared either way so it is handled once.
     */
    private void handleNotification() {
        Log.d(TAG, "handleNotification");
        String childId = BaseActivity.notificationsController.getChildToOpen();

        if (childId != null && childId.length() > 0) {
            boolean gotChild = false;
            for (Child childApp : AppDetails.parentAppController.allChildren) {
                if (childApp.isApp && childApp.appId.equalsIgnoreCase(childId)) {
                    gotChild = true;
                    break;
                }
            }

            if (gotChild) {
                PreviewAppController.loadChildApp(childId);
            } else {
                Log.e(TAG, "Cannot load child: " + childId + " because it is not mine");
                AppDetails.baseActivity.hideLoadingScreen(false);
            }

            NotificationsController.setChildToOpen(null);
        }
    }

    /**
     * Marks the parent app as current and routes the activity's back press here. Errors from the
     * handler are logged instead of propagated.
     */
    public void doOnResume() {
        AppDetails.setAppIsParent();
        AppDetails.baseActivity.showAppsChooser();
        AppDetails.baseActivity.onBackPressed = new Runnable() {
            @Override
            public void run() {
                try {
                    onBackPressed();
                } catch (Exception e) {
                    Log.w(TAG, "Error executing onBackPressed: " + e);
                }
            }
        };
    }

    /**
     * A visible back control is clicked, which runs gotoPreviousList. With neither visible, as at
     * depth 0, the activity finishes.
     */
    private void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (questionBackImage != null && questionBackImage.getVisibility() == View.VISIBLE) {
            questionBackImage.performClick();
        } else if (questionBackArrow != null && questionBackArrow.getVisibility() == View.VISIBLE) {
            questionBackArrow.performClick();
        } else {
            AppDetails.baseActivity.finish();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        doOnResume();
    }

    /**
     * Removing the handler stops back presses reaching this fragment while it is paused or after a
     * child app has been opened.
     */
    private void doOnPause() {
        Log.d(TAG, "doOnPause");
        AppDetails.baseActivity.onBackPressed = null;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        doOnPause();
    }

    /**
     * Returning POSITION_NONE makes the ViewPager drop and recreate every page on
     * notifyDataSetChanged, which lets a new fragment placed in the same slot actually appear.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        private List<ParentSlidingGridFragment> fragments;

        public PagerAdapter(FragmentManager fm, List<ParentSlidingGridFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        /**
         * Keeps the list by reference; callers pass gridFragments itself, so later edits to it are
         * seen on the next refresh.
         */
        public void setFragments(List<ParentSlidingGridFragment> fragments) {
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
