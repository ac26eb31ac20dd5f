/*
 * Models a top-level folder row in a FlexibleAdapter list that both heads and expands into a group
 * of ProgramExtItem children. The adapter reads isExpanded and getSubItems to decide whether to
 * show the children, while setExpanded records the state it toggles. bindViewHolder sets the title
 * and chooses the folder icon from the folder id, the expanded flag and whether any children
 * exist. The nested view holder makes taps and long presses on the row expand or collapse the
 * folder.
 */
package com.nordabex.myhomefit.Activity.ProgramList.Program;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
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

public class ProgramExtOwnFolder extends AbstractItem<ProgramExtOwnFolder.ExpandableHeaderViewHolder> implements IExpandable<ProgramExtOwnFolder.ExpandableHeaderViewHolder, ProgramExtItem>, IHeader<ProgramExtOwnFolder.ExpandableHeaderViewHolder> {

    /**
     * Stays null until the first addSubItem call, so getSubItems can return null for a folder that
     * never had children. It returns this same list rather than a copy, so changes the adapter
     * makes to it change the folder's children.
     */
    private List<ProgramExtItem> programExtItems;
    private boolean mExpanded = false;
    private String title;
    private long folderID;


    public ProgramExtOwnFolder(String id, long folderID) {
        super(id);
        this.folderID = folderID;
    }

    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    public List<ProgramExtItem> getSubItems() {
        return programExtItems;
    }

    /**
     * Treats a null list the same as an empty one. The icon choice in bindViewHolder depends on
     * this, so an empty folder shows the plain open or closed icon.
     */
    public final boolean hasSubItems() {
        return (programExtItems != null && programExtItems.size() > 0);
    }

    public boolean removeSubItem(ProgramExtItem subItem) {
        return subItem != null && programExtItems != null && programExtItems.remove(subItem);
    }

    /**
     * An out-of-range position, or a list that was never created, returns false instead of
     * throwing.
     */
    public boolean removeSubItem(int subPosition) {
        if (programExtItems == null || subPosition < 0 || subPosition >= programExtItems.size()) {
            return false;
        } else {
            programExtItems.remove(subPosition);
            return true;
        }
    }

    public void addSubItem(ProgramExtItem programExtItem) {
        if (programExtItems == null) {
            programExtItems = new ArrayList<ProgramExtItem>();
        }
        programExtItems.add(programExtItem);
    }

    /**
     * Any position outside 0 to size-1 appends instead of throwing. For example, with three
     * children, both 3 and -1 add at the end. The fallback call also creates the list when it is
     * null.
     */
    public void addSubItem(int subPosition, ProgramExtItem programExtItem) {
        if (programExtItems == null ||  subPosition < 0 || subPosition >= programExtItems.size()) {
            addSubItem(programExtItem);
        } else {
            programExtItems.add(subPosition, programExtItem);
        }
    }

    @Override
    public ExpandableHeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ExpandableHeaderViewHolder(view, adapter);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ExpandableHeaderViewHolder holder, int position, List<Object> payloads) {
        Context context = holder.itemView.getContext();
        // Empty payloads mean a full bind, so only then is the background rebuilt. A partial
        // rebind keeps the existing background and refreshes only the title and icon.
        if (payloads.size() == 0) {
            Drawable background = DrawableUtils.getSelectableBackgroundCompat(
                    Color.parseColor("#121212"),
                    Color.parseColor("#121212"),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.itemView, background);
        }


        holder.mTitle.setText(getTitle());
        // A folder id of -2 always shows the favourite icon, whatever its expansion or children.
        // Every other id picks one of four icons from expanded or collapsed and with or without
        // children.
        if (folderID == -2) {
            holder.row_handle.setImageResource(R.drawable.icon_color_favorite_active);
        } else
        if (isExpanded()) {
            if (hasSubItems())
                holder.row_handle.setImageResource(R.drawable.icon_color_folder_open_with_data);
            else
                holder.row_handle.setImageResource(R.drawable.icon_color_folder_open);
        } else {
            if (hasSubItems())
                holder.row_handle.setImageResource(R.drawable.icon_color_folder_close_with_data);
            else
                holder.row_handle.setImageResource(R.drawable.icon_color_folder_close);
        }


    }

    /**
     * Replaces a null title with an empty string on first read, so setText never gets null.
     * Calling setTitle(null) resets the title this way too.
     */
    public String getTitle() {
        if (title == null) {
            title = "";
        }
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

    @Override
    public String toString() {
        return "ExpandableItem[" + super.toString()
                + "//SubItems" + programExtItems + "]";
    }

    @Override
    public int getExpansionLevel() {
        // Returning 0 places this item at the top expansion level.
        return 0;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.listitem_program_planfolder;
    }

    static class ExpandableHeaderViewHolder extends ExpandableViewHolder {

        TextView mTitle;
        ImageView row_handle;
        ExpandableHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            mTitle = view.findViewById(R.id.title);
            row_handle = view.findViewById(R.id.row_handle);
            // Makes the row span every column when the list uses a grid or staggered layout.
            setFullSpan(true);
        }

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

        /**
         * Together with the next three overrides, a tap or a long press toggles the folder open or
         * closed. A tap is also passed on to the adapter's own click handling.
         */
        @Override
        protected boolean isViewCollapsibleOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnLongClick() {
            return true;
        }

        @Override
        protected boolean isViewExpandableOnClick() {
            return true;
        }

        @Override
        protected boolean shouldNotifyParentOnClick() {
            return true;
        }
    }
}
