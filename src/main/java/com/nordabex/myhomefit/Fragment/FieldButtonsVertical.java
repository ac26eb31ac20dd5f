/*
 * A fragment that shows a bar and a value label with plus and minus buttons, either for resistance
 * level (type 0) or for incline (type 1). A button press does not change the display. It only
 * posts an increment or decrement event on the EventBus. The display changes when an MSG_SPORTDATA
 * event brings new sport data, and update then derives the value, its limits and which buttons are
 * enabled from the user's home trainer. The fragment receives events only between onResume and
 * onPause.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.ProgressBar.NordabexBar;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FieldButtonsVertical extends Fragment implements View.OnClickListener {

    /**
     * Saved-state key for the user; it is separate from the "user" argument key used by
     * newInstance.
     */
    private static final String KEY_USER = "KEY_USER";
    private User user;
    private Context context;

    private SportData sportData;

    private NordabexBar button_bar;
    private AppCompatTextView txtLevel;
    /**
     * 1 selects incline. For clicks, any other value is treated as level, and update's default
     * case shows 0 on a scale of 1.
     */
    private int type;                                                                            // Bei Type == 1 handelt es sich um Steigung

    private ConstraintLayout fieldButtons;
    private ConstraintLayout btnLevelPlus;
    private ConstraintLayout btnLevelMinus;

    /**
     * The user goes into the arguments as a Serializable, so User must be serializable for the
     * arguments to be saved and restored.
     */
    public static FieldButtonsVertical newInstance(User user, int type) {
        FieldButtonsVertical fragment = new FieldButtonsVertical();

        Bundle args = new Bundle();
        args.putSerializable("user", user);
        args.putInt("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the fragment is recreated, the user comes from the saved state under KEY_USER, and
        // the type is read from the arguments again because it is never saved.
        if (savedInstanceState != null) {
            user = (User) savedInstanceState.getSerializable(KEY_USER);
            if (getArguments() != null)
                this.type = getArguments().getInt("type");
        } else {
            if (getArguments() != null) {
                this.user = (User) getArguments().getSerializable("user");
                this.type = getArguments().getInt("type");
            }
        }

        // Every view is looked up here; update checks these references before use because it can
        // run before they exist.
        View view = inflater.inflate(R.layout.fragment_field_buttons,container,false);

        fieldButtons = (ConstraintLayout) view.findViewById(R.id.fieldButtons);
        button_bar = (NordabexBar)  view.findViewById(R.id.button_bar);

        txtLevel = (AppCompatTextView) view.findViewById(R.id.txtLevel);

        btnLevelPlus = (ConstraintLayout) view.findViewById(R.id.buttons_Plus);
        btnLevelPlus.setOnClickListener(this);

        btnLevelMinus = (ConstraintLayout) view.findViewById(R.id.buttons_Minus);
        btnLevelMinus.setOnClickListener(this);


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context ;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Registration is paired with unregistering in onPause; EventBus throws if the same subscriber
     * registers twice.
     */
    @Override
    public void onResume() {
        super.onResume();

        // EventBus =========================================
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_USER, user);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // EventBus =========================================
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // EventBus =========================================================================
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event eventBus_event)
    {
        // Every event ends in update, not only MSG_SPORTDATA; a null sportData keeps the previous
        // data.
        switch (eventBus_event.index)
        {
            case MSG_SPORTDATA:
                if (eventBus_event.sportData == null)
                    MyLog.info("event.sportData == null");
                else
                    this.sportData = eventBus_event.sportData;
                break;

            default:
                break;
        }
        update();
    }

    /**
     * Incline mode posts incline events and every other type posts level events, each with the
     * value 1; the view itself is left unchanged.
     */
    @Override
    public void onClick(View view) {
        if (type == 1)
            switch (view.getId()) {
                case R.id.buttons_Minus:
                    MyLog.info("SpeedDown");

                    // Send notification =================================
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_INCLINE_DEC, 1));
                    break;

                case R.id.buttons_Plus:
                    MyLog.info("SpeedUp");

                    // Send notification =================================
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_INCLINE_INC, 1));
                    break;
            }
        else
            switch (view.getId()) {
                case R.id.buttons_Minus:
                    MyLog.info("LevelDown");

                    // Send notification =================================
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_LEVEL_DEC, 1));
                    break;

                case R.id.buttons_Plus:
                    MyLog.info("LevelUp");

                    // Send notification =================================
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_LEVEL_INC, 1));
                    break;
            }

    }

    /**
     * Recomputes the whole display from sportData, user and the home trainer; any exception is
     * only logged, which can leave the views partly updated.
     */
    public void update() {
        try {

            // Without data, a user or a trainer, the bar shows a placeholder of 1 out of 30 and
            // both buttons are disabled. The null-view check makes this a no-op before
            // onCreateView.
            if (sportData == null || user == null || user.getHomeTrainer() == null) {
                if (button_bar == null
                        || txtLevel == null
                        || btnLevelMinus == null
                        || btnLevelPlus == null)
                    return;

                button_bar.setMax(30);
                button_bar.setProgress(1);
                txtLevel.setText(getString(R.string.universaltext_1));
                btnLevelPlus.setEnabled(false);
                btnLevelMinus.setEnabled(false);
                return;
            }

            int max = 30;
            int level = 1;
            float devide = 1;

            // Both buttons are enabled first; the clamping below may disable one of them again.
            btnLevelPlus.setEnabled(true);
            btnLevelMinus.setEnabled(true);

            // Trainer types that offer no adjustment hide the whole panel. Treadmills in level
            // mode store tenths, so devide becomes 10 and a level of 85 is shown as "8.5".
            switch (user.getHomeTrainer().getType()) {
                case Undefined:
                case RowingMachine_FitnessDaten:
                case Bike_FitnessDaten:
                case CrossTrainer_FitnessDaten:
                case SpeedBike_iConsole_2:
                    fieldButtons.setVisibility(View.GONE);
                    return;

                case Laufband_FitShow:
                case Laufband_eHealth:
                case Laufband_SmartTreadmill:
                    if (type == 0) {
                        devide = 10;
                    }
            }

            // A machine that reports a maximum of 0 for the current mode hides the panel.
            // Otherwise the panel is shown again, which restores it after an earlier hide.
            if (type == 1 && user.getHomeTrainer().getMaxIncline() == 0) {
                // Kein Inlinelevel setzen, da Maschine keine Steigung ermöglicht
                fieldButtons.setVisibility(View.GONE);
                return;
            } else if (type == 0 && user.getHomeTrainer().getMaxLevel() == 0) {
                fieldButtons.setVisibility(View.GONE);
                return;
            }
            else
                fieldButtons.setVisibility(View.VISIBLE);


            switch (type) {
                case 0:
                    // While a session is active (getAktiv() == 1) the live value is shown.
                    // Otherwise the program's table is read at programPos - 1 because positions
                    // start at 1, and a table of length 1 or less leaves level at 1.
                    if (sportData.getAktiv() == 1)
                        level = sportData.getLevel();
                    else {
                        if (sportData.getSportTarget() != null
                                && sportData.getSportTarget().getProgram() != null
                                && sportData.getSportTarget().getProgram().getProgramDataLevel().length > 1)
                            level = sportData.getSportTarget().getProgram().getProgramDataLevel()[sportData.getProgramPos() - 1];
                    }

                    // The level is clamped to the trainer's range, and reaching an end disables
                    // that button; for example, with a maximum of 16 a level of 16 disables plus.
                    max = user.getHomeTrainer().getMaxLevel();
                    if (level >= user.getHomeTrainer().getMaxLevel()) {
                        level = user.getHomeTrainer().getMaxLevel();
                        btnLevelPlus.setEnabled(false);
                    }
                    if (level <= user.getHomeTrainer().getMinLevel()) {
                        level = user.getHomeTrainer().getMinLevel();
                        btnLevelMinus.setEnabled(false);
                    }
                    break;

                case 1:
                    if (sportData.getAktiv() == 1)
                        level = sportData.getIncline();
                    else {
                        // Without program incline data the preview incline is 0.
                        if (sportData.getSportTarget() != null
                                && sportData.getSportTarget().getProgram() != null
                                && sportData.getSportTarget().getProgram().getProgramDataIncline().length > 1)
                            level = sportData.getSportTarget().getProgram().getProgramDataIncline()[sportData.getProgramPos() - 1];
                        else
                            level = 0;
                    }

                    max = user.getHomeTrainer().getMaxIncline();
                    // These comparisons are strict, so an incline exactly at its maximum or
                    // minimum keeps both buttons enabled.
                    if (level > user.getHomeTrainer().getMaxIncline()) {
                        level = user.getHomeTrainer().getMaxIncline();
                        btnLevelPlus.setEnabled(false);
                    }
                    if (level < user.getHomeTrainer().getMinIncline()) {
                        level = user.getHomeTrainer().getMinIncline();
                        btnLevelMinus.setEnabled(false);
                    }
                    break;

                default:
                    level = 0;
                    max = 1;
                    break;
            }

            // With devide 10, integer division and remainder split the value into the whole part
            // and one decimal digit; 85 becomes 8 and 5, shown as "8.5".
            if (devide == 1) txtLevel.setText(String.valueOf(level));
            else txtLevel.setText((level / (int)devide) + "." + (level % (int)devide));

            button_bar.setMax(max);
            button_bar.setProgress(level);
        }catch (Exception ex) {
            MyLog.warn(ex.getMessage());
        }
    }

}
