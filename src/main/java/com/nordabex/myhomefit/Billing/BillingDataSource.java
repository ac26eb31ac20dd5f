/*
 * Wraps one BillingClient connection and exposes LiveData for each product's purchase state and
 * Play product details. The constructor registers a LiveData pair for each known in-app and
 * subscription id, then connects. Once setup succeeds, product details and owned purchases are
 * queried, and onResume repeats the purchase query or reconnects. Every purchase list, whether
 * from a query or from onPurchasesUpdated, goes through processPurchaseList, which filters the
 * purchases, acknowledges or consumes them, and posts the purchased flags. Product details must
 * have arrived before launchBillingFlow, which reads them from the same map.
 */
package com.nordabex.myhomefit.Billing;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Verbindung zu Google Play Billing. Ein Produkt gilt nur als gekauft, wenn Play einen Kauf mit
 * gültiger Signatur (Billing.Security) meldet; ohne Play Store bleibt alles "nicht gekauft".
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * This object is also the purchases-updated listener, so the results of launchBillingFlow
     * arrive in onPurchasesUpdated.
     */
    private final BillingClient billingClient;
    private final List<String> knownInappSkus;
    private final List<String> knownSubscriptionSkus;
    /**
     * Ids in this list are consumed instead of acknowledged, and processPurchaseList never adds
     * them to the owned ids.
     */
    private final List<String> knownAutoConsumeSkus;
    /**
     * Keys are the known in-app and subscription ids. A lookup for any other id returns null, and
     * the accessors below replace it with a fresh LiveData that nothing shares.
     */
    private final Map<String, MutableLiveData<Boolean>> purchasedMap = new HashMap<>();
    private final Map<String, MutableLiveData<ProductDetails>> productDetailsMap = new HashMap<>();
    /**
     * Carries the product ids of each successful onPurchasesUpdated result.
     */
    private final MutableLiveData<List<String>> newPurchase = new SingleMediatorLiveEvent<>();
    private final MutableLiveData<List<Purchase>> purchaseConsumed = new MutableLiveData<>();
    /**
     * True from a successful launchBillingFlow until the next onPurchasesUpdated call, whatever
     * that call's result.
     */
    private final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>(false);

    public BillingDataSource(Application application, String[] knownInappSkus, String[] knownSubscriptionSkus, String[] autoConsumeSkus) {
        this.knownInappSkus = Arrays.asList(knownInappSkus);
        this.knownSubscriptionSkus = Arrays.asList(knownSubscriptionSkus);
        this.knownAutoConsumeSkus = Arrays.asList(autoConsumeSkus);
        // The maps are filled before startConnection, so the setup callbacks find every known id
        // already present.
        for (String sku : this.knownInappSkus)
            addSku(sku);
        for (String sku : this.knownSubscriptionSkus)
            addSku(sku);
        // enablePendingPurchases lets Play report PENDING purchases, which processPurchaseList
        // skips until they become PURCHASED.
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    /**
     * The pair is created here once per id; a duplicate id replaces the earlier pair, and LiveData
     * already handed out for it then gets no more updates.
     */
    private void addSku(String sku) {
        purchasedMap.put(sku, new MutableLiveData<>(false));
        productDetailsMap.put(sku, new MutableLiveData<>());
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        MyLog.info("onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // On any other response nothing is queried, and all flags stay false until a later
        // onResume reconnects or refreshes.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryProductDetails(knownInappSkus, BillingClient.ProductType.INAPP);
            queryProductDetails(knownSubscriptionSkus, BillingClient.ProductType.SUBS);
            refreshPurchasesAsync();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Neuer Versuch beim nächsten onResume
        MyLog.info("Billing Service disconnected");
    }

    /**
     * An empty id list returns early without a Play request.
     */
    private void queryProductDetails(List<String> skus, String productType) {
        if (skus.isEmpty())
            return;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skus)
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(productType).build());
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        MyLog.error("queryProductDetails: " + billingResult.getDebugMessage());
                        return;
                    }
                    // Details are posted rather than set because the callback may run off the main
                    // thread; ids Play returns that are not in the map are dropped.
                    for (ProductDetails productDetails : productDetailsList) {
                        MutableLiveData<ProductDetails> liveData = productDetailsMap.get(productDetails.getProductId());
                        if (liveData != null)
                            liveData.postValue(productDetails);
                    }
                });
    }

    /**
     * Does nothing while the client is not ready. In-app and subscription purchases are queried
     * separately, so each result only updates the flags of its own id list.
     */
    public void refreshPurchasesAsync() {
        if (!billingClient.isReady())
            return;
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        processPurchaseList(list, knownInappSkus);
                });
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        processPurchaseList(list, knownSubscriptionSkus);
                });
    }

    /**
     * Setzt den Kaufstatus aller skusToUpdate: gekauft nur mit gültigem, bezahltem Kauf.
     */
    private void processPurchaseList(List<Purchase> purchases, List<String> skusToUpdate) {
        // Example: skusToUpdate is [a, b], and Play returns a PURCHASED purchase of a with a valid
        // signature and a PENDING purchase of b. owned becomes [a], so a posts true and b posts
        // false.
        List<String> owned = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                if (!Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                    MyLog.error("Invalid signature on purchase");
                    continue;
                }
                // One auto-consume id marks the whole purchase for consumption, while its other
                // ids are still added to owned.
                boolean consume = false;
                for (String sku : purchase.getProducts()) {
                    if (knownAutoConsumeSkus.contains(sku))
                        consume = true;
                    else
                        owned.add(sku);
                }
                // Only purchases that are not yet acknowledged get an acknowledge request, and its
                // result is only logged.
                if (consume)
                    consumePurchase(purchase);
                else if (!purchase.isAcknowledged())
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                            billingResult -> MyLog.info("acknowledge: " + billingResult.getResponseCode()));
            }
        }
        // With a list, ids missing from the purchases are reset to false. A null list, passed from
        // onPurchasesUpdated, which sees only new purchases, only sets flags to true and never
        // clears one.
        if (skusToUpdate != null) {
            for (String sku : skusToUpdate) {
                MutableLiveData<Boolean> liveData = purchasedMap.get(sku);
                if (liveData != null)
                    liveData.postValue(owned.contains(sku));
            }
        } else {
            for (String sku : owned) {
                MutableLiveData<Boolean> liveData = purchasedMap.get(sku);
                if (liveData != null)
                    liveData.postValue(true);
            }
        }
    }

    private void consumePurchase(Purchase purchase) {
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (billingResult, token) -> {
                    // purchaseConsumed is posted only when Play reports OK for the consume.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        purchaseConsumed.postValue(Collections.singletonList(purchase));
                });
    }

    /** Verbraucht einen vorhandenen Kauf dieses Produkts (z.B. zum Testen). */
    public void consumeInappPurchase(String sku) {
        // Does nothing while the client is not ready. The id's flag is set to false right after
        // the consume request is issued, without waiting for its result.
        if (!billingClient.isReady())
            return;
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
                    for (Purchase purchase : list) {
                        if (purchase.getProducts().contains(sku)) {
                            consumePurchase(purchase);
                            MutableLiveData<Boolean> liveData = purchasedMap.get(sku);
                            if (liveData != null)
                                liveData.postValue(false);
                        }
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {
        // newPurchase receives the ids of every purchase in the list, while the purchased flags
        // change only for the purchases that processPurchaseList accepts.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            List<String> skus = new ArrayList<>();
            for (Purchase purchase : list)
                skus.addAll(purchase.getProducts());
            processPurchaseList(list, null);
            newPurchase.postValue(skus);
        } else {
            MyLog.info("onPurchasesUpdated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
        // Runs on every outcome, including a cancelled or failed flow, so the in-process flag
        // always returns to false.
        billingFlowInProcess.postValue(false);
    }

    /**
     * Returns without launching when no details have been posted for this id, for example before
     * setup has finished or for an unknown id.
     */
    public void launchBillingFlow(Activity activity, @NonNull String sku) {
        MutableLiveData<ProductDetails> liveData = productDetailsMap.get(sku);
        ProductDetails productDetails = liveData == null ? null : liveData.getValue();
        if (productDetails == null) {
            MyLog.error("ProductDetails not found for: " + sku);
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        // Subscription products carry offer details, and the first offer's token is used; one-time
        // products have none here and set no token.
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty())
            params.setOfferToken(offers.get(0).getOfferToken());
        BillingResult result = billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params.build())).build());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            billingFlowInProcess.postValue(true);
        else
            MyLog.error("Billing failed: " + result.getDebugMessage());
    }

    /**
     * Reconnects only from DISCONNECTED, so a connection already being set up is not started
     * again; a successful setup then refreshes purchases itself.
     */
    public void onResume() {
        if (billingClient.isReady())
            refreshPurchasesAsync();
        else if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED)
            billingClient.startConnection(this);
    }

    public LiveData<Boolean> isPurchased(String sku) {
        MutableLiveData<Boolean> liveData = purchasedMap.get(sku);
        // An unknown id gets a new LiveData fixed at false that no update will reach.
        return liveData != null ? liveData : new MutableLiveData<>(false);
    }

    /** Kaufbar: Produktdaten von Play vorhanden und noch nicht gekauft. */
    public LiveData<Boolean> canPurchase(String sku) {
        // Both sources recompute the result. For example, details present and purchased false give
        // true, and a later purchased true turns the result false.
        androidx.lifecycle.MediatorLiveData<Boolean> result = new androidx.lifecycle.MediatorLiveData<>();
        LiveData<ProductDetails> details = getProductDetails(sku);
        LiveData<Boolean> purchased = isPurchased(sku);
        result.addSource(details, d -> result.setValue(d != null && !Boolean.TRUE.equals(purchased.getValue())));
        result.addSource(purchased, p -> result.setValue(details.getValue() != null && !Boolean.TRUE.equals(p)));
        return result;
    }

    public LiveData<ProductDetails> getProductDetails(String sku) {
        MutableLiveData<ProductDetails> liveData = productDetailsMap.get(sku);
        return liveData != null ? liveData : new MutableLiveData<>();
    }

    public LiveData<String> getProductTitle(String sku) {
        // The mapping runs only after details have been posted, because the map's LiveData starts
        // without a value.
        return Transformations.map(getProductDetails(sku), ProductDetails::getTitle);
    }

    public LiveData<String> getProductDescription(String sku) {
        return Transformations.map(getProductDetails(sku), ProductDetails::getDescription);
    }

    public LiveData<String> getOneTimeProductPrice(String sku) {
        // Uses the one-time price first, then the first pricing phase of the first subscription
        // offer, and otherwise an empty string.
        return Transformations.map(getProductDetails(sku), productDetails -> {
            ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
            if (offer != null)
                return offer.getFormattedPrice();
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty() && !offers.get(0).getPricingPhases().getPricingPhaseList().isEmpty())
                return offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            return "";
        });
    }

    public LiveData<List<String>> observeNewPurchases() {
        return newPurchase;
    }

    public LiveData<List<Purchase>> observeConsumedPurchases() {
        return purchaseConsumed;
    }

    public LiveData<Boolean> getBillingFlowInProcess() {
        return billingFlowInProcess;
    }
}
