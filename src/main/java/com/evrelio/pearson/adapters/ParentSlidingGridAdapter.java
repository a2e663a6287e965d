/*
 * Fills the parent screen's grid cells from a fixed array of SlidingGridItem. Each cell is styled
 * with colour, opacity, divider and arrow settings read from AppDetails.parentAppFragment at bind
 * time. getView inflates or reuses a cell through a ViewHolder tag, gathers the style strings and
 * hands them to setCatContents, which sets the image, title, divider, background shape and tint,
 * and the trailing arrow or arrow image. Colour strings go through Color.parseColor and opacity
 * strings through Float.parseFloat, so malformed values throw from getView.
 */
package com.evrelio.pearson.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.parent.SlidingGridItem;
import com.evrelio.pearson.fragments.ParentAppFragment;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.view.SimpleDraweeView;

public class ParentSlidingGridAdapter extends BaseAdapter {

    /**
     * Array passed in by the constructor and indexed directly; a null array gives a count of zero.
     */
    private final SlidingGridItem[] items;
    private final LayoutInflater inflater;
    private static final String TAG = "ParentSlidingGridAdapter";

    public class ViewHolder {

        public SimpleDraweeView imageView;
        public TextView textTitle;
        public TextView taglineRight;
        public TextView taglineBottom;
        public ImageView nextArrow;
        public SimpleDraweeView nextImage;
        public LinearLayout divider;
        public RelativeLayout gridCell;
    }

    public ParentSlidingGridAdapter(Context context, SlidingGridItem[] items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (items != null)
            return items.length;
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // A null array or an out-of-range position returns null instead of throwing.
        if (items == null || position < 0 || position >= items.length)
            return null;
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.custom_grid_cell, parent,
                    false);
            holder = new ViewHolder();
            holder.imageView = (SimpleDraweeView) view.findViewById(R.id.sgrid_item_image);
            holder.divider = (LinearLayout) view.findViewById(R.id.sgrid_divider);
            holder.textTitle = (TextView) view.findViewById(R.id.sgrid_item_label);
            holder.taglineRight = (TextView) view.findViewById(R.id.sgrid_tagline_right);
            holder.taglineBottom = (TextView) view.findViewById(R.id.sgrid_tagline_bottom);
            holder.nextArrow = (ImageView) view.findViewById(R.id.sgrid_arrow_right);
            holder.nextImage = (SimpleDraweeView) view.findViewById(R.id.sgrid_right_image);
            holder.gridCell = (RelativeLayout) view.findViewById(R.id.sgrid_cell);
            // The holder is attached only when the cell is inflated; recycled views are expected
            // to carry one already.
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        SlidingGridItem item = items[position];

        // Without the parent fragment, the cell is returned as inflated or as last bound, with no
        // new content.
        ParentAppFragment parentAppFragment = AppDetails.parentAppFragment;
        if (parentAppFragment == null) {
            Log.e(TAG, "No parent fragment! Why?");
            return view;
        }

        // Missing style strings become "" so setCatContents can test their length.
        // cellArrowImageUrl alone stays nullable, because null versus non-null decides between the
        // drawn arrow and the image arrow.
        String cellTagLineColor = parentAppFragment.cellTagLineColor != null ? parentAppFragment.cellTagLineColor : "";
        String cellTagLinePos = parentAppFragment.cellTaglinePosition != null ? parentAppFragment.cellTaglinePosition : "";
        String cellAlpha = parentAppFragment.cellAlpha != null ? parentAppFragment.cellAlpha : "";
        String cellDividerColor = parentAppFragment.dividerColor != null ? parentAppFragment.dividerColor : "";
        String cellDividerOpacity = parentAppFragment.dividerOpacity != null ? parentAppFragment.dividerOpacity : "";
        String cellTextColor = parentAppFragment.cellTextColor != null ? parentAppFragment.cellTextColor : "";
        String cellArrowColor = parentAppFragment.cellArrowColor != null ? parentAppFragment.cellArrowColor : "";
        String cellArrowImgUrl = parentAppFragment.cellArrowImageUrl;
        String cellColor = parentAppFragment.cellColor != null ? parentAppFragment.cellColor : "";

        setCatContents(position, view, holder, item.title, item.tagline, cellTagLineColor, cellTagLinePos, cellAlpha, cellDividerColor, cellDividerOpacity,
                cellTextColor, item.cellImage, cellArrowColor, cellArrowImgUrl, cellColor, item.pos, item.isApp, item.isQuestion);

        return view;
    }

    /**
     * Most styling hangs on cellColor: the background shape, its colour filter and the drawn arrow
     * are set only when cellColor is non-empty. The image, title, divider colour and opacity, and
     * the arrow image apply either way.
     */
    private void setCatContents(int position, View view, ViewHolder holder, String title, String tagline, String cellTagLineColor, String cellTagLinePos,
                                String cellAlpha, String cellDividerColor, String cellDividerOpacity, String cellTextColor, String cellImage, String cellArrowColor, String cellArrowImageUrl,
                                String cellColor, String pos, Boolean isApp, Boolean isQuestion) {
        // hub icon image
        SimpleDraweeView imageView = holder.imageView;
        if (cellImage != null && cellImage.length() > 0) {
            // The image URL is kept as the view's tag so a recycled cell already showing the same
            // URL is not reloaded; a cell with no image is hidden but keeps its old tag.
            Object tag = imageView.getTag();
            boolean doDrawImage = true;
            if (tag != null && tag instanceof String) {
                if (((String) tag).equals(cellImage)) {
                    doDrawImage = false;
                }
            }
            if (doDrawImage) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setTag(cellImage);
                imageView.setImageURI(cellImage);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Hub title
        holder.textTitle.setText(title);
        if (cellTextColor != null && cellTextColor.length() > 0) {
            holder.textTitle.setTextColor(Color.parseColor(cellTextColor));
        }

        if (cellDividerColor != null && cellDividerColor.length() > 0)
            holder.divider.setBackgroundColor(Color.parseColor(cellDividerColor));
        else {
            holder.divider.setBackgroundColor(Color.TRANSPARENT);
        }

        String cellDividerOp = cellDividerOpacity;
        if (cellDividerOp != null && cellDividerOp.length() > 0) {
            // Opacities are percentages: "40" gives alpha 40 / 100 = 0.4.
            Float op = Float.parseFloat(cellDividerOp);
            holder.divider.setAlpha(op / 100);
        }

        if (cellColor != null && cellColor.length() > 0) {
            int c = Color.parseColor(cellColor);
            int color = c;
            // op defaults to 100, so without cellAlpha the filter's alpha row leaves the
            // drawable's alpha unchanged.
            float op = 100;
            if (cellAlpha != null && cellAlpha.length() > 0) {
                Float a = Float.parseFloat(cellAlpha);
                op = a;
                view.setBackgroundColor(Utils.adjustAlpha(c, a / 100));
            } else {
                view.setBackgroundColor(Utils.adjustAlpha(c, 1));
            }

            // Colour matrix that ignores the drawable's own RGB and sets each channel to a
            // constant computed from the cell colour's bits, with alpha scaled by op / 100; it is
            // applied to whichever background is chosen below.
            float[] matrix = new float[]{
                    0, 0, 0, 0, (color & 0xff0000) / 65535,
                    0, 0, 0, 0, (color & 0xff00) / 255,
                    0, 0, 0, 0, color & 0xff,
                    0, 0, 0, op / 100, 0};

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                    matrix);

            // pos picks the corner rounding. "first" rounds the top corners and shows the divider;
            // "last" rounds the bottom and hides it; "single" rounds all corners and hides it. Any
            // other non-empty value keeps the plain colour background set above and shows the
            // divider, and an empty value uses the square cell drawable.
            if (pos != null && pos.length() > 0) {
                if (pos.contentEquals("first")) {
                    view.setBackgroundResource(R.drawable.rounded_top_corners);
                    holder.divider.setVisibility(View.VISIBLE);
                } else if (pos.contentEquals("last")) {
                    view.setBackgroundResource(R.drawable.rounded_bottom_corners);
                    holder.divider.setVisibility(View.INVISIBLE);
                } else if (pos.contentEquals("single")) {
                    view.setBackgroundResource(R.drawable.rounded_corners);
                    holder.divider.setVisibility(View.INVISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } else {
                view.setBackgroundResource(R.drawable.non_rounded_cell);
                holder.divider.setVisibility(View.VISIBLE);
            }
            view.getBackground().setColorFilter(filter);

            // The drawn arrow is set up only when no arrow image URL is given and the item is not
            // an app.
            if (cellArrowImageUrl == null && !isApp) {
                Drawable arrowDrawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    arrowDrawable = AppDetails.appContext.getDrawable(R.drawable.arrow_right);
                } else {
                    arrowDrawable = ResourcesCompat.getDrawable(AppDetails.appContext.getResources(), R.drawable.arrow_right, null);
                }

                // Color.parseColor throws on an unparseable string; the "" default used when no
                // arrow colour is set leaves the arrow untinted.
                int c2 = cellArrowColor.length() > 0 ? Color.parseColor(cellArrowColor) : 0;

                // Built the same way as the cell matrix, but with alpha left unchanged.
                float[] matrix2 = new float[]{
                        0, 0, 0, 0, (c2 & 0xff0000) / 65535,
                        0, 0, 0, 0, (c2 & 0xff00) / 255,
                        0, 0, 0, 0, c2 & 0xff,
                        0, 0, 0, 1, 0};
                ColorMatrixColorFilter filter2 = new ColorMatrixColorFilter(matrix2);
                if(arrowDrawable != null && cellArrowColor.length() > 0) {
                    arrowDrawable.setColorFilter(filter2);
                }
                holder.nextArrow.setImageDrawable(arrowDrawable);
            }
        }

        // An arrow image URL replaces the drawn arrow. Items that are apps hide both, and this is
        // checked last, so it wins over the branch above.
        if (cellArrowImageUrl != null && !isApp) {
            holder.nextImage.setImageURI(cellArrowImageUrl);
            holder.nextArrow.setVisibility(View.INVISIBLE);
            holder.nextImage.setVisibility(View.VISIBLE);
        }
        if (isApp) {
            holder.nextArrow.setVisibility(View.GONE);
            holder.nextImage.setVisibility(View.GONE);
        }
    }
}
