/*
 * Binds rows of a hometrainer cursor into selection cards shown in a RecyclerView. The base
 * CursorRecyclerViewAdapter hands onBindViewHolder a cursor positioned on one row. That method
 * turns the row into a HometrainerSelectionListItem and fills the ViewHolder's texts, chips and
 * two images from it. Drawables for the manufacturer logo and the device picture are found by
 * names derived from the row's strings, and Glide loads them into the image views.
 */
package com.nordabex.myhomefit.Activity.HometrainerSelection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nordabex.myhomefit.Activity.Tools.CursorRecyclerViewAdapter;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;

public class HometrainerSelectionCursorAdapter extends CursorRecyclerViewAdapter<HometrainerSelectionCursorAdapter.ViewHolder> {

    public static int HOMETRAINER_ID = 1;

    /**
     * Creates the adapter over the given hometrainer cursor.
     *
     * @param context   The context
     * @param cDbCursor The hometrainer database cursor
     */
    HometrainerSelectionCursorAdapter(Context context, Cursor cDbCursor) {
        super(context, cDbCursor);
        // The cursor must not be null, because its row count is read here as soon as the adapter
        // is created.
        MyLog.info(" Count: "+cDbCursor.getCount());
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the returned view itself; the
        // parent is only used for layout parameters.
        @SuppressLint("InflateParams") View vhometrainerListItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_hometrainerselection, parent, false);
        return new ViewHolder(vhometrainerListItem);
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, @NonNull Cursor cursor) {
        // All needed columns of the current row are read at once, so any parse failure inside
        // fromCursor propagates out of this bind.
        HometrainerSelectionListItem item = HometrainerSelectionListItem.fromCursor(cursor);

        final Context mContext = viewHolder.itemView.getContext();

        // The hometrainer ID is kept as the view's tag so that code handling the view later can
        // read the row's ID back from it.
        viewHolder.mBezeichnung.setTag(item.getID());
        viewHolder.mBezeichnung.setText(item.getBezeichnung());
        // Both branches set text and colour because holders are reused, and a card would otherwise
        // keep the previous row's colour.
        if(item.isUniversal()) {
            viewHolder.mHersteller.setText(mContext.getString(R.string.universaltext_universal));
            viewHolder.mHersteller.setTextColor(mContext.getResources().getColor(R.color.textColor_info));
        }else {
            viewHolder.mHersteller.setText(item.getHersteller());
            viewHolder.mHersteller.setTextColor(mContext.getResources().getColor(R.color.textColorPrimary_Medium));
        }

        // The drawable name is derived from the manufacturer, e.g. "Kettler Sport" becomes
        // "pic_logo_kettler_sport"; each run of non-alphanumeric characters collapses to one
        // underscore. A result of 0 is treated as no logo. The lookup also runs for universal
        // rows, so a found logo hides the universal label set above.
        int hersteller_log_res_id = Utils.getDrawableResourceID(mContext,"pic_logo_"+ item.getHersteller().toLowerCase().replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_"));
        if(hersteller_log_res_id != 0){
            viewHolder.mHersteller.setVisibility(View.GONE);

            viewHolder.mHerstellerImage.setVisibility(View.VISIBLE);
            try {
                Glide.with(mContext)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .load(hersteller_log_res_id)
                        .fitCenter()
                        .into(viewHolder.mHerstellerImage);
            }catch (Exception e){
                MyLog.error(e.getMessage());
            }
        }else {
            // Both visibilities are reset because a recycled holder may still be showing a
            // previous row's logo.
            viewHolder.mHersteller.setVisibility(View.VISIBLE);
            viewHolder.mHerstellerImage.setVisibility(View.GONE);
        }


        // Both picture names get the same normalisation as the logo name before the drawable
        // lookup.
        String imgResourceInetName = item.getImgResourceInetName().toLowerCase().replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_");
        String imgResourceFilename = item.getImgResourceFileName().toLowerCase().replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_");


        int InetimgResourceID = Utils.getDrawableResourceID(mContext,imgResourceInetName);
        int FileimgResourceID = Utils.getDrawableResourceID(mContext,imgResourceFilename);

        // The internet picture wins. For example, an internet ID of 0 and a nonzero file ID picks
        // the file ID, and two nonzero IDs keep the internet one.
        int picID = InetimgResourceID;

        if(InetimgResourceID == 0 && FileimgResourceID != 0) {
            picID = FileimgResourceID;
        }

        // The file drawable doubles as the placeholder while loading, and pic_fragezeichen is
        // shown if the load fails.
        try {
            Glide.with(mContext)
                    .asBitmap()
                    .load(picID)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(FileimgResourceID)
                    .error(R.drawable.pic_fragezeichen)
                    .fitCenter()
                    .into(viewHolder.mPicture);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        // Universal rows get an empty type text instead of keeping a recycled card's earlier
        // value.
        if(item.isUniversal()) {
            viewHolder.mTyp.setText("");
        }else {
            viewHolder.mTyp.setText(item.getDeviceTypResID());
        }

        // Each flag sets both VISIBLE and GONE explicitly, because holders are reused between
        // rows.
        if (item.hasAutoRestart()) {
            viewHolder.mOption_Limit_Fix.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mOption_Limit_Fix.setVisibility(View.GONE);
        }
        if (item.hasErrorRestart()) {
            viewHolder.mOption_Error_Fix.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mOption_Error_Fix.setVisibility(View.GONE);
        }

        if (item.isBeta()) {
            viewHolder.mUngetested.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mUngetested.setVisibility(View.GONE);
        }
        viewHolder.mComingSoon.setVisibility(View.GONE);  // never true

        // When a row has neither electric level nor incline, it is labelled smart; if either is
        // true, it is labelled interactive.
        if(item.isUniversal()) {
            viewHolder.mSmart.setText("");
        }else {
            if(!item.HasLevelElektrisch() && !item.HasIncline()) {
                viewHolder.mSmart.setText(R.string.universaltext_smart);
            }else{
                viewHolder.mSmart.setText(R.string.universaltext_interactive);
            }
        }


    }

    /**
     * Holds the views of a single list item/row
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public final MaterialCardView mCard;
        private final ConstraintLayout mCL;
        private final AppCompatTextView mTyp;
        private final AppCompatTextView mBezeichnung;
        private final AppCompatTextView mHersteller;
        private final Chip mOption_Limit_Fix;
        private final Chip mOption_Error_Fix;
        private final AppCompatImageView mHerstellerImage;
        private final AppCompatImageView mPicture;
        private final AppCompatTextView mUngetested;
        private final AppCompatTextView mComingSoon;
        private final AppCompatTextView mSmart;

        /**
         * The views are looked up once per inflated row, so binding does not search the hierarchy
         * again.
         */
        private ViewHolder(View view) {
            super(view);
            mCard = view.findViewById(R.id.hometrainerselection);
            mCL = view.findViewById(R.id.clhometrainerselection);
            mTyp = view.findViewById(R.id.txthometrainerselectionlistitem_Typ);
            mBezeichnung = view.findViewById(R.id.txthometrainerselectionlistitem_Bezeichnung);
            mHersteller = view.findViewById(R.id.txthometrainerselectionlistitem_Hersteller);
            mOption_Limit_Fix = view.findViewById(R.id.rvhometrainerselectionlistitem_optionen_limet_fix);
            mOption_Error_Fix = view.findViewById(R.id.rvhometrainerselectionlistitem_optionen_error_fix);
            mHerstellerImage = view.findViewById(R.id.imghometrainerselectionlistitem_Hersteller);
            mPicture = view.findViewById(R.id.imghometrainerselectionlistitem_Image);
            mUngetested = view.findViewById(R.id.txthometrainerselectionlistitem_Ungtested);
            mComingSoon = view.findViewById(R.id.txthometrainerselectionlistitem_ComingSoon);
            mSmart = view.findViewById(R.id.txthometrainerselectionlistitem_smart);
        }
    }
}
