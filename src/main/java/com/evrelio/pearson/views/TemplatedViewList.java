/*
 * Builds a RecyclerView from a JSON description and adds it to the given parent. It first checks
 * displaysType, then resolves the style and the item layout variations, plus an optional parent
 * item layout. In parse-only mode (shouldCreateViews false) it just builds each item layout, so
 * JSON errors surface early. Otherwise it creates the list, an adapter, a linear layout manager,
 * an optional pull-to-refresh wrapper, padding, background, dividers, relative placement and
 * animations. The adapter keeps no data of its own. On every call it reads the current state of
 * the global controllers in AppDetails: hub categories and articles, or parent-app children keyed
 * by ParentAppController.currentMappingId.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.ImageResource;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.content.parent.Child;
import com.evrelio.pearson.controllers.HubsController;
import com.evrelio.pearson.controllers.ParentAppController;
import com.evrelio.pearson.helpers.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedViewList {

    private static final String TAG = "TemplatedViewList";

    /**
     * Outermost view added to the parent: either the list itself or the SwipeRefreshLayout
     * wrapping it. Both this and list stay null in parse-only mode.
     */
    public View view;
    public RecyclerView list;

    // shrinks the last item's decorated bounds by the edge corner radius
    public static void getDecoratedBoundsWithMarginsStatic(View child, Rect outBounds, RecyclerView parent, boolean isVertical, int edgeCornerRadius) {
        // Only the last adapter position is changed. For example, with radius 12 in a vertical
        // list of 5 items, the child at position 4 loses 12 from its bottom edge. A radius of 0 or
        // less leaves every bound as the superclass computed it. Any exception, such as a missing
        // adapter, is printed and the bounds stay untouched.
        try {
            int childPosition = parent.getChildAdapterPosition(child);
            int itemCount = parent.getAdapter().getItemCount();
            if (isVertical) { // vertical
                if (edgeCornerRadius > 0) {
                    if (childPosition == itemCount - 1)
                        outBounds.bottom -= edgeCornerRadius;
                }
            } else { // horizontal
                if (edgeCornerRadius > 0) {
                    if (childPosition == itemCount - 1)
                        outBounds.right -= edgeCornerRadius;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public TemplatedViewList(final JSONObject object, final ViewGroup parent, final Map<String, Integer> ids,
                             final Map<String, JSONObject> styles, final Map<String, List<JSONObject>> layouts,
                             final Map<String, ImageResource> images, final Map<String, Typeface> fonts,
                             final Context context, final String screen, final boolean shouldCreateViews, final boolean isIgnorableParsingAnimations)
            throws JSONException {

        // getString throws JSONException when the key is missing, so displaysType is required.
        final String displaysType = object.getString("displaysType");
		// When the key is absent this defaults to true.
		final boolean canOpenArticlesDirectly = object.has("canOpenArticlesDirectly") ? object.getBoolean("canOpenArticlesDirectly") : true;

        // Only these four values, in any letter case, are accepted. Any other value aborts
        // construction before a view is created.
        if (displaysType.equalsIgnoreCase("sections") || displaysType.equalsIgnoreCase("articles")
                || displaysType.equalsIgnoreCase("children") || displaysType.equalsIgnoreCase("answers")) {
        } else {
            throw new JSONException("Do not know how to display " + displaysType);
        }

        // style
        final JSONObject styleJson = TemplatedView.getObjectMappingString("style", object, styles);
        final TemplatedStyle style = new TemplatedStyle(styleJson, context);

        // item
        final Object itemJson = object.get("item");

        // At least one layout variation is required. Its count later sets how many view types the
        // sections and articles lists cycle through.
        final List variations = TemplatedView.getLayoutVariationsJson(itemJson, styles, layouts);
        if (variations.size() < 1)
            throw new JSONException("Cannot find item layout");

        // parentItem
        Object parentItemJson = null;
        // parentItem is optional, and a JSON null counts as absent. When present, it must also
        // resolve to at least one layout. The adapter uses it only for submenu rows of children
        // and answers lists.
        if (object.has("parentItem") && !object.isNull("parentItem")) {
            parentItemJson = object.get("parentItem");
            if (TemplatedView.getLayoutVariationsJson(parentItemJson, styles, layouts).size() < 1)
                throw new JSONException("Cannot find parent item layout");
        }
        final Object finalParentItemJson = parentItemJson;

        // Parse-only mode builds each variation with no parent. Nothing is attached, and view and
        // list stay null.
        if (!shouldCreateViews) {
            for (int i = 0; i < variations.size(); i ++) {
                new TemplatedViewLayout(i, itemJson, null, null, styles, layouts, images, fonts, context, screen, shouldCreateViews, isIgnorableParsingAnimations);
            }

        } else {
            // Any direction other than "horizontal", in any letter case, gives a vertical list.
            final boolean isVertical = !style.direction.equalsIgnoreCase("horizontal");

            // Zero means no default style attribute. Scroll bars switch to
            // scrollRecyclerViewStyle.
            int styleRes = 0;
            if (style.scrollBars)
                styleRes = R.attr.scrollRecyclerViewStyle;

            final List onScrollActions = TemplatedView.getOnScrollActions(object, parent, ids, screen);

            final int edgeCornerRadius = style.edgeCornerRadius;

            final RecyclerView thisList;
            // The scroll-tracking subclass is used only when there are scroll actions and a
            // parent. onScrolled reports only deltas, so x and y add them up into total offsets
            // since creation.
            if (onScrollActions.size() > 0 && parent != null) {
                thisList = new RecyclerView(context, null, styleRes) {
                    int x = 0;
                    int y = 0;
                    @Override
                    public void onScrolled(int dx, int dy) {
                        super.onScrolled(dx, dy);
                        // The actions get the new offset and then the old one, before the totals
                        // are updated. For example, with x=0 and dx=30 they receive 30 and 0, and
                        // x becomes 30.
                        TemplatedView.performOnScrollActions(x+dx, y+dy, x, y, this, onScrollActions);
                        x += dx;
                        y += dy;
                    }
                    @Override
                    public void getDecoratedBoundsWithMargins(View child, Rect outBounds) {
                        super.getDecoratedBoundsWithMargins(child, outBounds);
                        // Applies the last-item shrink after the superclass has computed the
                        // bounds.
                        getDecoratedBoundsWithMarginsStatic(child, outBounds, this, isVertical, edgeCornerRadius);
                    }
                };
            } else {
                thisList = new RecyclerView(context, null, styleRes) {
                    @Override
                    public void getDecoratedBoundsWithMargins(View child, Rect outBounds) {
                        super.getDecoratedBoundsWithMargins(child, outBounds);
                        getDecoratedBoundsWithMarginsStatic(child, outBounds, this, isVertical, edgeCornerRadius);
                    }
                };
            }

            // The ids map is shared across the screen. An id seen for the first time gets a
            // generated view id, which is stored so any later lookup of the same name returns the
            // same number. The list is also remembered under its screen and id.
            if (object.has("id")) {
                String id = object.getString("id");
                Integer viewId = ids.get(id);
                if (viewId == null) {
                    viewId = Utils.generateViewId();
                    ids.put(id, viewId);
                }
                TemplatedView.rememberView(screen, id, thisList);
                thisList.setId(viewId);
            }

            RecyclerView.Adapter adapter = new RecyclerView.Adapter<ListItemViewHolder>() {

                @Override
                public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view;

                    try {
                        // For sections and articles, viewType is a variation index. For children
                        // and answers it is the raw position, which isSubmenu checks to decide
                        // whether the row uses the parentItem layout.
                        if (!displaysType.equalsIgnoreCase("children") && !displaysType.equalsIgnoreCase("answers")) {
                            view = new TemplatedViewLayout(viewType, itemJson, null, null, styles, layouts, images, fonts, context, screen, shouldCreateViews, isIgnorableParsingAnimations).view;
                        } else {
                            if (finalParentItemJson != null && AppDetails.parentAppController.isSubmenu(viewType)) { // submenu
                                view = new TemplatedViewLayout(viewType, finalParentItemJson, null, null, styles, layouts, images, fonts, context, screen, shouldCreateViews, isIgnorableParsingAnimations).view;
                            } else {
                                view = new TemplatedViewLayout(viewType, itemJson, null, null, styles, layouts, images, fonts, context, screen, shouldCreateViews, isIgnorableParsingAnimations).view;
                            }
                        }
                    } catch (JSONException e) {
                        // A layout error is logged and view is left null, which skips the layout
                        // params and padding below.
                        Log.e(TAG, "Error creating list's item view: " + e);
                        e.printStackTrace();
                        view = null;
                    }

                    if (view != null) {
                        // A MATCH_PARENT item height is replaced on the shared style object
                        // itself. The change therefore holds for every later item, not just this
                        // one.
                        if (style.itemHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                            Log.w(TAG, "Not allowing MATCH_PARENT/FILL_PARENT for itemHeight");
                            style.itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                        view.setLayoutParams(new TableRow.LayoutParams(style.itemWidth, style.itemHeight));
                        view.setPadding(style.itemPadding, style.itemPadding, style.itemPadding, style.itemPadding);
                    }

                    return new ListItemViewHolder(TemplatedViewList.this, view);
                }

                @Override
                public void onBindViewHolder(ListItemViewHolder holder, int position) {
                    // Section rows are indexed into currentCategories by position. Author, date
                    // and summary get fixed placeholder text.
                    if (displaysType.equalsIgnoreCase("sections")) {
                        HubsCategory category = AppDetails.hubsController.currentCategories.get(position);

                        if (holder.textTitle != null) {
                            holder.textTitle.setText(category.getTitle());
                        }
                        if (holder.textAuthor != null) {
                            holder.textAuthor.setText("AUTHOR");
                        }
                        if (holder.textDate != null) {
                            holder.textDate.setText("DATE");
                        }
                        if (holder.textSummary != null) {
                            holder.textSummary.setText("SUMMARY");
                        }

                        if (holder.image != null) {
                            TemplatedView.setCategoryImage(holder.image, category);
                        }

                        // The tags stored on the row carry the ids for the action added next.
                        holder.view.setTag(R.id.tag_id_category_id, category.getCategoryId());
						boolean shouldOpenThisCategoryCategory = false;
						// A category with exactly one downloaded article opens that article, at
						// index 0, directly when canOpenArticlesDirectly is set. With 0 or 2
						// articles, or with the flag false, the row opens the section instead.
						if (canOpenArticlesDirectly && category.currentDownloadedArticles() == 1) {
							shouldOpenThisCategoryCategory = true;
							HubsArticle article = category.getArticle(0);
							holder.view.setTag(R.id.tag_id_article_id, article.getArticleID());
							TemplatedView.addAction(holder.view, "openArticle", screen);
						}
						if (!shouldOpenThisCategoryCategory) {
							TemplatedView.addAction(holder.view, "openSection", screen);
						}

                        // The category color is applied to all four tagged view groups, each in
                        // its own way.
                        TemplatedView.addColor(holder.coloredViews, category.getColor());
                        TemplatedView.addTextBackgroundColor(holder.textBackgroundColoredViews, category.getColor());
                        TemplatedView.addBackgroundColor(holder.backgroundColoredViews, category.getColor());
                        TemplatedView.addBorderColor(holder.borderColoredViews, category.getColor());
                    } else if (displaysType.equalsIgnoreCase("articles")) {
                        // Article rows index into the current category's articles. This matches
                        // getItemCount, which counts that category's downloaded articles.
                        HubsCategory category = AppDetails.hubsController.getCurrentCategory();
                        HubsArticle article = category.getArticle(position);

                        if (holder.textTitle != null)
                            holder.textTitle.setText(article.getTitle());
                        if (holder.textAuthor != null) {
                            holder.textAuthor.setText(article.getAuthorName());
                        }
                        if (holder.textDate != null) {
                            holder.textDate.setText(article.getHumanizedDate());
                        }
                        if (holder.textSummary != null) {
                            holder.textSummary.setText(article.getSummary());
                        }

                        if (holder.image != null) {
                            holder.image.setImageURI(article.imageURL);
                        }

                        holder.view.setTag(R.id.tag_id_category_id, category.getCategoryId());
                        holder.view.setTag(R.id.tag_id_article_id, article.getArticleID());
                        TemplatedView.addAction(holder.view, "openArticle", screen);

                        TemplatedView.addColor(holder.coloredViews, category.getColor());
                        TemplatedView.addTextBackgroundColor(holder.textBackgroundColoredViews, category.getColor());
                        TemplatedView.addBackgroundColor(holder.backgroundColoredViews, category.getColor());
                        TemplatedView.addBorderColor(holder.borderColoredViews, category.getColor());

                        // Holders are recycled, so the download button is refreshed on every bind
                        // to show this article's state.
                        if (holder.downloadButton != null) {
                            TemplatedView.updateDownloadButton(holder.downloadButton, article, screen);
                        }
                    } else if (displaysType.equalsIgnoreCase("children") || displaysType.equalsIgnoreCase("answers")) {
                        // Children come from the list stored under the current mapping id. The
                        // bounds check covers a position the list no longer has. A null child
                        // leaves the row's fields, tags and actions as they were.
                        String currentMappingId = ParentAppController.currentMappingId;
                        List<Child> children = currentMappingId != null ? AppDetails.parentAppController.allChildrenMap.get(currentMappingId) : null;
                        Child child = (children != null && position >= 0 && position < children.size()) ? children.get(position) : null;
                        if (child != null) {
                            if (holder.textTitle != null) {
                                holder.textTitle.setText(child.answerText);
                            }
							if (holder.textSummary != null) {
								holder.textSummary.setText(child.additionalText);
							}
                            if (holder.image != null) {
                                holder.image.setImageURI(child.cellImage);
                            }

                            // A child app stores its app id and opens the child app. Otherwise the
                            // row is a question: it stores its mapping id and opens the parent
                            // app.
                            if (child.isApp) { // child app
                                Log.d(TAG, "CHILD APP");
                                holder.view.setTag(R.id.tag_id_child_app_id, child.appId);
                                TemplatedView.addAction(holder.view, "openChildApp", screen);
                            } else { // question
                                Log.d(TAG, "QUESTION");
                                holder.view.setTag(R.id.tag_id_mapping_id, child.mappingId);
                                TemplatedView.addAction(holder.view, "openParentApp", screen);
                            }

                            TemplatedView.addColor(holder.coloredViews, child.color);
                            TemplatedView.addTextBackgroundColor(holder.textBackgroundColoredViews, child.color);
                            TemplatedView.addBackgroundColor(holder.backgroundColoredViews, child.color);
                            TemplatedView.addBorderColor(holder.borderColoredViews, child.color);
                        }
                    }

                    // first and last items get the edge background, the others square corners
                    TemplatedView.changeBackgroundForEdgeItem(holder.view, isVertical, position == 0, position == getItemCount() - 1, edgeCornerRadius);
                }

                @Override
                public int getItemCount() {
                    // Reads the global state again on every call. Whenever a controller, the
                    // current category, the mapping id or its child list is missing, the count is
                    // 0.
                    int value = 0;

                    if (displaysType.equalsIgnoreCase("sections")) {
                        if (AppDetails.hubsController != null && AppDetails.hubsController.currentCategories != null)
                            value = AppDetails.hubsController.currentCategories.size();
                    } else if (displaysType.equalsIgnoreCase("articles")) {
                        if (AppDetails.hubsController != null && AppDetails.hubsController.getCurrentCategory() != null)
                            value = AppDetails.hubsController.getCurrentCategory().currentDownloadedArticles();
                    } else if (displaysType.equalsIgnoreCase("children") || displaysType.equalsIgnoreCase("answers")) {
                        if (AppDetails.parentAppController != null) {
                            String currentMappingId = ParentAppController.currentMappingId;
                            if (currentMappingId != null) {
                                List<Child> children = AppDetails.parentAppController.allChildrenMap.get(currentMappingId);
                                if (children != null)
                                    value = children.size();
                            }
                        }
                    }

                    Log.d(TAG, "getItemCount: " + value);

                    return value;
                }

                @Override
                public int getItemViewType(int position) {
                    // Children and answers return the position itself, so no two positions share a
                    // view type or a recycled holder. The other lists cycle through variations:
                    // with 3 variations, position 7 gets type 1.
                    if (displaysType.equalsIgnoreCase("children") || displaysType.equalsIgnoreCase("answers"))
                        return position;
                    else
                        return position % variations.size();
                }

            };

            thisList.setAdapter(adapter);

            if (isVertical) {
                // The layout manager also applies the last-item shrink to the bounds it measures,
                // using the list captured here.
                thisList.setLayoutManager(new LinearLayoutManager(context) {
                    @Override
                    public void getDecoratedBoundsWithMargins(View child, Rect outBounds) {
                        super.getDecoratedBoundsWithMargins(child, outBounds);
                        getDecoratedBoundsWithMarginsStatic(child, outBounds, thisList, isVertical, edgeCornerRadius);
                    }
                });
            } else {
                thisList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
                    @Override
                    public void getDecoratedBoundsWithMargins(View child, Rect outBounds) {
                        super.getDecoratedBoundsWithMargins(child, outBounds);
                        getDecoratedBoundsWithMarginsStatic(child, outBounds, thisList, isVertical, edgeCornerRadius);
                    }
                });
            }

            // handle scroll
            if (displaysType.equalsIgnoreCase("articles")) {
                // Loads more articles once the last visible position comes within 5 of the item
                // count. For example, with 20 items, reaching position 15 triggers a load.
                // itemCountBeforeUpdate then blocks another load until the count has changed.
                thisList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    int itemCountBeforeUpdate = 0;

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        HubsCategory category = TemplatedView.getCategory(thisList);
                        if (category == null) {
                            Log.w(TAG, "No category");
                            return;
                        }
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) thisList.getLayoutManager();
                        if (linearLayoutManager != null) {
                            // Despite the variable's name, this holds the last visible position.
                            int firstVisibleItemPositon = linearLayoutManager.findLastVisibleItemPosition();
                            Log.d(TAG, "SCROLLTO: " + firstVisibleItemPositon);

                            int count = thisList.getAdapter().getItemCount();
                            if (firstVisibleItemPositon >= count - 5) {
                                if (count != itemCountBeforeUpdate) {
                                    itemCountBeforeUpdate = count;
                                    addMoreArticles(category);
                                }
                            }
                        }
                    }

                    private void addMoreArticles(HubsCategory category) {
                        // A new task runs each time. Its Long argument is never read by
                        // doInBackground.
                        new ItemLoader(category).execute(0L);
                    }


                    class ItemLoader extends AsyncTask<Long, String, Long> {
                        int beforeSize = 0;
                        int afterSize = 0;
                        HubsCategory category;

                        ItemLoader(HubsCategory cat) {
                            category = cat;
                        }

                        /**
                         * Runs getMoreArticles off the main thread. An empty returned string is
                         * reported as success (1L), and anything else as failure (0L).
                         */
                        protected Long doInBackground(Long... X) {

                            beforeSize=category.currentDownloadedArticles();

                            if(category.getMoreArticles().equalsIgnoreCase(""))
                                return 1L;
                            else
                                return 0L;
                        }

                        /**
                         * Runs on the main thread. Notifying the adapter makes getItemCount read
                         * the larger downloaded count again. Any exception here is only logged.
                         */
                        protected void onPostExecute(Long result) {
                            try {
                                if(result==1L)
                                {
                                    // update list
                                    thisList.getAdapter().notifyDataSetChanged();

                                }else
                                {
                                    Log.d(TAG, "Failed to load more articles");
                                }

                            }catch (Exception e) {
                                Log.d(TAG, "next article: fail");
                            }
                        }

                        protected void onProgressUpdate(String... X) {
                        }
                    }

                });
            }

            // refresh

            if (object.has("pullToRefresh") && object.getBoolean("pullToRefresh") && (displaysType.equalsIgnoreCase("sections") || displaysType.equalsIgnoreCase("articles"))) {
                 // The list is wrapped for pull-to-refresh only when the flag is true and the list
                 // shows sections or articles.
                 final SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(context);
                swipeRefreshLayout.setColorSchemeColors(style.refreshControlColor, style.refreshControlColor, style.refreshControlColor, style.refreshControlColor);
                // A dark spinner color gets a light circle behind it; any other color gets a dark
                // one.
                if(Utils.isColorDark(style.refreshControlColor))
                    swipeRefreshLayout.setProgressBackgroundColorSchemeColor(0xfffbfbfb);
                else
                    swipeRefreshLayout.setProgressBackgroundColorSchemeColor(0xff21252b);
                // Moves the spinner's resting position down by style.offset, the same amount the
                // list is padded at the top.
                swipeRefreshLayout.setProgressViewOffset(true, swipeRefreshLayout.getProgressViewStartOffset(), swipeRefreshLayout.getProgressViewEndOffset() + style.offset);

                // make it fill parent
                if (parent instanceof RelativeLayout) {
                    // The wrapper's layout params must match the parent's type. Any other parent
                    // type gets default params from addView.
                    swipeRefreshLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else if (parent instanceof LinearLayout) {
                    swipeRefreshLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                swipeRefreshLayout.addView(thisList);
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // When the refresh finishes, the adapter is notified and the spinner is
                        // stopped. list has been assigned before any refresh can fire.
                        HubsController.HubRefreshCallback runnable = new HubsController.HubRefreshCallback() {
                            @Override
                            public void completed() {
                                list.getAdapter().notifyDataSetChanged();
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        };
                        Log.d(TAG, "Refresh called");
                        // Sections refresh every category. Articles refresh only the current
                        // category.
                        if (displaysType.equalsIgnoreCase("sections")) {
                            AppDetails.hubsController.refreshCategories(runnable);
                        } else {
                            AppDetails.hubsController.refreshCategory(runnable, AppDetails.hubsController.getCurrentCategory());
                        }

                    }
                });
                view = swipeRefreshLayout;
                list = thisList;
                parent.addView(swipeRefreshLayout);
            } else {
                list = thisList;
                view = thisList;
                parent.addView(thisList);
            }

            // This runs after addView, so the view already has layout params to resize.
            view.getLayoutParams().height = style.height;
            view.getLayoutParams().width = style.width;

            // The offset becomes extra top padding on the list. With offset 40 and paddingTop 8,
            // an unwrapped list gets a top padding of 48. When wrapped, the wrapper gets 8 and the
            // inner list gets 40.
            if (view instanceof RecyclerView) {
                // handle offset
                view.setPadding(style.paddingLeft, style.paddingTop + style.offset, style.paddingRight, style.paddingBottom);
            } else {
                // parent's padding
                view.setPadding(style.paddingLeft, style.paddingTop, style.paddingRight, style.paddingBottom);

                // handle offset
                thisList.setPadding(0, style.offset, 0, 0);
            }

            // Turning off clipToPadding lets items draw and scroll through the offset area instead
            // of being cut at the padding edge.
            if (style.offset > 0 ) {
                thisList.setClipToPadding(false);
            }

            // background
            TemplatedView.addBackground(thisList, style.borderWidth, style.borderColor, style.backgroundColor, style.cornerRadius, style.backgroundGradient);
            // These tags mark the list as a "$color" target, using the same keys
            // ListItemViewHolder collects by.
            if (style.findBackgroundColor)
                thisList.setTag(R.id.tag_id_color_for_background, "$color");
            if (style.findBorderColor)
                thisList.setTag(R.id.tag_id_color_for_border, "$color");

            // opacity
            TemplatedView.setOpacity(thisList, style.opacity);

            // divider
            if (style.isListDividerPresent) {
                // Every item except the last reserves dividerHeight after itself. For example,
                // with 4 items and a height of 2, positions 0 to 2 get 2 pixels and position 3
                // gets none. In a horizontal list the same value is used as the divider's width.
                if (isVertical) {
                    DividerItemDecoration itemDecorator = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
                        @Override
                        public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
                            int itemPosition = parent.getChildAdapterPosition(child);
                            int itemCount = state.getItemCount();
                            int dividerHeight = (int) style.dividerHeight;
                            if (itemPosition != itemCount - 1) {
                                outRect.set(0, 0, 0, dividerHeight);
                            } else {
                                outRect.set(0, 0, 0, 0);
                            }

                        }
                    };
                    ShapeDrawable divider = new ShapeDrawable(new RectShape());
                    divider.setIntrinsicHeight((int) style.dividerHeight);
                    divider.getPaint().setColor(style.dividerColor);
                    itemDecorator.setDrawable(divider);
                    thisList.addItemDecoration(itemDecorator);
                } else {
                    DividerItemDecoration itemDecorator = new DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL) {
                        @Override
                        public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
                            int itemPosition = parent.getChildAdapterPosition(child);
                            int itemCount = state.getItemCount();
                            int dividerHeight = (int) style.dividerHeight;
                            if (itemPosition != itemCount - 1) {
                                outRect.set(0, 0, dividerHeight, 0);
                            } else {
                                outRect.set(0, 0, 0, 0);
                            }

                        }
                    };
                    ShapeDrawable divider = new ShapeDrawable(new RectShape());
                    divider.setIntrinsicWidth((int) style.dividerHeight);
                    divider.getPaint().setColor(style.dividerColor);
                    itemDecorator.setDrawable(divider);
                    thisList.addItemDecoration(itemDecorator);
                }

            }

            // Relative placement rules apply only in a RelativeLayout, and they are set on the
            // outermost view.
            if (parent instanceof RelativeLayout) {
                TemplatedView.addRelativeLayoutParams(view, ids, style.leftOf, style.rightOf, style.above, style.below, style.left, style.right, style.top, style.bottom,
                        style.align, style.verticalAlign);
            }

            // animations
            if (AppDetails.isAnimationsEnabled) {
                // Animations run only when they are enabled globally and the key is present. The
                // first keyframe is applied at once, and the animations are parsed into the map
                // for this screen.
                if (object.has("animations")) {
                    JSONArray jsonArray = object.getJSONArray("animations");

                    TemplatedAnimator.applyFirstKeyFrameImmediately(TemplatedView.parseAnimations(jsonArray, thisList,
                            TemplatedAnimator.screenToTriggerToAnimationsMap.get(screen), isIgnorableParsingAnimations));
                }
            }



        }
    }

}
