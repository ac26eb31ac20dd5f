/*
 * Gives the purchase screens billing state and actions by passing most calls straight to
 * MyHomeFITRepository, which it gets from its factory. Most methods return the repository's
 * LiveData unchanged. Two methods build a MediatorLiveData: one merges the monthly and yearly
 * subscription flags into a single flag, and the other derives a free-trial flag from purchase
 * state and product details. MakePurchaseViewModelFactory exists because ViewModelProvider cannot
 * build this class without the repository argument.
 */
package com.nordabex.myhomefit.Billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class MakePurchaseViewModel extends ViewModel {

    /**
     * Single source for all billing data and flows; every public method here reaches billing only
     * through it.
     */
    private final MyHomeFITRepository myHomeFITRepository;

    /**
     * Create a MakePurchaseViewModel given a myHomeFITRepository.
     *
     * @param myHomeFITRepository for fetching data and start billing flows
     */
    public MakePurchaseViewModel(MyHomeFITRepository myHomeFITRepository) {
        this.myHomeFITRepository = myHomeFITRepository;
    }

    /**
     * Forwards the screen's resume to the repository, which passes it to the billing data source.
     */
    public void onResume(){ myHomeFITRepository.onResume();}

    /**
     * Builds a new holder on every call, so two calls give two objects whose title, description
     * and price LiveData come from the repository.
     */
    public MyProductDetails getMyProductDetails(String skuId){
        return new MyProductDetails(skuId, myHomeFITRepository);
    }


    /**
     * Check if a given SkuId is ready for purchase. One should call this method before attempting
     * to do client side purchase. If so, one would call queryPurchases and if the sku is not
     * listed, that means the sku has not been purchased yet and is ready to purchase.
     */
    public LiveData<Boolean> canPurchase(@NonNull String skuId) {
        return myHomeFITRepository.canPurchase(skuId);
    }

    /**
     * Computes a logical OR of the two current values, treating null (not yet loaded) as false;
     * for example monthly null and yearly true gives true, while both null gives false.
     */
    private void combineIsSubscriptionData(MediatorLiveData<Boolean> result,
                                             LiveData<Boolean> isPurchased_1,
                                             LiveData<Boolean> isPurchased_2) {
        Boolean isPurchased_1_data = isPurchased_1.getValue();
        Boolean isPurchased_2_data = isPurchased_2.getValue();
        if (isPurchased_1_data != null  && isPurchased_1_data) {
            result.setValue(true);
        } else if (isPurchased_2_data != null && isPurchased_2_data){
            result.setValue(true);
        } else {
            result.setValue(false);
        }
    }

    public LiveData<Boolean> isPurchased(@NonNull String skuId) {
        return myHomeFITRepository.isPurchased(skuId);
    }

    public void debugConsumePremium() {
        myHomeFITRepository.debugConsumePremium();
    }

    /**
     * The result stays empty until a source emits, and it only receives source updates while
     * something observes it.
     */
    public LiveData<Boolean> isSubscriptionPurchased() {
        MediatorLiveData<Boolean> result = new MediatorLiveData<>();

        final LiveData<Boolean> isPurchased_1 = myHomeFITRepository.isPurchased(MyHomeFITRepository.SUB_BROADCAST_1_ID_MONTHLY);
        final LiveData<Boolean> isPurchased_2 = myHomeFITRepository.isPurchased(MyHomeFITRepository.SUB_BROADCAST_2_ID_YEARLY);

        // The lambda argument is ignored and both values are read again, so a change in either
        // subscription recomputes the combined flag.
        result.addSource(isPurchased_1, ignored_skuId -> combineIsSubscriptionData(result, isPurchased_1, isPurchased_2));
        result.addSource(isPurchased_2, ignored_skuId -> combineIsSubscriptionData(result, isPurchased_1, isPurchased_2));

        return result;
    }

    /**
     * Whatever skuId is given, purchase state is always read for the monthly subscription, and
     * only that state is a source, so the result is recomputed when it changes and the product
     * details are read as they stand at that moment.
     */
    public LiveData<Boolean> isSubscriptionHasFreeTrail(String skuId) {
        MediatorLiveData<Boolean> result = new MediatorLiveData<>();
        LiveData<Boolean> isPurchased = myHomeFITRepository.isPurchased(MyHomeFITRepository.SUB_BROADCAST_1_ID_MONTHLY);
        LiveData<ProductDetails> sku = myHomeFITRepository.getProductDetails(skuId);

        result.addSource(isPurchased, ignored_skuId -> combineIsSubscriptionFreeTrail(result, isPurchased, sku));

        return result;

    }

    /**
     * Returns false if the monthly subscription is owned or no details are loaded; otherwise
     * returns true if any pricing phase of the first offer recurs a finite number of times. For
     * example, phases [FINITE_RECURRING, INFINITE_RECURRING] give true at index 0.
     */
    private void combineIsSubscriptionFreeTrail(MediatorLiveData<Boolean> result,
                                           LiveData<Boolean> isPurchased,
                                           LiveData<ProductDetails> sku) {
        Boolean isPurchased_data = isPurchased.getValue();
        ProductDetails skuDetails = sku.getValue();
        if (isPurchased_data != null  && isPurchased_data) {
            result.setValue(false);
        } else if (skuDetails == null){
            result.setValue(false);
        } else {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = skuDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
                // Only the first offer in the list is examined; any later offers are not checked.
                ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionOfferDetailsList.get(0);
                ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetails.getPricingPhases();
                List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                for (int i = 0; i < pricingPhaseList.size(); i++) {
                    if (pricingPhaseList.get(i).getRecurrenceMode() == ProductDetails.RecurrenceMode.FINITE_RECURRING) {
                        result.setValue(true);
                        return;
                    }
                }
                result.setValue(false);
            } else {
                result.setValue(false);
            }
        }
    }

    /**
     * Start a purchase flow
     */
    public void buySku(Activity activity, String skuId) {
        myHomeFITRepository.buySku(activity, skuId);
    }

    /**
     * The IAP flow has a couple of steps where the user has to wait. One should use this method
     * to determine whether to show a waiting UI.
     */
    public LiveData<Boolean> getBillingFlowInProcess(){
        return myHomeFITRepository.getBillingFlowInProcess();
    }

    /**
     * Value is true if the ad free donation is consumed.
     */
    public void setDonationConsumed(boolean value) { myHomeFITRepository.setDonationConsumed(value);}
    /**
     * Becomes true when a consumed purchase contains any of the three donation ids.
     */
    public LiveData<Boolean> getDonationConsumed(){
        return myHomeFITRepository.getDonationConsumed();
    }

    /**
     * The id reaches observers of getMessages through the repository's broadcast source.
     */
    public void sendMessage(int idMessage) {
        myHomeFITRepository.sendMessage(idMessage);
    }

    /**
     * Each value is delivered once, so a message is not shown again after a configuration change.
     */
    public LiveData<Integer> getMessages() {
        return myHomeFITRepository.getMessages();
    }
    public LiveData<ProductDetails> getProductDetails(String skuId) { return myHomeFITRepository.getProductDetails(skuId);}


    /**
     * Container for sku details.
     */
    public static class MyProductDetails {
        /**
         * The product id these LiveData fields were requested for.
         */
        public final String sku;
        public final LiveData<String> title;
        public final LiveData<String> description;
        public final LiveData<String> price;

        /**
         * Package-private, so screens get instances through getMyProductDetails.
         */
        MyProductDetails(String skuId,
                         MyHomeFITRepository myHomeFITRepository) {
            sku = skuId;
            title = myHomeFITRepository.getProductTitle(skuId);
            description = myHomeFITRepository.getSkuDescription(skuId);
            // The price comes from the repository's one-time product price, not from subscription
            // pricing.
            price = myHomeFITRepository.getSkuPrice(skuId);
        }
    }

    /**
     * Factory for creating a [MakePurchaseViewModel] with a constructor that takes a
     * [myHomeFITRepository].
     */
    public static class MakePurchaseViewModelFactory implements  ViewModelProvider.Factory{

        private final MyHomeFITRepository myHomeFITRepository;

        public MakePurchaseViewModelFactory(MyHomeFITRepository myHomeFITRepository) {
            this.myHomeFITRepository = myHomeFITRepository;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Accepts MakePurchaseViewModel or any supertype of it that is requested; all other
            // classes fall through to the exception.
            if(modelClass.isAssignableFrom(MakePurchaseViewModel.class)){
                // The cast is unchecked but holds, because the branch is only taken when T is
                // assignable from this class.
                return (T) new MakePurchaseViewModel(myHomeFITRepository);
            }
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

}
