/*
 * Shows a workout event's summary as a scrolling list of rows. An activity-scoped AnalyseViewModel
 * supplies a pair of AnalyseData and a Boolean, and mainSummary turns that pair into EventItem
 * rows for an EventAdapter. A switch mirrors the view model's getWorkoutWithoutWC LiveData, and
 * clicking it writes the new state back. Each time the data pair arrives, the rows are rebuilt
 * from either the full figures or their WithoutWC variants. Anything that can lead to a rebuild
 * (the switch, or the notice and self-evaluation edit callbacks) first saves the scroll position,
 * and every rebuild restores it afterwards, so the list stays where the user left it.
 */
package com.nordabex.myhomefit.Activity.Event;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Analyse.AnalyseViewModel;
import com.nordabex.myhomefit.Analyse.AnalyseWorkerFactory;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;

public class EventDetailFragment_Main extends Fragment {

    /**
     * Set in onAttach, so it is available in onCreateView. There it builds the
     * LinearLayoutManager, and in mainSummary it resolves the two text colours of the notice row.
     */
    private Context context;
    /**
     * Obtained with requireActivity() as the ViewModelStoreOwner. Every fragment of the same
     * activity that asks for AnalyseViewModel therefore shares this instance and its LiveData.
     */
    private AnalyseViewModel analyseViewModel;
    /**
     * The RecyclerView holding the summary rows. Inside mainSummary a local ArrayList with the
     * same name hides this field.
     */
    private RecyclerView eventList;

    /**
     * Kept as a field because saveRecylingViewPos reads the first visible position from it and
     * restoreRecylingViewPos scrolls through it.
     */
    private LinearLayoutManager linearLayoutManager;
    /**
     * Pixel distance of the first visible row's top from the padded top edge, written by
     * saveRecylingViewPos and passed to scrollToPositionWithOffset.
     */
    private int topOffset;
    /**
     * Adapter position saved by saveRecylingViewPos. Before any save it keeps the int default 0,
     * so the first restore scrolls to row 0 with offset 0. The value -1 means the list was empty
     * at save time and no restore happens.
     */
    private int positionIndex;


    @Override
    public void onAttach(Context context) {
        // Call the superclass first so the fragment is attached before the Context is stored.
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory receives the analyseWorker held in the application's appContainer, so the
        // cast to MyHomeFIT requires the running Application to be that class. Otherwise the cast
        // throws ClassCastException.
        AnalyseWorkerFactory analyseWorkerFactory = new AnalyseWorkerFactory(((MyHomeFIT) requireActivity().getApplication()).appContainer.analyseWorker);
        // ViewModelProvider builds the view model through the factory only if none exists yet for
        // this activity. Later calls return the existing instance.
        analyseViewModel = (new ViewModelProvider(requireActivity(), analyseWorkerFactory)).get(AnalyseViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_event_detail_main, container, false);

        eventList = view.findViewById(R.id.eventlist);

        // A vertical, non-reversed layout. saveRecylingViewPos relies on this, because with it the
        // first child is the topmost visible row.
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        eventList.setLayoutManager(linearLayoutManager);
        eventList.setItemAnimator(new DefaultItemAnimator());

        // One adapter per created view. Each data observation replaces its whole row list through
        // setData.
        final EventAdapter eventAdapter = new EventAdapter();
        eventList.setAdapter(eventAdapter);

        LinearLayout eventlist_switch_Background = view.findViewById(R.id.eventlist_switch_Background);
        // Hidden until data arrives. The data observer below decides whether the switch row is
        // shown.
        eventlist_switch_Background.setVisibility(View.GONE);
        SwitchCompat eventlist_switch = view.findViewById(R.id.eventlist_switch);
        // Tied to the view lifecycle, so the switch stops receiving updates when the view is
        // destroyed, even if the fragment itself lives on.
        analyseViewModel.getWorkoutWithoutWC().observe(getViewLifecycleOwner(), eventlist_switch::setChecked);


        // The position is saved before the LiveData value changes, so the rebuild that may follow
        // this change can bring the list back to the same row.
        eventlist_switch.setOnClickListener(v -> {
            saveRecylingViewPos();
            // setValue must be called on the main thread, which holds here because click listeners
            // run on it.
            analyseViewModel.getWorkoutWithoutWC().setValue(eventlist_switch.isChecked());
        });

        // Pair.first is the AnalyseData to show. Pair.second is the Boolean that mainSummary takes
        // as event_WithoutWC.
        analyseViewModel.getAnalyseDataWorkOutWC().observe(getViewLifecycleOwner(), analyseDataBooleanPair -> {
            if (analyseDataBooleanPair.first == null) {
                MyLog.warn("analyseDataBooleanPair.first == null");
                return;
            }
            // The check is needed because second is unboxed into mainSummary's boolean parameter,
            // and a null would throw NullPointerException at that call.
            if (analyseDataBooleanPair.second == null) {
                MyLog.warn("analyseDataBooleanPair.second == null");
                return;
            }

            // The switch row is hidden when the AnalyseData's own event_WithoutWC field is true
            // and shown when it is false. This field is separate from the Boolean in Pair.second.
            if (analyseDataBooleanPair.first.event_WithoutWC) {
                eventlist_switch_Background.setVisibility(View.GONE);
            } else {
                eventlist_switch_Background.setVisibility(View.VISIBLE);
            }

            // If building the rows throws, the message is logged and the adapter keeps its
            // previous rows. The scroll restore below still runs.
            try {
                eventAdapter.setData(mainSummary(analyseDataBooleanPair.first, analyseDataBooleanPair.second));
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            // Reapplies the last saved position after the adapter has new rows. Without it,
            // replacing the data could leave the list at a different spot.
            restoreRecylingViewPos();
        });

        return view;
    }

    /**
     * Records the first visible adapter position and how far its top sits from the padded content
     * edge. With paddingTop 8 and the first child's top at -22, topOffset is -30, and restoring puts
     * that item 30 px above the edge again. An empty list gives position -1 and offset 0.
     */
    private void saveRecylingViewPos() {
        // save index and top position
        positionIndex = linearLayoutManager.findFirstVisibleItemPosition();
        // With no children (empty list) the offset falls back to 0.
        View startView = eventList.getChildAt(0);
        topOffset = (startView == null) ? 0 : (startView.getTop() - eventList.getPaddingTop());
    }

    private void restoreRecylingViewPos() {
        // restore recyclerview position
        if (positionIndex != -1) {
            linearLayoutManager.scrollToPositionWithOffset(positionIndex, topOffset);
        }
    }

    /**
     * Builds the rows in display order. Single-string items are section headers, three-string
     * items are label, value and unit rows, and no-argument items are blank spacers. Sections
     * appear only when AnalyseData reports the matching measurement. When event_WithoutWC is true,
     * the time, distance and ascent rows always use their WithoutWC figures. Most other sections
     * switch to WithoutWC only if the matching isXWithoutWC flag is also true.
     */
    private ArrayList<EventItem> mainSummary(AnalyseData analyseData, boolean event_WithoutWC) {
        ArrayList<EventItem> eventList = new ArrayList<>();

        EventItem eventItem;
        eventItem = new EventItem(getString(R.string.event_activity_eventtext_zeiten));
        eventList.add(eventItem);

        // Start and end times come from the WithTimeZone getters and are formatted with Joda's
        // medium date-time style for the default locale.
        eventItem = new EventItem(getString(R.string.universaltext_start),
                analyseData.getEvent_startDateWithTimeZone().toString(DateTimeFormat.mediumDateTime()), "");
        eventList.add(eventItem);

        eventItem = new EventItem(getString(R.string.event_activity_eventtext_ende),
                analyseData.getEvent_endDateWithTimeZone().toString(DateTimeFormat.mediumDateTime()), "");
        eventList.add(eventItem);

        // The target time row is added only for the Target_Time and Target_Heartrate modes. Other
        // modes go straight to the run time.
        if ((analyseData.getEvent_Mode() == SportTargetMode.Target_Time) || analyseData.getEvent_Mode() == SportTargetMode.Target_Heartrate) {
            eventItem = new EventItem(getString(R.string.event_activity_eventtext_workoutzeit),
                    new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(analyseData.getEvent_TargetTime()), "");
            eventList.add(eventItem);
        }

        // The elapsed time without WC replaces the duration whenever event_WithoutWC is true.
        // Unlike later sections, no availability flag is checked first.
        float event_timeDurationDisplay = analyseData.getEvent_timeDuration();
        if (event_WithoutWC) {
            event_timeDurationDisplay = analyseData.getEvent_elapsedTimeWithoutWC();
        }

        eventItem = new EventItem(getString(R.string.event_activity_eventtext_laufzeit),
                new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(event_timeDurationDisplay), "");
        eventList.add(eventItem);

        eventItem = new EventItem();
        eventList.add(eventItem);

        eventItem = new EventItem(getString(R.string.event_activity_eventtext_entfernung));
        eventList.add(eventItem);

        // Distance and total ascent switch together whenever event_WithoutWC is true, again
        // without a separate availability check.
        int event_DistanceInMeterDisplay = analyseData.getEvent_DistanceInMeter();
        int event_TotalAscendInMeterDisplay = analyseData.getEvent_TotalAscendInMeter();
        if (event_WithoutWC) {
            event_DistanceInMeterDisplay = analyseData.getEvent_DistanceInMeterWithoutWC();
            event_TotalAscendInMeterDisplay = analyseData.getEvent_TotalAscendInMeterWithoutWC();
        }
        switch (analyseData.getEvent_Mode()) {
            case Target_Distance:
            case Target_Maps:
                // Distance is shown as a whole number of meters using String.valueOf, so 1234
                // appears as "1234" next to the universaltext_m unit.
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_zurueckgelegte_entfernung), String.valueOf(event_DistanceInMeterDisplay), getString(R.string.universaltext_m));
                eventList.add(eventItem);
                break;
            default:
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_zurueckgelegte_entfernung), String.valueOf(event_DistanceInMeterDisplay), getString(R.string.universaltext_m));
                eventList.add(eventItem);
                break;
        }

        // The ascent row appears only when the hometrainer reports incline support, whatever the
        // distance values are.
        if (analyseData.event_hometrainer.hasIncline()) {
            eventItem = new EventItem(getString(R.string.event_activity_eventtext_gesamter_anstieg), String.valueOf(event_TotalAscendInMeterDisplay), getString(R.string.universaltext_m));
            eventList.add(eventItem);
        }

        eventItem = new EventItem();
        eventList.add(eventItem);

        // An editable header. Its callback saves the scroll position and then sets getEditNotice
        // to true, so the list can return to this row after the notice is edited.
        eventItem = new EventItem(getString(R.string.universaltext_notice), true, false, () -> {
            MyLog.info("Notiz editieren");
            saveRecylingViewPos();
            analyseViewModel.getEditNotice().setValue(true);
        });
        eventList.add(eventItem);

        // A non-empty notice is shown in the medium primary text colour. A null or empty notice
        // shows a prompt in the disabled text colour instead.
        if (analyseData.getEvent_Notice() != null && !analyseData.getEvent_Notice().isEmpty()) {
            eventItem = new EventItem(analyseData.getEvent_Notice(), context.getResources().getColor(R.color.textColorPrimary_Medium));
            eventList.add(eventItem);
        } else {
            eventItem = new EventItem(getString(R.string.event_activity_eventtext_how_was_the_training), context.getResources().getColor(R.color.textColorDisabled));
            eventList.add(eventItem);
        }

        eventItem = new EventItem();
        eventList.add(eventItem);

        // Works like the notice header: it saves the scroll position, then raises
        // getEditSelfEvaluation through the shared view model.
        eventItem = new EventItem(getString(R.string.event_activity_eventtext_self_evaluation), true, false, () -> {
            MyLog.info("Selbsteinschaetzung  editieren");
            saveRecylingViewPos();
            analyseViewModel.getEditSelfEvaluation().setValue(true);
        });
        eventList.add(eventItem);


        // The feel and RPE row is always added and has no WithoutWC variant.
        eventItem = new EventItem(analyseData.getEvent_Feel(), analyseData.getEvent_Rpe());
        eventList.add(eventItem);

        if (analyseData.isStroke()) {

            eventItem = new EventItem(getString(R.string.universaltext_schlaege));
            eventList.add(eventItem);

            // For example, with event_WithoutWC true but isStrokeWithoutWC false, the full-workout
            // stroke total stays in place.
            int event_StrokeDisplay = analyseData.getEvent_Stroke();
            if (event_WithoutWC) {
                if (analyseData.isStrokeWithoutWC()) {
                    event_StrokeDisplay = analyseData.getEvent_StrokeWithoutWC();
                }
            }

            eventItem = new EventItem(getString(R.string.event_activity_eventtext_gesamt), String.valueOf(event_StrokeDisplay), getString(R.string.universaltext_schlaege));
            eventList.add(eventItem);

            // A sub-header built with the five-argument constructor and no callback, so it cannot
            // be tapped to edit.
            eventItem = new EventItem(getString(R.string.eventlist_fragment_eventtext_stroke_pro_minute), true, false, false, null);
            eventList.add(eventItem);

            int event_AvgSpmDisplay = analyseData.getEvent_AvgSpm();
            if (event_WithoutWC) {
                if (analyseData.isStrokeWithoutWC()) {
                    event_AvgSpmDisplay = analyseData.getEvent_AvgSpmWithoutWC();
                }
            }
            eventItem = new EventItem(getString(R.string.eventlist_fragment_durchschnitt_gesamtes_workout), String.valueOf(event_AvgSpmDisplay), getString(R.string.universaltext_spm));
            eventList.add(eventItem);

            eventItem = new EventItem();
            eventList.add(eventItem);
        }

        if (analyseData.isSpeed()) {

            eventItem = new EventItem(getString(R.string.universaltext_geschwindigkeit));
            eventList.add(eventItem);

            // If the hometrainer has avgTime500, speeds are shown as minutes and seconds per the
            // avgtime500 unit. Otherwise they are formatted by MyValueFormatter_Decimal_1Komma
            // with the km/h unit.
            if (analyseData.getEvent_hometrainer().hasAvgTime500()) {

                // Minimum, average and maximum each check isSpeedWithoutWC separately, but the
                // same flag decides all three, so they always switch together.
                float event_MinSpeedDisplay = analyseData.getEvent_MinSpeed();
                if (event_WithoutWC) {
                    if (analyseData.isSpeedWithoutWC()) {
                        event_MinSpeedDisplay = analyseData.getEvent_MinSpeedWithoutWC();
                    }
                }
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_minimum), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(event_MinSpeedDisplay), getString(R.string.universaltext_avgtime500));
                eventList.add(eventItem);

                float event_AvgSpeedDisplay = analyseData.getEvent_AvgSpeed();
                if (event_WithoutWC) {
                    if (analyseData.isSpeedWithoutWC()) {
                        event_AvgSpeedDisplay = analyseData.getEvent_AvgSpeedWithoutWC();
                    }
                }
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_durchschnitt), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(event_AvgSpeedDisplay), getString(R.string.universaltext_avgtime500));
                eventList.add(eventItem);

                float event_MaxSpeedDisplay = analyseData.getEvent_MaxSpeed();
                if (event_WithoutWC) {
                    if (analyseData.isSpeedWithoutWC()) {
                        event_MaxSpeedDisplay = analyseData.getEvent_MaxSpeedWithoutWC();
                    }
                }
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_maximum), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(event_MaxSpeedDisplay), getString(R.string.universaltext_avgtime500));
                eventList.add(eventItem);

            } else {

                // Same selection of minimum, average and maximum as in the avgTime500 branch. Only
                // the formatter and the unit differ.
                float event_MinSpeedDisplay = analyseData.getEvent_MinSpeed();
                if (event_WithoutWC) {
                    if (analyseData.isSpeedWithoutWC()) {
                        event_MinSpeedDisplay = analyseData.getEvent_MinSpeedWithoutWC();
                    }
                }
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_minimum), new MyValueFormatter_Decimal_1Komma().getFormattedValue(event_MinSpeedDisplay), getString(R.string.universaltext_kmh));
                eventList.add(eventItem);

                float event_AvgSpeedDisplay = analyseData.getEvent_AvgSpeed();
                if (event_WithoutWC) {
                    if (analyseData.isSpeedWithoutWC()) {
                        event_AvgSpeedDisplay = analyseData.getEvent_AvgSpeedWithoutWC();
                    }
                }
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_durchschnitt), new MyValueFormatter_Decimal_1Komma().getFormattedValue(event_AvgSpeedDisplay), getString(R.string.universaltext_kmh));
                eventList.add(eventItem);

                float event_MaxSpeedDisplay = analyseData.getEvent_MaxSpeed();
                if (event_WithoutWC) {
                    if (analyseData.isSpeedWithoutWC()) {
                        event_MaxSpeedDisplay = analyseData.getEvent_MaxSpeedWithoutWC();
                    }
                }
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_maximum), new MyValueFormatter_Decimal_1Komma().getFormattedValue(event_MaxSpeedDisplay), getString(R.string.universaltext_kmh));
                eventList.add(eventItem);
            }
            eventItem = new EventItem();
            eventList.add(eventItem);
        }

        if (analyseData.isSteps()) {

            // Hula hoop trainers reuse the stroke figures as a revolution counter. The WithoutWC
            // choice follows isStepsWithoutWC here, not isStrokeWithoutWC.
            if (analyseData.getEvent_hometrainer().isHulaHoop()) {
                eventItem = new EventItem(getString(R.string.universaltext_counter));
                eventList.add(eventItem);

                int event_StrokeDisplay = analyseData.getEvent_Stroke();
                if (event_WithoutWC) {
                    if (analyseData.isStepsWithoutWC()) {
                        event_StrokeDisplay = analyseData.getEvent_StrokeWithoutWC();
                    }
                }
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_gesamt), String.valueOf(event_StrokeDisplay), getString(R.string.universaltext_umdrehungen));
                eventList.add(eventItem);

                eventItem = new EventItem(getString(R.string.event_activity_hulaphase), true, false, false, null);
                eventList.add(eventItem);

                // The longest hula phase duration and count are always the full-workout values and
                // ignore event_WithoutWC.
                eventItem = new EventItem(getString(R.string.universaltext_dauer),
                        new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(analyseData.getEvent_MaxHulaTime()),
                        "");
                eventList.add(eventItem);

                eventItem = new EventItem(getString(R.string.universaltext_counter), String.valueOf(analyseData.getEvent_MaxHulaCount()), getString(R.string.universaltext_umdrehungen));
                eventList.add(eventItem);

                eventItem = new EventItem();
                eventList.add(eventItem);
            } else {
                eventItem = new EventItem(getString(R.string.universaltext_steps));
                eventList.add(eventItem);

                // Step totals come from the stroke getters. The average steps per minute has its
                // own getters below.
                int event_StrokeDisplay = analyseData.getEvent_Stroke();
                if (event_WithoutWC) {
                    if (analyseData.isStepsWithoutWC()) {
                        event_StrokeDisplay = analyseData.getEvent_StrokeWithoutWC();
                    }
                }
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_gesamt), String.valueOf(event_StrokeDisplay), getString(R.string.universaltext_steps));
                eventList.add(eventItem);

                eventItem = new EventItem(getString(R.string.eventlist_fragment_eventtext_steps_pro_minute), true, false, false, null);
                eventList.add(eventItem);

                int event_AvgStepsDisplay = analyseData.getEvent_AvgSteps();
                if (event_WithoutWC) {
                    if (analyseData.isStepsWithoutWC()) {
                        event_AvgStepsDisplay = analyseData.getEvent_AvgStepsWithoutWC();
                    }
                }

                eventItem = new EventItem(getString(R.string.eventlist_fragment_durchschnitt_gesamtes_workout), String.valueOf(event_AvgStepsDisplay), getString(R.string.universaltext_spm));
                eventList.add(eventItem);

                eventItem = new EventItem();
                eventList.add(eventItem);
            }
        }

        if (analyseData.isRpm()) {

            eventItem = new EventItem(getString(R.string.event_activity_eventtext_umdrehungen_min));
            eventList.add(eventItem);

            // RPM minimum, average and maximum switch to WithoutWC only when event_WithoutWC and
            // isRpmWithoutWC are both true.
            int event_MinRpmDisplay = analyseData.getEvent_MinRpm();
            if (event_WithoutWC) {
                if (analyseData.isRpmWithoutWC()) {
                    event_MinRpmDisplay = analyseData.getEvent_MinRpmWithoutWC();
                }
            }
            eventItem = new EventItem(getString(R.string.event_activity_eventtext_minimum), String.valueOf(event_MinRpmDisplay), getString(R.string.universaltext_rpm));
            eventList.add(eventItem);

            int event_AvgRpmDisplay = analyseData.getEvent_AvgRpm();
            if (event_WithoutWC) {
                if (analyseData.isRpmWithoutWC()) {
                    event_AvgRpmDisplay = analyseData.getEvent_AvgRpmWithoutWC();
                }
            }
            eventItem = new EventItem(getString(R.string.event_activity_eventtext_durchschnitt), String.valueOf(event_AvgRpmDisplay), getString(R.string.universaltext_rpm));
            eventList.add(eventItem);

            int event_MaxRpmDisplay = analyseData.getEvent_MaxRpm();
            if (event_WithoutWC) {
                if (analyseData.isRpmWithoutWC()) {
                    event_MaxRpmDisplay = analyseData.getEvent_MaxRpmWithoutWC();
                }
            }
            eventItem = new EventItem(getString(R.string.event_activity_eventtext_maximum), String.valueOf(event_MaxRpmDisplay), getString(R.string.universaltext_rpm));
            eventList.add(eventItem);

            eventItem = new EventItem();
            eventList.add(eventItem);
        }

        if (analyseData.isCalory()) {
            eventItem = new EventItem(getString(R.string.universaltext_kalorien));
            eventList.add(eventItem);

            // A single calories-used row, switched by isCaloryWithoutWC.
            int event_CaloryDisplay = analyseData.getEvent_Calory();
            if (event_WithoutWC) {
                if (analyseData.isCaloryWithoutWC()) {
                    event_CaloryDisplay = analyseData.getEvent_CaloryWithoutWC();
                }
            }
            eventItem = new EventItem(getString(R.string.event_activity_eventtext_verbraucht), String.valueOf(event_CaloryDisplay), getString(R.string.universaltext_kcal));
            eventList.add(eventItem);

            eventItem = new EventItem();
            eventList.add(eventItem);
        }

        if (analyseData.isWatt()) {

            eventItem = new EventItem(getString(R.string.event_activity_eventtext_leistung));
            eventList.add(eventItem);

            // Watt minimum, average and maximum follow the same pattern as RPM, using
            // isWattWithoutWC.
            int event_MinWattDisplay = analyseData.getEvent_MinWatt();
            if (event_WithoutWC) {
                if (analyseData.isWattWithoutWC()) {
                    event_MinWattDisplay = analyseData.getEvent_MinWattWithoutWC();
                }
            }
            eventItem = new EventItem(getString(R.string.event_activity_eventtext_minimum), String.valueOf(event_MinWattDisplay), getString(R.string.universaltext_watt));
            eventList.add(eventItem);

            int event_AvgWattDisplay = analyseData.getEvent_AvgWatt();
            if (event_WithoutWC) {
                if (analyseData.isWattWithoutWC()) {
                    event_AvgWattDisplay = analyseData.getEvent_AvgWattWithoutWC();
                }
            }
            eventItem = new EventItem(getString(R.string.event_activity_eventtext_durchschnitt), String.valueOf(event_AvgWattDisplay), getString(R.string.universaltext_watt));
            eventList.add(eventItem);

            int event_maxWattDisplay = analyseData.getEvent_MaxWatt();
            if (event_WithoutWC) {
                if (analyseData.isWattWithoutWC()) {
                    event_maxWattDisplay = analyseData.getEvent_MaxWattWithoutWC();
                }
            }

            eventItem = new EventItem(getString(R.string.event_activity_eventtext_maximum), String.valueOf(event_maxWattDisplay), getString(R.string.universaltext_watt));
            eventList.add(eventItem);

            eventItem = new EventItem();
            eventList.add(eventItem);
        }

        // Because && binds tighter than ||, this reads as (minimum > 0 and minimum != 240) or
        // average > 0 or maximum > 0. For example, minimum 240 with average and maximum 0 skips
        // the section, while minimum 240 with average 120 shows it. The test uses the full-workout
        // values even when WithoutWC figures will be displayed.
        if (analyseData.getEvent_MinHeartrate() > 0 && analyseData.getEvent_MinHeartrate() != 240 || analyseData.getEvent_AvgHeartrate() > 0 || analyseData.getEvent_MaxHeartrate() > 0) {

            eventItem = new EventItem(getString(R.string.universaltext_herzfrequenz));
            eventList.add(eventItem);

            // The target heart rate row appears only in Target_Heartrate mode.
            if (analyseData.getEvent_Mode() == SportTargetMode.Target_Heartrate) {
                eventItem = new EventItem(getString(R.string.event_activity_eventtext_ziel), String.valueOf(analyseData.getEvent_TargetHeartrate()), getString(R.string.universaltext_bpm));
                eventList.add(eventItem);
            }

            int event_MinHeartrateDisplay = analyseData.getEvent_MinHeartrate();
            int event_AvgHeartrateDisplay = analyseData.getEvent_AvgHeartrate();
            int event_MaxHeartrateDisplay = analyseData.getEvent_MaxHeartrate();
            // All three heart rate values switch together, and only when isHrcWithoutWC is true.
            if (event_WithoutWC) {
                if (analyseData.isHrcWithoutWC()) {
                    event_MinHeartrateDisplay = analyseData.getEvent_MinHeartrateWithoutWC();
                    event_AvgHeartrateDisplay = analyseData.getEvent_AvgHeartrateWithoutWC();
                    event_MaxHeartrateDisplay = analyseData.getEvent_MaxHeartrateWithoutWC();
                }
            }
            eventItem = new EventItem(getString(R.string.event_activity_eventtext_minimum), String.valueOf(event_MinHeartrateDisplay), getString(R.string.universaltext_bpm));
            eventList.add(eventItem);


            eventItem = new EventItem(getString(R.string.event_activity_eventtext_durchschnitt), String.valueOf(event_AvgHeartrateDisplay), getString(R.string.universaltext_bpm));
            eventList.add(eventItem);

            eventItem = new EventItem(getString(R.string.event_activity_eventtext_maximum), String.valueOf(event_MaxHeartrateDisplay), getString(R.string.universaltext_bpm));
            eventList.add(eventItem);

            eventItem = new EventItem();
            eventList.add(eventItem);

            // The recovery section is added only when its start value is positive. Its values have
            // no WithoutWC variants, and the fitness grade is formatted by
            // MyValueFormatter_Decimal_1Komma.
            if (analyseData.getEvent_hrcMessenStart() > 0) {

                eventItem = new EventItem(getString(R.string.event_activity_eventtext_erholung));
                eventList.add(eventItem);

                eventItem = new EventItem(getString(R.string.universaltext_start), String.valueOf(analyseData.getEvent_hrcMessenStart()), getString(R.string.universaltext_bpm));
                eventList.add(eventItem);

                eventItem = new EventItem(getString(R.string.event_activity_eventtext_ende_erholung), String.valueOf(analyseData.getEvent_hrcMessenEnde()), getString(R.string.universaltext_bpm));
                eventList.add(eventItem);

                eventItem = new EventItem(getString(R.string.event_activity_eventtext_reduktion), String.valueOf(analyseData.getEvent_hrcMessenReduktion()), getString(R.string.universaltext_bpm));
                eventList.add(eventItem);

                eventItem = new EventItem(getString(R.string.event_activity_eventtext_fitnessnote), new MyValueFormatter_Decimal_1Komma().getFormattedValue(analyseData.getEvent_hrcMessenFitnessNote()), "");
                eventList.add(eventItem);

                eventItem = new EventItem();
                eventList.add(eventItem);
            }
        }

        // The caller hands this list to EventAdapter.setData, replacing all previous rows.
        return eventList;
    }
}
