/*
 * Shows the active target's program steps as a list the user cannot touch, and moves that list
 * along as workout data arrives. When the view is created, the program items are tagged with a
 * layout type, padded with placeholder rows and handed to the adapter. While the fragment is
 * resumed, each sport-data event for the same target copies live values into the rows and
 * refreshes the adapter. When the program position changes, the list scrolls so the row after the
 * active step comes into view.
 */
package com.nordabex.myhomefit.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtListAdapter;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.Tools.CustomLayoutManager;
import com.nordabex.myhomefit.Activity.Tools.OnStartDragListener;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FieldExtProgram extends Fragment implements OnStartDragListener
{
  /**
   * Bundle key for the layout choice: 2 selects the two-row layout without a leading placeholder,
   * and any other value (0 when no arguments were set) selects the three-row layout.
   */
  private static final String ARG_LAYOUT = "ARG_LAYOUT";
  private RecyclerView extProgramRecyclerView;

  private Hometrainer hometrainer;
  private SportData  sportData;

  private SportTarget zielSportTarget;

  private ArrayList<ProgramExtProgramItem> programExtProgramItems;

  private int layout_selection;
  /**
   * Passed to the adapter and also used as an offset in update: the first real item sits at row
   * countVisible-2, which is 0 for layout 2 and 1 otherwise.
   */
  private int countVisible;

  /**
   * A value of -1 means nothing has been scrolled to yet, so the first position seen always
   * triggers a scroll.
   */
  private int aktivProgramPos_old =-1;

  @Override public void onStartDrag(RecyclerView.ViewHolder viewHolder) {MyLog.info("");}

  public static FieldExtProgram newInstance(int argLayout)
  {
    FieldExtProgram myFragment = new FieldExtProgram();
    Bundle args = new Bundle(); args.putInt(ARG_LAYOUT, argLayout);
    myFragment.setArguments(args);
    return myFragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Both values are read from the settings singleton at view creation, so the fragment shows
    // whichever target is active at that moment.
    hometrainer    = AktivSettings.getInstance().getAktivHometrainer();
    zielSportTarget= AktivSettings.getInstance().getZielSportTarget();

    if (this.getArguments() != null) {layout_selection = this.getArguments().getInt(ARG_LAYOUT, 0);}
    View rootView = inflater.inflate(R.layout.fragment_field_extprogram, container, false);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    extProgramRecyclerView = (RecyclerView) view.findViewById(R.id.extProgramRecyclerView);
    LinearLayout extProgramShaddow = view.findViewById(R.id.extProgramShaddow);

    CustomLayoutManager cLayout = new CustomLayoutManager(this.getActivity());
    extProgramRecyclerView.setLayoutManager(cLayout);
    extProgramRecyclerView.setItemAnimator(new DefaultItemAnimator());

    // The ArrayList copy holds the same item objects as the target's program, so setLayout_Type
    // here and the setters in update change those shared items.
    programExtProgramItems = new ArrayList<>(zielSportTarget.getProgram().getProgramExtItems());
    // There is only one placeholder object; in the three-row layout it is added at both ends of
    // the list.
    ProgramExtProgramItem dummyItem = new ProgramExtProgramItem(0, ProgramBereichTyp.Undefiniert, 0.0f, ProgramZielTyp.Undefiniert, 0.0f, 0.0f, 0.0f, 0);
    aktivProgramPos_old = -1;

    // With 5 program items, layout 2 gives 6 rows (the items, then the placeholder), and the other
    // layout gives 7 rows (placeholder, items, placeholder).
    if    (layout_selection==2) {countVisible=2; for (ProgramExtProgramItem item : programExtProgramItems) {item.setLayout_Type(2);} extProgramShaddow.setVisibility(View.GONE);}
    else                        {countVisible=3; for (ProgramExtProgramItem item : programExtProgramItems) {item.setLayout_Type(1);} programExtProgramItems.add(0, dummyItem);}

    // The size is read before the final add, so the value equals the final row count, for example
    // 6 for 5 items in layout 2.
    dummyItem.setAktuellePos(programExtProgramItems.size()+1);
    programExtProgramItems.add(dummyItem);

    ProgramExtListAdapter adapter = new ProgramExtListAdapter(programExtProgramItems, hometrainer, false, countVisible, this);
    extProgramRecyclerView.setAdapter(adapter);

    RecyclerViewDisabler recyclerViewDisabler = new RecyclerViewDisabler();
    extProgramRecyclerView.addOnItemTouchListener(recyclerViewDisabler);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Events are received only between onResume and onPause; while paused, sportData keeps its
    // last value.
    EventBus.getDefault().register(this);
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
    // Detaching the adapter lets the RecyclerView release its rows when the view goes away but the
    // fragment lives on.
    extProgramRecyclerView.setAdapter(null);
  }

  @Override
  public void onDestroy()
  {
    MyLog.info("");
    super.onDestroy();
    extProgramRecyclerView=null;
    programExtProgramItems=null;
    hometrainer = null;
    zielSportTarget= null;
  }

  /**
   * MAIN thread mode delivers events on the UI thread, which update needs because it changes the
   * RecyclerView.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EventBus_Event ei)
  {
    if (ei.index == EventBus_Constants.Event.MSG_SPORTDATA)
    {
      if (ei.sportData!=null) {sportData=ei.sportData; update();}
      else                    {MyLog.info("event.sportData == null");}
    }
  }

  private void update()
  {
    // Nothing happens until data has arrived, and data for a target with a different unique ID is
    // ignored.
    if (sportData==null)                                                      {return;}
    if (sportData.getSportTarget()   ==null)                                  {return;}
    if (sportData.getSportTarget().getUniqueID()!=zielSportTarget.getUniqueID()){MyLog.info("Different UniqueID"); return;}

    ArrayList<ProgramExtProgramItem> items = sportData.getSportTarget().getProgram().getProgramExtItems();
    if (items!=null && !items.isEmpty())
    {
      try
      {
        // k starts at the first real row and stops before the trailing placeholder, while i walks
        // the incoming items from 0. If the incoming list is shorter, get throws; the exception is
        // logged and the rows already set keep their new values.
        for (int i=0, k=countVisible-2; k<programExtProgramItems.size()-1; k++, i++)
        {
          programExtProgramItems.get(k).setBereichWert(items.get(i).getBereichWert());
          programExtProgramItems.get(k).setZielwert1  (items.get(i).getZielwert1());
          programExtProgramItems.get(k).setBasisLevel (items.get(i).getBasisLevel());
          programExtProgramItems.get(k).setBasisIncline(items.get(i).getBasisIncline());
          int posis = sportData.getProgramPos();
          // The position is clamped to the last row index.
          if (posis>= programExtProgramItems.size()) posis=programExtProgramItems.size()-1;

          programExtProgramItems.get(k).setAktuellePos(posis+1);
        }
      }
      catch (Exception ex) {MyLog.error(ex.getMessage());}

      if (extProgramRecyclerView!=null)
      if (extProgramRecyclerView.getAdapter()!=null) {extProgramRecyclerView.getAdapter().notifyDataSetChanged();}
    }

    if (sportData.getProgramPos()!=aktivProgramPos_old)
    {
      MyLog.info("Scroll von "+aktivProgramPos_old+" zu "+sportData.getProgramPos());

      // The scroll target is programPos+countVisible-1, the row just after the active item. In
      // layout 2, item p is at row p; otherwise the leading placeholder moves it to row p+1.
      // Example: layout 1 with 5 items has 7 rows, and position 4 gives target 6, the trailing
      // placeholder. When the target would pass the last row, a scroll to the last row is issued
      // first.
      if      (sportData.getProgramPos()==0 && aktivProgramPos_old ==-1) {extProgramRecyclerView.smoothScrollToPosition(0);}
      else if (layout_selection==2) {if (extProgramRecyclerView.getAdapter()!=null && (sportData.getProgramPos()+1)>(extProgramRecyclerView.getAdapter().getItemCount()-1)) {extProgramRecyclerView.smoothScrollToPosition(extProgramRecyclerView.getAdapter().getItemCount()-1);}  extProgramRecyclerView.smoothScrollToPosition(sportData.getProgramPos()+1);}
      else                          {if (extProgramRecyclerView.getAdapter()!=null && (sportData.getProgramPos()+2)>(extProgramRecyclerView.getAdapter().getItemCount()-1)) {extProgramRecyclerView.smoothScrollToPosition(extProgramRecyclerView.getAdapter().getItemCount()-1);}  extProgramRecyclerView.smoothScrollToPosition(sportData.getProgramPos()+2);}

      aktivProgramPos_old=sportData.getProgramPos();
    }
  }


  /**
   * Returning true from onInterceptTouchEvent sends every touch to onTouchEvent, which does
   * nothing, so taps and drags on the list are swallowed.
   */
  public class RecyclerViewDisabler implements RecyclerView.OnItemTouchListener
  {
    @Override public void  onRequestDisallowInterceptTouchEvent(boolean b) {}
    @Override public void  onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}
    @Override public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {return true;}
  }
}
