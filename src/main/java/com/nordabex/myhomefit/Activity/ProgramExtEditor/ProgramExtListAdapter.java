/*
 * Feeds a RecyclerView with the rows of a training program editor, turning each
 * ProgramExtProgramItem of a caller-owned list into a blank, small or normal row and supporting
 * drag reordering and removal through ItemTouchHelperAdapter. getItemViewType maps an item's
 * layout type to a view type, onCreateViewHolder inflates the matching layout and sizes blank and
 * small rows to an equal share of the parent's height, and onBindViewHolder fills the four
 * title/value columns of ViewHolder_1 rows. Which columns appear and how their numbers are
 * formatted depends on the capability flags of the optional Hometrainer and on the item's range
 * type and target type. The list is shared with the caller: onItemMove and onItemDismiss change it
 * in place and then notify the RecyclerView, and WarmUp and CoolDown rows get no drag handle and
 * are refused by onItemMove.
 */
package com.nordabex.myhomefit.Activity.ProgramExtEditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.Tools.ItemTouchHelperAdapter;
import com.nordabex.myhomefit.Activity.Tools.ItemTouchHelperViewHolder;
import com.nordabex.myhomefit.Activity.Tools.OnStartDragListener;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_MinuteNo0_Sekunde_fromSek;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class ProgramExtListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter  {

    /**
     * Number of rows meant to fill the parent's height; onCreateViewHolder divides the parent's
     * measured height by it for the blank and small layouts, so a 600 px parent with 5 gives rows
     * of 120 px.
     */
    private final int countVisible;
    /**
     * When false the drag handle is hidden on every row; when true it is shown on all bound rows
     * except those whose target type is WarmUp or CoolDown.
     */
    private final boolean withMarker;
    /**
     * The same list object the caller passed in, not a copy, so moves and removals made here
     * change the caller's list too.
     */
    private final ArrayList<ProgramExtProgramItem> programExtProgramItems;
    /**
     * May be null; every read below checks for null first, and with no trainer the incline and
     * level columns are hidden, numbers are shown as whole numbers and column 4 gets the level
     * label.
     */
    private final Hometrainer homeTrainer;

    /**
     * Receives the row holder when the user presses its drag handle, so the owner can begin the
     * drag.
     */
    private final OnStartDragListener mDragStartListener;

    /**
     * Only stores the arguments; no view work happens until the RecyclerView asks for holders.
     */
    public ProgramExtListAdapter(ArrayList<ProgramExtProgramItem> programExtProgramItems, Hometrainer homeTrainer, boolean withMarker, int countVisible,
                                 OnStartDragListener dragListener) {
        mDragStartListener = dragListener;
        this.programExtProgramItems = programExtProgramItems;
        this.homeTrainer = homeTrainer;
        this.withMarker = withMarker;
        this.countVisible = countVisible;
    }

    /**
     * Holder for layout type 0, the blank spacer row; it keeps no view references and
     * onBindViewHolder writes nothing into it.
     */
    private static class ViewHolder_0 extends RecyclerView.ViewHolder {
        private ViewHolder_0(View itemView) {
            super(itemView);

            final LinearLayout llprogramextitem_background = (LinearLayout)itemView.findViewById(R.id.llprogramextitem_background);
        }
    }

    /**
     * Holder shared by layout types 1, 2 and 3, so the small and the normal layout must both
     * contain every id looked up below.
     */
    private static class ViewHolder_1 extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        private final LinearLayout llprogramextitem_background;
        private final AppCompatImageView txtprogramextitem_image_1;
        private final AppCompatTextView txtprogramextitem_title_1;
        private final AppCompatTextView txtprogramextitem_value_1;
        private final AppCompatTextView txtprogramextitem_title_2;
        private final AppCompatTextView txtprogramextitem_value_2;
        private final AppCompatTextView txtprogramextitem_title_3;
        private final AppCompatTextView txtprogramextitem_value_3;
        private final AppCompatTextView txtprogramextitem_title_4;
        private final AppCompatTextView txtprogramextitem_value_4;
        private final AppCompatImageView imgprogramextitem_mover;

        private ViewHolder_1(View itemView) {
            super(itemView);
            llprogramextitem_background = (LinearLayout) itemView.findViewById(R.id.llprogramextitem_background);
            txtprogramextitem_image_1 = (AppCompatImageView) itemView.findViewById(R.id.txtprogramextitem_image_1);
            txtprogramextitem_title_1 = itemView.findViewById(R.id.txtprogramextitem_title_1);
            txtprogramextitem_value_1 = itemView.findViewById(R.id.txtprogramextitem_value_1);
            txtprogramextitem_title_2 = itemView.findViewById(R.id.txtprogramextitem_title_2);
            txtprogramextitem_value_2 = itemView.findViewById(R.id.txtprogramextitem_value_2);
            txtprogramextitem_title_3 = itemView.findViewById(R.id.txtprogramextitem_title_3);
            txtprogramextitem_value_3 = itemView.findViewById(R.id.txtprogramextitem_value_3);
            txtprogramextitem_title_4 = itemView.findViewById(R.id.txtprogramextitem_title_4);
            txtprogramextitem_value_4 = itemView.findViewById(R.id.txtprogramextitem_value_4);
            imgprogramextitem_mover = (AppCompatImageView) itemView.findViewById(R.id.imgprogramextitem_mover);
        }

        /**
         * Empty, so the row's look does not change through this hook while it is being dragged or
         * swiped.
         */
        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }
    }

    /**
     * Inflates by the value from getItemViewType: 0 is the blank row, 1 and 2 share the small
     * layout, and 3 and any other value get the normal layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_programext_layout_leer, parent, false);
                // The share is computed in float and rounded to whole pixels, so a 601 px parent
                // over 4 rows gives 150.25 and a height of 150; the parent must already be
                // measured when holders are created.
                float rowHeight_0 = (float) parent.getMeasuredHeight() / (float) countVisible;
                // Inflating with the parent and attachToRoot false gives the view
                // RecyclerView.LayoutParams, which is why this cast holds.
                RecyclerView.LayoutParams layoutParams_0 = (RecyclerView.LayoutParams) view.getLayoutParams();
                layoutParams_0.height = Math.round(rowHeight_0);
                view.setLayoutParams(layoutParams_0);
                return new ViewHolder_0(view);

            case 1:
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_programext_layout_small, parent, false);
                // Same sizing as the blank row, so blank and small rows fill equal slots.
                float rowHeight_1 = (float) parent.getMeasuredHeight() / (float) countVisible;
                RecyclerView.LayoutParams layoutParams_1 = (RecyclerView.LayoutParams) view.getLayoutParams();
                layoutParams_1.height = Math.round(rowHeight_1);
                view.setLayoutParams(layoutParams_1);
                return new ViewHolder_1(view);

            // Falls through to default: the normal layout keeps the height from its layout file
            // instead of a share of the parent.
            case 3:

            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_programext_layout_normal, parent, false);
                return new ViewHolder_1(view);

        }


    }

    /**
     * Binds a row in two passes over the layout type, first the drag handle and then the columns;
     * layout type 0 and types outside 1 to 3 match neither pass and are left as inflated. Column 1
     * shows the range, column 2 the target, column 3 incline and column 4 level, speed or
     * intensity.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vholder, int position) {

        // Starts empty so that target types which put nothing in column 2 still overwrite the text
        // a recycled holder showed for an earlier item.
        CharSequence txtValue2 = new SpannableString("");

        final Context ctx = vholder.itemView.getContext();
        final int i = position;

        // A null entry in the list leaves the row unbound instead of failing.
        ProgramExtProgramItem item = programExtProgramItems.get(i);

        if (item == null) {
            return;
        }

            // Kept in a final local so the touch listener created below can refer to this holder.
            final RecyclerView.ViewHolder holder = vholder;

            // Type von item 1,2,3 drauf geachtet
              switch (item.getLayout_Type()) {
                // Both branches set the handle's visibility and a new listener is set on each
                // bind, so a recycled holder never keeps the previous item's handle state.
                case 1:
                case 2:
                case 3: {
                    // Bei WarmUp und CoolDown keinen "mover" anzeigen
                    if (withMarker && item.getZielTyp() != ProgramZielTyp.WarmUp && item.getZielTyp() != ProgramZielTyp.CoolDown) {
                        ((ViewHolder_1)holder).imgprogramextitem_mover.setVisibility(View.VISIBLE);
                        ((ViewHolder_1)holder).imgprogramextitem_mover.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Only the first finger going down starts the drag; returning
                                // false means the listener does not consume the touch.
                                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                                    mDragStartListener.onStartDrag((ViewHolder_1) holder);
                                }
                                return false;
                            }
                        });
                    } else {
                        ((ViewHolder_1)holder).imgprogramextitem_mover.setVisibility(View.GONE);
                    }
                }
            }

            // Type von item 1 ,2 ,3
            switch (item.getLayout_Type()) {
                case 1:
                case 2:
                case 3: {
                    // Column 1 depends on the range type: Undefiniert shows a fixed calculated
                    // text, Time turns the value from seconds into minutes and seconds, Distance
                    // appends a metre unit and Stroke a stroke unit, each with its own icon.
                    switch (item.getBereichTyp()) {
                        case Undefiniert: {
                            ((ViewHolder_1)holder).txtprogramextitem_title_1.setText(ctx.getString(R.string.universaltext_dauer));
                            ((ViewHolder_1)holder).txtprogramextitem_value_1.setText(ctx.getString(R.string.universaltext_berechnet));
                            ((ViewHolder_1)holder).txtprogramextitem_image_1.setImageResource(R.drawable.icon_white_level); // Standard
                        }
                        break;
                        case Time: {

                            ((ViewHolder_1)holder).txtprogramextitem_title_1.setText(ctx.getString(R.string.universaltext_dauer));

                            // Dauer im Format Minuten und Sekunden Darstellen, aber Min. als Kleineren Font
                            String text = new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(item.getBereichWert()) + " " + ctx.getString(R.string.universaltext_min);
                            // The helper gets the space as split character and 0.5 as size factor,
                            // the same pattern used for every unit text in this method.
                            CharSequence txt = Utils.SpannableStringBuilder(text, ' ', 0.5f);
                            ((ViewHolder_1)holder).txtprogramextitem_value_1.setText(txt);

                            ((ViewHolder_1)holder).txtprogramextitem_image_1.setImageResource(R.drawable.icon_color_duration_1);

                        }
                        break;
                        case Distance: {

                            ((ViewHolder_1)holder).txtprogramextitem_title_1.setText(ctx.getString(R.string.universaltext_distance));

                            // Distanz in Metern, Einheit als Kleineren Font
                            String text = item.getBereichWert() + " " + ctx.getString(R.string.universaltext_m);
                            CharSequence txt = Utils.SpannableStringBuilder(text, ' ', 0.5f);
                            ((ViewHolder_1)holder).txtprogramextitem_value_1.setText(txt);

                            ((ViewHolder_1)holder).txtprogramextitem_image_1.setImageResource(R.drawable.icon_color_distance);

                        }
                        break;
                        case Stroke: {
                            ((ViewHolder_1)holder).txtprogramextitem_title_1.setText(ctx.getString(R.string.universaltext_schlaege));
                            String text = item.getBereichWert() + " " + ctx.getString(R.string.universaltext_s);
                            CharSequence txt = Utils.SpannableStringBuilder(text, ' ', 0.5f);
                            ((ViewHolder_1)holder).txtprogramextitem_value_1.setText(txt);

                            ((ViewHolder_1)holder).txtprogramextitem_image_1.setImageResource(R.drawable.icon_color_two_row);

                        }
                        break;
                    }

                    // Immer anzeigen
                    ((ViewHolder_1)holder).txtprogramextitem_title_2.setVisibility(View.VISIBLE);
                    ((ViewHolder_1)holder).txtprogramextitem_value_2.setVisibility(View.VISIBLE);

                    // 3 Incline

                    if (homeTrainer != null && homeTrainer.hasIncline()) {

                        ((ViewHolder_1)holder).txtprogramextitem_title_3.setVisibility(View.VISIBLE);
                        ((ViewHolder_1)holder).txtprogramextitem_value_3.setVisibility(View.VISIBLE);

                    } else {
                        ((ViewHolder_1)holder).txtprogramextitem_title_3.setVisibility(View.GONE);
                        ((ViewHolder_1)holder).txtprogramextitem_value_3.setVisibility(View.GONE);
                    }

                    // Incline is written even while its column is hidden; without the decimal flag
                    // the int cast truncates toward zero, so 2.7 shows as 2 and -1.5 as -1.
                    if (homeTrainer != null && homeTrainer.hasInclineKommaStelle()) {
                        ((ViewHolder_1)holder).txtprogramextitem_value_3.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(item.getBasisIncline()));
                    } else {
                        ((ViewHolder_1)holder).txtprogramextitem_value_3.setText(String.valueOf((int)item.getBasisIncline()));
                    }

                    ((ViewHolder_1)holder).txtprogramextitem_title_3.setText(R.string.universaltext_incline);

                    // 4 Level und/oder Speed

                    if (homeTrainer != null && (homeTrainer.hasLevelElektrisch() || homeTrainer.hasLevelManuell())) {

                        ((ViewHolder_1)holder).txtprogramextitem_title_4.setVisibility(View.VISIBLE);
                        ((ViewHolder_1)holder).txtprogramextitem_value_4.setVisibility(View.VISIBLE);

                    } else {

                        ((ViewHolder_1)holder).txtprogramextitem_title_4.setVisibility(View.GONE);
                        ((ViewHolder_1)holder).txtprogramextitem_value_4.setVisibility(View.GONE);
                    }

                    // A treadmill with incline is checked first and shows value 4 as speed
                    // with one decimal, even if it only shows the level.
                    // The order of these branches decides the label.
                    if (homeTrainer != null && homeTrainer.isLaufband() && homeTrainer.hasIncline()) {
                        ((ViewHolder_1)holder).txtprogramextitem_value_4.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(item.getBasisLevel()));
                        ((ViewHolder_1)holder).txtprogramextitem_title_4.setText(R.string.universaltext_speed);
                    }

                    // Speed bei Laufband

                    else if (homeTrainer != null && homeTrainer.isLaufband() && (homeTrainer.hasLevelElektrisch() || homeTrainer.hasLevelManuell())) {
                        ((ViewHolder_1)holder).txtprogramextitem_value_4.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(item.getBasisLevel()));
                        ((ViewHolder_1)holder).txtprogramextitem_title_4.setText(R.string.universaltext_speed);
                    }

                    else if (homeTrainer != null && homeTrainer.hasLevelOnlyShow()) {
                        // Trainers that only display their level get the intensity label; the
                        // decimal rule is the same as for the plain level below.
                        if (homeTrainer.hasLevelKommaStelle()) {
                            ((ViewHolder_1)holder).txtprogramextitem_value_4.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(item.getBasisLevel()));
                        } else {
                            ((ViewHolder_1)holder).txtprogramextitem_value_4.setText(String.valueOf((int) item.getBasisLevel()));
                        }
                        ((ViewHolder_1)holder).txtprogramextitem_title_4.setText(R.string.universaltext_intensität);
                    }

                    // Sonst Level

                    else {

                        // This branch is also reached when homeTrainer is null, which is why the
                        // null check is repeated here.
                        if (homeTrainer != null && homeTrainer.hasLevelKommaStelle()) {
                            ((ViewHolder_1)holder).txtprogramextitem_value_4.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(item.getBasisLevel()));
                        } else {
                            ((ViewHolder_1)holder).txtprogramextitem_value_4.setText(String.valueOf((int) item.getBasisLevel()));
                        }

                        ((ViewHolder_1)holder).txtprogramextitem_title_4.setText(R.string.universaltext_level);
                    }

                    // 2 Zielwert

                    switch (item.getZielTyp()) {
                        // Without a target, column 1 is forced visible and column 2 hidden; value
                        // 3 and value 4 are written again with the plain incline and level rules,
                        // so value 4 follows the level decimal flag whatever the treadmill
                        // branches above chose, while title 4 keeps the label set there.
                        case Undefiniert: {

                            // Wenn ZielTyp Undefiniert: Wert 1 anzeigen, Wert 2 ausblenden
                            ((ViewHolder_1)holder).txtprogramextitem_title_1.setVisibility(View.VISIBLE);
                            ((ViewHolder_1)holder).txtprogramextitem_value_1.setVisibility(View.VISIBLE);

                            ((ViewHolder_1)holder).txtprogramextitem_title_2.setVisibility(View.GONE);
                            ((ViewHolder_1)holder).txtprogramextitem_value_2.setVisibility(View.GONE);

                            // 3 Incline

                            if (homeTrainer != null && homeTrainer.hasInclineKommaStelle()) {
                                ((ViewHolder_1)holder).txtprogramextitem_value_3.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(item.getBasisIncline()));
                            } else {
                                ((ViewHolder_1)holder).txtprogramextitem_value_3.setText(String.valueOf((int)item.getBasisIncline()));
                            }

                            if (homeTrainer != null && homeTrainer.hasLevelKommaStelle()) {
                                ((ViewHolder_1)holder).txtprogramextitem_value_4.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(item.getBasisLevel()));
                            } else {
                                ((ViewHolder_1)holder).txtprogramextitem_value_4.setText(String.valueOf((int)item.getBasisLevel()));
                            }

                        }
                        break;
                        // Level and incline targets need no extra value, so column 2 is hidden and
                        // txtValue2 stays empty; incline is written again with the same rule as
                        // above, giving the same text.
                        case Level_Incline: {

                            ((ViewHolder_1)holder).txtprogramextitem_title_2.setVisibility(View.GONE);
                            ((ViewHolder_1)holder).txtprogramextitem_value_2.setVisibility(View.GONE);

                            // 3 Incline

                            if (homeTrainer != null && homeTrainer.hasInclineKommaStelle()) {
                                ((ViewHolder_1)holder).txtprogramextitem_value_3.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(item.getBasisIncline()));
                            } else {
                                ((ViewHolder_1)holder).txtprogramextitem_value_3.setText(String.valueOf((int)item.getBasisIncline()));
                            }
                        }
                        break;

                        // RPM, SPM, Watt and HRC targets all cast the stored target to int, which
                        // truncates, and append their unit, so 85.9 rpm shows as 85 followed by
                        // the rpm text.
                        case RPM: {

                            String value = ((int)item.getZielwert1()) + " " + ctx.getString(R.string.universaltext_rpm);
                            txtValue2 = Utils.SpannableStringBuilder(value, ' ', 0.5f);
                        }
                        break;

                        case SPM: {

                            String value = ((int)item.getZielwert1()) + " " + ctx.getString(R.string.universaltext_spm);
                            txtValue2 = Utils.SpannableStringBuilder(value, ' ', 0.5f);
                        }
                        break;

                    case Watt: {

                            String value = ((int)item.getZielwert1()) + " " + ctx.getString(R.string.universaltext_w);
                            txtValue2 = Utils.SpannableStringBuilder(value, ' ', 0.5f);
                        }
                        break;

                        case HRC: {

                            String value = ((int)item.getZielwert1()) + " " + ctx.getString(R.string.universaltext_bpm);
                            txtValue2 = Utils.SpannableStringBuilder(value, ' ', 0.5f);
                        }
                        break;

                        // Speed shows the target in km/h followed by the matching pace as a
                        // second, smaller, half-transparent part; the choice of one decimal reuses
                        // the level decimal flag.
                        case Speed: {

                            String tempo, pace, value;

                            if (homeTrainer != null && homeTrainer.hasLevelKommaStelle())
                                tempo = new MyValueFormatter_Decimal_1Komma().getFormattedValue(item.getZielwert1());
                            else
                                tempo = String.valueOf((int) item.getZielwert1());

                            value = tempo + " " + ctx.getString(R.string.universaltext_kmh);

                            // Pace (Sekunden pro km) noch dahinter setzen

                            int sec_pro_km = Math.round(1 / item.getZielwert1() * 3600);

                            // Pace in seconds per km is 3600 divided by km/h, so 10 km/h gives 360
                            // s and 12 km/h gives 300 s. 3599 s is 59:59, so 1 km/h (3600 s) or
                            // slower shows the cap text. A target of 0 divides into float
                            // Infinity, which Math.round turns into Integer.MAX_VALUE, so it also
                            // shows the cap.
                            if (sec_pro_km >= 59*60+59 ){  // Größer 60Min
                                pace= ">59:59";
                            }
                            else
                            {
                                // Below the cap the formatter turns the seconds into minutes and
                                // seconds, for example 360 into six minutes.
                                pace = new MyValueFormatter_MinuteNo0_Sekunde_fromSek().getFormattedValue(sec_pro_km);
                            }

                            // Zielwert 2

                            CharSequence zielwert2a = Utils.SpannableStringBuilder(value, ' ', 0.5f);
                            // The second part gets 0.7 as overall size factor, the same split at
                            // the space with 0.5 for its unit, and the 50 percent white color
                            // resource.
                            CharSequence zielwert2b = Utils.SpannableStringBuilder(pace + " " + ctx.getString(R.string.universaltext_min_km), 0.7f, ' ', 0.5f, ctx.getResources().getColor(R.color.colorWhite_50_percent));

                            // Speed and pace are joined with one plain space between them.
                            txtValue2 = (Spanned) TextUtils.concat(zielwert2a, " ", zielwert2b);  // Mit Leerzeichen getrennt


                        }
                        break;

                        // WarmUp and CoolDown rows show their phase name in column 2 instead of a
                        // number.
                        case WarmUp: {
                            txtValue2 = Utils.SpannableStringBuilder(ctx.getString(R.string.universaltext_warmup), ' ', 0.5f);
                        }
                        break;

                        case CoolDown: {
                            txtValue2 = Utils.SpannableStringBuilder(ctx.getString(R.string.universaltext_cooldown), ' ', 0.5f);
                        }
                        break;
                    }

                    ((ViewHolder_1)holder).txtprogramextitem_value_2.setText(txtValue2);

                    // Type von item ist 3

                    if (item.getLayout_Type() == ProgramExtProgramItem.LAYOUT_NORMAL) {
                        // Only normal rows show selection; unselected rows get color 0, which is
                        // fully transparent, so a recycled holder drops an earlier gray.
                        if (item.isSelected()) {
                            ((ViewHolder_1)holder).llprogramextitem_background.setBackgroundColor(0xFF616161); // Grau
                        } else {
                            ((ViewHolder_1)holder).llprogramextitem_background.setBackgroundColor(0);
                        }

                    }

                    // Normal

                    if (item.getLayout_Type() == ProgramExtProgramItem.LAYOUT_SMALL_WITH_NEIGUNG) {

                        // Tilted small rows compare the item's stored current position with this
                        // adapter position: the row at that position is full size, rows after it
                        // shrink to 98 percent and rotate -5 degrees around the X axis, rows
                        // before it rotate +5. Rotation is only set when Utils.isAndroid5() is
                        // true.
                        if (item.getAktuellePos() == i) {
                            // Normal Position
                            holder.itemView.setScaleX(1f);
                            holder.itemView.setScaleY(1f);
                            if (Utils.isAndroid5())
                                holder.itemView.setRotationX(0);
                        } else if (item.getAktuellePos() < i) {
                            // weiter unten
                            holder.itemView.setScaleX(0.98f);
                            holder.itemView.setScaleY(0.98f);
                            if (Utils.isAndroid5())
                                holder.itemView.setRotationX(-5);
                        } else {
                            // weiter oben
                            holder.itemView.setScaleX(0.98f);
                            holder.itemView.setScaleY(0.98f);
                            if (Utils.isAndroid5())
                                holder.itemView.setRotationX(5);
                        }

                        // Ends the layout switch once the tilt has been set.
                        break;
                    }
                }
            }

    }

    /**
     * Removes the entry from the shared list and notifies just that one position; unlike
     * onItemMove, no WarmUp or CoolDown check is made here.
     */
    @Override
    public void onItemDismiss(int position) {

        programExtProgramItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {


        // With no list there is nothing to move; true still reports the move as handled.
        if (programExtProgramItems == null) {
            return true;
        }

        // Both the dragged item and the item at the target are checked, so a WarmUp or CoolDown
        // row stays in place. Returning true
        // while changing nothing keeps the drag running.
        if (programExtProgramItems.get(fromPosition).getZielTyp() == ProgramZielTyp.WarmUp ||programExtProgramItems.get(fromPosition).getZielTyp() == ProgramZielTyp.CoolDown
                || programExtProgramItems.get(toPosition).getZielTyp() == ProgramZielTyp.WarmUp || programExtProgramItems.get(toPosition).getZielTyp() == ProgramZielTyp.CoolDown) {
            // Wenn Warmup / Cooldown Verschoben wird, dann mache nichts
            MyLog.info("WarmUp und CoolDown nicht verschieben");
            return true;
        }

        // This moves the entry in the list passed to the constructor, so the caller sees the new
        // order; the entries in between shift by one as they do in the view.
        programExtProgramItems.add(toPosition, programExtProgramItems.remove(fromPosition));
        // Example: moving from 1 to 3 in A B C D E removes B, leaving A C D E, and inserts it at
        // 3, giving A C D B E; notifyItemMoved then animates B into its new slot.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty, so the RecyclerView asks for no positions and
        // getItemViewType and onBindViewHolder are never called.
        if (programExtProgramItems == null)
            return 0;

        return programExtProgramItems.size();
    }

    @Override
    public int getItemViewType(final int position) {

        // Layout types 0 to 3 are used directly as view types and any other value becomes 3, so
        // onCreateViewHolder only ever sees these four values; types 1 and 2 stay separate view
        // types even though they share a layout, so their holders are recycled separately.
        switch (programExtProgramItems.get(position).getLayout_Type()) {
            case 0:
                return 0;

            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            default:
                return 3;
        }
    }



}
