/*
 * Shows the active target's program as an untouchable list, highlights the current step, scrolls
 * as the workout advances, and fades in timed text messages attached to steps. onViewCreated
 * builds the rows from the program items, with one placeholder in front and six behind. While the
 * fragment is resumed, sport-data events drive update, which copies live values into the rows,
 * marks the active row, queues text events whose offset matches the remaining value, and scrolls.
 * Queued texts are shown one at a time by showTextEvent, which calls itself again from its
 * fade-out end action until the queue is empty.
 */
package com.nordabex.myhomefit.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramFTPEditor.ProgramFTPListAdapter;
import com.nordabex.myhomefit.Activity.Tools.CustomLayoutManager;
import com.nordabex.myhomefit.Activity.Tools.OnStartDragListener;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramMonitoringTyp;
import com.nordabex.myhomefit.Fields.ProgramTextEvent;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FieldFTPProgram extends Fragment implements OnStartDragListener
{
  private RecyclerView ftpProgramRecyclerView;
  /**
   * The overlay starts fully transparent and becomes visible only while a text event is fading in
   * or being held.
   */
  private AppCompatTextView ftpProgramTextEvent;

  private Hometrainer hometrainer;
  private SportData  sportData;

  private SportTarget zielSportTarget;

  private ArrayList<ProgramExtProgramItem> programExtProgramItems;
  /**
   * Starts at 6 and is passed to the adapter, then replaced in update by the count measured from
   * the layout manager.
   */
  private int countVisible;
  /**
   * onResume resets this to -1 so that the first update after resuming measures and scrolls again.
   */
  private int aktivProgramPos_old =-1;

  /**
   * True while an animation chain is running, so update never starts a second chain; it is cleared
   * when the queue runs dry.
   */
  private boolean showTextEventIsAktiv;
  /**
   * A first-in, first-out queue of text-event copies: update appends to the end and showTextEvent
   * removes from the front.
   */
  private final ArrayList<ProgramTextEvent> toShowProgramTextEvent =new ArrayList<>();

  @Override public void onStartDrag(RecyclerView.ViewHolder viewHolder) {MyLog.info("");}

  public static FieldFTPProgram newInstance()
  {
    FieldFTPProgram myFragment = new FieldFTPProgram();
    Bundle args = new Bundle();
    myFragment.setArguments(args);
    return myFragment;
  }

  /**
   * Returns 0 for a null view or for a layout manager that is not a CustomLayoutManager, the same
   * value as position 0.
   */
  public static int getLastVisiblePosition(@Nullable RecyclerView recyclerView)
  {
    if (recyclerView == null) return 0;
    final LayoutManager layoutManager = recyclerView.getLayoutManager();
    if (layoutManager instanceof CustomLayoutManager)
    {
      final CustomLayoutManager layout = (CustomLayoutManager)layoutManager;
      return layout.findLastCompletelyVisibleItemPosition();
    }

    return 0;
  }

  /**
   * The result is one less than the number of fully shown rows; for example, first 0 and last 5
   * gives 5.
   */
  public static int getVisibleCount(@Nullable RecyclerView recyclerView)
  {
    if (recyclerView == null) return 0;
    final LayoutManager layoutManager = recyclerView.getLayoutManager();
    if (layoutManager instanceof CustomLayoutManager)
    {
      final CustomLayoutManager layout = (CustomLayoutManager) layoutManager;
      return layout.findLastCompletelyVisibleItemPosition() - layout.findFirstCompletelyVisibleItemPosition();
    }

    return 0;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    hometrainer    = AktivSettings.getInstance().getAktivHometrainer();
    zielSportTarget= AktivSettings.getInstance().getZielSportTarget();

    View rootView = inflater.inflate(R.layout.fragment_field_ftpprogram, container, false);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    ftpProgramRecyclerView = (RecyclerView) view.findViewById(R.id.ftpProgramRecyclerView);
    ftpProgramTextEvent    = (AppCompatTextView) view.findViewById(R.id.ftpProgramTextEvent);
    ftpProgramTextEvent.setAlpha(0.0f);

    CustomLayoutManager cLayout = new CustomLayoutManager(this.getActivity());
    ftpProgramRecyclerView.setLayoutManager(cLayout);
    ftpProgramRecyclerView.setItemAnimator(new DefaultItemAnimator());

    // A single placeholder instance is reused for the leading row and all six trailing rows.
    ProgramExtProgramItem dummyItem = new ProgramExtProgramItem(0, ProgramBereichTyp.Time, 0.0f, ProgramZielTyp.FTP_FIX, 0.0f, 0.0f, 0.0f, 0.0f, ProgramMonitoringTyp.Undefiniert, 0.0f, ProgramMonitoringTyp.Undefiniert, 0.0f, 0.0f, 0.0f, 0.0f, 0);
    programExtProgramItems = new ArrayList<>();
    programExtProgramItems.addAll(zielSportTarget.getProgram().getProgramExtItems());
    // addAll copies references, so setting layout type 2 here changes the target's own item
    // objects; update later switches the active item to type 3.
    for (ProgramExtProgramItem item : programExtProgramItems) {item.setLayout_Type(2);} programExtProgramItems.add(0, dummyItem);
    aktivProgramPos_old = -1;
    countVisible=6;
    // With N items the list has N+7 rows: item p sits at row p+1, and placeholders fill rows N+1
    // to N+6. A scroll target of programPos+countVisible therefore stays in range while
    // countVisible is at most 7.
    for (int k=0; k<countVisible; k++) {programExtProgramItems.add(dummyItem);}

    ProgramFTPListAdapter adapter = new ProgramFTPListAdapter(programExtProgramItems, hometrainer, false, countVisible, this);
    ftpProgramRecyclerView.setAdapter(adapter);

    RecyclerViewDisabler recyclerViewDisabler = new RecyclerViewDisabler();
    ftpProgramRecyclerView.addOnItemTouchListener(recyclerViewDisabler);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Each resume sends the list back to the top and reruns update with the last stored sportData,
    // which does nothing if no data has arrived yet.
    ftpProgramRecyclerView.smoothScrollToPosition(0);
    EventBus.getDefault().register(this);
    aktivProgramPos_old=-1;
    update();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    ftpProgramRecyclerView.setAdapter(null);
  }

  @Override
  public void onDestroy()
  {
    MyLog.info("");
    super.onDestroy();
    ftpProgramRecyclerView=null;
    programExtProgramItems=null;
    hometrainer = null;
    zielSportTarget= null;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EventBus_Event ei)
  {
    if (ei.index == EventBus_Constants.Event.MSG_SPORTDATA)
    {
      if (ei.sportData!=null) {sportData=ei.sportData; update();}
      else                    {MyLog.info("event.sportData == null");}
    }
  }

  private void showTextEvent()
  {
    // Called from update and from the fade-out end action; an empty queue ends the chain.
    if (toShowProgramTextEvent.isEmpty()) {showTextEventIsAktiv=false; return;}
    showTextEventIsAktiv=true;

    MyLog.info("Size: "+toShowProgramTextEvent.size());
    ProgramTextEvent programTextEvent= toShowProgramTextEvent.remove(0);
    // 14 words gives 14/4.6666665*1000, which truncates to 3000 ms; 5 words gives about 1071 ms,
    // which is raised to the 2000 ms floor.
    String text = programTextEvent.getTextEvent(); int duration = (int) ((countWords(text) / 4.6666665F)*1000);
    if (duration<2000) duration=2000;

    ftpProgramTextEvent.setText(text);
    // duration is reassigned above, so it is not effectively final and the lambda cannot capture
    // it; d is a final copy.
    int d=duration;
    // The text fades in over 400 ms to 0.9 alpha, holds for d ms, then fades out over 400 ms; the
    // next text starts only after that, so texts never overlap.
    ftpProgramTextEvent.animate().alpha(0.9f).setDuration(400).setStartDelay(0).withEndAction(() -> ftpProgramTextEvent.animate().alpha(0.0f).setDuration(400).setStartDelay(d).withEndAction(() -> {if (!toShowProgramTextEvent.isEmpty()) {MyLog.info("Show Next"); showTextEvent();} else {MyLog.info("Show empty"); showTextEventIsAktiv=false;} }));
  }

  /**
   * An empty or blank string still splits into one element, so it counts as one word and gets the
   * minimum display time.
   */
  private int countWords(String s){return s.trim().split("\\s+").length;}

  private void update()
  {
    if (sportData==null)                                                      {return;}
    if (sportData.getSportTarget()   ==null)                                  {return;}
    if (sportData.getSportTarget().getUniqueID()!=zielSportTarget.getUniqueID()){MyLog.info("Different UniqueID"); return;}

    ArrayList<ProgramExtProgramItem> items = sportData.getSportTarget().getProgram().getProgramExtItems();
    if (items != null && !items.isEmpty())
    {
      try
      {
        // k runs from row 1 to size-2, so the leading placeholder and the last row are skipped.
        // Rows with layout type 0 are skipped without advancing i, so i indexes only rows that
        // take values from items. If i runs past the end of items, get throws; the exception is
        // logged and the earlier rows stay updated.
        for (int i=0, k=1; k<programExtProgramItems.size()-1; k++)
        {
          if (programExtProgramItems.get(k).getLayout_Type()==0) continue;

          programExtProgramItems.get(k).setBereichWert(items.get(i).getBereichWert());
          int posis = sportData.getProgramPos();
          if (posis>= programExtProgramItems.size()) posis=programExtProgramItems.size()-1;

          // Item p sits at row p+1, so position 2 gives row 3 layout type 3, and every other
          // visited row goes back to type 2.
          if (k==posis+1) {programExtProgramItems.get(k).setLayout_Type(3);}
          else            {programExtProgramItems.get(k).setLayout_Type(2);}

          programExtProgramItems.get(k).setAktuellePos(posis+2);
          i++;
        }
      }
      catch (Exception ex) {MyLog.error(ex.getMessage());}

      if (ftpProgramRecyclerView!=null)
        if (ftpProgramRecyclerView.getAdapter()!=null) { ftpProgramRecyclerView.getAdapter().notifyDataSetChanged();}

      // The difference between the target and actual values of display value 2 is truncated to
      // int; a text event is queued only when this difference exactly equals its time offset.
      int targetValue = (int) (sportData.getSportTarget().getSollAnzeigeValue2()-sportData.getSportTarget().getIstAnzeigeValue2());

      ProgramExtProgramItem aktivItem = items.get(sportData.getProgramPos());
      if (aktivItem.getProgramTextEvents() != null && !aktivItem.getProgramTextEvents().isEmpty())
      {
        // fügt die Textevents hinzu, welche jetzt angezeigt werden sollen
        for (ProgramTextEvent tevent : aktivItem.getProgramTextEvents())
        {
          // Setting the status to TEXT_SHOWING stops the same text from being queued again when
          // later events report the same value; a new copy goes into the queue.
          if (targetValue==tevent.getTimeOffset() && tevent.getStatus()==ProgramTextEvent.TEXT_READY)
          {
            ProgramTextEvent text = new ProgramTextEvent(tevent.getTimeOffset(), tevent.getTimeDuration(), tevent.getTextEvent());
            toShowProgramTextEvent.add(text);
            tevent.setStatus(ProgramTextEvent.TEXT_SHOWING);
          }
        }

        // startet die Anzeige, wenn gerade nicht aktiv
        if (!showTextEventIsAktiv && !toShowProgramTextEvent.isEmpty()) {MyLog.info("new Show"); showTextEvent();}
      }
    }

    // bewegt die Liste
    if (sportData.getProgramPos()!=aktivProgramPos_old)
    {
      MyLog.info("Scroll von "+aktivProgramPos_old+" zu "+sportData.getProgramPos());

      // On the first scroll after a reset, position 0 only goes to the top. Any other position,
      // and every later change, scrolls to programPos+countVisible, which is countVisible-1 rows
      // past the active row. Example: first 0 and last 4 give countVisible 4, so position 3
      // scrolls to row 7.
      if      (sportData.getProgramPos()==0   &&
          aktivProgramPos_old ==-1)
      {
        ftpProgramRecyclerView.smoothScrollToPosition(0);
        countVisible=getVisibleCount(ftpProgramRecyclerView);
        MyLog.info("countVisible: "+countVisible);
      }
      else
      if (sportData.getProgramPos()!=0     &&
          aktivProgramPos_old ==-1) {countVisible=getVisibleCount(ftpProgramRecyclerView); MyLog.info("countVisible: "+countVisible); ftpProgramRecyclerView.smoothScrollToPosition(sportData.getProgramPos()+countVisible);}
      else {MyLog.info("lastpos: "+getLastVisiblePosition(ftpProgramRecyclerView)); ftpProgramRecyclerView.smoothScrollToPosition(sportData.getProgramPos()+countVisible);}

      aktivProgramPos_old=sportData.getProgramPos();
    } else if (sportData.getAktiv()== 0) {ftpProgramRecyclerView.smoothScrollToPosition(0);}
  }

  /**
   * Every touch is intercepted and then ignored, so only code can scroll the list.
   */
  public static class RecyclerViewDisabler implements RecyclerView.OnItemTouchListener
  {
    @Override public void  onRequestDisallowInterceptTouchEvent(boolean b) {}
    @Override public void  onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}
    @Override public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {return true;}
  }
}
