/*
 * Shows one in-app product, chosen by an integer billing type (0 for ad removal, 1 to 3 for
 * donations), and lets the user buy it through a BillingProcessor that talks to Google Play
 * billing. onCreate reads the type from saved state or the launch intent, wires every button to
 * onClick, then creates and initializes the processor. The processor's callbacks set
 * readyToPurchase and donationConsumed and call updateUI. updateUI dispatches on billingType to
 * one of the updateAs methods, which fill in the title, text, image and a price-labelled buy
 * button. onActivityResult hands the purchase flow's result back to the processor so its purchase
 * callback can run.
 */
package com.nordabex.myhomefit.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * The activity holds one BillingProcessor for its whole lifetime: it is created in onCreate and
 * released in onDestroy.
 */
public class BillingActivity extends BaseActivity implements View.OnClickListener {
    private AppCompatImageView billingActivity_titleimage;
    private AppCompatTextView billingActivity_productTitle;
    private AppCompatTextView billingActivity_productIdText;
    private AppCompatButton billingActivity_exit;
    private AppCompatButton billingActivity_purchaseButton;
    private AppCompatButton billingActivity_consumeButton;
    private AppCompatButton billingActivity_productDetailsButton;
    private AppCompatButton billingActivity_restoreButton;
    /**
     * Methods that use this without a null check assume onCreate has already assigned it.
     */
    private BillingProcessor bp;
    /**
     * Only onBillingInitialized sets this. Until it is true, updateUI shows the waiting texts and
     * onClick ignores every click, including exit.
     */
    private boolean readyToPurchase = false;

    private static final String KEY_BILLINGTYPE = "KEY_BILLINGTYPE";
    /**
     * 0 selects ad removal and 1 to 3 select a donation. Any other value leaves the product views
     * as the layout defines them, because updateUI's switch has no default.
     */
    private int billingType;
    /**
     * Only onProductPurchased sets this to true, after consuming a donation. onCreate resets it to
     * false, so a recreated activity offers the donation again.
     */
    private boolean donationConsumed;

    /**
     * Uses request code 10800 so the caller's onActivityResult can tell this result apart. The
     * type travels in the intent_billingtype extra that onCreate reads.
     */
    public static void activityStart(Activity context, int billingType) {
        Intent intent = new Intent(context, BillingActivity.class);
        intent.putExtra("intent_billingtype", billingType);
        context.startActivityForResult(intent, 10800);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_billing;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.billingActivity_title;
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        Intent gotBillingType = getIntent();

        // Saved state takes priority over the intent, so a recreated activity keeps the type
        // stored by onSaveInstanceState. A missing extra falls back to 0, which is the ad removal
        // screen.
        if (bundle != null) {
            MyLog.info("savedInstanceState != null");
            this.billingType = bundle.getInt(KEY_BILLINGTYPE);
        } else if (gotBillingType != null) {
            this.billingType = gotBillingType.getIntExtra("intent_billingtype", 0);
        }
        MyLog.info("billingType: " + this.billingType);
        donationConsumed = false;

        billingActivity_titleimage = findViewById(R.id.billingActivity_titleimage);
        billingActivity_productTitle = findViewById(R.id.billingActivity_productTitle);
        billingActivity_productIdText = findViewById(R.id.billingActivity_productIdText);
        billingActivity_exit = findViewById(R.id.billingActivity_exit);
        billingActivity_exit.setOnClickListener(this);
        billingActivity_purchaseButton = findViewById(R.id.billingActivity_purchaseButton);
        billingActivity_purchaseButton.setOnClickListener(this);
        billingActivity_consumeButton = findViewById(R.id.billingActivity_consumeButton);
        billingActivity_consumeButton.setOnClickListener(this);
        billingActivity_productDetailsButton = findViewById(R.id.billingActivity_productDetailsButton);
        billingActivity_productDetailsButton.setOnClickListener(this);
        billingActivity_restoreButton = findViewById(R.id.billingActivity_restoreButton);
        billingActivity_restoreButton.setOnClickListener(this);

        // This only warns the user; the processor below is still created and initialized.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            showToast(getString(R.string.billingActivity_main_error));
        }

        // Each callback in this handler works on this activity's fields. All of them end in
        // updateUI except onBillingError, which only logs and may show a toast.
        bp = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", MyHomeFIT.MERCHANT_ID, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                MyLog.info("onProductPurchased: " + productId);
                if (details != null) {
                    // Donations are consumable, so each purchased donation id is consumed at once,
                    // and the result decides whether the donation screen shows its Buy_3 label.
                    // Any other id, such as ad removal, leaves donationConsumed unchanged and
                    // stays owned; updateAsRemoveAds later reads it through isPurchased.
                    if (details.purchaseInfo.purchaseData.productId.equals("com.nordabex.myhomefit.donation_1_201901091710")) {
                        donationConsumed = bp.consumePurchase("com.nordabex.myhomefit.donation_1_201901091710");
                    } else if (details.purchaseInfo.purchaseData.productId.equals("com.nordabex.myhomefit.donation_2_201909011200")) {
                        donationConsumed = bp.consumePurchase("com.nordabex.myhomefit.donation_2_201909011200");
                    } else if (details.purchaseInfo.purchaseData.productId.equals("com.nordabex.myhomefit.donation_3_201909011200")) {
                        donationConsumed = bp.consumePurchase("com.nordabex.myhomefit.donation_3_201909011200");
                    }
                }

                updateUI();
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                // errorText stays empty when no Throwable is passed, so the log line and the toast
                // then end in a trailing space.
                String errorText = "";
                if (error != null)
                    errorText = error.getMessage();

                MyLog.info("onBillingError: " + Integer.toString(errorCode) + " " + errorText);
                /*
                * Called when some error occurred; error codes 0 to 3 show no toast.
                */
                switch (errorCode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        break;
                    default:
                        // For example, code 6 with the message x shows the error string followed
                        // by "6 x".
                        showToast(getString(R.string.billingActivity_error) + Integer.toString(errorCode) + " " + errorText);
                        break;
                }
            }

            @Override
            public void onBillingInitialized() {
                MyLog.info("onBillingInitialized");

                /*
                 * Called when BillingProcessor was initialized and it's ready to purchase
                 */
                readyToPurchase = true;
                // The refresh replaces the waiting texts with the product for billingType and
                // makes the buy button visible.
                updateUI();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                MyLog.info("onPurchaseHistoryRestored");

                /*
                 * Called when purchase history was restored and the list of all owned PRODUCT ID's
                 * was loaded from Google Play
                 */
                for (String sku : bp.listOwnedProducts())
                    MyLog.debug("Owned Managed Product: " + sku);
                for (String sku : bp.listOwnedSubscriptions())
                    MyLog.debug("Owned Subscription: " + sku);

                updateUI();
            }
        });

        bp.initialize();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        MyLog.info("");
        // Stores the type so onCreate can prefer it over the intent after the activity is
        // recreated.
        bundle.putInt(KEY_BILLINGTYPE, billingType);

        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes each time the screen returns to the foreground. Before initialization this
        // just shows the waiting state, because readyToPurchase is still false.
        updateUI();
    }

    @Override
    public void onDestroy() {
        // bp is null only if onCreate did not reach its creation. release ends the processor's
        // connection to the billing service.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen even before billing is ready, unlike the
            // exit button, which onClick ignores until then.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of purchases started by bp.purchase come back here. Only results the processor
        // does not handle are passed to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

    }

    private void updateUI() {
        // The restore, consume and details buttons are hidden on every refresh, whatever the
        // state.
        billingActivity_restoreButton.setVisibility(View.GONE);
        billingActivity_consumeButton.setVisibility(View.GONE);
        billingActivity_productDetailsButton.setVisibility(View.GONE);

        if (!readyToPurchase) {
            billingActivity_productTitle.setText(R.string.billingActivity_UI_Title_wait);
            billingActivity_productIdText.setText(R.string.billingActivity_UI_Text_wait);

            // While waiting, the buy button is both disabled and hidden. The exit button stays
            // visible with its waiting label, but onClick ignores it until billing is ready.
            billingActivity_purchaseButton.setEnabled(false);
            billingActivity_purchaseButton.setVisibility(View.GONE);

            billingActivity_exit.setText(R.string.billingActivity_UI_Exit_wait);
        } else {
            switch (billingType) {
                case 0:
                    updateAsRemoveAds();
                    break;
                case 1:
                    updateAsDonation_1();
                    break;
                case 2:
                    updateAsDonation_2();
                    break;
                case 3:
                    updateAsDonation_3();
                    break;
            }

            // Each updateAs method sets the buy button's text and enabled state; the button is
            // made visible only after that.
            billingActivity_purchaseButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateAsRemoveAds() {
        // Ownership is written to the shared preference on every refresh. The branch below reads
        // the same key back, and apply updates the in-memory value at once, so the two agree.
        boolean purchaseRemoveAdStatus = bp.isPurchased("com.nordabex.myhomefit.remove_ads_201901091710");
        sharedPref.edit().putBoolean("pref_key_remove_ads", purchaseRemoveAdStatus).apply();

        SkuDetails removeAdInfo = bp.getPurchaseListingDetails("com.nordabex.myhomefit.remove_ads_201901091710");

        String buyButton = getString(R.string.billingActivity_UI_Buy_1_removeAds);
        // Without listing details the button keeps the plain buy text. With them it reads the
        // Buy_2 string, a space and the price; for example, a price text of 1,99 € gives the Buy_2
        // string followed by " 1,99 €".
        if (removeAdInfo != null) {
            buyButton = getString(R.string.billingActivity_UI_Buy_2_removeAds) + " " + removeAdInfo.priceText;
        }

        billingActivity_titleimage.setImageResource(R.drawable.icon_black_ads);
        if (sharedPref.getBoolean("pref_key_remove_ads", false)) {
            billingActivity_productTitle.setText(R.string.billingActivity_UI_Title_removeAds);
            billingActivity_productIdText.setText(R.string.billingActivity_UI_Text_removeAds);

            // When ad removal is owned, the buy button stays visible but is disabled and shows its
            // owned label.
            billingActivity_purchaseButton.setEnabled(false);
            billingActivity_purchaseButton.setText(R.string.billingActivity_UI_Buy_removeAds);

            billingActivity_exit.setText(R.string.billingActivity_UI_Exit_removeAds);
        } else {
            billingActivity_productTitle.setText(R.string.billingActivity_UI_Title_2_removeAds);
            billingActivity_productIdText.setText(R.string.billingActivity_UI_Text_2_removeAds);

            billingActivity_purchaseButton.setEnabled(true);
            billingActivity_purchaseButton.setText(buyButton);
        }
    }

    /**
     * All three donation screens share this layout and differ only in product id. They also share
     * the single donationConsumed flag.
     */
    private void updateAsDonation_1() {
        SkuDetails donationInfo = bp.getPurchaseListingDetails("com.nordabex.myhomefit.donation_1_201901091710");

        String buyButton = getString(R.string.billingActivity_UI_Buy_1_donation);
        if (donationInfo != null) {
            buyButton = getString(R.string.billingActivity_UI_Buy_2_donation) + " " + donationInfo.priceText;
        }

        billingActivity_titleimage.setImageResource(R.drawable.icon_black_money);

        billingActivity_productTitle.setText(R.string.billingActivity_UI_Title_donation);
        billingActivity_productIdText.setText(R.string.billingActivity_UI_Text_donation);

        billingActivity_purchaseButton.setEnabled(true);
        billingActivity_purchaseButton.setText(buyButton);

        // Checked last so it overrides the price label and the enabled state set just above.
        if (donationConsumed) {
            billingActivity_purchaseButton.setText(R.string.billingActivity_UI_Buy_3_donation);
            billingActivity_purchaseButton.setEnabled(false);
        }
    }

    /**
     * Same as updateAsDonation_1, but for the second donation product.
     */
    private void updateAsDonation_2() {
        SkuDetails donationInfo = bp.getPurchaseListingDetails("com.nordabex.myhomefit.donation_2_201909011200");

        String buyButton = getString(R.string.billingActivity_UI_Buy_1_donation);
        if (donationInfo != null) {
            buyButton = getString(R.string.billingActivity_UI_Buy_2_donation) + " " + donationInfo.priceText;
        }

        billingActivity_titleimage.setImageResource(R.drawable.icon_black_money);

        billingActivity_productTitle.setText(R.string.billingActivity_UI_Title_donation);
        billingActivity_productIdText.setText(R.string.billingActivity_UI_Text_donation);

        billingActivity_purchaseButton.setEnabled(true);
        billingActivity_purchaseButton.setText(buyButton);

        if (donationConsumed) {
            billingActivity_purchaseButton.setText(R.string.billingActivity_UI_Buy_3_donation);
            billingActivity_purchaseButton.setEnabled(false);
        }
    }

    /**
     * Same as updateAsDonation_1, but for the third donation product.
     */
    private void updateAsDonation_3() {
        SkuDetails donationInfo = bp.getPurchaseListingDetails("com.nordabex.myhomefit.donation_3_201909011200");

        String buyButton = getString(R.string.billingActivity_UI_Buy_1_donation);
        if (donationInfo != null) {
            buyButton = getString(R.string.billingActivity_UI_Buy_2_donation) + " " + donationInfo.priceText;
        }

        billingActivity_titleimage.setImageResource(R.drawable.icon_black_money);

        billingActivity_productTitle.setText(R.string.billingActivity_UI_Title_donation);
        billingActivity_productIdText.setText(R.string.billingActivity_UI_Text_donation);

        billingActivity_purchaseButton.setEnabled(true);
        billingActivity_purchaseButton.setText(buyButton);

        if (donationConsumed) {
            billingActivity_purchaseButton.setText(R.string.billingActivity_UI_Buy_3_donation);
            billingActivity_purchaseButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, exit included, is ignored until billing has been initialized.
        if (!readyToPurchase) {
            return;
        }

        switch (v.getId()) {
            case R.id.billingActivity_exit:
                finish();
                break;
            case R.id.billingActivity_purchaseButton:
                // The button shows the wait text and stays disabled until a callback's updateUI or
                // onResume rewrites it.
                billingActivity_purchaseButton.setText(R.string.universaltext_please_wait);
                billingActivity_purchaseButton.setEnabled(false);
                if (billingType == 0) {
                    MyLog.info("buy: com.nordabex.myhomefit.remove_ads_201901091710");
                    // purchase opens the Play purchase flow. Its result reaches onActivityResult,
                    // and from there onProductPurchased.
                    bp.purchase(this, "com.nordabex.myhomefit.remove_ads_201901091710");
                } else if (billingType == 1) {
                    MyLog.info("buy: com.nordabex.myhomefit.donation_1_201901091710");
                    bp.purchase(this, "com.nordabex.myhomefit.donation_1_201901091710");
                }
                break;
            case R.id.billingActivity_consumeButton:
                MyLog.info("Consume: com.nordabex.myhomefit.remove_ads_201901091710");
                // Consuming ad removal makes it unowned again, so the updateUI below writes false
                // into the preference and re-enables the buy button.
                Boolean consumeSuccess = bp.consumePurchase("com.nordabex.myhomefit.remove_ads_201901091710");
                updateUI();

                if (consumeSuccess) {
                    showToast(getString(R.string.billingActivity_UI_Consumed_Debug));
                }
                break;
            case R.id.billingActivity_restoreButton:
                MyLog.info("Restore: com.nordabex.myhomefit.remove_ads_201901091710");
                // Asks the processor to reload owned purchases; when it finishes,
                // onPurchaseHistoryRestored logs them and refreshes the screen.
                bp.loadOwnedPurchasesFromGoogle();
                break;
            case R.id.billingActivity_productDetailsButton:
                SkuDetails remAdDetails = bp.getPurchaseListingDetails("com.nordabex.myhomefit.remove_ads_201901091710");
                String remAdDetailsText = getString(R.string.billingActivity_UI_Detail_debug);
                // Falls back to the debug string when no listing details are available for ad
                // removal.
                if (remAdDetails != null) {
                    remAdDetailsText = remAdDetails.toString();
                }
                showToast(remAdDetailsText);
                break;
        }
    }
}
