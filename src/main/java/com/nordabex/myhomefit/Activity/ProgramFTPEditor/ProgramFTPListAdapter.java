/*
 * Binds a list of training program segments to a RecyclerView and draws each row with its
 * duration, an optional cadence range, a target shown as FTP percent or watts, and a colored
 * gradient background. getItemViewType maps each item's layout type to a view type,
 * onCreateViewHolder inflates and sizes the matching row, and onBindViewHolder fills it. The
 * adapter holds the caller's ArrayList by reference, so swipe deletion through onItemDismiss and
 * drag moves through onItemMove change that list directly. Dragging starts from a mover icon, and
 * only when the marker flag is set, through the injected OnStartDragListener.
 */
package com.nordabex.myhomefit.Activity.ProgramFTPEditor;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.Tools.ItemTouchHelperAdapter;
import com.nordabex.myhomefit.Activity.Tools.ItemTouchHelperViewHolder;
import com.nordabex.myhomefit.Activity.Tools.OnStartDragListener;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ProgramMonitoringTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class ProgramFTPListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements ItemTouchHelperAdapter {

  /**
   * Holds the list passed to the constructor, not a copy. It may be null, which getItemCount
   * treats as an empty list.
   */
  private ArrayList<ProgramExtProgramItem> programExtProgramItems;
  private Hometrainer homeTrainer;
  private boolean withMarker;                     // Marker fuer die Verschiebereihenfolge?
  private boolean showAsPercent;                  // Anzeige in % oder Watt?
  /**
   * Number of rows that share the parent's measured height for rows of view type 1.
   */
  private int countVisible;
  /**
   * Told which holder to drag when the mover icon is pressed. It is wired up only when withMarker
   * is true.
   */
  private final OnStartDragListener mDragStartListener;

  // Konstruktor
  public ProgramFTPListAdapter(ArrayList<ProgramExtProgramItem> programExtProgramItems,
      Hometrainer homeTrainer,
      boolean withMarker, int countVisible, OnStartDragListener dragListener) {
    // The constructor only stores its arguments; showAsPercent stays false, meaning watts, until
    // setShowValueType is called.
    mDragStartListener = dragListener;
    this.programExtProgramItems = programExtProgramItems;
    this.homeTrainer = homeTrainer;
    this.withMarker = withMarker;
    this.countVisible = countVisible;
  }

  /**
   * The flag is read in onBindViewHolder, so only rows bound after this call switch between
   * percent and watts.
   */
  public void setShowValueType(boolean showAsPercent) {
    this.showAsPercent = showAsPercent;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    RecyclerView.ViewHolder viewHolder;

    // View types come from getItemViewType: 0 gives an empty row, 1 and 2 share the small layout,
    // and any other value gets the normal layout.
    switch (viewType) {
      case 0:
        // Leere Zeile
        View viewRowLeer = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_programftp_layout_leer, parent, false);
        viewHolder = new ViewHolder_0(viewRowLeer);
        break;

      case 1:
        View viewRowNormal = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_programftp_layout_small, parent, false);
        // Hoehe anhand der anzuzeigenden Zeilen neu berechnen
        final float rowHight = (float) parent.getMeasuredHeight() / countVisible;
        final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewRowNormal.getLayoutParams();
        layoutParams.height = Math.round(rowHight);
        viewRowNormal.setLayoutParams(layoutParams);
        viewHolder = new ViewHolder_1(viewRowNormal);
        break;

      case 2:
        View viewRowSmall = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_programftp_layout_small, parent, false);
        // Type 2 keeps the height defined in the small layout instead of dividing the parent's
        // height.
        viewHolder = new ViewHolder_1(viewRowSmall);
        break;

      default:
        View viewRowDefault = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_programftp_layout_normal, parent, false);
        viewHolder = new ViewHolder_1(viewRowDefault);
    }

    return viewHolder;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

    final Context context = holder.itemView.getContext();
    final ProgramExtProgramItem programItem = programExtProgramItems.get(position);

    // Wenn null dann Zeile ueberspringen
    if (programItem == null) {
      // A null item leaves the holder as it was last bound, so a recycled row keeps showing its
      // earlier content.
      return;
    }

    // Nur fuer normale Zeilen
    if ((programItem.getLayout_Type() == ProgramExtProgramItem.LAYOUT_SMALL_WITH_NEIGUNG)
        || (programItem.getLayout_Type() == ProgramExtProgramItem.LAYOUT_SMALL_NORMAL)
        || (programItem.getLayout_Type() == ProgramExtProgramItem.LAYOUT_NORMAL)
       ) {

      // Wenn der Marker aktiv ist, den Mover anzeigen
      if (withMarker) {

        // Beim auswaehlen einer Zeile mit MOVE Taste, wird der aktuelle ViewHolder uebergeben
        ((ViewHolder_1) holder).imgprogramftpitem_mover.setVisibility(View.VISIBLE);
        // Bewegen by Move
        ((ViewHolder_1) holder).imgprogramftpitem_mover.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Only the press starts the drag. Returning false leaves the event unconsumed, so the
            // view's own touch handling still runs.
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
              mDragStartListener.onStartDrag((ViewHolder_1) holder);
            }
            return false;
          }
        });
      } else {
        ((ViewHolder_1) holder).imgprogramftpitem_mover.setVisibility(View.INVISIBLE);
      }

      // Dauer der Aktivitaet
      String txtDauer = new MyValueFormatter_Minute_Sekunde_fromSek()
              .getFormattedValue(programItem.getBereichWert()) + " " + context.getString(R.string.universaltext_min);
      ((ViewHolder_1) holder).txtprogramftpitem_value_1.setText(Utils.SpannableStringBuilder(txtDauer, ' ', 0.7F));

      // Text/Zielzusatzangaben
      String txtText = "";
      // Label precedence: warmup and cooldown get their own text. A free segment shows the FTP
      // test text when getFtpTestTyp is nonzero and the free ride text otherwise. Every other
      // target leaves the label empty.
      if (programItem.getZielTyp() == ProgramZielTyp.FTP_WARMUP) {
        txtText = context.getString(R.string.universaltext_warmup);
      } else if (programItem.getZielTyp() == ProgramZielTyp.FTP_COOLDOWN) {
        txtText = context.getString(R.string.universaltext_cooldown);
      } else if (programItem.getZielTyp() == ProgramZielTyp.FTP_FREE) {
        txtText = context.getString(R.string.universaltext_free_ride);
        if (programItem.getFtpTestTyp() != 0) {
          txtText = context.getString(R.string.universaltext_ftp_test);
        }
      }
      ((ViewHolder_1) holder).txtprogramftpitem_text.setText(txtText);
      if (!txtText.isEmpty()) {
        ((ViewHolder_1) holder).txtprogramftpitem_text.setVisibility(View.VISIBLE);
      }

      // Zielbereich Anzeige
      ((ViewHolder_1) holder).txtprogramftpitem_value_3.setVisibility(View.VISIBLE);

      // Monitoring 1 oder 2 RPM
      if ((programItem.getMonitoringTyp1() == ProgramMonitoringTyp.RPM)
              || (programItem.getMonitoringTyp2() == ProgramMonitoringTyp.RPM)) {
        // Monitoring value 1 is cast to int, which drops any fraction (85.7 becomes 85). Value 2
        // is appended as an upper bound only when monitoring type 2 is RPM, giving text such as
        // 80-95 followed by the rpm unit.
        String txtMonString = String.valueOf((int) programItem.getMonitoringWert1());
        // Monitoring 2 RPM
        if (programItem.getMonitoringTyp2() == ProgramMonitoringTyp.RPM) {
          txtMonString = txtMonString + "-";
          txtMonString = txtMonString + String.valueOf((int) programItem.getMonitoringWert2());
        }
        txtMonString = txtMonString + " ";
        txtMonString = txtMonString + context.getString(R.string.universaltext_rpm);
        // Wenn RPM dann ueber Value_2 anzeigen
        ((ViewHolder_1) holder).txtprogramftpitem_value_2.setVisibility(View.VISIBLE);
        ((ViewHolder_1) holder).txtprogramftpitem_value_2.setText(Utils.SpannableStringBuilder(txtMonString, ' ', 0.5F));
      } else {
        ((ViewHolder_1) holder).txtprogramftpitem_value_2.setVisibility(View.GONE);
        ((ViewHolder_1) holder).txtprogramftpitem_value_2.setText("");
      }

      // Farbe und Wattanzeige festlegen
      int colorFrom = 0;
      // colorFrom and colorTo become the left and right ends of the background gradient.
      // colorText_2 ends up as the single text color for every field in the row.
      int colorTo = 0;
      String txtWatt_1 = "";
      String txtWatt_2 = "";
      // Textfarbe waehlen
      int colorText_2 = 0;

      // Wenn keine Werte dann keine Farbe aktiv
      if (programItem.getZielTyp() == ProgramZielTyp.FTP_FREE) {
        // A free segment has no target, so both gradient ends are the same half-transparent white,
        // and the target, divider and end-value fields are hidden.
        colorFrom = context.getResources().getColor(R.color.colorWhite_50_percent);
        colorTo = context.getResources().getColor(R.color.colorWhite_50_percent);
        colorText_2 = context.getResources().getColor(R.color.textColorPrimary_High);

        // Bei Freeride ueberfluessige Werte nicht anzeigen
        ((ViewHolder_1) holder).txtprogramftpitem_value_3.setVisibility(View.GONE);
        ((ViewHolder_1) holder).txtprogramftpitem_divider_1.setVisibility(View.GONE);
        ((ViewHolder_1) holder).txtprogramftpitem_value_4.setVisibility(View.GONE);
      } else {

        // zu Berechnende Vor/Endewerte fuer FTP in % holen
        float ftpValueFrom = programItem.getFTPwert1();
        float ftpValueTo = programItem.getFTPwert2();

        // Werte fuer den Startbereich fuer Watt und FTP Prozente
        colorFrom = ProgramFTPHelper.getColorFTP(context, ftpValueFrom);
        // The start color and the text color both come from the FTP start percent through
        // ProgramFTPHelper. The text color may be overwritten below by the ramp end value or by
        // the warmup/cooldown branch.
        colorText_2 = ProgramFTPHelper.getColorFTPText(context, ftpValueFrom);
        // Percent mode shows the stored FTP percent; watt mode shows Zielwert1 instead. Both are
        // truncated to int, so 72.9 shows as 72.
        if (showAsPercent) {
          txtWatt_1 = String.valueOf((int) ftpValueFrom) + " ";
          txtWatt_1 = txtWatt_1 + context.getString(R.string.universaltext_percent);
        } else {
          txtWatt_1 = String.valueOf((int) programItem.getZielwert1()) + " ";
          txtWatt_1 = txtWatt_1 + context.getString(R.string.universaltext_w);
        }

        // Werte fuer den Rampbereich fuer Watt und FTP Prozente
        if (programItem.getZielTyp() == ProgramZielTyp.FTP_RAMP) {
          // A ramp fades from the start percent's color to the end percent's color, and the text
          // color follows the end value.
          colorTo = ProgramFTPHelper.getColorFTP(context, ftpValueTo);
          colorText_2 = ProgramFTPHelper.getColorFTPText(context, ftpValueTo);
          if (showAsPercent) {
            txtWatt_2 = String.valueOf((int) ftpValueTo) + " ";
            txtWatt_2 = txtWatt_2 + context.getString(R.string.universaltext_percent);
          } else {
            txtWatt_2 = String.valueOf((int) programItem.getZielwert2()) + " ";
            txtWatt_2 = txtWatt_2 + context.getString(R.string.universaltext_w);
          }
          ((ViewHolder_1) holder).txtprogramftpitem_divider_1.setVisibility(View.VISIBLE);
          ((ViewHolder_1) holder).txtprogramftpitem_value_4.setVisibility(View.VISIBLE);
        }
        // Wenn Warmup oder Cooldown
        else if ((programItem.getZielTyp() == ProgramZielTyp.FTP_WARMUP) || (programItem.getZielTyp() == ProgramZielTyp.FTP_COOLDOWN)) {
          // Warmup and cooldown keep a neutral half-transparent white background but still show
          // the start and end values, separated by the divider.
          colorFrom = context.getResources().getColor(R.color.colorWhite_50_percent);
          colorTo = context.getResources().getColor(R.color.colorWhite_50_percent);
          colorText_2 = context.getResources().getColor(R.color.textColorPrimary_High);
          if (showAsPercent) {
            txtWatt_2 = String.valueOf((int) ftpValueTo) + " ";
            txtWatt_2 = txtWatt_2 + context.getString(R.string.universaltext_percent);
          } else {
            txtWatt_2 = String.valueOf((int) programItem.getZielwert2()) + " ";
            txtWatt_2 = txtWatt_2 + context.getString(R.string.universaltext_w);
          }
          ((ViewHolder_1) holder).txtprogramftpitem_divider_1.setVisibility(View.VISIBLE);
          ((ViewHolder_1) holder).txtprogramftpitem_value_4.setVisibility(View.VISIBLE);
        } else {
          ((ViewHolder_1) holder).txtprogramftpitem_divider_1.setVisibility(View.GONE);
          ((ViewHolder_1) holder).txtprogramftpitem_value_4.setVisibility(View.GONE);
          // Any other target is a constant interval: both gradient ends equal the start color,
          // giving a solid fill, and only the start value is shown.
          colorTo = colorFrom;
        }

        // Bei Freeride Zusatzwerte ausblenden
        if (programItem.getZielTyp() == ProgramZielTyp.FTP_FREE) {
          ((ViewHolder_1) holder).txtprogramftpitem_divider_1.setVisibility(View.GONE);
          ((ViewHolder_1) holder).txtprogramftpitem_value_4.setVisibility(View.GONE);
          txtWatt_1 = "Freeride";
        }

        // Anzeige Werte
        ((ViewHolder_1) holder).txtprogramftpitem_value_3.setText(Utils.SpannableStringBuilder(txtWatt_1, ' ', 0.7F));
        ((ViewHolder_1) holder).txtprogramftpitem_value_4.setText(Utils.SpannableStringBuilder(txtWatt_2, ' ', 0.7F));
      }

      // Hintergrundverlauf festlegen
      int[] colors = {colorFrom, colorTo};
      // Here getAktuellePos counts from 1. A row is drawn at full strength only when
      // getAktuellePos() - 1 equals its position, so with getAktuellePos 3 the row at position 2
      // is active. A value of 0 or less dims every row.
      GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
      // Nicht aktive Zeilen abgeschwaecht einfaerben
      if (programItem.getAktuellePos() <= 0 || programItem.getAktuellePos() - 1 != position) {
        // Alpha 64 of 255 keeps about a quarter of the gradient's opacity, and the text switches
        // to half-transparent white to match.
        gradient.setAlpha(64);
        // Textfarbe waehlen
        colorText_2 = context.getResources().getColor(R.color.colorWhite_50_percent);
      }

      // Setzt die Textfarbe fuer alle TextFelder
      ((ViewHolder_1) holder).txtprogramftpitem_value_1.setTextColor(colorText_2);
      ((ViewHolder_1) holder).txtprogramftpitem_value_2.setTextColor(colorText_2);
      ((ViewHolder_1) holder).txtprogramftpitem_text.setTextColor(colorText_2);
      ((ViewHolder_1) holder).txtprogramftpitem_value_3.setTextColor(colorText_2);
      ((ViewHolder_1) holder).txtprogramftpitem_divider_1.setTextColor(colorText_2);
      ((ViewHolder_1) holder).txtprogramftpitem_value_4.setTextColor(colorText_2);

      ((ViewHolder_1) holder).conprogramftpitem_background.setBackground(gradient);
    }

    // Grundfaerbung
    if (withMarker && (programItem.getLayout_Type() == ProgramExtProgramItem.LAYOUT_NORMAL)) {
      // For LAYOUT_NORMAL rows in marker mode, this solid color replaces the gradient set above:
      // opaque gray 0xFF616161 for a selected item, fully transparent otherwise.
      if (programItem.isSelected()) {
        ((ViewHolder_1) holder).conprogramftpitem_background.setBackgroundColor(0xFF616161);
      } else {
        ((ViewHolder_1) holder).conprogramftpitem_background.setBackgroundColor(0);
      }
    }

    // Animation fuer den 3D der Zeile
    if (programItem.getLayout_Type() == ProgramExtProgramItem.LAYOUT_SMALL_WITH_NEIGUNG) {
      // Zeile ist die aktuelle
      if (programItem.getAktuellePos() == position) {
        ((ViewHolder_1) holder).itemView.setScaleX(1f);
        ((ViewHolder_1) holder).itemView.setScaleY(1f);
        // Here getAktuellePos is compared with the position directly, without the minus one used
        // for dimming. The matching row is drawn at full size and, when Utils.isAndroid5 is true,
        // untilted. Scale is always set, but rotation only on that check.
        if (Utils.isAndroid5()) {
          ((ViewHolder_1) holder).itemView.setRotationX(0f);
        }
      }
      // Zeile ist danach
      else if (programItem.getAktuellePos() < position) {
        ((ViewHolder_1) holder).itemView.setScaleX(.98f);
        ((ViewHolder_1) holder).itemView.setScaleY(.98f);
        // Rows after the current one shrink to 98% and tilt by -5 degrees around the X axis.
        if (Utils.isAndroid5()) {
          ((ViewHolder_1) holder).itemView.setRotationX(-5f);
        }
      }
      // Zeile ist davor
      else {
        ((ViewHolder_1) holder).itemView.setScaleX(.98f);
        ((ViewHolder_1) holder).itemView.setScaleY(.98f);
        // Rows before the current one get the same 98% scale but tilt by +5 degrees, the opposite
        // direction.
        if (Utils.isAndroid5()) {
          ((ViewHolder_1) holder).itemView.setRotationX(5f);
        }
      }
    }
  }

  @Override
  public void onItemDismiss(int position) {

    // Per Swype kann der Eintrag geloescht werden
    programExtProgramItems.remove(position);
    // Removes the item from the caller's list itself, then notifies so the RecyclerView animates
    // the removal. position must be a valid index, or remove throws IndexOutOfBoundsException.
    notifyItemRemoved(position);
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition) {
    // With no list there is nothing to move, yet the move is still reported as handled.
    if (programExtProgramItems == null) return true;
    // Warmup- und Cooldown-Zeilen nicht verschieben
    if ((programExtProgramItems.get(fromPosition).getZielTyp() == ProgramZielTyp.FTP_WARMUP)
        || (programExtProgramItems.get(fromPosition).getZielTyp() == ProgramZielTyp.FTP_COOLDOWN)) {
      MyLog.info("WarmUp und CoolDown nicht verschieben");
    } else {
      // Only the item at fromPosition is checked for warmup or cooldown. Collections.swap
      // exchanges exactly two entries, so moving 1 to 3 swaps items 1 and 3 and leaves item 2 in
      // place.
      Collections.swap(programExtProgramItems, fromPosition, toPosition);
      notifyItemMoved(fromPosition, toPosition);
    }
    // Returns true in every branch, including the blocked warmup/cooldown case, where the list
    // stays unchanged.
    return true;
  }

  @Override
  public int getItemCount() {
    // A null list counts as empty, so the RecyclerView requests no view types or bindings for it.
    return (programExtProgramItems == null) ? 0 : programExtProgramItems.size();
  }

  @Override
  public int getItemViewType(int position) {

    // Layout types 0, 1 and 2 pass through unchanged. Any other layout type becomes view type 3,
    // which onCreateViewHolder inflates with the normal layout.
    switch (programExtProgramItems.get(position).getLayout_Type()) {
      case (0):
        return 0;

      case (1):
        return 1;

      case (2):
        return 2;

      default:
        return 3;
    }
  }

  /**
   * Klasse fuer das Layout einer kompletten ListItem 1
   */
  private static class ViewHolder_1 extends RecyclerView.ViewHolder
      implements ItemTouchHelperViewHolder {

    /**
     * The drag handle. It is shown only in marker mode, where pressing it starts the drag.
     */
    private final AppCompatImageView imgprogramftpitem_mover;
    private ConstraintLayout conprogramftpitem_background;
    private AppCompatTextView txtprogramftpitem_value_1;
    private AppCompatTextView txtprogramftpitem_value_2;
    private AppCompatTextView txtprogramftpitem_text;
    private AppCompatTextView txtprogramftpitem_value_3;
    private AppCompatTextView txtprogramftpitem_value_4;
    private AppCompatTextView txtprogramftpitem_divider_1;

    /**
     * Every optional view starts hidden, the mover included, so onBindViewHolder only has to turn
     * on what a row needs. value_1 and the background keep the visibility set in the layout.
     */
    private ViewHolder_1(View itemView) {
      super(itemView);
      // Bildschirmanzeige befuellen
      conprogramftpitem_background = (ConstraintLayout) itemView.findViewById(R.id.conprogramftpitem_background);
      txtprogramftpitem_value_1 = (AppCompatTextView) itemView.findViewById(R.id.txtprogramftpitem_value_1);
      txtprogramftpitem_value_2 = (AppCompatTextView) itemView.findViewById(R.id.txtprogramftpitem_value_2);
      txtprogramftpitem_value_2.setVisibility(View.GONE);
      txtprogramftpitem_text = (AppCompatTextView) itemView.findViewById(R.id.txtprogramftpitem_text);
      txtprogramftpitem_text.setVisibility(View.GONE);
      txtprogramftpitem_value_3 = (AppCompatTextView) itemView.findViewById(R.id.txtprogramftpitem_value_3);
      txtprogramftpitem_value_3.setVisibility(View.GONE);
      txtprogramftpitem_value_4 = (AppCompatTextView) itemView.findViewById(R.id.txtprogramftpitem_value_4);
      txtprogramftpitem_value_4.setVisibility(View.GONE);
      txtprogramftpitem_divider_1 = (AppCompatTextView) itemView.findViewById(R.id.txtprogramftpitem_divider_1);
      txtprogramftpitem_divider_1.setVisibility(View.GONE);
      imgprogramftpitem_mover = (AppCompatImageView) itemView.findViewById(R.id.imgprogramftpitem_mover);
      imgprogramftpitem_mover.setVisibility(View.GONE);
    }

    /**
     * Starting and ending a drag change nothing in the row's appearance.
     */
    @Override
    public void onItemSelected() {
    }

    @Override
    public void onItemClear() {
    }
  }

  /**
   * Klasse fuer eine Leere Zeile
   */
  private static class ViewHolder_0 extends RecyclerView.ViewHolder {

    /**
     * Empty rows keep only a reference to their background view, and no other fields are bound for
     * them.
     */
    private ConstraintLayout conprogramftpitem_background;

    private ViewHolder_0(View itemView) {
      super(itemView);
      // Bildschirmanzeige befuellen
      conprogramftpitem_background = (ConstraintLayout) itemView.findViewById(R.id.conprogramftpitem_background);
    }

  }
}
