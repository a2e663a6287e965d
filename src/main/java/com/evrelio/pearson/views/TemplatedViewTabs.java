/*
 * Builds a tab screen from a JSON layout description: a horizontal RecyclerView tab bar and a
 * ViewPager of pages, stacked in a vertical LinearLayout with the bar above or below the pages.
 * Both adapters take their items from AppDetails.hubsController, either the current categories
 * ("sections") or the articles of one category ("articles"). Bar and pager stay in step both ways:
 * tapping a tab moves the pager, and selecting a page scrolls the bar, moves the highlight and
 * saves the index per screen so a rebuilt view reopens on it. The shared selectedPosition decides
 * which tab is drawn with the selected-item template. With binding false the constructor only
 * parses the templates and builds no views.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.ImageResource;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.helpers.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedViewTabs {
    private static final String TAG = "TemplatedViewTabs";

    /**
     * Index of the highlighted tab; getItemViewType compares every position against it, so it has
     * to be changed through setSelectedPosition for the bar to redraw.
     */
    private int selectedPosition = 0;
    /**
     * Root LinearLayout built by the constructor, or null when it ran with binding false.
     */
    public View view;
    /**
     * Whether page changes animate; read from the optional "pageTransition" key (default true) and
     * used for pager moves and tab-bar scrolls alike.
     */
    private boolean pageTransition = true;

    /**
     * Set only in the binding path of the constructor; selectCategory relies on both views being
     * there.
     */
    private RecyclerView tabListView;
    private ViewPager tabContentView;

    /**
     * Rebinding every item makes getItemViewType run again for each position, so the previously
     * highlighted tab goes back to the normal item template and the new one gets the selected-item
     * template. Callers in the adapters pass their own captured reference to the bar.
     */
    private void setSelectedPosition(RecyclerView tabListView, int selectedPosition) {
        this.selectedPosition = selectedPosition;

        if (tabListView.getAdapter() != null) {
            tabListView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Compares ids case-insensitively against hubsController.getCategories() and, for each match,
     * highlights that tab and moves the pager to the same index. indexOf yields the position of
     * the first element equal to the match. Needs a prior binding construction, since both view
     * fields are null otherwise.
     */
    public void selectCategory(String id) {
        Log.i(TAG, "Selecting Category from method");
        ArrayList<HubsCategory> categories = AppDetails.hubsController.getCategories();
        for (HubsCategory cat : categories) {

            if(cat.getCategoryId().equalsIgnoreCase(id)) {
                setSelectedPosition(tabListView, categories.indexOf(cat));
                tabContentView.setCurrentItem(categories.indexOf(cat));
            }
        }
    }

    public TemplatedViewTabs(JSONObject ref, ViewGroup parent, Map<String, Integer> idByName,
            Map<String, JSONObject> styles, Map<String, List<JSONObject>> layoutVariations,
            Map<String, ImageResource> images, Map<String, Typeface> fonts, Context context, String screen,
            boolean binding, boolean skipAnimationsParsing) throws JSONException {
        // The weak reference lets code elsewhere reach the newest tab view through AppDetails
        // without keeping it from being collected; each new instance replaces the previous one.
        AppDetails.tabsViewRef = new WeakReference<TemplatedViewTabs>(this);

        // Only "sections" and "articles" are accepted, in any case; a missing key means "sections"
        // and anything else aborts the whole build.
        final String displaysType = ref.has("displaysType") ? ref.getString("displaysType") :
                "sections";
        if (!displaysType.equalsIgnoreCase("sections") && !displaysType.equalsIgnoreCase("articles")) {
            throw new JSONException("Do not know how to display " + displaysType);
        }

        if (ref.has("pageTransition")) {
            pageTransition = ref.getBoolean("pageTransition");
        }

        JSONObject styleJson = TemplatedView.getObjectMappingString("style", ref, styles);
        TemplatedStyle style = new TemplatedStyle(styleJson, context);
        // Decides child order further down: "bottom" puts the pager first and the bar after it,
        // any other value puts the bar on top.
        boolean barAtBottom = style.barPosition.equalsIgnoreCase("bottom");

        JSONObject tabBarJson = ref.getJSONObject("tabBar");
        final Object tabContentJson = ref.get("content");

        // Content, tab item and selected tab item can each resolve to several layout variations;
        // an empty list for any of them aborts the build with a JSONException.
        final List<JSONObject> contentLayouts =
                TemplatedView.getLayoutVariationsJson(tabContentJson, styles, layoutVariations);
        if (contentLayouts.size() < 1) {
            throw new JSONException("Cannot find tab content layout");
        }
        JSONObject contentStyle = TemplatedView.getObjectMappingString("style", contentLayouts.get(0), styles);
        new TemplatedStyle(contentStyle, context);

        JSONObject tabBarStyle = TemplatedView.getObjectMappingString("style", tabBarJson, styles);
        TemplatedStyle tabBarTemplatedStyle = new TemplatedStyle(tabBarStyle, context);

        Object tabListItemJson = tabBarJson.get("item");
        final List<JSONObject> tabListItemLayouts =
                TemplatedView.getLayoutVariationsJson(tabListItemJson, styles, layoutVariations);
        if (tabListItemLayouts.size() < 1) {
            throw new JSONException("Cannot find tab item layout");
        }

        // The selected-item views are always built with index 0, so only its first variation is
        // used, but at least one has to exist.
        Object tabListSelectedItemJson = tabBarJson.get("selectedItem");
        final List<JSONObject> tabListSelectedItemLayouts =
                TemplatedView.getLayoutVariationsJson(tabListSelectedItemJson, styles, layoutVariations);
        if (tabListSelectedItemLayouts.size() < 1) {
            throw new JSONException("Cannot find tab item layout");
        }

        LinearLayout layout = null;
        if (!binding) {
            // Parse every layout variation without creating views.
            for (int i = 0; i < tabListItemLayouts.size(); i++) {
                new TemplatedViewLayout(i, tabListItemJson, null, null, styles, layoutVariations,
                        images, fonts, context, screen, binding, skipAnimationsParsing);
            }
            for (int i = 0; i < contentLayouts.size(); i++) {
                new TemplatedViewLayout(i, tabContentJson, null, null, styles, layoutVariations,
                        images, fonts, context, screen, binding, skipAnimationsParsing);
            }
        } else {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            // A name already present in idByName keeps its id, so relative-layout rules elsewhere
            // on the screen that name it resolve to this layout; an unknown name gets a fresh id
            // that is recorded for later lookups.
            if (ref.has("id")) {
                String refID = ref.getString("id");
                Integer id = idByName.get(refID);
                if (id == null) {
                    id = Utils.generateViewId();
                    idByName.put(refID, id);
                }
                TemplatedView.rememberView(screen, refID, layout);
                layout.setId(id);
            }

            // Ids for the bar and the pager are recorded here only, not in idByName.
            final Map<String, Integer> idsMap = new HashMap<String, Integer>();

            // With scrollBars set, the bar is built with the scrollRecyclerViewStyle theme
            // attribute as its default style; 0 means no default style.
            final int defStyle = tabBarTemplatedStyle.scrollBars ? R.attr.scrollRecyclerViewStyle : 0;
            final RecyclerView tabListView = new RecyclerView(context, null, defStyle);
            if (tabBarJson.has("id")) {
                int id = Utils.generateViewId();
                String refID = tabBarJson.getString("id");
                idsMap.put(refID, id);
                TemplatedView.rememberView(screen, refID, tabListView);
                tabListView.setId(id);
            }
            this.tabListView = tabListView;

            final ViewPager tabContentView = new ViewPager(context);
            // Every branch gives the pager an id; a generated one is used when the content JSON is
            // not an object or has no "id".
            if (tabContentJson instanceof JSONObject) {
                JSONObject tabContentObject = (JSONObject)tabContentJson;
                if (tabContentObject.has("id")) {
                    int id = Utils.generateViewId();
                    String refID = tabContentObject.getString("id");
                    idsMap.put(refID, id);
                    TemplatedView.rememberView(screen, refID, tabContentView);
                    tabContentView.setId(id);
                } else {
                    tabContentView.setId(Utils.generateViewId());
                }
            } else {
                tabContentView.setId(Utils.generateViewId());
            }
            this.tabContentView = tabContentView;

            // Final copies captured by the anonymous adapters and listeners below.
            final LinearLayout thisLayout = layout;
            final ViewPager thisTabContent = tabContentView;
            final RecyclerView thisTabList = tabListView;
            tabListView.setAdapter(new RecyclerView.Adapter<TemplatedViewTabsViewHolder>() {
                @Override
                public TemplatedViewTabsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = null;
                    try {
                        // Non-negative view types equal the item position and are passed as the
                        // first argument of the tab item template; negative types mark the
                        // selected tab, built from the selected-item template with index 0.
                        if (viewType >= 0) {
                            view = new TemplatedViewLayout(viewType, tabListItemJson, null, null, styles,
                                    layoutVariations, images, fonts, context, screen, binding,
                                    skipAnimationsParsing).view;
                        } else {
                            view = new TemplatedViewLayout(0, tabListSelectedItemJson, null, null,
                                    styles, layoutVariations, images, fonts, context, screen,
                                    binding, skipAnimationsParsing).view;
                        }
                    } catch (JSONException ex) {
                        Log.e(TAG, "Error creating tabList's item view: " + ex);
                        ex.printStackTrace();
                    }

                    return new TemplatedViewTabsViewHolder(TemplatedViewTabs.this, view);
                }

                @Override
                public void onBindViewHolder(TemplatedViewTabsViewHolder tabViewHolder, int position) {
                    // In sections mode each item stands for the category at the same position in
                    // currentCategories.
                    if (displaysType.equalsIgnoreCase("sections")) {
                        HubsCategory cat = AppDetails.hubsController.currentCategories.get(position);
                        if (tabViewHolder.textTitle != null) {
                            tabViewHolder.textTitle.setText(cat.getTitle());
                        }
                        if (tabViewHolder.textAuthor != null) {
                            tabViewHolder.textAuthor.setText("AUTHOR");
                        }
                        if (tabViewHolder.textDate != null) {
                            tabViewHolder.textDate.setText("DATE");
                        }
                        if (tabViewHolder.textSummary != null) {
                            tabViewHolder.textSummary.setText("SUMMARY");
                        }
                        if (tabViewHolder.image != null) {
                            TemplatedView.setCategoryImage(tabViewHolder.image, cat);
                        }

                        // The category id tag lets later readers of the item find which category
                        // it shows.
                        tabViewHolder.view.setTag(R.id.tag_id_category_id, cat.getCategoryId());

                        // The category colour goes to each group of "$color"-tagged views the
                        // holder collected, one call per kind of colouring.
                        TemplatedView.addColor(tabViewHolder.coloredViews, cat.getColor());
                        TemplatedView.addTextBackgroundColor(tabViewHolder.textBackgroundColoredViews, cat.getColor());
                        TemplatedView.addBackgroundColor(tabViewHolder.backgroundColoredViews, cat.getColor());
                        TemplatedView.addBorderColor(tabViewHolder.borderColoredViews, cat.getColor());

                    } else if (displaysType.equalsIgnoreCase("articles")) {
                        // In articles mode items are the articles of the current category, looked
                        // up by position.
                        HubsCategory cat = AppDetails.hubsController.getCurrentCategory();
                        HubsArticle article = cat.getArticle(position);

                        if (tabViewHolder.textTitle != null) {
                            tabViewHolder.textTitle.setText(article.getTitle());
                        }
                        if (tabViewHolder.textAuthor != null) {
                            tabViewHolder.textAuthor.setText(article.getAuthorName());
                        }
                        if (tabViewHolder.textDate != null) {
                            tabViewHolder.textDate.setText(article.getHumanizedDate());
                        }
                        if (tabViewHolder.textSummary != null) {
                            tabViewHolder.textSummary.setText(article.getSummary());
                        }
                        if (tabViewHolder.image != null) {
                            tabViewHolder.image.setImageURI(article.imageURL);
                        }

                        tabViewHolder.view.setTag(R.id.tag_id_category_id, cat.getCategoryId());
                        tabViewHolder.view.setTag(R.id.tag_id_article_id, article.getArticleID());

                        TemplatedView.addColor(tabViewHolder.coloredViews, cat.getColor());
                        TemplatedView.addTextBackgroundColor(tabViewHolder.textBackgroundColoredViews, cat.getColor());
                        TemplatedView.addBackgroundColor(tabViewHolder.backgroundColoredViews, cat.getColor());
                        TemplatedView.addBorderColor(tabViewHolder.borderColoredViews, cat.getColor());

                        // Only templates containing a "downloadButton" view get its state
                        // refreshed for this article.
                        if (tabViewHolder.downloadButton != null) {
                            TemplatedView.updateDownloadButton(tabViewHolder.downloadButton, article, screen);
                        }
                    }


                    // Each bind sets a new listener, so a tap always acts on the position of the
                    // latest bind.
                    tabViewHolder.view.setClickable(true);
                    tabViewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The pager move is guarded against a missing adapter and an index
                            // outside the pager's own count, which can differ from the bar's; the
                            // highlight still moves to the tapped tab either way.
                            if (thisTabContent.getAdapter() == null) {
                                Log.e(TAG, "No adapter for tabContent");
                            } else if (position < 0 || position >= thisTabContent.getAdapter().getCount()) {
                                Log.e(TAG, "Wrong position for tabContent: " + position);
                            } else {
                                thisTabContent.setCurrentItem(position, pageTransition);
                            }

                            setSelectedPosition(thisTabList, position);
                        }
                    });
                }

                @Override
                public int getItemCount() {
                    // Returns 0 rather than failing while the controller or its data is absent,
                    // which leaves the bar empty.
                    int size = 0;

                    if (displaysType.equalsIgnoreCase("sections")) {
                        if (AppDetails.hubsController != null && AppDetails.hubsController.currentCategories != null){
                            size = AppDetails.hubsController.currentCategories.size();
                        }
                    } else if (displaysType.equalsIgnoreCase("articles")) {
                        if (AppDetails.hubsController != null &&
                                AppDetails.hubsController.getCurrentCategory() != null) {
                            // The article count comes from currentDownloadedArticles() of the
                            // current category.
                            size = AppDetails.hubsController.getCurrentCategory().currentDownloadedArticles();
                        }
                    }
                    Log.d(TAG, "getItemCount: " + size);
                    return size;
                }

                @Override
                public int getItemViewType(int position) {
                    // Gives each position its own type: the selected position maps to -position-1
                    // (0 becomes -1, 2 becomes -3) and every other one to itself. Negative values
                    // are what onCreateViewHolder treats as selected, and since no two positions
                    // share a type, a holder made for one tab is never recycled for another.
                    if (position == selectedPosition) {
                        return -position - 1;
                    }

                    return position;
                }
            });


			// Weak references to each page view by position, filled in instantiateItem and read in
			// onPageSelected; pages that were destroyed and collected read back as null.
			final Map<Integer, WeakReference<View>>  tabContentChildren = new HashMap<>();
			// True until the first page is built, so that only that page parses its animations.
			final AtomicBoolean skippedAnimationsFirstTime = new AtomicBoolean(true);
            PagerAdapter contentAdapter = new PagerAdapter() {
                @Override
                public Object instantiateItem (ViewGroup container, int position) {
                    Log.d(TAG, "instantiateItem: " + position);

                    View view = null;
                    try {
						// compareAndSet succeeds only on its first call, so after the inversion
						// skip is false for the first page built and true for every later one.
						boolean skip = skippedAnimationsFirstTime.compareAndSet(true, false);
						skip = !skip;
						// Each page gets the pager as container and a fresh id map of its own.
						view = new TemplatedViewLayout(position, tabContentJson, container,
								new HashMap<>(), styles, layoutVariations, images, fonts,
								context, screen, binding, skip).view;
                    } catch (JSONException ex) {
                        Log.e(TAG, "Error creating content view: " + ex);
                        ex.printStackTrace();
                    }

                    // When building failed an empty View is returned in its place, so the pager
                    // still gets an object for this position.
                    if (view == null) {
                        return new View(context);
                    }

                    // Pages carry the same category and article id tags as the matching tabs; in
                    // articles mode the category comes from TemplatedView.getCategory on the root
                    // layout rather than from hubsController.
                    if (displaysType.equalsIgnoreCase("sections")) {
                        HubsCategory cat = AppDetails.hubsController.currentCategories.get(position);
                        view.setTag(R.id.tag_id_category_id, cat.getCategoryId());
                    } else if (displaysType.equalsIgnoreCase("articles")) {
                        HubsCategory cat = TemplatedView.getCategory(thisLayout);
                        HubsArticle article = cat.getArticle(position);
                        
                        view.setTag(R.id.tag_id_category_id, cat.getCategoryId());
                        view.setTag(R.id.tag_id_article_id, article.getArticleID());
                    } else { 
                        Log.w(TAG, "Don't know how to display: " + displaysType);
                    }

					// A position rebuilt after being destroyed overwrites its earlier entry.
					tabContentChildren.put(position, new WeakReference<>(view));

                    return view;
                }

                @Override
                public void destroyItem (ViewGroup container, int position, Object object) {
                    // The object is the page view itself, as isViewFromObject expects.
                    container.removeView((View)object);
                }

                @Override
                public int getCount() {
                    int size = 0;

                    // Sections count the same currentCategories list as the bar, so tab and page
                    // indices line up; articles count the category found from the root layout, or
                    // 0 when none is found.
                    if (displaysType.equalsIgnoreCase("sections")) {
                        size = AppDetails.hubsController.currentCategories.size();
                    } else if (displaysType.equalsIgnoreCase("articles")) {
                        HubsCategory cat = TemplatedView.getCategory(thisLayout);
                        if (cat != null) {
                            size = cat.currentDownloadedArticles();
                        }
                    } else { 
                        Log.w(TAG, "Don't know how to display: " + displaysType);
                    }
                    Log.d(TAG, "getCount: " + size);
                    return size;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            };
			final ViewPager tabContentPager = thisTabContent;
            tabContentPager.setAdapter(contentAdapter);
            tabContentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // Last selected page, used to tell whether the selection moved forward or back;
                // starts at 0.
                int previousPosition = 0;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override public void onPageSelected(int position) {
                    Log.d(TAG, "onPageSelected");

                    // Both checks return before anything is saved, so an index beyond the bar's
                    // item count changes neither the highlight nor the stored tab.
                    if (thisTabList.getAdapter() == null) {
                        Log.e(TAG, "No tabList adapter");
                        return;
                    }

                    if (position < 0 || position >= thisTabList.getAdapter().getItemCount()) {
                        Log.e(TAG, "Wrong position for tabList: " + position);
                        return;
                    }

                    // Stored under the screen name; the constructor reads it back to reopen on
                    // this page when the view is built again.
                    AppDetails.selectedTabIndexToKeepOnRotation.put(screen, position);

                    int length = thisTabList.getAdapter().getItemCount();
                    int scrollPosition = position;
                    if (thisTabList.getLayoutManager() != null &&
                            thisTabList.getLayoutManager() instanceof LinearLayoutManager) {
                        LinearLayoutManager lm = (LinearLayoutManager)thisTabList.getLayoutManager();
                        int first = lm.findFirstCompletelyVisibleItemPosition();
                        int last = lm.findLastCompletelyVisibleItemPosition();
                        // Example: first 2 and last 8 give 6, so moving forward to page 5 scrolls
                        // the bar to min(5 + 3, length - 1) and moving back to page 5 scrolls to
                        // max(5 - 3, 0) = 2, keeping tabs in view ahead of the selection. The
                        // value is one less than the number of fully visible items.
                        int numVisibleItems = last - first;

                        if (numVisibleItems > 3) { // Otherwise just do a regular scroll
                            // Scroll half the visible items ahead in the direction of movement
                            if (previousPosition <= position) {
                                int moveBy = numVisibleItems / 2;
                                scrollPosition = Math.min(position + moveBy, length - 1);
                            } else {
                                int moveBy = numVisibleItems / 2;
                                scrollPosition = Math.max(position - moveBy, 0);
                            }
                        }
                    }

                    // pageTransition also picks between animated and instant bar scrolling.
                    if (pageTransition) {
                        thisTabList.smoothScrollToPosition(scrollPosition);
                    } else {
                        thisTabList.scrollToPosition(scrollPosition);
                    }

                    setSelectedPosition(thisTabList, position);

					// Replays the selected page's animations from their first key frame, as long
					// as its view is still held.
					WeakReference<View> contentViewRef = tabContentChildren.get(position);
					View contentView = null;
					if (contentViewRef != null) {
						contentView = contentViewRef.get();
					}
					if (contentView != null) {
						updateAnimations(contentView);
					}

                    previousPosition = position;
                }

                // Walks the view tree depth first; each view tagged with animation JSON has it
                // parsed without skipping and its first key frame applied at once. Nothing happens
                // while animations are turned off in AppDetails, and the check repeats at every
                // level.
                private void updateAnimations(View view) {
                    Log.d(TAG, "updateAnimations");

                    if (!AppDetails.isAnimationsEnabled) { return; }

                    JSONArray animationsJson = (JSONArray)view.getTag(R.id.tag_id_animations_json);
					if (view.getTag(R.id.tag_id_animations_json) != null) {
						try {
							Log.d(TAG, "updating animations");
							TemplatedAnimator.applyFirstKeyFrameImmediately(TemplatedView.parseAnimations(
									animationsJson, view, TemplatedAnimator.screenToTriggerToAnimationsMap.get(screen),
									false));
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}

                    if (view instanceof ViewGroup) {
						final ViewGroup viewGroup = (ViewGroup)view;
						int count = viewGroup.getChildCount();
						for (int i = 0; i < count; i++) {
							updateAnimations(viewGroup.getChildAt(i));
						}
					}
                }
            });

            // Tabs run horizontally; justifyItems from the tab bar style turns on the manager's
            // justify mode.
            JustifiableLinearLayoutManager layoutManager =
                    new JustifiableLinearLayoutManager(tabListView, LinearLayoutManager.HORIZONTAL, false);
            layoutManager.setJustifyEnabled(tabBarTemplatedStyle.justifyItems);
            tabListView.setLayoutManager(layoutManager);

            tabListView.setLayoutParams(new LinearLayout.LayoutParams(
                    tabBarTemplatedStyle.width, tabBarTemplatedStyle.height));
            // The style offset is added to the top padding.
            tabListView.setPadding(tabBarTemplatedStyle.paddingLeft,
                tabBarTemplatedStyle.paddingTop +
                tabBarTemplatedStyle.offset,
                tabBarTemplatedStyle.paddingRight,
                tabBarTemplatedStyle.paddingBottom);
            TemplatedView.addBackground(tabListView, tabBarTemplatedStyle.borderWidth, tabBarTemplatedStyle.borderColor,
                    tabBarTemplatedStyle.backgroundColor, tabBarTemplatedStyle.cornerRadius,
                    tabBarTemplatedStyle.backgroundGradient);
            // "$color" tags mark the bar for the same tag lookups the view holder uses to collect
            // views coloured by category.
            if (tabBarTemplatedStyle.findBackgroundColor) {
                tabListView.setTag(R.id.tag_id_color_for_background, "$color");
            }
            if (tabBarTemplatedStyle.findBorderColor) {
                tabListView.setTag(R.id.tag_id_color_for_border, "$color");
            }

            // Height 0 with weight 1 makes the pager take whatever height the bar leaves in the
            // vertical layout.
            tabContentPager.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            if (barAtBottom) {
                layout.addView(tabContentPager);
                layout.addView(tabListView);
            } else {
                layout.addView(tabListView);
                layout.addView(tabContentPager);
            }

            // Restores the page saved by onPageSelected for this screen, ignoring it when it is
            // outside the current page count.
            int tabIndex = AppDetails.selectedTabIndexToKeepOnRotation.get(screen);
            if (tabContentPager.getAdapter() != null && tabIndex >= 0 &&
                    tabIndex < tabContentPager.getAdapter().getCount()) {
                tabContentPager.setCurrentItem(tabIndex, pageTransition);
            }

            // Must come before the size is set: addView gives the layout default LayoutParams,
            // which the next lines change, while before it getLayoutParams returns null.
            parent.addView(layout);

            // Configure layout
            layout.getLayoutParams().height = style.height;
            layout.getLayoutParams().width = style.width;
            // As with the bar, the style offset is added to the top padding.
            layout.setPadding(style.paddingLeft,
                style.paddingTop +
                style.offset,
                style.paddingRight,
                style.paddingBottom);
            TemplatedView.addBackground(layout, style.borderWidth, style.borderColor, style.backgroundColor,
                    style.cornerRadius, style.backgroundGradient);
            if (style.findBackgroundColor) {
                layout.setTag(R.id.tag_id_color_for_background, "$color");
            }
            if (style.findBorderColor) {
                layout.setTag(R.id.tag_id_color_for_border, "$color");
            }
            TemplatedView.setOpacity(layout, style.opacity);

            // Relative placement rules apply only inside a RelativeLayout parent and resolve view
            // names through idByName.
            if (parent instanceof RelativeLayout) {
                TemplatedView.addRelativeLayoutParams(layout, idByName, style.leftOf, style.rightOf,
                        style.above, style.below, style.left, style.right, style.top, style.bottom,
                        style.align, style.verticalAlign);
            }


            // The root's own animations use the caller's skipAnimationsParsing flag, unlike the
            // pages, which use the first-page flag above.
            if (AppDetails.isAnimationsEnabled && ref.has("animations")) {
                JSONArray animationsJson = ref.getJSONArray("animations");
                TemplatedAnimator.applyFirstKeyFrameImmediately(TemplatedView.parseAnimations(animationsJson,
                        layout, TemplatedAnimator.screenToTriggerToAnimationsMap.get(screen),
                        skipAnimationsParsing));
            }
        }

        // Stays null when binding was false.
        view = layout;
    }
}
