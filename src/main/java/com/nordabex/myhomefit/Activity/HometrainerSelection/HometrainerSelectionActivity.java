package com.nordabex.myhomefit.Activity.HometrainerSelection;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.DeviceList.DeviceListActivity;
import com.nordabex.myhomefit.Activity.Tools.RecyclerTouchListener;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.DeviceTyp;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;

/**
 * Lists the trainer models of the catalog (fixed database). A picked model is added to the
 * user's equipment and made the active trainer. A simulator needs no device; every other model
 * first gets its Bluetooth device from the device scan (request 101). Returns RESULT_OK when a
 * trainer was added.
 */
public class HometrainerSelectionActivity extends BaseActivity {

    private static final String KEY_HOMETRAINER = "KEY_HOMETRAINER";
    // The service only needs a non-empty address to start a simulator
    private static final String SIMULATOR_ADDRESS = "00:00:00:00:00:00";

    private Cursor cursor;
    private Database_Fixed database_fixed;
    private Hometrainer mHometrainer; // picked model waiting for its device

    public static void activityStart(Activity activity) {
        Intent intent = new Intent(activity, HometrainerSelectionActivity.class);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_HOMETRAINERSELECTION_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mHometrainer = (Hometrainer) savedInstanceState.getSerializable(KEY_HOMETRAINER);
        }

        if (user == null) {
            MyLog.error("Kein User ausgewaehlt");
            showToast(R.string.universaltext_error_ups);
            finish();
            return;
        }

        // All device types plus the universal entries
        StringBuilder deviceTypes = new StringBuilder();
        for (DeviceTyp typ : DeviceTyp.values()) {
            if (deviceTypes.length() > 0) deviceTypes.append(",");
            deviceTypes.append("'").append(typ.getDeviceString()).append("'");
        }
        database_fixed = new Database_Fixed(this);
        cursor = database_fixed.getFilteredData_HomeTrainer(deviceTypes.toString(), "", 1);

        RecyclerView list = findViewById(R.id.hometrainerselection_list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(new HometrainerSelectionCursorAdapter(this, cursor));
        list.addOnItemTouchListener(new RecyclerTouchListener(this, list, new RecyclerTouchListener.OnTouchActionListener() {
            @Override
            public void onClick(View view, int position) {
                if (position >= 0 && cursor.moveToPosition(position)) {
                    selectHometrainer(HometrainerSelectionListItem.fromCursor(cursor).getID());
                }
            }

            @Override
            public void onLongPress(View view, int position) {
            }

            @Override
            public void onLeftSwipe(View view, int position) {
            }

            @Override
            public void onRightSwipe(View view, int position) {
            }
        }));
    }

    private void selectHometrainer(int hometrainer_id) {
        MyLog.info("Hometrainer ID: " + hometrainer_id);

        mHometrainer = new Database_Fixed(this).getData_HomeTrainer_for_ID(hometrainer_id);
        if (mHometrainer == null) {
            showToast(R.string.universaltext_error_ups);
            return;
        }
        mHometrainer.setEquipment_Type(EquipmentType.Hometrainer);

        if (mHometrainer.isSimulator()) {
            mHometrainer.setBluetoothInfo(new BluetoothInfo(mHometrainer.getBezeichnung(), SIMULATOR_ADDRESS, 0, 0, null));
            addHometrainer();
        } else {
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.putExtra("intent_hometrainer_typ", mHometrainer.getProtokoll_Typ().id());
            intent.putExtra("intent_hometrainer_universal", mHometrainer.isUniversal());
            intent.putExtra("intent_hometrainer_search_bonded", mHometrainer.isHomtrainer_search_bonded());
            startActivityForResult(intent, Constants.REQUESTCODE_DEVICELISTACTIVITY);
        }
    }

    /**
     * Stores the picked model as the user's new equipment and makes it the active trainer.
     */
    private void addHometrainer() {
        Database_Allgemein_Equipment database_allgemein_equipment = new Database_Allgemein_Equipment(this);
        long uid = database_allgemein_equipment.insertData_HomeTrainer_in_Equipment(user.getUid(), mHometrainer);
        if (uid <= 0 || !database_allgemein_equipment.setEquipment_Aktiv(user.getUid(), uid, EquipmentType.Hometrainer)) {
            showToast(R.string.equipmentselection_activity_error_equipment_update);
            return;
        }
        MyLog.info("Neuer Hometrainer mit UID: " + uid);

        setResult(RESULT_OK, new Intent().putExtra("intent_equipment_hometrainer_uid", uid));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.REQUESTCODE_DEVICELISTACTIVITY && resultCode == RESULT_OK && mHometrainer != null
                && data != null && data.hasExtra("intent_bluetoothinfo_info")) {
            mHometrainer.setBluetoothInfo((BluetoothInfo) data.getSerializableExtra("intent_bluetoothinfo_info"));
            addHometrainer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_HOMETRAINER, mHometrainer);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) cursor.close();
        if (database_fixed != null) database_fixed.closeDatabase();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hometrainerselection;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.hometrainerselection_activity_title;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected void onPermissionBLEFinished(boolean ok) {
    }

    @Override
    protected void onPermissionFileFinished(boolean ok) {
    }

    @Override
    protected void onPermissionOverlayFinished() {
    }

    @Override
    protected void onMyAdLoaded() {
    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError err) {
    }

    @Override
    protected void onMyAdClosed() {
    }
}
