/*
 * Builds one list row for a training program in a FlexibleAdapter list. The item holds the
 * program's metadata and its step list, and binding fills a view holder with the title, notice,
 * author, duration, TSS value and a small line chart. Title and notice come from a string resource
 * keyed by program id when one exists, otherwise from the stored text. The holder configures its
 * chart once when created, and each bind supplies fresh data. The expand arrow writes into this
 * item's state, and the favorite control hands the click to the adapter's callback.
 */
package com.nordabex.myhomefit.Activity.ProgramList.FTP;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramFTPEditor.ProgramFTPHelper;
import com.nordabex.myhomefit.Activity.ProgramList.AbstractItem;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFavoriteAdapter;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flipview.FlipView;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ProgramFTPItem extends AbstractItem<ProgramFTPItem.ProgramFTPItemViewHolder> {
    /**
     * Set by nothing in this class.
     */
    IHeader header;
    private final User user;
    private String title;
    private String notice;
    private String author;
    private long programID;
    private ProgramTyp typ;
    private ArrayList<String> programTags;
    private boolean favorite;
    /**
     * Together with planId, only used to choose the row's side margins in bindViewHolder. Both
     * default to 0, not -1.
     */
    private long folderId;
    private long planId;
    private boolean fixedDatabase;

    private ArrayList<ProgramExtProgramItem> programExtProgramItems;
    /**
     * Kept on the item rather than the holder, so a recycled holder restores the right notice
     * visibility on the next bind.
     */
    private boolean expanded;

    public ProgramFTPItem(String id, boolean fixedDatabase, String title, long programID, User user) {
        super(id);
        this.fixedDatabase = fixedDatabase;
        this.title = title;
        this.programID = programID;
        this.user = user;


    }

    /**
     * Two items with the same id but different favorite flags compare unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProgramFTPItem)) {
            return false;
        } else {
            ProgramFTPItem inItem = (ProgramFTPItem) obj;
            return this.id.equals(inItem.id) && this.favorite == inItem.favorite;
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.listitem_programftp_item;

    }

    @Override
    public ProgramFTPItemViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        // The cast requires a ProgramFavoriteAdapter, because the holder calls its
        // programItemCallback. Any other adapter type throws ClassCastException here.
        return new ProgramFTPItemViewHolder(view, (ProgramFavoriteAdapter) adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ProgramFTPItemViewHolder holder, int position, List<Object> payloads) {
        final Context context = holder.itemView.getContext();
        // The existing layout params are changed in place. The requestLayout at the end of the
        // bind makes the new margins take effect.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // Both ids at -1 gives no margins. A plan id other than -1 gives 6sdp on each side, and
        // only a folder id gives 3sdp. Because both fields default to 0, an item whose setters
        // were never called falls into the 6sdp branch.
        if (planId == -1 && folderId == -1) {
            params.setMargins(0, 0, 0, 0);
        } else {
            if (planId != -1) {
                params.setMargins((int) context.getResources().getDimension(R.dimen._6sdp), 0, (int) context.getResources().getDimension(R.dimen._6sdp), 0);
            } else {
                params.setMargins((int) context.getResources().getDimension(R.dimen._3sdp), 0, (int) context.getResources().getDimension(R.dimen._3sdp), 0);
            }
        }
        // The expanded state is applied on every bind because holders are reused for other items.
        if (expanded) {
            holder.mImgExtender.setImageResource(R.drawable.icon_white_up);
            holder.clListItemNotice.setVisibility(View.VISIBLE);
        } else {
            holder.mImgExtender.setImageResource(R.drawable.icon_white_down);
            holder.clListItemNotice.setVisibility(View.GONE);
        }

        // A result of 0 means no such resource. For example, program id 12 looks up
        // "program_ftp_name_id_12", and if that is missing it falls back to getTitle(), which
        // never returns null.
        int string_id = Utils.getStringResourceID(context, "program_ftp_name_id_" + programID);
        if (string_id == 0) {
            holder.mName.setText(getTitle());
        } else {
            holder.mName.setText(string_id);
        }
        holder.mName.setTag(programID);
        string_id = Utils.getStringResourceID(context, "program_ftp_notice_id_" + programID);

        // The stored notice is parsed as HTML. On API 24 and later the overload with a mode flag
        // is used.
        if (string_id == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.mNotice.setText(Html.fromHtml(getNotice(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.mNotice.setText(Html.fromHtml(getNotice()));
            }
        } else {
            holder.mNotice.setText(string_id);
        }

        String textLabel;

        textLabel = context.getString(R.string.universaltext_author) + ": ";

        // getAuthor() replaces null with an empty string, so an unset author shows "-".
        if (!getAuthor().isEmpty()) {
            textLabel = textLabel + getAuthor();
        } else {
            textLabel = textLabel + "-";
        }

        holder.mAuthor.setText(textLabel);

        // Without a step list, no duration, TSS or chart can be computed. The click listeners are
        // removed and the chart is cleared so a reused holder does not keep the previous item's
        // handlers or curve.
        if (programExtProgramItems == null) {
            MyLog.error("Fehlerhafte ProgramExtItems");
            holder.mImgExtender.setOnClickListener(null);
            holder.mFavorite.setOnClickListener(null);
            holder.mChart.clear();
            return;
        }
        int programTimeSeconds = ProgramFTPHelper.getProgramTime(programExtProgramItems);
        int programTSS;
        float ftp;
        // With no user, an FTP of 100 is used for the TSS calculation.
        if (user != null){
            ftp = user.getFtp();
        } else {
            ftp = 100;
        }
        programTSS = ProgramFTPHelper.getTSSProgram(programExtProgramItems, ftp);
        // The duration is formatted from seconds and followed by a space and the minute label. The
        // space is the separator passed to Utils.SpannableStringBuilder, along with 0.7f.
        textLabel = new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(programTimeSeconds) + " ";
        textLabel = textLabel + context.getString(R.string.universaltext_min);
        holder.mValue1.setText(Utils.SpannableStringBuilder(textLabel, ' ', 0.7f));
        textLabel = String.valueOf(programTSS) + " ";
        textLabel = textLabel + context.getString(R.string.universaltext_tss);
        holder.mValue2.setText(Utils.SpannableStringBuilder(textLabel, ' ', 0.7f));

        // The chart is a CombinedChart, so the line data sets are wrapped in CombinedData before
        // being handed over.
        List<ILineDataSet> sets = new ProgramFTPChartHelper(context).generateLineData(programExtProgramItems, true, 100);
        LineData d = new LineData(sets);
        CombinedData combinedData = new CombinedData();
        combinedData.setData(d);

        // Both axes are pinned to a minimum of 0 and have their maximum reset. This lets a reused
        // chart rescale to the new program instead of keeping the last item's range.
        holder.mChart.getAxisLeft().setAxisMinimum(0f);
        holder.mChart.getAxisLeft().resetAxisMaximum();
        holder.mChart.getXAxis().setGranularity(1f);
        holder.mChart.getXAxis().setAxisMinimum(0f);
        holder.mChart.getXAxis().resetAxisMaximum();

        // After setData, notifyDataSetChanged and invalidate make the chart recompute its bounds
        // and redraw.
        holder.mChart.setData(combinedData);
        holder.mChart.notifyDataSetChanged();
        holder.mChart.invalidate();

        holder.mImgExtender.setOnClickListener(imgview -> {
            // The toggle is written into the item's field first, so later rebinds keep it. The
            // views are then updated directly, without notifying the adapter.
            final boolean expand = expanded = !expanded;
            MyLog.info("");
            if (expand) {
                MyLog.info("item show");

                holder.mImgExtender.setImageResource(R.drawable.icon_white_up);
                holder.clListItemNotice.setVisibility(View.VISIBLE);
            } else {
                MyLog.info("item hide");

                holder.mImgExtender.setImageResource(R.drawable.icon_white_down);
                holder.clListItemNotice.setVisibility(View.GONE);
            }
        });

        // Shows the favorite face matching this item. The click hands the adapter callback the
        // row's current adapter position.
        holder.mFavorite.flip(favorite);
        // This item does not change its own favorite flag here. The flipped face follows whatever
        // favorite holds at the next bind.
        holder.mFavorite.setOnClickListener(v -> {
            holder.adapter.programItemCallback.onFavoriteClickChange(holder.getAdapterPosition());
        });

        holder.itemView.requestLayout();
    }

    public long getProgramID() {
        return programID;
    }

    /**
     * Replaces a null title with an empty string and stores it, so later reads skip the check.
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

    public String getNotice() {
        if (notice == null) {
            notice = "";
        }
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public ProgramTyp getTyp() {
        return typ;
    }

    public void setTyp(ProgramTyp typ) {
        this.typ = typ;
    }

    /**
     * Takes an int that is widened into the long field.
     */
    public void setProgramID(int programID) {
        this.programID = programID;
    }

    public String getAuthor() {
        if (author == null) {
            author = "";
        }
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public ArrayList<ProgramExtProgramItem> getProgramExtProgramItems() {
        return programExtProgramItems;
    }

    public void setProgramExtProgramItems(ArrayList<ProgramExtProgramItem> programExtProgramItems) {
        this.programExtProgramItems = programExtProgramItems;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public ArrayList<String> getProgramTags() {
        return programTags;
    }

    public void setProgramTags(ArrayList<String> programTags) {
        this.programTags = programTags;
    }

    /**
     * Reads the same field as getProgramExtProgramItems, and its setter writes that same field.
     */
    public ArrayList<ProgramExtProgramItem> getProgramExtItems() {
        return programExtProgramItems;
    }

    public void setProgramExtItems(ArrayList<ProgramExtProgramItem> programExtItems) {
        this.programExtProgramItems = programExtItems;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public boolean isFixedDatabase() {
        return fixedDatabase;
    }

    public void setFixedDatabase(boolean fixedDatabase) {
        this.fixedDatabase = fixedDatabase;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Looks up the row's views once per holder and sets up the chart as a static preview. That
     * means no touch, legend, description, labels or grid, and zero viewport offsets so the curve
     * fills the view.
     */
    public class ProgramFTPItemViewHolder extends FlexibleViewHolder {
        ProgramFavoriteAdapter adapter;
        ConstraintLayout mCL;
        CombinedChart mChart;
        AppCompatTextView mName;
        ConstraintLayout clListItemNotice;
        AppCompatTextView mNotice;
        AppCompatTextView mAuthor;
        AppCompatTextView mValue1;
        AppCompatTextView mValue2;
        AppCompatTextView mValue3;
        AppCompatTextView mValue4;
        AppCompatImageView mImgExtender;
        FlipView mFavorite;

        public ProgramFTPItemViewHolder(View view, ProgramFavoriteAdapter adapter) {
            super(view, adapter);
            this.adapter = adapter;
            mCL = view.findViewById(R.id.clProgramListitem);
            mName = view.findViewById(R.id.listitem_title);
            clListItemNotice = view.findViewById(R.id.clListItemNotice);
            mNotice = view.findViewById(R.id.listitem_notice);
            mAuthor = view.findViewById(R.id.txtProgramListitem_author);
            mValue1 = view.findViewById(R.id.txtProgramListitemValue1);
            mValue2 = view.findViewById(R.id.txtProgramListitemValue2);

            // The third and fourth value fields are hidden here, and bindViewHolder never shows
            // them again.
            mValue3 = view.findViewById(R.id.txtProgramListitemValue3);
            mValue3.setVisibility(View.GONE);
            mValue4 = view.findViewById(R.id.txtProgramListitemValue4);
            mValue4.setVisibility(View.GONE);

            mImgExtender = view.findViewById(R.id.imgListItemExtender);
            mChart = view.findViewById(R.id.listitem_chart);

            mFavorite = view.findViewById(R.id.listitem_image_favorite);


            mChart.getDescription().setEnabled(false);
            mChart.setBackgroundColor(view.getContext().getResources().getColor(R.color.cardBackground));
            mChart.setDrawGridBackground(false);
            mChart.setViewPortOffsets(0f, 0f, 0f, 0f);
            mChart.setTouchEnabled(false);
            mChart.getLegend().setEnabled(false);

            YAxis rightAxis = mChart.getAxisRight();
            rightAxis.resetAxisMinimum();
            rightAxis.resetAxisMaximum();
            rightAxis.setEnabled(false);
            rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setGranularityEnabled(false);
            rightAxis.setDrawZeroLine(false);

            YAxis leftAxis = mChart.getAxisLeft();
            leftAxis.resetAxisMinimum();
            leftAxis.resetAxisMaximum();
            leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawGridLines(false);
            leftAxis.setGridColor(view.getContext().getResources().getColor(R.color.chart_GridColor));
            leftAxis.setGranularityEnabled(false);
            leftAxis.setDrawZeroLine(true);
            leftAxis.setEnabled(false);

            XAxis xAxis = mChart.getXAxis();
            // The x axis is disabled, but the half-unit space at each end still pads the first and
            // last points away from the chart edges.
            xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawLabels(false);
            xAxis.setEnabled(false);
            xAxis.setSpaceMin(0.5f);
            xAxis.setSpaceMax(0.5f);
            xAxis.resetAxisMaximum();
            xAxis.resetAxisMaximum();

        }
    }

}
