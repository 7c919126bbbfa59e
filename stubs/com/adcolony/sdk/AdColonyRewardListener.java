// Stand-in for the AdColony SDK, which can't be had here: receives the reward of a rewarded zone's
// ad when it is closed.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
