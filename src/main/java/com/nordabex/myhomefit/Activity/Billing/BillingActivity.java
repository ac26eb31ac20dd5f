/*
 * Shows the purchase screen for one in-app product, picked by a billing type string from the
 * launching activity, and starts the purchase through MakePurchaseViewModel. The view model is
 * built in onCreate from the application's repository. Each onResume refreshes purchases and calls
 * updateUI, which waits until product details exist and then hands off to the subscription,
 * remove-ads or donation renderer. Those renderers observe LiveData for purchase state, title,
 * description, price and billing-flow state, so labels and the button follow the billing data as
 * it arrives. The purchase button passes the same billing type to buySku.
 */
package com.nordabex.myhomefit.Activity.Billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.ProductDetails;
import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Billing.MakePurchaseViewModel;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;

import java.util.List;
import java.util.Locale;

/**
 * Registered as the click listener for the exit, purchase and consume views; onClick tells them
 * apart by view id.
 */
public class BillingActivity extends BaseActivity implements View.OnClickListener {
    private AppCompatImageView  billing_activity_titleimage;
    /**
     * The product id this screen sells, taken from the launch intent or the saved bundle. It must
     * be non-null before the switch in updateUI and onClick runs, since switching on a null String
     * throws NullPointerException.
     */
    private String              billingType;
    private AppCompatTextView   billing_activity_productTitle;
    private AppCompatTextView   billing_activity_productIdText;
    private AppCompatTextView   billing_activity_productWarnText;
    private AppCompatTextView   billing_activity_purchaseButton;
    private AppCompatButton     billing_activity_consumeButton;
    private MakePurchaseViewModel makePurchaseViewModel;

    /**
     * Bundle key for billingType across recreation; it is a different key from the intent extra
     * name "intent_billingtype" that activityStart writes.
     */
    private final static String  KEY_BILLINGTYPE = "KEY_BILLINGTYPE";

    /**
     * Puts the billing type in the "intent_billingtype" extra that onCreate reads. The caller gets
     * request code 10800 back in its result callback and can match on it.
     */
    public static void activityStart(Activity activity, String billingType) {
        Intent intent = new Intent(activity, BillingActivity.class);
        intent.putExtra("intent_billingtype", billingType);
        activity.startActivityForResult(intent, 10800);
    }

    /*
     * Activity methods overrides ----------------------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // A factory is needed because the view model takes the repository as a constructor
        // argument. ViewModelProvider hands back the same instance after a configuration change,
        // so view model state such as the donation-consumed flag survives rotation.
        MakePurchaseViewModel.MakePurchaseViewModelFactory factory =
                new MakePurchaseViewModel.MakePurchaseViewModelFactory(((MyHomeFIT)getApplication()).appContainer.myHomeFITRepository);
        makePurchaseViewModel = new ViewModelProvider(this, factory).get(MakePurchaseViewModel.class);

        // Tied to this activity's lifecycle; each emitted message id is passed to showToast.
        makePurchaseViewModel.getMessages().observe(this, (messageId) -> showToast(messageId));

        Intent intent = getIntent();
        // Saved state wins over the intent. On recreation only billingType is restored and the
        // donation-consumed flag is left as it was. Only a fresh start from the intent resets it
        // to false, so a consumed flag left from an earlier run does not disable the donate button
        // through the observer in updateAsDonation.
        if (state != null) {
            MyLog.info("savedInstanceState != null");
            billingType = state.getString(KEY_BILLINGTYPE);
        } else if (intent != null) {
            billingType = intent.getStringExtra("intent_billingtype");
            makePurchaseViewModel.setDonationConsumed(false);
        }
        MyLog.info("billingType: " + billingType);

        billing_activity_titleimage = findViewById(R.id.billing_activity_titleimage);
        billing_activity_productTitle = findViewById(R.id.billing_activity_productTitle);
        billing_activity_productIdText = findViewById(R.id.billing_activity_productIdText);
        billing_activity_productWarnText = findViewById(R.id.billing_activity_productWarnText);
        // Hidden until updateAsDonation decides from the premium state whether to show it.
        billing_activity_productWarnText.setVisibility(View.GONE);
        AppCompatTextView billing_activity_exit = findViewById(R.id.billing_activity_exit);
        billing_activity_exit.setOnClickListener(this);
        billing_activity_purchaseButton = findViewById(R.id.billing_activity_purchaseButton);
        billing_activity_purchaseButton.setOnClickListener(this);
        billing_activity_consumeButton = findViewById(R.id.billing_activity_consumeButton) ;
        billing_activity_consumeButton.setOnClickListener(this);
        // Hidden by default; updateUI makes it visible only in non-release dev builds.
        billing_activity_consumeButton.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_billing;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.billing_activity_title;
    }

    /**
     * Both ad ids return 0, which is no valid resource id, so no ad view is named for this screen
     * and the ad callbacks below do nothing.
     */
    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        MyLog.info("");
        // Stored before calling super so the value is in the bundle that onCreate receives on
        // recreation.
        state.putString(KEY_BILLINGTYPE, billingType);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyLog.info("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.info("");

        MyLog.info( "refreshPurchases");
        // Runs on every return to the foreground, including after the billing flow closes, so
        // purchase state is refreshed before the screen is redrawn.
        makePurchaseViewModel.onResume();
        updateUI();
    }

    /**
     * Only delegates; the view model is cleared by ViewModelProvider, not here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onMyAdLoaded() {
    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError errorCode) {
    }

    @Override
    protected void onMyAdClosed() {
    }

    /**
     * Permission results are ignored on this screen.
     */
    @Override
    protected void onPermissionBLEFinished(boolean granted) {
    }

    @Override
    protected void onPermissionFileFinished(boolean granted) {
    }

    @Override
    protected void onPermissionOverlayFinished() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow closes the screen, the same as the exit view.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * Own methods
     */
    private void updateUI() {
        // Resets the screen to a waiting state, then renders the product named by billingType.
        // Called only from onResume in this class.
        MyLog.info("");
        // onResume already runs on the main thread, so the block runs at once rather than being
        // queued.
        runOnUiThread(() -> {
            // Both conditions must hold: a release build never shows the consume button, nor does
            // a non-dev build.
            if (!Utils.isRelease() && Utils.isDev()) {
                billing_activity_consumeButton.setVisibility(View.VISIBLE);
            }
            // Start from the wait title with the button disabled; the renderers below enable it
            // once they know the purchase state.
            billing_activity_productTitle.setText(R.string.billing_activity_UI_Title_wait);
            billing_activity_purchaseButton.setEnabled(false);

            // Wait until the product details are available
            if (makePurchaseViewModel == null || makePurchaseViewModel.canPurchase(billingType) == null) {
                // A null from canPurchase is taken to mean product details have not loaded. The
                // screen keeps its wait texts with the purchase button hidden until the next
                // onResume calls updateUI again.
                MyLog.info("No skuDetailsList");
                billing_activity_productIdText.setText(R.string.billing_activity_UI_Text_wait);
                billing_activity_purchaseButton.setVisibility(View.GONE);
                return;
            }

            MyLog.info("billingType: " + billingType);
            billing_activity_purchaseButton.setVisibility(View.VISIBLE);
            // The two broadcast ids render as subscriptions, the remove-ads id as a one-time
            // unlock and the three donation ids as donations. Any other value leaves the wait
            // title with a visible but disabled button.
            switch (billingType) {
                case "com.nordabex.myhomefit.broadcast_1":
                    updateAsSub("com.nordabex.myhomefit.broadcast_1");
                    break;
                case "com.nordabex.myhomefit.broadcast_2":
                    updateAsSub("com.nordabex.myhomefit.broadcast_2");
                    break;
                case "com.nordabex.myhomefit.remove_ads_201901091710":
                    updateAsRemoveAds();
                    break;
                case "com.nordabex.myhomefit.donation_1_201901091710":
                    updateAsDonation("com.nordabex.myhomefit.donation_1_201901091710");
                    break;
                case "com.nordabex.myhomefit.donation_2_201909011200":
                    updateAsDonation("com.nordabex.myhomefit.donation_2_201909011200");
                    break;
                case "com.nordabex.myhomefit.donation_3_201909011200":
                    updateAsDonation("com.nordabex.myhomefit.donation_3_201909011200");
                    break;
            }
        });
    }

    // Remove Ads
    private void updateAsRemoveAds()
    {
        // The isPurchased observer switches between the two states whenever the purchase state
        // changes, while the title image is set once, right after the observer is registered.
        MyLog.info("");
        makePurchaseViewModel.isPurchased("com.nordabex.myhomefit.remove_ads_201901091710").observe(this, (isPurchased) -> {
            if (isPurchased) {
                itemRemoveAds();
            }
            else {
                itemNotRemoveAdds();
            }
        });
        billing_activity_titleimage.setImageResource(R.drawable.icon_black_ads);
    }

    private void itemRemoveAds() {
        // Already bought: the button is disabled and shows the done text, so the product cannot be
        // bought twice from here.
        MyLog.info("");
        billing_activity_productTitle.setText(R.string.billing_activity_UI_Title_removeAds);
        billing_activity_productIdText.setText(R.string.billing_activity_UI_Text_removeAds);
        billing_activity_purchaseButton.setEnabled(false);
        billing_activity_purchaseButton.setText(R.string.universaltext_done);
    }

    private void itemNotRemoveAdds() {
        MyLog.info("");
        billing_activity_productTitle.setText(R.string.billing_activity_UI_Title_2_removeAds);
        billing_activity_productIdText.setText(R.string.billing_activity_UI_Text_2_removeAds);
        // Enabled before the price arrives, so the button can be pressed while it still shows its
        // earlier text.
        billing_activity_purchaseButton.setEnabled(true);
        // The button text is the buy string, a space, then the store's formatted price. For
        // example, a price of "1,99 €" gives "<Buy_2_removeAds text> 1,99 €". It updates again if
        // the price LiveData changes.
        makePurchaseViewModel.getMyProductDetails("com.nordabex.myhomefit.remove_ads_201901091710").price.observe(this, (price) -> {
            String buttonText = getString(R.string.billing_activity_UI_Buy_2_removeAds) + " " + price;
            billing_activity_purchaseButton.setText(buttonText);
        });
    }

    // Donation
    private void updateAsDonation(String skuType)
    {
        // Details are fetched per field from getMyProductDetails; title and description each get
        // their own observer.
        MyLog.info("");
        billing_activity_titleimage.setImageResource(R.drawable.icon_black_money);
        makePurchaseViewModel.getMyProductDetails(skuType).title.observe(this, (title) -> billing_activity_productTitle.setText(title));
        makePurchaseViewModel.getMyProductDetails(skuType).description.observe(this, (description) -> billing_activity_productIdText.setText(description));
        // appViewModel comes from BaseActivity. Non-premium users see the warning and a fixed
        // donation text. That text and the description observer above both write
        // billing_activity_productIdText, so the text shown is whichever update arrives last.
        appViewModel.isPremium().observe(this, (isPremium) -> {
            if (isPremium) {
                // Hide warn text
                billing_activity_productWarnText.setVisibility(View.GONE);
            } else {
                // Show warn text
                billing_activity_productWarnText.setVisibility(View.VISIBLE);
                billing_activity_productIdText.setText(R.string.billing_activity_UI_Text_donation_1);
            }
        });
        billing_activity_purchaseButton.setEnabled(true);
        // While a billing flow runs, the title shows the wait text and the button is disabled.
        // Once the flow ends, the consumed and price observers are registered and the button is
        // enabled again.
        makePurchaseViewModel.getBillingFlowInProcess().observe(this, (inProcess) -> {
            if (inProcess) {
                billing_activity_productTitle.setText(R.string.billing_activity_UI_Title_wait);
                billing_activity_purchaseButton.setEnabled(false);
            } else {
                makePurchaseViewModel.getDonationConsumed().observe(this, (donationConsumed) -> {
                    // A consumed donation sets the button to the Buy_3_donation text and disables
                    // it; a false value leaves the button as it is.
                    if (donationConsumed) {
                        MyLog.info("donationConsumed");
                        billing_activity_purchaseButton.setText(R.string.billing_activity_UI_Buy_3_donation);
                        billing_activity_purchaseButton.setEnabled(false);
                    }
                });
                makePurchaseViewModel.getMyProductDetails(skuType).price.observe(this, (price) -> {
                    // Same layout as the remove-ads button: the buy string, a space, then the
                    // formatted price.
                    String buttonText = getString(R.string.billing_activity_UI_Buy_2_donation) + " " + price;
                    billing_activity_purchaseButton.setText(buttonText);
                });
                billing_activity_purchaseButton.setEnabled(true);
            }
        });
    }

    // Abonnement
    private void updateAsSub(String skuType) {
        MyLog.info("");
        // Uses the same isPurchased LiveData as remove-ads, keyed by the subscription id, so the
        // screen switches to the subscribed view as soon as a purchase is recorded.
        makePurchaseViewModel.isPurchased(skuType).observe(this, (isSubscribed) -> {
            if (isSubscribed) {
                itemSubscriped(skuType);
            } else {
                itemNotSubscriped(skuType);
            }
        });
        billing_activity_titleimage.setImageResource(R.drawable.icon_color_advertise);
    }

    private void itemSubscriped(String skuType) {
        MyLog.info("");
        // Subscribed: the store title is kept, a fixed info text replaces the description, and the
        // disabled button shows the subscribed label.
        makePurchaseViewModel.getMyProductDetails(skuType).title.observe(this, (title) -> billing_activity_productTitle.setText(title));
        billing_activity_productIdText.setText(R.string.billing_activity_ui_buy_subscription_1_info_1);
        billing_activity_purchaseButton.setEnabled(false);
        billing_activity_purchaseButton.setText(R.string.universaltext_abonniert);
    }

    private void itemNotSubscriped(String skuType) {
        // Not subscribed: title and description come from the store, and the button text is built
        // from the pricing phases of the product's first offer.
        MyLog.info("");

        // Sub title
        makePurchaseViewModel.getMyProductDetails(skuType).title.observe(this, (title) -> billing_activity_productTitle.setText(title));
        // Sub description
        makePurchaseViewModel.getMyProductDetails(skuType).description.observe(this, (description) -> billing_activity_productIdText.setText(description));
        // Sub price
        makePurchaseViewModel.getBillingFlowInProcess().observe(this, (inProcess) -> {
            // Same wait handling as donations: the title and a disabled button while a billing
            // flow runs, and the price text is rebuilt once it ends.
            if (inProcess) {
                billing_activity_productTitle.setText(R.string.billing_activity_UI_Title_wait);
                billing_activity_purchaseButton.setEnabled(false);
            } else {
                makePurchaseViewModel.getProductDetails(skuType).observe(this, (productDetails) -> {
                    // A null ProductDetails leaves the button text unchanged, for example still
                    // the please-wait text set in onClick.
                    if (productDetails != null) {
                        StringBuilder buttonText = new StringBuilder();

                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();

                        // Only the first offer is read. With no offers, buttonText stays empty and
                        // the button text is set to an empty string at the end.
                        if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
                            List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetailsList.get(0).getPricingPhases().getPricingPhaseList();

                            for (int i = 0; i < pricingPhaseList.size(); i++) {
                                // FINITE_RECURRING phases repeat billingCycleCount times. The text
                                // is "<count> <unit> <price>": P1M with count 3 gives "3 " plus
                                // the month plural for 3, a space, then the price.
                                if (pricingPhaseList.get(i).getRecurrenceMode() == ProductDetails.RecurrenceMode.FINITE_RECURRING) {
                                    // getBillingPeriod returns an ISO 8601 duration. Periods other
                                    // than P1Y, P4W and P1M fall to the undefined text, without
                                    // the count.
                                    int billingCycleCount = pricingPhaseList.get(i).getBillingCycleCount();
                                    String cycleDescription;
                                    switch (pricingPhaseList.get(i).getBillingPeriod()) {
                                        case "P1Y":
                                            cycleDescription = billingCycleCount + " " + getResources().getQuantityString(R.plurals.universaltext_year, billingCycleCount);
                                            break;
                                        case "P4W":
                                            // P4W is shown in weeks: a count of 2 becomes 8, and
                                            // the week plural is chosen for 8, not for 2.
                                            cycleDescription = billingCycleCount * 4 + " " + getResources().getQuantityString(R.plurals.universaltext_week, billingCycleCount * 4);
                                            break;
                                        case "P1M":
                                            cycleDescription = billingCycleCount + " " + getResources().getQuantityString(R.plurals.universaltext_month, billingCycleCount);
                                            break;
                                        default:
                                            cycleDescription = getResources().getString(R.string.universaltext_undefiniert);
                                    }
                                    buttonText.append(String.format(Locale.getDefault(),
                                            "%s %s",
                                            cycleDescription,
                                            pricingPhaseList.get(i).getFormattedPrice()));
                                } else if (pricingPhaseList.get(i).getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                                    // INFINITE_RECURRING has no count. The yearly, monthly or
                                    // weekly word and the price are passed to a format resource,
                                    // which decides their order; P4W maps to the weekly word.
                                    String cycleDescription1;
                                    switch (pricingPhaseList.get(i).getBillingPeriod()) {
                                        case "P1Y":
                                            cycleDescription1 = getResources().getString(R.string.universaltext_yearly);
                                            break;
                                        case "P1M":
                                            cycleDescription1 = getResources().getString(R.string.universaltext_monthly);
                                            break;
                                        case "P4W":
                                            cycleDescription1 = getResources().getString(R.string.universaltext_weekly);
                                            break;
                                        default:
                                            cycleDescription1 = getResources().getString(R.string.universaltext_undefiniert);
                                    }


                                    buttonText.append(String.format(Locale.getDefault(),
                                            getString(R.string.billing_activity_ui_buy_subscription_infinite_recurring),
                                            cycleDescription1,
                                            pricingPhaseList.get(i).getFormattedPrice()));
                                } else if (pricingPhaseList.get(i).getRecurrenceMode() == ProductDetails.RecurrenceMode.NON_RECURRING) {
                                    // NON_RECURRING is charged once, so the quantity is fixed: 1
                                    // year, 1 month or 4 weeks.
                                    String cycleDescription1;
                                    switch (pricingPhaseList.get(i).getBillingPeriod()) {
                                        case "P1Y":
                                            cycleDescription1 = "1 " + getResources().getQuantityString(R.plurals.universaltext_year, 1);
                                            break;
                                        case "P1M":
                                            cycleDescription1 = "1 " + getResources().getQuantityString(R.plurals.universaltext_month, 1);
                                            break;
                                        case "P4W":
                                            cycleDescription1 = "4 " + getResources().getQuantityString(R.plurals.universaltext_week, 4);
                                            break;
                                        default:
                                            cycleDescription1 = getResources().getString(R.string.universaltext_undefiniert);
                                    }
                                    // The argument order is price first, then period, the reverse
                                    // of the infinite case; the format resource must match this
                                    // order.
                                    buttonText.append(String.format(Locale.getDefault(),
                                            getString(R.string.billing_activity_ui_buy_subscription_non_recurring),
                                            pricingPhaseList.get(i).getFormattedPrice(),
                                            cycleDescription1));
                                }
                                // Separate the pricing phases with a "+" line
                                if (pricingPhaseList.size() > 1) {
                                    // A separator goes after every phase but the last. Two phases
                                    // give "<first phase>\n+\n<second phase>". A phase whose mode
                                    // matches none of the three adds no text but still gets a
                                    // separator.
                                    if (i < pricingPhaseList.size() - 1) {
                                        buttonText.append("\n");
                                        buttonText.append("+");
                                        buttonText.append("\n");
                                    }
                                }
                            }
                        }
                        billing_activity_purchaseButton.setText(buttonText.toString());
                    }
                });
                // Enabled as soon as no billing flow runs, even before the product details
                // observer has set the price text.
                billing_activity_purchaseButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        MyLog.info("");
        // Each case works on the view passed in. The exit and purchase cases play the click
        // animation; the consume case does not.
        switch (v.getId()) {
            case R.id.billing_activity_exit:
                Utils.clickAnimation(v);
                finish();
                break;

            case R.id.billing_activity_purchaseButton:
                Utils.clickAnimation(v);
                // onClick runs on the main thread, so this runs at once, before buySku. The user
                // cannot press again while the purchase starts.
                runOnUiThread(() -> {
                    billing_activity_purchaseButton.setText(R.string.universaltext_please_wait);
                    billing_activity_purchaseButton.setEnabled(false);
                });
                // The same six ids as in updateUI, each passed unchanged to buySku with this
                // activity, which the billing flow is launched from. An unknown id leaves the
                // button disabled with the please-wait text.
                switch (billingType) {
                    case "com.nordabex.myhomefit.broadcast_1":
                        MyLog.info("buy: com.nordabex.myhomefit.broadcast_1");
                        makePurchaseViewModel.buySku(this,"com.nordabex.myhomefit.broadcast_1");
                            break;
                    case "com.nordabex.myhomefit.broadcast_2":
                        MyLog.info("buy: com.nordabex.myhomefit.broadcast_2");
                        makePurchaseViewModel.buySku(this,"com.nordabex.myhomefit.broadcast_2");
                            break;
                    case "com.nordabex.myhomefit.remove_ads_201901091710":
                        MyLog.info("buy: com.nordabex.myhomefit.remove_ads_201901091710");
                        makePurchaseViewModel.buySku(this,"com.nordabex.myhomefit.remove_ads_201901091710");
                            break;
                    case "com.nordabex.myhomefit.donation_1_201901091710":
                        MyLog.info("buy: com.nordabex.myhomefit.donation_1_201901091710");
                        makePurchaseViewModel.buySku(this,"com.nordabex.myhomefit.donation_1_201901091710");
                            break;
                    case "com.nordabex.myhomefit.donation_2_201909011200":
                        MyLog.info("buy: com.nordabex.myhomefit.donation_2_201909011200");
                        makePurchaseViewModel.buySku(this,"com.nordabex.myhomefit.donation_2_201909011200");
                            break;
                    case "com.nordabex.myhomefit.donation_3_201909011200":
                        MyLog.info("buy: com.nordabex.myhomefit.donation_3_201909011200");
                        makePurchaseViewModel.buySku(this,"com.nordabex.myhomefit.donation_3_201909011200");
                            break;
                }
                break;

            case R.id.billing_activity_consumeButton:
                // The consume button only acts for the remove-ads product; for any other billing
                // type a click does nothing.
                switch (billingType) {
                    case "com.nordabex.myhomefit.remove_ads_201901091710":
                        MyLog.info("consume: com.nordabex.myhomefit.remove_ads_201901091710");
                        makePurchaseViewModel.debugConsumePremium();
                        break;
                }
                break;
        }
    }
}
