/*
 * Abstract base for the app's screens that does the shared setup in onCreate: it loads the active
 * user, hometrainer and target, builds the billing view model, inflates the subclass layout and
 * toolbar, and tracks network state. It also prepares a progress HUD, the Bluetooth adapter and
 * analytics consent, then reads a stored purchase flag to decide whether to load banner and
 * interstitial ads or remove the ad view. Subclasses supply layout and view ids through abstract
 * getters and receive results through abstract callbacks for permission and ad events. Each
 * permission flow sets askForPermissionAktiv while it waits and usually clears it before calling
 * the matching callback. The purchase flag is read at creation and rewritten from the premium
 * LiveData in onStart, so a change affects ad loading only on the next creation, apart from the
 * immediate hideAds for premium.
 */
package com.nordabex.myhomefit.Activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.nordabex.myhomefit.Activity.Tools.NetworkStateManager;
import com.nordabex.myhomefit.Billing.AppViewModel;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.permissionx.guolindev.PermissionX;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/*Hier werden Allgemeine ZugriffsFunktionen abgearbeitet 
 *    Permissions -> Anfrage / Cancel
 *    Billing
 *    Werbeeinblendung
 *    firebaseAnalytic
 */
public abstract class BaseActivity extends AppCompatActivity {
	
	/**
	 * Set by setupToolbar only when the layout contains R.id.my_toolbar; otherwise it stays null
	 * and getToolbar returns null.
	 */
	protected Toolbar toolbar;
    /*Variablen*/
    protected User user;

    /**
     * Filled from the AktivSettings singleton in getGlobalData and cleared in onDestroy, like the
     * user and target fields.
     */
    protected Hometrainer aktivHometrainer;
    protected SportTarget zielSportTarget;
    /**
     * Default shared preferences, assigned in onCreate before the purchase flag is read. They hold
     * pref_key_remove_ads, pref_key_privacy_accept and pref_key_dont_want_background_permission.
     */
    protected SharedPreferences sharedPref;
	/**
	 * Starts as NONE; no method in this class changes it.
	 */
	protected StateDevice mConnectionStateDevice = StateDevice.NONE;
    /**
     * Built once in onCreate and reused by showProgressBar and dismissProgressBar, which only
     * change its label and visibility.
     */
    private  com.kaopiz.kprogresshud.KProgressHUD myProgressDialog;
	
	
	/*Permission*/
    private static final int DRAW_OVER_OTHER_APP_PERMISSION=123;
	/**
	 * Each flag is set false when its request starts and true on success; subclasses read them
	 * inside the matching onPermission…Finished callback.
	 */
	protected boolean permissionBLEOK;
	protected boolean permissionFileOK;
	protected boolean permissionOverlayOK;
	/**
	 * Becomes true when the overlay request is refused or throws. It is reset to false only when
	 * overlays are already allowed or not needed.
	 */
	protected boolean permissionOverlayCancel;
	protected boolean permissionBLE11OK;
	protected boolean permission11OK;
	
	/*Bluetooth Variablen*/
	protected BluetoothAdapter mBluetoothAdapter;
	
	/*Billing*/
	protected AppViewModel appViewModel;
	
	/*Werbung*/
	private AdView mAdView;
    /**
     * The loaded interstitial. While it is non-null, interstitialAdLoad returns without requesting
     * another, so at most one is held. It is cleared on load failure, on dismiss, on failure to
     * show and in onDestroy.
     */
    protected InterstitialAd mInterstitialAd;
	/**
	 * Survives recreation through the saved-instance bundle; a restored true makes onCreate skip
	 * both ad loads. Every ad callback here sets it false, and no method in this class sets it
	 * true.
	 */
	protected boolean ads_aktiv=false;
	/**
	 * Bundle key used by onSaveInstanceState and onCreate to carry ads_aktiv across recreation.
	 */
	private static final String KEY_ADS_AKTIV="KEY_ADS_AKTIV";
	
	/*Firebase*/
	protected FirebaseAnalytics mFirebaseAnalytics;
	
	/*Netzwerk*/
	protected boolean isNetworkConnected;
	
	/**
	 * True while a permission flow waits for the user. The ask methods clear it before reporting a
	 * result, but some dialog paths leave it set, and onCreate resets it to false.
	 */
	protected boolean askForPermissionAktiv=false;
	/**
	 * True only between onResume and onPause; showProgressBar uses it so the HUD is never shown
	 * while the screen is not in the foreground.
	 */
	private boolean visible;

	
	/*Abstrakte Methoden*/
	/*Muss in der Activity überschrieben werden*/
	protected abstract int getLayoutId();
	
	/**
	 * String resource for the title; 0 means no title is set on the activity, and the toolbar
	 * falls back to app_name.
	 */
	protected abstract int getToolbarTitleId();
	/**
	 * A value of 0 tells hideAds that the layout has no ad container, so it returns without
	 * touching any view.
	 */
	protected abstract int getMyAdViewContainerId();
	/**
	 * A value of 0 disables all ad setup in onCreate, so onCreate takes the hideAds branch.
	 */
	protected abstract int getMyAdViewId();
	/**
	 * Called with the final outcome of askForBLEPermission, askBackgroundPermission and the
	 * background-location dialogs.
	 */
	protected abstract void onPermissionBLEFinished(boolean ok);
	protected abstract void onPermissionFileFinished(boolean ok);
	/**
	 * Invoked after an interstitial finished loading and its full-screen callbacks were attached.
	 */
	protected abstract void onMyAdLoaded();
    protected abstract void onMyAdFailedToLoad(LoadAdError err);
    /**
     * Invoked when an interstitial is dismissed or fails to show, after mInterstitialAd was
     * cleared.
     */
    protected abstract void onMyAdClosed();
	/**
	 * Called at the end of every overlay path; the subclass reads permissionOverlayOK and
	 * permissionOverlayCancel to tell the outcomes apart.
	 */
	protected abstract void onPermissionOverlayFinished();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. getGlobalData runs first, sharedPref must exist before the purchase
		// flag is read, and setContentView must come before setupToolbar and the ad-view lookup.
		// mFirebaseAnalytics must be created before the consent switch and the show_ads/hide_ads
		// events.
		super.onCreate(savedInstanceState);
		MyLog.info("");

		/*GLOBAL_DATA*/
		getGlobalData();
		/*ADS*/
		if (savedInstanceState != null) {//Wenn nur Ändrung der ActivityAktion
			// Restores ads_aktiv after a configuration change, so a restored true prevents
			// reloading the banner and the interstitial below.
			ads_aktiv=savedInstanceState.getBoolean(KEY_ADS_AKTIV);
		}
	    /*Billing*/
		AppViewModel.AppViewModelFactory factory=new AppViewModel.AppViewModelFactory(
			((MyHomeFIT) this.getApplication()).appContainer.myHomeFITRepository);
		// Scoped to this activity; the factory passes the repository from the application's
		// container, and onStart observes its isPremium LiveData.
		appViewModel = new ViewModelProvider(this,factory).get(AppViewModel.class);


	    /*SharedPref Standard*/
	    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// Sets the activity title only for a non-zero id; setupToolbar later applies the same id,
		// or app_name, to the toolbar.
		if (getToolbarTitleId() !=0)//todo necessary?
			this.setTitle(getToolbarTitleId());
		
		/*Create Layout*/
		try {
			// If inflating the layout throws, a toast is shown and finish() is called. finish()
			// only schedules closing, so the rest of onCreate still runs.
			setContentView(getLayoutId());
		}catch (Exception ex){
			MyLog.error(ex.getMessage());
			showToast(R.string.universaltext_error_ups);
			finish();
		}
		// Must follow setContentView, because it looks up R.id.my_toolbar in the inflated layout.
		setupToolbar();

		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lifecycle-bound observation that keeps isNetworkConnected current; below Lollipop
			// the field keeps its default false.
			NetworkStateManager.getInstance().getNetworkConnectivityStatus().observe(this, activeNetworkStateObserver);
		}

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		/*KPROGRESSDialog*/
		myProgressDialog = KProgressHUD.create(this)
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setCancellable(true)
				.setAnimationSpeed(1)
				.setDimAmount(0.5f);



		/*Bluetooth*/
		if (!MyHomeFIT.isEmulator()) {
			// A missing BLE feature is only logged; the adapter is still fetched below.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				MyLog.error("FEATURE_BLUETOOTH_LE not Supported");
			}

			// On an emulator this block is skipped, so mBluetoothAdapter stays null there.
			BluetoothManager mBluetoothManager =
					(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
		else{
			MyLog.error("Emulator !!!");
		}
		
	    /* Firebase Analytic an/abschalten*/
		if (sharedPref.getBoolean("pref_key_privacy_accept",false)){
			MyLog.info("firebaseAnalytic_aktivate");
			firebaseAnalytic_aktivate();
		}
		else {
			MyLog.info("firebaseAnalytic_deaktivate");
			firebaseAnalytic_deaktivate();
		}
	    

	    /*******BILLING setup**************/
	    /*Abfrage von PurchaseValueFromPref */
	    boolean missedPurchase=getPurchaseValueFromPref();

	    
	    /*ADD */
	    if (MyHomeFIT.DEBUG_SHOW_ADS)
	    	MyLog.info("Billing: DEBUG_SHOW_ADS");

        // Ads run when the subclass provides an ad view id and either DEBUG_SHOW_ADS forces them
        // or missedPurchase is false. For example, with a non-zero id, DEBUG_SHOW_ADS off and a
        // stored remove-ads flag of true, the else branch runs and hideAds removes the banner.
        if ((getMyAdViewId()!=0)&&(MyHomeFIT.DEBUG_SHOW_ADS||!missedPurchase)) {
			MyLog.debug("Billing: Premium show Ads");
			// The completion listener is empty; the ad loads below are issued without waiting for
			// initialization.
			MobileAds.initialize(this, initializationStatus -> {
			});

			/*Werbung anzeigen*/
			AdRequest adRequest = new AdRequest.Builder().build();

			// Looks up the fixed id R.id.adView rather than getMyAdViewId, so each layout with ads
			// must use that id for its banner.
			mAdView = findViewById(R.id.adView);
			// When ads_aktiv was restored as true, neither the interstitial nor the banner is
			// requested again.
			if (!ads_aktiv)
			{
				/*Werbung Interstitial laden*/
				interstitialAdLoad();
				//Banner
				mAdView.loadAd(adRequest);
			}


			mFirebaseAnalytics.logEvent("show_ads", new Bundle());
        }  
        else {
            //No Ads
            hideAds();
			mFirebaseAnalytics.logEvent("hide_ads", new Bundle());
        }
		
		// Each new activity instance starts with no permission flow pending.
		askForPermissionAktiv=false;
	}
	
	
	/* Werbung Interstitial nachladen*/
    private void interstitialAdLoad() {
    	MyLog.info("");
    	// Guard that keeps a single interstitial; callers must clear mInterstitialAd first to get
    	// a fresh one.
    	if (mInterstitialAd!=null)
    		return;
    	
        MyLog.info("New interstitialAdLoad");
        AdRequest adRequest = new AdRequest.Builder().build();
        //new Ads
        InterstitialAd.load(
                this,
                this.getString(R.string.ad_programlistactivity_id),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The ad is stored before interstitialLoaded runs, because that method
                        // attaches its callbacks to mInterstitialAd.
                        mInterstitialAd = interstitialAd;
                        MyLog.info("onAdLoaded");
                        ads_aktiv=false;
                        interstitialLoaded();

						onMyAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError e) {
						MyLog.info(e.getMessage());
                        // The reference is cleared on failure, so a later interstitialAdLoad call
                        // may try again.
                        mInterstitialAd = null;
                        ads_aktiv=false;
						onMyAdFailedToLoad(e);
                    }
                });
    }


    /**
     * Attaches the full-screen callbacks to the current interstitial; it needs mInterstitialAd to
     * be non-null and is only called from onAdLoaded.
     */
    private void interstitialLoaded()
    {
    	MyLog.info("");

    	//new Ads Callbacks
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                MyLog.info("The ad was dismissed.");
                // Cleared before interstitialAdLoad so that method's null guard passes and a
                // replacement ad is requested at once.
                mInterstitialAd = null;
                /*Ads neu nachladen*/
                interstitialAdLoad();
                ads_aktiv=false;
				onMyAdClosed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                MyLog.info("The ad failed to show: " + adError.getMessage());
                // No reload is requested on this path. interstitialAdLoad is only called from
                // onCreate and from the dismiss handler.
                mInterstitialAd = null;
                ads_aktiv=false;
				onMyAdClosed();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                MyLog.info("The ad was shown.");
            }
        });
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Each premium emission rewrites the stored flag that the next onCreate reads to decide on
		// ads. A true value also removes the banner right away through hideAds.
		appViewModel.isPremium().observe(this,isPremium->{
        if (isPremium){
            //savePurchaseValueToPref for preloading Adds
            MyLog.info("Billing: gekauft");
            savePurchaseValueToPref(true);
          /*Sofort wenn Premium gekauft*/
            hideAds();

        } 
        else{
            MyLog.info("Billing: Nicht gekauft");
            // Storing false does not bring ads back in this instance; the banner is only set up
            // during onCreate.
            savePurchaseValueToPref(false);
        
        }});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Set before the banner resumes, so showProgressBar works again once the screen is in the
		// foreground.
		visible=true;
        // Resume the AdView.
        if (mAdView!=null)
        	mAdView.resume();

        MyLog.info("after Ads");
	}
	
	@Override
	protected void onPause() {
		visible=false;
        if (mAdView!=null)
        	mAdView.pause();
        super.onPause();
		MyLog.info("");
        // Posts MSG_HIDE_APP on the default EventBus at every pause, including pauses caused by
        // dialogs or configuration changes.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HIDE_APP));
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		MyLog.info("");
	}
	
	@Override
	protected void onDestroy()
	{
	    // Destroy the AdView.
		if (mAdView!=null)
		{
			mAdView.destroy();
		}
		// References are dropped before super.onDestroy. After this, methods that use these
		// fields, such as the progress HUD helpers, hit nulls.
		user=null;
		aktivHometrainer=null;
		zielSportTarget=null;
		sharedPref=null;
		toolbar=null;
		myProgressDialog=null;
		mAdView=null;
		if (mInterstitialAd!=null)
		    mInterstitialAd.setFullScreenContentCallback(null);
		mInterstitialAd=null;

		mBluetoothAdapter=null;
		mFirebaseAnalytics=null;
		super.onDestroy();

	}
	

	// Saving activitystate KEY_ADS_AKTIV  
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores ads_aktiv under KEY_ADS_AKTIV, which onCreate reads back when the activity is
		// recreated.
		outState.putBoolean(KEY_ADS_AKTIV, ads_aktiv);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode,
	                                int resultCode,
	                                Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    /*Overlay zurück von der Permisionabfrage*/
	    if (requestCode == DRAW_OVER_OTHER_APP_PERMISSION) {
	    	MyLog.info("Result("+requestCode+","+resultCode+","+data);
			permissionOverlayOK=false;
			askForPermissionAktiv=false;
			onPermissionOverlayFinished();
	    }
	}
	
	/**
	 * Get the data w/c has been initialized from  Where it has been Saved Local Storage or Activity
	 */
	protected void getGlobalData() {
		MyLog.info("");
		/*Users*/
		user= AktivSettings.getInstance().getAktivUser();
		aktivHometrainer= AktivSettings.getInstance().getAktivHometrainer();
		zielSportTarget= AktivSettings.getInstance().getZielSportTarget();
	}
	
	protected boolean getPurchaseValueFromPref(){
		// True when the stored remove-ads flag is set, or in a non-release build with
		// DEBUG_HIDE_ADS on. For example, a release build with the flag absent returns false, so
		// ads are shown.
		return (!Utils.isRelease() && MyHomeFIT.DEBUG_HIDE_ADS)||sharedPref.getBoolean("pref_key_remove_ads",false);
	}
	
	protected void savePurchaseValueToPref(boolean value){
		// The old value is read before the write, so a change from false to true can be detected.
		boolean oldValue=getPurchaseValueFromPref();
		sharedPref.edit().putBoolean("pref_key_remove_ads",value).apply();
		
		// When DEBUG_HIDE_ADS is on, this branch runs even for value false. If the earlier read
		// was false, the recursive call writes true over the false just stored.
		if (value||MyHomeFIT.DEBUG_HIDE_ADS) {
			// Save Got Premium E.g: Remove Ads
			if (!oldValue) {
				MyLog.warn("Billing: Remove Ads nach Neuinstallation");
				// Recursion ends on the second call: oldValue is now true, so that call only
				// writes true again. For example, save(true) with a stored false writes true twice
				// and returns.
				savePurchaseValueToPref(true);
			}

		} else{
			// Reached only with DEBUG_HIDE_ADS off, so the re-read at the next line returns the
			// value just written.
			if (!MyHomeFIT.DEBUG_SHOW_ADS)
				if (getPurchaseValueFromPref()){
					MyLog.warn("Billing: Keine Remove Ads laut Google, beim nächsten start wieder Ads zeigen");
					savePurchaseValueToPref(false);
				}
        }
		
	}
	
	
	/*AlertDailog führt zur Permissionrequest*/
	public void getDirectoryAction(){

		// Below Android 11 this returns without calling onPermissionFileFinished, so the caller
		// gets no callback from here.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
			// Nur ab Android 11 nötig
			return;
		}

		// A previously persisted tree URI; a null value means no folder was chosen yet.
		Uri oldUri=FilePermissionAndroid11.getDirectoryFromPersistedUriPermissions(this);

		if (oldUri!=null) {
			// If the stored folder is still accessible, success is reported at once and no dialog
			// is shown.
			if (FilePermissionAndroid11.isDirectoryHasPermission(this)){
				permission11OK=true;
				onPermissionFileFinished(true);
				return;
			}
			//keine Permission mehr
			MyLog.info("No Permission -> Clear Uri");
			// Releases the stale read/write grant before the user is asked to pick a folder again.
			getContentResolver().releasePersistableUriPermission(oldUri,
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
							Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		MyLog.info("Info Tree Permission");

		MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
		dialogBuilder.setIcon(R.mipmap.ic_launcher);
		dialogBuilder.setTitle(R.string.app_name);
		dialogBuilder.setMessage(R.string.permisson_tree_storage_dialog_message);
		dialogBuilder.setPositiveButton(getString(R.string.universaltext_ok), (dialogInterface, i) -> {
            MyLog.info("Ok ausgewaehlt");
            askTreePermission();
        });
		// Cancel only logs, so neither the file callback nor askForPermissionAktiv is touched on
		// this path.
		dialogBuilder.setNegativeButton(R.string.universaltext_abbruch,
				(dialogInterface, i) -> MyLog.info("Cancel Abbruch"));
		dialogBuilder.show();
	}
	
	/**
	 * Registered as a field initializer, so the launcher exists before the activity starts, as
	 * registerForActivityResult requires. With RESULT_OK and a URI, the folder is persisted and
	 * success is reported. With no data, success is reported without setting permission11OK. With
	 * a null URI, only a toast is shown. On cancel, only a log line is written and no callback
	 * follows.
	 */
	ActivityResultLauncher<Intent> askTreePermissionActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getResultCode() == Activity.RESULT_OK) {
					// There are no request codes
					Intent resultData = result.getData();
					if (resultData!=null) {
						Uri uri = resultData.getData();
						if (uri==null)
						{
							MyLog.info("Uri==null");
							showToast(R.string.permisson_not_allowed_message);
							return;
						}
						FilePermissionAndroid11.setDirectoryFromPersistedUriPermissions(this, uri);
						permission11OK=true;
					}
					onPermissionFileFinished(true);
				}
				if (result.getResultCode() == Activity.RESULT_CANCELED) {
					MyLog.info("RESULT_CANCELED");
				}
			});

	/**
	 * Opens the system folder picker with read and write grant flags; the chosen URI arrives in
	 * askTreePermissionActivityResultLauncher.
	 */
	private void askTreePermission(){
		MyLog.info("");
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
			// Nur ab Android 11 nötig
			return;
		}

		// Choose a directory using the system's file picker.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
				Intent.FLAG_GRANT_READ_URI_PERMISSION);
		askTreePermissionActivityResultLauncher.launch(intent);

	}
	
	
	
	protected void askForFilePermission()
	{
		askForPermissionAktiv=true;
		permissionFileOK=false;

		// From Android 11 on, this goes straight to the folder picker and skips the stored-URI
		// check and explanation dialog of getDirectoryAction.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			// Ab Android 11 wird ein Ordner über den Tree-Dialog gewählt
			MyLog.info("Stroage Permission not needed (>= Build.VERSION_CODES.R) need Ordner to write");
			askTreePermission();
			return;
		}
		// Both storage permissions must already be granted for the immediate-success path; if
		// either is missing, both are requested.
		if (PermissionX.isGranted(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&&PermissionX.isGranted(this,Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			MyLog.info("Premission Not Required Less than MarshMallow Version");
			askForPermissionAktiv=false;
			permissionFileOK=true;
			onPermissionFileFinished(true);
		}
		else
		{
			/*Anfordern */
			MyLog.info("Need Ask Permission");
			// explainReasonBeforeRequest shows the storage explanation before the system prompt;
			// either outcome clears askForPermissionAktiv and reports to the subclass.
			PermissionX.init(this).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE)
					.onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(deniedList,
					getString(R.string.permisson_storage_dialog_message), getString(R.string.universaltext_ok)))
					.explainReasonBeforeRequest()
					.request((allGranted, grantedList, deniedList) -> {
						if (allGranted) {
							permissionFileOK=true;
							MyLog.info("Alle Needed Premissions vorhanden");
							askForPermissionAktiv=false;
							onPermissionFileFinished(true);
						}
						else{
							MyLog.info("Abbruch da keine Needed Permission");
							askForPermissionAktiv=false;
							onPermissionFileFinished(false);
						}
					});
			
		}
		
	}
	
	
	protected void askForBLEPermission()
	{
		askForPermissionAktiv=true;
		permissionBLEOK=false;
		
		// The app's target SDK from its manifest, used together with the device SDK to choose
		// permissions.
		int sdkVersion = this.getApplicationContext().getApplicationInfo().targetSdkVersion;
		// Its contents depend on the device API level. API 33 requests POST_NOTIFICATIONS,
		// BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while API 31 requests only the last two. API 29–30
		// requests BLUETOOTH, BLUETOOTH_ADMIN and fine location, API 23–28 adds coarse location,
		// and lower levels request nothing.
		ArrayList<String> bleAndNotificationPermission=new ArrayList<>();
		//Android 33 NOTIFICATION
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			bleAndNotificationPermission.add(android.Manifest.permission.POST_NOTIFICATIONS);
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)//31
		{
			bleAndNotificationPermission.add(Manifest.permission.BLUETOOTH_SCAN);
			bleAndNotificationPermission.add(android.Manifest.permission.BLUETOOTH_CONNECT);

		}
		else if 
		((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				&& ((android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
					||(sdkVersion <= Build.VERSION_CODES.R) ))//Build.VERSION_CODES.R==30
			
		{
			bleAndNotificationPermission.add(Manifest.permission.BLUETOOTH);
			bleAndNotificationPermission.add(Manifest.permission.BLUETOOTH_ADMIN);
			bleAndNotificationPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		else if 
		((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				&&(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P))
		{
			bleAndNotificationPermission.add(Manifest.permission.BLUETOOTH);
			bleAndNotificationPermission.add(Manifest.permission.BLUETOOTH_ADMIN);
			bleAndNotificationPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			bleAndNotificationPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		else
		{	
			// Below Marshmallow, permissions are granted at install time, so success is reported
			// without a request.
			MyLog.info("Premission Not Required Less than MarshMallow Version");
			askForPermissionAktiv=false;
			permissionBLEOK=true;
			onPermissionBLEFinished(true);
			return;
		}

		/*Mit Premission*/
		boolean permission_OK = true;
		// Every entry is checked so that each missing permission is logged, not just the first
		// one.
		for (String entry : bleAndNotificationPermission) {
			if (!PermissionX.isGranted(this, entry)) {
				permission_OK = false;
				MyLog.info("Premission Not Garnted: " + entry);
			}
		}
		if (permission_OK)
		{
			MyLog.info("All Standard Premission Garnted");
			askForPermissionAktiv=false;
			permissionBLEOK = true;
			onPermissionBLEFinished(true);
			return;
		}
		
		/*Anfordern */
			MyLog.info("Need Ask Standard Permission");
			// Shows an explanation before the system prompt. When the system will no longer show
			// the prompt, onForwardToSettings points the user to the settings screen instead.
			PermissionX.init(this)
					.permissions(bleAndNotificationPermission)
					.onExplainRequestReason((scope, deniedList) -> {
						String explain="";

						//ab Teramisu brauchen wir Notifications
						explain=getString(R.string.permision_btle_explain_reason_sdk_teramisu);
						// On API 30 and below the Marshmallow-era text replaces the default
						// explanation.
						if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
							explain = getString(R.string.permision_btle_explain_reason_sdk_m);
						}
						scope.showRequestReasonDialog(deniedList,
								explain, getString(R.string.universaltext_ok));
					})
					.explainReasonBeforeRequest()
					.onForwardToSettings((scope, deniedList) -> {
						/*Wenn von System abgelehnt statt explain*/
						String explain="";
						explain=getString(R.string.permision_btle_explain_reason_manuell);
						scope.showForwardToSettingsDialog(deniedList,
								explain, getString(R.string.universaltext_ok));
					})
					.request((allGranted, grantedList, deniedList) -> {

						if (allGranted) {
							// When everything is granted, the flag is true only below API 29, or
							// above API 30 with a target above API 30. A device on API 30 gives
							// false, and a device and target on API 33 give true. The callback
							// below still receives true in every case.
							permissionBLEOK = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ||
                                    (Build.VERSION.SDK_INT> Build.VERSION_CODES.R)&&(sdkVersion> Build.VERSION_CODES.R);

							MyLog.info("Alle BT Premissions vorhanden");
							askForPermissionAktiv=false;
							onPermissionBLEFinished(true);
						} else {
							MyLog.info("Abbruch da keine Permission");
							askForPermissionAktiv=false;
							onPermissionBLEFinished(false);
						}

					});
	}
	
	
	/**
	 * Requests nothing: it sets permissionBLE11OK and reports success to onPermissionBLEFinished
	 * at once.
	 */
	protected void askBackgroundPermission()
	{

		askForPermissionAktiv=true;
		permissionBLE11OK=false;

		MyLog.info("Need Ask Background Permission");

		permissionBLE11OK=true;
		MyLog.info("Alle BT Premissions vorhanden");
		askForPermissionAktiv=false;
		onPermissionBLEFinished(true);
	}
	
	/*Dialog-Handler für die Background-Permission*/
	private void startBackgroundPermissionRequest(DialogInterface dialogInterface, int i) {

		// The signature matches DialogInterface.OnClickListener, so this method can serve as a
		// method reference for a dialog button that starts the background-location request.
		MyLog.info("Starte Permission");

		wantBackgroundPermission();
	}

	


	private void skipBackgroundPermissionRequest(DialogInterface dialogInterface, int i) {

		// Dialog-button handler for refusing background location; it moves on to the explanation
		// dialog.
		MyLog.info("Ohne Background_Permission versuchen");
		dontWantBackgroundPermission();
	}
	private void wantBackgroundPermission() {
		MyLog.info("");

		// Target SDK of the app, compared with the device level as in askForBLEPermission.
		int sdkVersion = this.getApplicationContext().getApplicationInfo().targetSdkVersion;

		// The request runs only on API 29–30 or when the target is API 30 or lower. For example, a
		// device on API 33 with target 33 does nothing, and no callback follows.
		if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				&&((android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
				||(sdkVersion<= Build.VERSION_CODES.R)))
		{

			PermissionX.init(this).permissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
					.onForwardToSettings((scope, deniedList) -> {

						String explain=getString(R.string.permision_btle_background_explain_reason_manuell);
						scope.showForwardToSettingsDialog(deniedList,
								explain, getString(R.string.universaltext_ok));
					})
					.request((allGranted, grantedList, deniedList) -> {

						if (allGranted) {
                        permissionBLE11OK=true;
                        MyLog.info("Alle BT Premissions vorhanden");
                        askForPermissionAktiv=false;

							// A grant clears the stored refusal, so a later check of
							// pref_key_dont_want_background_permission sees false.
							sharedPref.edit().putBoolean("pref_key_dont_want_background_permission",false).apply();

							onPermissionBLEFinished(true);
						} else {
							MyLog.info("Abbruch da keine Permission");

							askForPermissionAktiv=false;
							onPermissionBLEFinished(false);
						}

					});

		}
	}

	private void dontWantBackgroundPermission() {
		MyLog.info("");
		try
		{
			// The dialog cannot be cancelled, so only its OK button closes it. That button stores
			// the refusal and still reports success with permissionBLE11OK set to true.
			MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
			dialogBuilder.setIcon(R.mipmap.ic_launcher);
			dialogBuilder.setTitle(getString(R.string.app_name));
			dialogBuilder.setCancelable(false);
			String explain = getString(R.string.permision_btle_background_explain_reason_setting);
			dialogBuilder.setMessage(explain);
			dialogBuilder.setNeutralButton(getString(R.string.universaltext_ok), (dialogInterface, i) -> {

				MyLog.info("Berechtigung dauerhaft abgelehnt");

				sharedPref.edit().putBoolean("pref_key_dont_want_background_permission",true).apply();

				askForPermissionAktiv=false;
				permissionBLE11OK=true;
				onPermissionBLEFinished(true);


			});
			dialogBuilder.show();
		}catch (Exception ex){
			// If building or showing the dialog fails, only the pending flag is cleared; no
			// callback is made.
			MyLog.error(ex.getMessage());
			askForPermissionAktiv=false;
		}
	}


	protected void askForOverlayPermission() {
		// Below Marshmallow, or when overlays are already allowed, execution falls through to the
		// immediate-success lines at the end.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				try {
					// Both outcomes of the request end in onPermissionOverlayFinished; a refusal
					// also sets permissionOverlayCancel.
					PermissionX.init(this).permissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
							.onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(deniedList,
									getString(R.string.permisson_overlay_dialog_message), getString(R.string.universaltext_ok), getString(R.string.universaltext_abbruch)))
							.explainReasonBeforeRequest()
							.request((allGranted, grantedList, deniedList) -> {
								if (allGranted) {
									permissionOverlayOK = true;
									askForPermissionAktiv = false;

								} else {
									MyLog.info("Beenden da keine Permission");
									askForPermissionAktiv = false;
									permissionOverlayOK = false;
									permissionOverlayCancel = true;
								}
								onPermissionOverlayFinished();

							});
				}
				catch (Exception ex) {
					// If starting the request throws, the flow is reported as cancelled right
					// away.
					MyLog.error(ex.getMessage());
					askForPermissionAktiv = false;
					permissionOverlayOK = false;
					permissionOverlayCancel=true;
					onPermissionOverlayFinished();
					return;
				}
				// Marks the flow as pending once the request has been started; the request
				// callback clears it again.
				askForPermissionAktiv = true;
				return;
			}
		}
		// Reached below Marshmallow or when overlay drawing is already allowed.
		permissionOverlayOK=true;
		permissionOverlayCancel=false;
		onPermissionOverlayFinished();
	}
	
	
	public void setupToolbar() {//todo necessary?
		// The toolbar is optional in a layout; without R.id.my_toolbar nothing else in this method
		// runs.
		toolbar = findViewById(R.id.my_toolbar);

		if (toolbar!=null){
			setSupportActionBar(toolbar);
			int resourceId=R.string.app_name;
			if (getToolbarTitleId() !=0)
				resourceId=getToolbarTitleId();
			toolbar.setTitle(resourceId);
		
		if (getSupportActionBar() != null) {
			// Shows the Up arrow; onOptionsItemSelected handles android.R.id.home by finishing the
			// activity.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

				getSupportActionBar().setHomeActionContentDescription(R.string.universaltext_back);
			}
		}
	}

	public Toolbar getToolbar(){
		return  toolbar;
	}

	/**
	 * Resolves the resource on the UI thread and delegates to showToast(String), which posts to
	 * the UI thread again. Lookup failures are logged, not thrown.
	 */
	protected void showToast(final int resourceId){runOnUiThread(() -> {
		try {
			showToast(getString(resourceId));
		} catch (Exception ex) {
			MyLog.error(ex.getLocalizedMessage());
		}
	});
	}
	
	 /**
	  * Static form for any Activity; it resolves the string and delegates to the static text
	  * variant.
	  */
	 public static void showToast(final Activity activity,final int resourceId) {
		 activity.runOnUiThread(()->{try
					{
						 showToast(activity,activity.getString(resourceId));
					}
					catch (Exception ex)
					{
						MyLog.error(ex.getLocalizedMessage());
					}
		 });
	    }
	    
	 public static void showToast(final Activity activity,final String text) {activity.runOnUiThread(() -> {try
		{
			// Prefers a Snackbar anchored to the content root, with up to five text lines; only
			// when that view is missing does it fall back to a long Toast.
			View v = activity.findViewById(android.R.id.content);
			if (v!=null)
				Snackbar.make(activity,v, text, Snackbar.LENGTH_LONG)
						.setTextMaxLines(5)
						.show();
			else
			{
				Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
				toast.show();
			}

		}
		catch (Exception ex)
		{
			MyLog.error(ex.getLocalizedMessage());
		}
	});}
		    
		    
	    
	/**
	 * Same Snackbar-then-Toast choice as the static variant, using this activity as context.
	 */
	protected void showToast(final String text)
	{
		runOnUiThread(() -> {try
		{
			View v = findViewById(android.R.id.content);
			if (v!=null)
				 Snackbar.make(this,v, text, Snackbar.LENGTH_LONG)
					.setTextMaxLines(5)
					.show();
		else
			{
				Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
				toast.show();
			}

		}
		catch (Exception ex)
		{
			MyLog.error(ex.getLocalizedMessage());
		}
	});
	}

		    
		    
	protected void showProgressBar(String label)
	{
		// A null label, or a call while the screen is paused, dismisses the HUD instead of showing
		// it. For example, showProgressBar("Loading") after onPause only dismisses it.
		if (label==null ||!visible) {
			dismissProgressBar();
			return;
		}

		MyLog.info("Text: " + label);
		try
		{
			myProgressDialog.setLabel(label);
			myProgressDialog.show();
		}
		catch (Exception e)
		{
			MyLog.error(e.getMessage());
		}
		
	}
		    
	protected void dismissProgressBar(){
		MyLog.info("");
		try {
			// Exceptions are logged; after onDestroy the HUD field is null, and the
			// NullPointerException ends up in this catch.
			myProgressDialog.dismiss();
		}catch (Exception e)
		{
			MyLog.error(e.getMessage());
		}
		
	}
		  
		    
		    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	// Only the Up/Home item is handled here; all other items go to the superclass.
	switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
		    
	
	
	
	/* Security Provider über Google Play Services aktualisieren */
	protected void updateAndroidSecurityProvider() {
		MyLog.info("");

			try
			{
				// installIfNeeded runs synchronously on the calling thread. The repairable case
				// shows a message to the user, and the not-available case is only logged.
				ProviderInstaller.installIfNeeded(this);
			}
			catch (GooglePlayServicesRepairableException e)
			{
				// Indicates that Google Play Services is out of date, disabled, etc.
				showToast("Google Play Services is not installed, up-to-date, or enabled");

			}
			catch (GooglePlayServicesNotAvailableException e)
			{
				// Indicates a non-recoverable error; the ProviderInstaller is not able
				// to install an up-to-date Provider.
				MyLog.error("SecurityException Google Play Services not available.");
			}
		
	}


	protected void hideAds()
	{
		// Layouts without an ad container return here, which is the normal case for screens that
		// show no ads.
		if (getMyAdViewContainerId()==0){
			MyLog.info("Billing: No Ads in Layout");
			return;
		}

		MyLog.info("Billing: Ads in Layout -> remove");
        // The container must be a LinearLayout. The banner is looked up by getMyAdViewId, removed
        // from the container and destroyed, so repeated premium emissions call this again on a
        // layout that no longer holds the banner.
        LinearLayout layerAddView =findViewById(getMyAdViewContainerId());
		AdView adView =findViewById(getMyAdViewId());
		layerAddView.removeView(adView);//Entfernen des Adds
		if (mAdView!=null)
		    mAdView.destroy();
	}

	/**
	 * Asks for confirmation, then logs action_myhomefit and opens the URL with a VIEW intent;
	 * launch failures, such as no app to handle it, are only logged. Unlike the two methods below,
	 * it has no length check.
	 */
	public void openWebURL_MyHomeFIT(final String url) {
		MyLog.info("URL: "+url);
	    /*Mit Nachfrage*/
	     MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
	     dialogBuilder.setIcon(R.mipmap.ic_launcher);
	     dialogBuilder.setTitle(R.string.app_name);
	     dialogBuilder.setMessage(R.string.universaltext_myhomefit_website_message);
	     dialogBuilder.setPositiveButton(getString(R.string.universaltext_ok), (dialogInterface, i) -> {
            MyLog.info("Call MyHomeFIT");
            mFirebaseAnalytics.logEvent("action_myhomefit", new Bundle());

            Intent viewIntent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse(url));
            try {
                startActivity(viewIntent);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        });
	     dialogBuilder.setNegativeButton(getString(R.string.universaltext_abbruch), null);
	     dialogBuilder.show();
	 }
	    
	public void  openWebURL_Logo(final String url) {
		// URLs shorter than three characters, such as an empty string, are ignored without any
		// dialog.
		if (url.length()<3) return;
		MyLog.info("URL: "+url);
	    /*Mit Nachfrage*/
	     MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
	     dialogBuilder.setIcon(R.mipmap.ic_launcher);
	     dialogBuilder.setTitle(R.string.app_name);
	     dialogBuilder.setMessage(R.string.universaltext_website_message);
	     dialogBuilder.setPositiveButton(getString(R.string.universaltext_ok), (dialogInterface, i) -> {
            MyLog.info("Call Logo");
            // The analytics event is logged only after the user confirms, before the browser is
            // launched.
            mFirebaseAnalytics.logEvent("action_logo", new Bundle());

            Intent viewIntent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse(url));
            try {
                startActivity(viewIntent);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        });
	     dialogBuilder.setNegativeButton(getString(R.string.universaltext_abbruch), null);
	     dialogBuilder.show();
	 }

	public void  openWebURL_WebSite(final String url) {
		// Same length guard as openWebURL_Logo; only the logged event name differs.
		if (url.length()<3) return;
		MyLog.info("URL: "+url);
	    /*Mit Nachfrage*/
	     MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
	     dialogBuilder.setIcon(R.mipmap.ic_launcher);
	     dialogBuilder.setTitle(R.string.app_name);
	     dialogBuilder.setMessage(R.string.universaltext_website_message);
	     dialogBuilder.setPositiveButton(getString(R.string.universaltext_ok), (dialogInterface, i) -> {
            MyLog.info("Call WebSite");
            mFirebaseAnalytics.logEvent("action_website", new Bundle());

            Intent viewIntent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse(url));
            try {
                startActivity(viewIntent);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        });
	     dialogBuilder.setNegativeButton(getString(R.string.universaltext_abbruch), null);
	     dialogBuilder.show();
	 }
	   

	/*Firebase Analytic an/abschalten*/
	private void firebaseAnalytic_aktivate()
	{
		// Called from onCreate when the privacy preference is accepted.
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
	 }
	
	private void firebaseAnalytic_deaktivate()
	{
		// Called from onCreate when the privacy preference is absent or false.
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
	}
		 

	/**
	 * Created as a field initializer, so it already exists when onCreate registers it. Each
	 * emission copies the connectivity state into isNetworkConnected.
	 */
	private final Observer<Boolean> activeNetworkStateObserver = isConnected -> isNetworkConnected = isConnected;
	
}
