/*
 * Decides when to ask for a rating by counting calls in the shared StateModel's ratingCounter and
 * asking the delegate once the count reaches RatingCounterMax.
 */
package com.ellavo.theonevpn.controller;

import com.ellavo.theonevpn.Config;
import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.model.StateModel;

public class AskRatingController {

    public static AskRatingController shared = new AskRatingController();
    public AskRatingDelegate delegate;

    public void checkAskRating() {
        StateModel state = DataStore.shared.state;

        // With max 3 and a counter starting at 0, calls four to six are distinct: the fourth sees
        // 3, shows the prompt and moves to 4, and later calls skip everything.
        if (state.ratingCounter <= Config.RatingCounterMax) {
            if (state.ratingCounter == Config.RatingCounterMax) {
                delegate.showAskRating();
            }
            ++state.ratingCounter;
        }
    }
}
