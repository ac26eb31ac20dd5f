/*
 * Represents one top-level folder row in a FlexibleAdapter list that groups ProgramMapsItem
 * children under an expandable header. The adapter reads and flips the expansion flag through
 * isExpanded and setExpanded, and reads the children through getSubItems. bindViewHolder then
 * fills the title and picks one of five icons from the folder id, the expansion flag and whether
 * children exist. The child list stays null until the first add, so every helper checks for null.
 * The nested view holder finds the title and icon views and lets both click and long click expand
 * or collapse the row.
 */
package com.nordabex.myhomefit.Activity.ProgramList.Maps;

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

public class ProgramMapsFolder extends AbstractItem<ProgramMapsFolder.ExpandableHeaderViewHolder>
        implements IExpandable<ProgramMapsFolder.ExpandableHeaderViewHolder, ProgramMapsItem>,IHeader<ProgramMapsFolder.ExpandableHeaderViewHolder> {

    /**
     * Null until the first addSubItem call, so getSubItems can return null for an empty folder.
     */
    private List<ProgramMapsItem> programMapsItems;
    private String title;
    private long folderID;
    /**
     * Starts collapsed. Only the adapter's setExpanded calls change it, and bindViewHolder reads
     * it to choose the open or closed icon.
     */
    private boolean mExpanded = false;


    public ProgramMapsFolder(String title,long folderid) {
        super(title);
        folderID = folderid;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.listitem_program_planfolder;
    }

    @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible>  adapter, ExpandableHeaderViewHolder holder, int position, List<Object> payloads) {

        Context context = holder.itemView.getContext();

        // Empty payloads mean a full bind rather than a partial update, so the background drawable
        // is built only then. Normal and pressed colors are the same dark shade, and the highlight
        // comes from the theme.
        if (payloads.size() == 0) {
            Drawable drawable = DrawableUtils.getSelectableBackgroundCompat(
                    Color.parseColor("#121212"), Color.parseColor("#121212"),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.itemView, drawable);
        }

        holder.mTitle.setText(getTitle());

        // -2 marks the favorites folder
        if(folderID == -2L)
        {
            holder.row_handle.setImageResource(R.drawable.icon_color_favorite_active);
        }
        else
        {
            // Two flags choose among four icons. For example, expanded with three children gives
            // folder_open_with_data, and collapsed with a null or empty list gives folder_close.
            if(isExpanded())
            {
                if(hasSubItems())
                {
                    holder.row_handle.setImageResource(R.drawable.icon_color_folder_open_with_data);
                }
                else
                {
                    holder.row_handle.setImageResource(R.drawable.icon_color_folder_open);
                }

            }
            else
            {
                if(hasSubItems())
                {
                    holder.row_handle.setImageResource(R.drawable.icon_color_folder_close_with_data);
                }
                else
                {
                    holder.row_handle.setImageResource(R.drawable.icon_color_folder_close);
                }
            }
        }
    }

    @Override
    public ExpandableHeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {

        return new ProgramMapsFolder.ExpandableHeaderViewHolder(view, adapter);
    }

    @Override
    public int getExpansionLevel()
    {
        // Zero makes this a top-level folder, with its ProgramMapsItem children one level below
        // it.
        return 0;
    }

    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
            mExpanded = expanded;
    }


    /**
     * The SubItems
     */
    @Override
    public List<ProgramMapsItem> getSubItems() {
        return programMapsItems;
    }


    public final boolean hasSubItems() {
        // Returns false for both a null list and an empty one.
        return programMapsItems != null && programMapsItems.size() > 0;
    }

    public boolean removeSubItem(ProgramMapsItem subItem) {
        // Short-circuits, so a null item or a null list returns false without touching the list.
        // List.remove(Object) matches by equals.
        return subItem != null && programMapsItems != null && programMapsItems.remove(subItem);
    }

    public boolean removeSubItem(int position) {
        // An index outside 0..size-1 returns false instead of throwing.
        if (programMapsItems != null && position >= 0 && position < programMapsItems.size()) {
            programMapsItems.remove(position);
            return true;
        }
        return false;
    }

    public void addSubItem(ProgramMapsItem subItem) {
        if (programMapsItems == null) {
            programMapsItems = new ArrayList<>();
        }
        programMapsItems.add(subItem);
    }

    public void addSubItem(int position, ProgramMapsItem subItem) {
        // The index must be strictly below the size. Otherwise, or when the list is null, the item
        // is appended. For example, size 2 and position 2 or 5 both put the item at index 2.
        if (programMapsItems != null && position >= 0 && position < programMapsItems.size()) {
            programMapsItems.add(position, subItem);
            return;
        }
        addSubItem(subItem);
    }

    public String getTitle() {
        // Caches an empty string in place of null, so setText never receives null.
        if(title == null)
        {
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
        // Prints "null" for the children when nothing has been added.
        return "ExpandableItem[" + super.toString() + "//SubItems" + programMapsItems + "]";
    }




    /**
     * Provide a reference to the views for each data item.
     * <p>Complex data labels may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder.</p>
     */
    static class ExpandableHeaderViewHolder extends ExpandableViewHolder {

        TextView mTitle;
        ImageView row_handle;

        ExpandableHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            mTitle = (TextView) view.findViewById(R.id.title);
            row_handle = (ImageView) view.findViewById(R.id.row_handle);
            // Makes the header take the full row width in a multi-column layout.
            setFullSpan(true);
        }

        @Override
        protected void toggleExpansion() {
            // These three overrides only delegate; expand and collapse work entirely in the
            // library.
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

        @Override
        protected boolean isViewCollapsibleOnClick() {
            // Click and long click both collapse an expanded folder, and a plain click also
            // expands it, as returned below.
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
            // Returning true has the adapter rebind this row on expand and collapse, which
            // refreshes the open or closed folder icon.
            return true;
        }

    }
}
