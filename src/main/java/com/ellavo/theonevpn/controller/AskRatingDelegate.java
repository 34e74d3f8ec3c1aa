/*
 * Callback through which the rating check asks the UI for its prompt.
 */
package com.ellavo.theonevpn.controller;

public interface AskRatingDelegate {
    void showAskRating();
}
