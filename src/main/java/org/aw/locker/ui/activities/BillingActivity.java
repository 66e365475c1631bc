package org.aw.locker.ui.activities;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import org.aw.locker.base.BaseActivity;

/**
 * Base of the main screen for the in-app purchase of the VIP (Pro) version. The inventory is read
 * once billing is connected; a VIP purchase, bought now or owned before, calls onPurchaseStarted.
 */
public class BillingActivity extends BaseActivity implements PurchasesUpdatedListener {

    static final String VIP_SKU = "vip";

    /**
     * True while the store's purchase screen may be in front, so the next onResume is not taken
     * as a return to the app.
     */
    protected boolean billingInProgress = false;

    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (result.getResponseCode() == BillingClient.BillingResponse.OK
                            && hasVip(result.getPurchasesList())) {
                        onPurchaseStarted();
                    }
                    onInventoryLoaded();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        billingClient.endConnection();
        super.onDestroy();
    }

    protected void onInventoryLoaded() {
    }

    protected void onPurchaseStarted() {
    }

    public void purchaseVip() {
        billingInProgress = true;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(VIP_SKU).setType(BillingClient.SkuType.INAPP).build();
        if (billingClient.launchBillingFlow(this, params) != BillingClient.BillingResponse.OK) {
            // no purchase screen was shown
            billingInProgress = false;
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && hasVip(purchases)) {
            onPurchaseStarted();
        }
    }

    private static boolean hasVip(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (VIP_SKU.equals(purchase.getSku())) {
                    return true;
                }
            }
        }
        return false;
    }
}
