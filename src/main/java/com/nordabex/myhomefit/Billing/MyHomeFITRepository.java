/*
 * Wraps a BillingDataSource and defines the product ids the app sells, grouped into one-time,
 * subscription and donation lists. The constructor wires two streams. Consumed purchases that
 * contain a donation id set a donation flag. New purchases and messages sent by the app are merged
 * into one single-delivery message event. The remaining methods pass purchase state, product
 * details and billing flows through to the data source.
 */
package com.nordabex.myhomefit.Billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This repository provides Purchase related APIs for any  application
 * that needs it.
 */
public class MyHomeFITRepository {


    /**
     * Identifiers of the products in the store; the lists below group them by product type.
     */
    public final static String PRODUCT_ID = "com.nordabex.myhomefit.remove_ads_201901091710";
    public final static String DONATION_1_ID = "com.nordabex.myhomefit.donation_1_201901091710";
    public final static String DONATION_2_ID = "com.nordabex.myhomefit.donation_2_201909011200";
    public final static String DONATION_3_ID = "com.nordabex.myhomefit.donation_3_201909011200";
    public final static String SUB_BROADCAST_1_ID_MONTHLY = "com.nordabex.myhomefit.broadcast_1";
    public final static String SUB_BROADCAST_2_ID_YEARLY = "com.nordabex.myhomefit.broadcast_2";


    public final static String[] INAPP_SKUS = {PRODUCT_ID, DONATION_1_ID, DONATION_2_ID, DONATION_3_ID};
    public final static String[] SUBSCRIPTION_SKUS = {SUB_BROADCAST_1_ID_MONTHLY, SUB_BROADCAST_2_ID_YEARLY};
    /**
     * The three donation products, a subset of INAPP_SKUS.
     */
    public final static String[] AUTO_CONSUME_SKUS = {DONATION_1_ID, DONATION_2_ID, DONATION_3_ID};

    /**
     * Written with postValue from the consumed-purchase observer and with setValue from
     * setDonationConsumed, which must run on the main thread.
     */
    MutableLiveData<Boolean> donationConsumed = new MutableLiveData<>();
    final BillingDataSource billingDataSource;
    /**
     * Merged message stream returned by getMessages; it holds both purchase confirmations and
     * app-sent message ids.
     */
    final SingleMediatorLiveEvent<Integer> allMessages = new SingleMediatorLiveEvent<>();
    final SingleMediatorLiveEvent<Integer> broadcastMessages;

    public MyHomeFITRepository(BillingDataSource billingDataSource) {
        this.billingDataSource = billingDataSource;
        // Must be created before setupMessagesSingleMediatorLiveEvent runs, because that method
        // adds it as a source of allMessages.
        broadcastMessages = new SingleMediatorLiveEvent<>();
        setupMessagesSingleMediatorLiveEvent();
        // The forever observer is never removed, so it lasts as long as this repository and data
        // source.
        billingDataSource.observeConsumedPurchases().observeForever(purchases -> {
            for (Purchase purchase : purchases) {
                // A purchase can hold several product ids; any donation id among them posts true,
                // and nothing in this observer ever posts false.
                ArrayList<String> skus = purchase.getSkus();
                for (String sku : skus) {
                    MyLog.info(sku);
                    if (sku.equals(DONATION_1_ID)){
                        donationConsumed.postValue(true);
                    }
                    if (sku.equals(DONATION_2_ID)){
                        donationConsumed.postValue(true);
                    }
                    if (sku.equals(DONATION_3_ID)){
                        donationConsumed.postValue(true);
                    }
                }
            }
        });
    }



    void setupMessagesSingleMediatorLiveEvent() {
        LiveData<List<String>> newPurchase = billingDataSource.observeNewPurchases();
        // App-sent ids pass through to allMessages unchanged.
        allMessages.addSource(broadcastMessages, allMessages::setValue);
        // Maps each newly bought id to a message: the remove-ads product gives the premium
        // message, and either subscription gives the subscribed message. Donations and unknown ids
        // give no message.
        allMessages.addSource(newPurchase, skus -> {
            for (String sku : skus) {
                switch (sku) {
                    case PRODUCT_ID:
                        allMessages.setValue(R.string.billing_activity_message_premium);
                        break;
                    case SUB_BROADCAST_1_ID_MONTHLY:
                    case SUB_BROADCAST_2_ID_YEARLY:
                        // Re-queries purchases so that state for the newly bought subscription is
                        // reloaded from the data source.
                        billingDataSource.refreshPurchasesAsync();
                        allMessages.setValue(R.string.billing_activity_message_subscribed);
                        break;
                    default:
                        break;
                }
            }
        });
    }


    // --------------------------------------------------------------------------------------------
    // API
    // --------------------------------------------------------------------------------------------

    public void buySku(@NonNull Activity activity, @NonNull String skuId) {
        MyLog.info("sku: " + skuId);
        // The data source starts the billing flow for this id on the given activity.
        billingDataSource.launchBillingFlow(activity, skuId);
    }
    public LiveData<Boolean> isPurchased(@NonNull String skuId){
        // LiveData of the data source's purchase flag for this id.
        return billingDataSource.isPurchased(skuId);
    }

    /**
     * Check if a given SkuId is ready for purchase. One should call this method before attempting
     * to do client side purchase. If so, one would call queryPurchases and if the sku is not
     * listed, that means the sku has not been purchased yet and is ready to purchase.
     */
    public LiveData<Boolean> canPurchase(@NonNull String skuId) {
        return billingDataSource.canPurchase(skuId);
    }

    public final void onResume() {
        // Passes the resume on to the data source.
        billingDataSource.onResume();

    }

    public final LiveData<ProductDetails> getProductDetails(String skuId){ return billingDataSource.getProductDetails(skuId);}


    /**
     * Returns the title of a product.
     */
    public final LiveData<String> getProductTitle(String skuId) {
        return billingDataSource.getProductTitle(skuId);
    }

    public final LiveData<String> getSkuPrice(String skuId) {
        // Uses the one-time product price, so an id from SUBSCRIPTION_SKUS is looked up the same
        // way.
        return billingDataSource.getOneTimeProductPrice(skuId);
    }

    public final LiveData<String> getSkuDescription(String skuId){
        return billingDataSource.getProductDescription(skuId);
    }

    public void setDonationConsumed(boolean value) {
        // setValue requires the main thread; background code should not call this.
        donationConsumed.setValue(value);
    }

    public LiveData<Boolean> getDonationConsumed() {
        return donationConsumed;
    }

    public final LiveData<Integer> getMessages(){
        return allMessages;
    }
    public final void sendMessage(int idMessage){
        // postValue lets this run from any thread; the value then reaches allMessages through the
        // broadcast source.
        broadcastMessages.postValue(idMessage);
    }

    /**
     * The IAP flow has a couple of steps where the user has to wait. One should use this method
     * to determine whether to show a waiting UI.
     *
     * @return LiveData containing whether a flow has started or finished.
     */
    public final LiveData<Boolean> getBillingFlowInProcess() {
        // Passed straight from the data source, which decides when the flag starts and stops.
        return billingDataSource.getBillingFlowInProcess();
    }

    public final void debugConsumePremium(){
        // Consumes the remove-ads purchase so that it can be bought again.
        billingDataSource.consumeInappPurchase(PRODUCT_ID);
    }

}
