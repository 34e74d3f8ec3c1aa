/*
 * Callbacks for purchase progress: fetched purchases, receipt and premium-token states, deferral
 * and errors.
 */
package com.ellavo.theonevpn.controller;

public interface PurchaseDelegate {
    void onPurchasesFetched();
    void onEmptyReceipt();
    void onPremiumToken();
    void onBeginUploadReceipt();
    void onPurchaseDefer();
    void onPurchaseError(String message);
}
