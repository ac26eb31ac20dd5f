package com.nordabex.myhomefit.Activity.ProgramList.FTP;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordabex.myhomefit.Activity.ProgramList.AbstractItem;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.Utils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.List;

/**
 * Header row showing the HTML text from the raw resource info_1; unlike the folder it has no
 * children.
 */
public class ProgramFTPInfo extends AbstractItem<ProgramFTPInfo.ExpandableFTPInfoViewHolder>
        implements IHeader<ProgramFTPInfo.ExpandableFTPInfoViewHolder> {

    IHeader header;


    /*
     * The title of this header
     */
    private String title;


/*
 * ------------
 * Constructors
 * ------------
 */

    public ProgramFTPInfo(String title) {
        super(title);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.listitem_program_info;
    }

    @Override
    public ExpandableFTPInfoViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ExpandableFTPInfoViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ExpandableFTPInfoViewHolder holder, int position, List<Object> payloads) {
        Context context = holder.itemView.getContext();

        //Bindings are divided in 2 parts:
        //The full row bind: should set the layout specific for each view when created
        //(the view is reused in the row animations).
        //This task should last in any case less than 1ms
        //The payload customization: should contain only few instructions
        //and never handle complex views like TextViews or ImageViews.
        //Make these modifications only when absolutely needed: for example
        //an item is selected/unselected or activated/inactivated
        if (payloads.size() == 0) {
            // Unlike the folder row, the background goes on front_view, and its normal colour
            // comes from cardBackground_light.
            Drawable background = DrawableUtils.getSelectableBackgroundCompat(
                    context.getResources().getColor(R.color.cardBackground_light),
                    Color.parseColor("#121212"),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.front_view, background);
        }

        Spanned result;
        // The flag form of fromHtml exists from API 24 (N); older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The raw file is read again on every bind, including payload binds.
            result = Html.fromHtml(Utils.readTxtfromRAW(context,R.raw.info_1), Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(Utils.readTxtfromRAW(context,R.raw.info_1));
        }
        // mTitle holds the whole info text, not a title.
        holder.mTitle.setText(result);
    }


/*
 * --------------
 * Other Methods!
 * --------------
 */

    public String getTitle() {
        // Never returns null. The constructor does not set this field, so it stays empty until
        // setTitle is called.
        if (title == null)
            title = "";
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    @Override
    public String toString() {
        return "ExpandableItem[" + super.toString() + "]";
    }

/*
 * -----------
 * VIEW HOLDER
 * -----------
 */

    static class ExpandableFTPInfoViewHolder extends ExpandableViewHolder {

        TextView mTitle;
        RelativeLayout front_view;

        ImageView row_handle;


        ExpandableFTPInfoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true); // true for sticky
            front_view = view.findViewById(R.id.front_view);

            mTitle = view.findViewById(R.id.title);
            row_handle = view.findViewById(R.id.row_handle);
            setFullSpan(true);
        }

        /**
         * Clicks are also passed to the parent; a click expands or collapses, and a long click
         * collapses.
         */
        protected boolean shouldNotifyParentOnClick() {
            return true;
        }

        @Override
        protected boolean isViewExpandableOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnLongClick() {
            return true;
        }

        /*
         * 1) TOGGLE EXPANSION:
         * Simply override and comment: if below lines are commented
         * the expanded items will be always visible and not expandable
         * 2) ANIMATIONS
         * Override these 2 methods if you are going to set your animations
         */

        @Override
        protected void toggleExpansion() {
            super.toggleExpansion();
        }

        @Override
        protected void expandView(int position) {
            super.expandView(position);
        }

        @Override
        protected void collapseView(int position) {
            super.collapseView(position);
        }
    }

}
