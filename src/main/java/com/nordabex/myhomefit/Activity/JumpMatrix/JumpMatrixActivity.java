/*
 * Shows a hometrainer's resistance levels as a scatter chart of watt against RPM. One data set
 * holds each level's fitted line, interpolated at every whole RPM from MIN_RPM to MAX_RPM. A
 * second data set holds the raw device readings above MIN_RPM. The step button starts a JumpMatrix
 * run, which reports back through the JumpMatrixInterface callbacks; on completion the active
 * hometrainer is saved and the chart is redrawn. The RPM and watt fields open number pickers, and
 * updateUI then looks up the level for that pair. updateUI is the single redraw path: it runs on
 * resume, after every picker result, after every switch toggle and after every run.
 */
package com.nordabex.myhomefit.Activity.JumpMatrix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Tools.DialogNumberPicker;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

public class JumpMatrixActivity extends BaseActivity implements View.OnClickListener, OnChartValueSelectedListener, JumpMatrixInterface {
    /**
     * Started for a result, so the caller can react under Constants.REQUESTCODE_JUMPMATRIX when
     * this screen closes.
     */
    public static void activityStart(Activity activity) {
        Intent intent = new Intent(activity, JumpMatrixActivity.class);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_JUMPMATRIX);
    }

    private ScatterChart jumpmatrix_chart;
    private AppCompatTextView jumpmatrix_rpm_value, jumpmatrix_watt_value, jumpmatrix_level_value, jumpmatrix_qualitaet_value;
    private SwitchCompat jumpmatrix_ftp_aktiv, jumpmatrix_watt_aktiv;

    private JumpMatrix jumpMatrix;
    /**
     * Starting values for the pickers; updateUI feeds them into the level lookup.
     */
    private int rpmValue = 50, wattValue = 100;
    /**
     * Not final because onFinished replaces it with the minimum RPM that JumpMatrix reports. It
     * sets the start of the interpolated range, the cutoff for plotted device points and the lower
     * bound of the RPM picker.
     */
    private int MIN_RPM = 20;
    private final int MAX_RPM = 110;
    /**
     * Bounds offered by the watt picker.
     */
    final int MIN_WATT = 1, MAX_WATT = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The debug panel is made visible only in a non-release dev build; otherwise it keeps the
        // visibility set in the layout.
        LinearLayout matrix_Debug = findViewById(R.id.matrix_debug);
        if (!Utils.isRelease() && Utils.isDev()) {
            matrix_Debug.setVisibility(View.VISIBLE);
        }

// Init On Click
        AppCompatButton jumpmatrix_step_1 = findViewById(R.id.jumpmatrix_step_1);
        jumpmatrix_step_1.setOnClickListener(this);

        jumpmatrix_chart = findViewById(R.id.jumpmatrix_chart);
        jumpmatrix_rpm_value = findViewById(R.id.jumpmatrix_rpm_value);
        jumpmatrix_rpm_value.setOnClickListener(this);
        jumpmatrix_watt_value = findViewById(R.id.jumpmatrix_watt_value);
        jumpmatrix_watt_value.setOnClickListener(this);
        jumpmatrix_level_value = findViewById(R.id.jumpmatrix_level_value);
        jumpmatrix_qualitaet_value = findViewById(R.id.jumpmatrix_qualitaet_value);
        jumpmatrix_ftp_aktiv = findViewById(R.id.jumpmatrix_ftp_aktiv);
        jumpmatrix_ftp_aktiv.setOnClickListener(this);
        jumpmatrix_watt_aktiv = findViewById(R.id.jumpmatrix_watt_aktiv);
        jumpmatrix_watt_aktiv.setOnClickListener(this);

// Init Diagramm
        jumpmatrix_chart.getDescription().setEnabled(false);
        jumpmatrix_chart.setDrawGridBackground(false);

        jumpmatrix_chart.setTouchEnabled(true);
        // With drag and zoom off, a tap is the only interaction, and it selects the nearest point
        // within 50 pixels.
        jumpmatrix_chart.setMaxHighlightDistance(50f);
        jumpmatrix_chart.setOnChartValueSelectedListener(this);
        jumpmatrix_chart.setDragEnabled(false);
        jumpmatrix_chart.setScaleEnabled(false);
        jumpmatrix_chart.setPinchZoom(false);


        YAxis leftAxis = jumpmatrix_chart.getAxisLeft();
        leftAxis.setTextColor(getResources().getColor(R.color.textColorPrimary_High));
        leftAxis.setTextSize(12f);
        leftAxis.setDrawTopYLabelEntry(true);
        leftAxis.setDrawAxisLine(true);

        XAxis xaxis = jumpmatrix_chart.getXAxis();
        xaxis.setTextColor(getResources().getColor(R.color.textColorPrimary_High));
        xaxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xaxis.setTextSize(12f);
        xaxis.setDrawAxisLine(true);

        Legend l = jumpmatrix_chart.getLegend();
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setTextSize(12f);
        l.setTextColor(getResources().getColor(R.color.textColorPrimary_Medium));


        // The activity is passed as the JumpMatrixInterface listener, so execute() reports to
        // onProgress, onFinished and onError below.
        jumpMatrix = new JumpMatrix(this, aktivHometrainer, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Selecting a point only logs it and changes no state.
        MyLog.info("Value: " + e.getY() + ", xIndex: " + e.getX() + ", DataSet index: " + h.getDataSetIndex());

    }

    @Override
    public void onNothingSelected() {
    }


    private void generateData() {
        // A tap while a run is still active is ignored, so execute() is never started twice at the
        // same time.
        if (jumpMatrix.isAktiv()) {
            return;
        }

        jumpMatrix.execute();
    }

    @Override
    public void onProgress(String msg) {
        showProgressBar(msg);
    }

    @Override
    public void onFinished(int min_RPM_from_Update_InterpolatedValue) {
        // The reported minimum becomes the start of the interpolated range for every later
        // updateUI call. The hometrainer is saved before the redraw.
        MIN_RPM = min_RPM_from_Update_InterpolatedValue;
        saveData();

        updateUI();
    }

    /**
     * Writes the active hometrainer back through the equipment database, persisting any flags
     * changed on it since the last save.
     */
    private void saveData() {
        MyLog.info("");
        Database_Allgemein_Equipment equipmentDB = new Database_Allgemein_Equipment(this);
        equipmentDB.updateData_HomeTrainer_in_Equipment(aktivHometrainer);
    }

    @Override
    public void onError() {
        updateUI();
    }

    private void updateUI() {
        MyLog.info("");

        jumpmatrix_rpm_value.setText(String.valueOf(rpmValue));
        jumpmatrix_watt_value.setText(String.valueOf(wattValue));

        ArrayList<JumpMatrixCalculated_ForLevel_X> jumpMatrixCalc = aktivHometrainer.getJumpMatrixCalculated_List_forLevel_x();

// Interpolated Data and Convert to DataSet Scatter
        ScatterDataSet set_Interpolate = null;
            // Entries from every level go into one data set, so all levels share a single color
            // and legend entry.
            if ((jumpMatrixCalc != null) && (!jumpMatrixCalc.isEmpty())) {
                ArrayList<Entry> scatterArray = new ArrayList<>();

                for (int i = 0; i < jumpMatrixCalc.size(); i++) {
                    JumpMatrixCalculated_ForLevel_X data = jumpMatrixCalc.get(i);
                    int values[] = null;
                    if (data != null) {
                        // With MIN_RPM 20 and MAX_RPM 110 this yields 91 values. Index j maps back
                        // to the RPM MIN_RPM + j, which the loop below uses as the x value.
                        values = data.getInterpolatedWattfromRPM(Math.round(MIN_RPM), MAX_RPM); // Werte über gesamt range Interpolieren (fehlende ergänzen)
                    }

                    if ((values != null) && (values.length > 0)) {
                        for (int j = 0; j < values.length; j++) {
                            scatterArray.add(new Entry(Math.round(MIN_RPM) + j, values[j]));
                        }
                    }
                }

                set_Interpolate = new ScatterDataSet(scatterArray, getString(R.string.jumpmatrix_interpolated));
                set_Interpolate.setScatterShape(ScatterChart.ScatterShape.SQUARE);
                // Color index 0 for the interpolated set and 1 for the device set keep the two
                // sets apart in the legend.
                int jumpmatrix_interpolated = 0;
                set_Interpolate.setColor(ColorTemplate.COLORFUL_COLORS[jumpmatrix_interpolated]);
                set_Interpolate.setScatterShapeSize(8f);
            }


            ScatterDataSet set_From_Device = null;
            if ((jumpMatrix.getMatrixValues_FromDevice() != null) && (!jumpMatrix.getMatrixValues_FromDevice().isEmpty())) {
                ArrayList<Entry> scatterArray = new ArrayList<>();
                for (JumpMatrixValue data : jumpMatrix.getMatrixValues_FromDevice()) {
                    // The comparison is strictly greater, so a reading exactly at MIN_RPM is left
                    // out along with all lower ones.
                    if (data.getRpm() > MIN_RPM) {
                        scatterArray.add(new Entry(data.getRpm(), data.getWatt()));
                    }
                }

                set_From_Device = new ScatterDataSet(scatterArray, getString(R.string.jumpmatrix_from_device));
                set_From_Device.setScatterShape(ScatterChart.ScatterShape.SQUARE);
                int jumpmatrix_from_device = 1;
                set_From_Device.setColor(ColorTemplate.COLORFUL_COLORS[jumpmatrix_from_device]);
                set_From_Device.setScatterShapeSize(8f);
            }

        // Either set may be missing. If both are missing, the chart receives data with no sets and
        // draws nothing.
        ArrayList<IScatterDataSet> dataSets = new ArrayList<>();
        if (set_Interpolate != null) { dataSets.add(set_Interpolate); }
        if (set_From_Device != null) { dataSets.add(set_From_Device); }

        ScatterData scatterData = new ScatterData(dataSets);

        jumpmatrix_chart.setData(scatterData);
        jumpmatrix_chart.invalidate();

// Update TextView
        int levelCalculated = JumpMatrix.getLevelFromInterpolatedWattRPM(wattValue, rpmValue, MIN_RPM, MAX_RPM, aktivHometrainer);
        String text = "";
        if (levelCalculated != -1) {
            text = String.valueOf(levelCalculated);
        } else {
            text = "Error";
        }
        jumpmatrix_level_value.setText(text);
        int qualitaetProzent = JumpMatrix.getQualitaetAnalyse(aktivHometrainer);
        // A quality of 0 is shown as "--" rather than as a number.
        if (qualitaetProzent != 0) {
            jumpmatrix_qualitaet_value.setText(String.valueOf(qualitaetProzent));
        } else {
            jumpmatrix_qualitaet_value.setText("--");
        }

        // With no fitted lines, or a quality under 30 percent, both switches are disabled and both
        // flags are forced off. These forced flags are only persisted by the next saveData call,
        // since updateUI does not save.
        if ((aktivHometrainer.getJumpMatrixCalculated_List_forLevel_x() == null) || (aktivHometrainer.getJumpMatrixCalculated_List_forLevel_x().isEmpty()) || (qualitaetProzent < 30)) {
            jumpmatrix_ftp_aktiv.setEnabled(false);
            aktivHometrainer.setJumpMatrix_FTP_Aktiv(false);
            jumpmatrix_watt_aktiv.setEnabled(false);
            aktivHometrainer.setJumpMatrix_Watt_Aktiv(false);
        } else {
            jumpmatrix_ftp_aktiv.setEnabled(true);
            jumpmatrix_watt_aktiv.setEnabled(true);
        }

        // The switches mirror the hometrainer flags after the forcing above, so a disabled switch
        // always shows as unchecked.
        jumpmatrix_ftp_aktiv.setChecked(aktivHometrainer.isJumpMatrix_FTP_Aktiv());
        jumpmatrix_watt_aktiv.setChecked(aktivHometrainer.isJumpMatrix_Watt_Aktiv());

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jumpmatrix_step_1: {
                MyLog.info("jumpmatrix_step_1");
                generateData();
                break;
            }

            case R.id.jumpmatrix_rpm_value: {
                Utils.clickAnimation(v);
                MyLog.info("jumpmatrix_rpm_value");
                // Cancel redraws as well, so the fields return to the stored values whatever the
                // dialog displayed.
                DialogNumberPicker dialog = new DialogNumberPicker(this, false, new DialogNumberPicker.CallbackDialog() {
                    @Override
                    public void callback_Ok(int i) {
                        MyLog.info("matrix_rpm_value");
                        rpmValue = i;
                        updateUI();
                    }

                    @Override
                    public void callback_Cancel() {
                        updateUI();
                    }
                });

                dialog.setTitle(getString(R.string.universaltext_umdrehungen));
                dialog.setEinheit(getString(R.string.universaltext_rpm));
                // MIN_RPM is read at the moment the dialog opens, so the lower bound follows the
                // latest finished run.
                dialog.setMinMaxMessage(MIN_RPM, MAX_RPM);
                dialog.show(rpmValue);
                break;
            }

            case R.id.jumpmatrix_watt_value: {
                Utils.clickAnimation(v);
                MyLog.info("jumpmatrix_watt_value");
                DialogNumberPicker dialog = new DialogNumberPicker(this, false, new DialogNumberPicker.CallbackDialog() {
                    @Override
                    public void callback_Ok(int i) {
                        MyLog.info("matrix_watt_value");
                        wattValue = i;
                        updateUI();
                    }

                    @Override
                    public void callback_Cancel() {
                        updateUI();
                    }
                });

                dialog.setTitle(getString(R.string.universaltext_watt));
                dialog.setEinheit(getString(R.string.universaltext_w));
                dialog.setMinMaxMessage(MIN_WATT, MAX_WATT);
                dialog.show(wattValue);
                break;
            }

            case R.id.jumpmatrix_ftp_aktiv: {
                MyLog.info("jumpmatrix_ftp_aktiv");
                // The stored flag is flipped rather than read from the switch; the save and redraw
                // then bring the switch back in line with the flag.
                aktivHometrainer.setJumpMatrix_FTP_Aktiv(!aktivHometrainer.isJumpMatrix_FTP_Aktiv());
                saveData();
                updateUI();
                break;
            }

            case R.id.jumpmatrix_watt_aktiv: {
                MyLog.info("jumpmatrix_watt_aktiv");
                aktivHometrainer.setJumpMatrix_Watt_Aktiv(!aktivHometrainer.isJumpMatrix_Watt_Aktiv());
                saveData();
                updateUI();
                break;
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_hometrainerselection, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Closes any open menu each time it is prepared, while still reporting the menu as shown.
        menu.close();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_myhomefit_website_main:
                // The website menu item opens this screen's help page through the BaseActivity
                // helper.
                openWebURL_MyHomeFIT("https://fitness-app.example/sprung_matrix/");
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

///////////////////////////////////////////////////////////////////////////////////
/// Override Super
///////////////////////////////////////////////////////////////////////////////////

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jumpmatrix;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.jumpmatrix_activity_title;
    }

    @Override
    protected int getMyAdViewId() {
        // Both ad view ids are 0, and the ad and permission callbacks below are left empty on this
        // screen.
        return 0;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected void onMyAdLoaded() {

    }

    @Override
    protected void onMyAdClosed() {

    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError i) {

    }

    @Override
    protected void onPermissionBLEFinished(boolean result) {

    }

    @Override
    protected void onPermissionOverlayFinished() {

    }

    @Override
    protected void onPermissionFileFinished(boolean result) {

    }

}
