/*
 * Builds a sticky, expandable header row for the FlexibleAdapter that groups ProgramFTPItem rows
 * into a folder. Sub-items live in a lazily created list kept by the add and remove methods. The
 * adapter reads that list through getSubItems and the mExpanded flag to show or hide the
 * sub-items. bindViewHolder draws the title and an icon chosen from the favourites folder id, the
 * expanded state and whether sub-items exist, and sets the side margins from planID.
 */
package com.nordabex.myhomefit.Activity.ProgramList.FTP;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordabex.myhomefit.Activity.ProgramList.AbstractItem;
import com.nordabex.myhomefit.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ProgramFTPFolder extends AbstractItem<ProgramFTPFolder.ExpandableFTPFolderViewHolder>
        implements IExpandable<ProgramFTPFolder.ExpandableFTPFolderViewHolder, ProgramFTPItem>,
        IHeader<ProgramFTPFolder.ExpandableFTPFolderViewHolder> {

    IHeader header;


    /**
     * Expansion state that the adapter reads and changes through isExpanded and setExpanded.
     */
    private boolean mExpanded = false;
    /*
     * The sub items list
     */
    private List<ProgramFTPItem> programFTPItems;
    /*
     * The title of this header
     */
    private String title;

    /**
     * The value -2 marks the favourites folder in bindViewHolder.
     */
    private long folderID;
    /**
     * Stays 0 until setPlanID is called; any value other than -1 gives the row side margins in
     * bindViewHolder.
     */
    private long planID;

/*
 * ------------
 * Constructors
 * ------------
 */

    public ProgramFTPFolder(String title, long folderID) {
        // Only folderID is stored here. The title goes to the superclass, and this class's own
        // title field stays null until setTitle, so getTitle returns an empty string until then.
        super(title);
        this.folderID = folderID;
    }
/*
 * ----------------
 * Expandable Stuff
 * ----------------
 */

    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    public List<ProgramFTPItem> getSubItems() {
        // Null until the first addSubItem; hasSubItems treats a null list and an empty list alike.
        return programFTPItems;
    }

    public final boolean hasSubItems() {
        return programFTPItems != null && programFTPItems.size() > 0;
    }

    @Override
    public int getExpansionLevel() {
        // Folders sit at the top level of the hierarchy.
        return 0;
    }

    public boolean removeSubItem(ProgramFTPItem subItem) {
        // Returns false for a null item, a list not yet created, or an item not in the list.
        return subItem != null && programFTPItems != null && programFTPItems.remove(subItem);
    }

    public boolean removeSubItem(int position) {
        // Out-of-range positions and a missing list leave the list unchanged and return false
        // instead of throwing.
        if (programFTPItems != null && position >= 0 && position < programFTPItems.size()) {
            programFTPItems.remove(position);
            return true;
        }
        return false;
    }

    public void addSubItem(ProgramFTPItem subItem) {
        // Creates the list on first use.
        if (programFTPItems == null)
            programFTPItems = new ArrayList<>();
        programFTPItems.add(subItem);
    }

    public void addSubItem(int position, ProgramFTPItem subItem) {
        // A position inside the list inserts there. Anything else appends at the end, including a
        // missing list, a negative position or one equal to the size.
        if (programFTPItems != null && position >= 0 && position < programFTPItems.size())
            programFTPItems.add(position, subItem);
        else
            addSubItem(subItem);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.listitem_program_planfolder;
    }

    @Override
    public ExpandableFTPFolderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ExpandableFTPFolderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ExpandableFTPFolderViewHolder holder, int position, List<Object> payloads) {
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
            // Full bind only: passes the same dark colour for both colour arguments and the
            // theme's control highlight for the third.
            Drawable background = DrawableUtils.getSelectableBackgroundCompat(
                    Color.parseColor("#121212"),
                    Color.parseColor("#121212"),
                    DrawableUtils.getColorControlHighlight(context));

            DrawableUtils.setBackgroundCompat(holder.itemView, background);
        }

        holder.mTitle.setText(getTitle());
        if (folderID == -2) {//Favoriten Ordner
            holder.row_handle.setImageResource(R.drawable.icon_color_favorite_active);

        } else {
            // Non-favourite rows get _3sdp side margins unless planID is -1; the favourites branch
            // leaves the margins untouched.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            if (planID != -1) {
                p.setMargins((int) context.getResources().getDimension(R.dimen._3sdp), 0,
                        (int) context.getResources().getDimension(R.dimen._3sdp), 0);
            } else {
                p.setMargins(0, 0, 0, 0);
            }

            //Handle visibility of drawables
            if (isExpanded()) {
                if (hasSubItems()) {
                    holder.row_handle.setImageResource(R.drawable.icon_color_folder_open_with_data);
                } else {
                    holder.row_handle.setImageResource(R.drawable.icon_color_folder_open);
                }

            } else {
                if (hasSubItems()) {
                    holder.row_handle.setImageResource(R.drawable.icon_color_folder_close_with_data);
                } else {
                    holder.row_handle.setImageResource(R.drawable.icon_color_folder_close);
                }

            }
            // Makes the margin change, done in place on the existing layout params, take effect.
            holder.itemView.requestLayout();
        }

    }


/*
 * --------------
 * Other Methods!
 * --------------
 */

    public String getTitle() {
        // Replaces null with an empty string, so callers never receive null.
        if (title == null)
            title = "";
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getFolderID() {
        return folderID;
    }

    public void setFolderID(long folderID) {
        this.folderID = folderID;
    }

    public void setPlanID(long planID) {
        this.planID = planID;
    }

    @Override
    public String toString() {
        return "ExpandableItem[" + super.toString() +
                "//SubItems" + programFTPItems +
                "]";
    }

/*
 * -----------
 * VIEW HOLDER
 * -----------
 */

    static class ExpandableFTPFolderViewHolder extends ExpandableViewHolder {

        TextView mTitle;
        RelativeLayout front_view;

        ImageView row_handle;


        ExpandableFTPFolderViewHolder(View view, FlexibleAdapter adapter) {
            // The true argument makes the header sticky, and setFullSpan makes the row span every
            // column of a multi-column layout.
            super(view, adapter, true); // true for sticky
            front_view = view.findViewById(R.id.front_view);

            mTitle = view.findViewById(R.id.title);
            row_handle = view.findViewById(R.id.row_handle);
            setFullSpan(true);
        }

        protected boolean shouldNotifyParentOnClick() {
            return true;
        }

        /**
         * With these flags a click expands or collapses the folder and a long click collapses it.
         */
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
