// Stand-in for the Appnext ad SDK's callback, which no reachable registry serves.
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
