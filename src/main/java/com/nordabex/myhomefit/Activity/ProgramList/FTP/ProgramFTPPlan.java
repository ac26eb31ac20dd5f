/*
 * Provides an expandable header row for a plan, grouping ProgramFTPFolder sub-items in a
 * FlexibleAdapter. It reuses the folder's view holder class with its own layout. The expansion
 * flag and the sub-item list live here for the adapter to read and change. The list is created
 * only on the first add, so it stays null until then. Binding restyles the background and title
 * color only on a full bind, then sets the title and icon.
 */
package com.nordabex.myhomefit.Activity.ProgramList.FTP;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordabex.myhomefit.Activity.ProgramList.AbstractItem;
import com.nordabex.myhomefit.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.utils.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

public class ProgramFTPPlan extends AbstractItem<ProgramFTPFolder.ExpandableFTPFolderViewHolder> implements IExpandable<ProgramFTPFolder.ExpandableFTPFolderViewHolder, ProgramFTPFolder>, IHeader<ProgramFTPFolder.ExpandableFTPFolderViewHolder> {
    IHeader header;
    private long planID;
    /**
     * Null until addSubItem runs, so getSubItems can return null.
     */
    private List<ProgramFTPFolder> programFTPFolders;
    private boolean mExpanded = false;
    private String title;

    public ProgramFTPPlan(@NonNull String id, long plandID) {
        super(id);
        this.planID = plandID;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.listitem_program_planfolder;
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
    public List<ProgramFTPFolder> getSubItems() {
        return programFTPFolders;
    }

    public final boolean hasSubItems() {
        return programFTPFolders != null && programFTPFolders.size() > 0;
    }

    @Override
    public int getExpansionLevel() {
        // Level 0 places plans at the top of the expansion hierarchy.
        return 0;
    }

    public boolean removeSubItem(@Nullable ProgramFTPFolder subItem) {
        // Returns false for a null argument or a missing list. Otherwise it returns the result of
        // List.remove, which matches by equals.
        return subItem != null && programFTPFolders != null && programFTPFolders.remove(subItem);
    }

    public boolean removeSubItem(int position) {
        // Positions outside 0 to size-1 are ignored, and the method returns false.
        if (programFTPFolders != null && position >= 0 && position < programFTPFolders.size()) {
            programFTPFolders.remove(position);
            return true;
        }
        return false;
    }

    public void addSubItem(@NonNull ProgramFTPFolder subItem) {
        if (programFTPFolders == null) {
            programFTPFolders = new ArrayList<>();
        }
        programFTPFolders.add(subItem);
    }

    public void addSubItem(int position, @NonNull ProgramFTPFolder subItem) {
        // Any position outside 0 to size-1 appends at the end. For example, with 3 folders,
        // position 3 or -1 takes the else branch and adds the folder last.
        if (programFTPFolders != null && position >= 0 && position < programFTPFolders.size()) {
            programFTPFolders.add(position, subItem);
        } else {
            addSubItem(subItem);
        }
    }

    @Override
    public ProgramFTPFolder.ExpandableFTPFolderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ProgramFTPFolder.ExpandableFTPFolderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ProgramFTPFolder.ExpandableFTPFolderViewHolder holder, int position, List<Object> payloads) {
        Context context = holder.itemView.getContext();

        // An empty payload list means a full bind. Partial updates with payloads skip re-creating
        // the selectable background and resetting the text color.
        if (payloads.size() == 0) {
            Drawable d = DrawableUtils.getSelectableBackgroundCompat(context.getResources().getColor(R.color.cardBackground_light), Color.parseColor("#121212"), DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.front_view, d);
            holder.mTitle.setTextColor(context.getResources().getColor(R.color.textColor));
        }

        holder.mTitle.setText(getTitle());

        // Every branch sets the same calendar icon, so the handle looks the same whether or not
        // the plan is expanded or has folders.
        if (isExpanded()) {
            if (hasSubItems()) {
                holder.row_handle.setImageResource(R.drawable.icon_color_calendar);
            } else {
                holder.row_handle.setImageResource(R.drawable.icon_color_calendar);
            }
        } else {
            if (hasSubItems()) {
                holder.row_handle.setImageResource(R.drawable.icon_color_calendar);
            } else {
                holder.row_handle.setImageResource(R.drawable.icon_color_calendar);
            }
        }
    }

    public String getTitle() {
        if (title == null) {
            title = "";
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getPlanID() {
        return planID;
    }

    public void setPlanID(long planID) {
        this.planID = planID;
    }

    @Override
    public String toString() {
        // Includes the sub-item list's own string, which reads "null" before any folder has been
        // added.
        return "ExpandableItem[" + super.toString() + "//SubItems" + programFTPFolders + "]";
    }
}
