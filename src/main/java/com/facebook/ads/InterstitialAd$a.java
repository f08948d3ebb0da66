/*
 * Relays local broadcasts about one interstitial ad to that ad's listeners. Calling a() registers
 * for four event actions, each suffixed with the ad's uniqueId so events for other ads do not
 * match, and b() removes the registration. onReceive maps each event to a callback on adListener
 * or, for impression logging, on impListener.
 */
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class InterstitialAd$a extends BroadcastReceiver {
    /**
     * The ad whose context, uniqueId and listeners are read on every call.
     */
    final InterstitialAd a;

    InterstitialAd$a(InterstitialAd interstitialAd) {
        this.a = interstitialAd;
    }

    public void a() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.facebook.ads.interstitial.displayed:" + this.a.uniqueId);
        intentFilter.addAction("com.facebook.ads.interstitial.dismissed:" + this.a.uniqueId);
        intentFilter.addAction("com.facebook.ads.interstitial.clicked:" + this.a.uniqueId);
        intentFilter.addAction("com.facebook.ads.interstitial.impression.logged:" + this.a.uniqueId);
        // Registering through LocalBroadcastManager means only broadcasts sent inside this app
        // process reach the receiver.
        LocalBroadcastManager.getInstance(this.a.context).registerReceiver(this, intentFilter);
    }

    public void b() {
        try {
            // Any exception from unregistering is ignored, so b() itself never throws.
            LocalBroadcastManager.getInstance(this.a.context).unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions carry the ad's unique id after a colon; only the event part is compared.
        String action = intent.getAction().split(":")[0];
        // Impression events pass this check even without adListener, because they are delivered to
        // impListener instead.
        if (this.a.adListener != null || action.equals("com.facebook.ads.interstitial.impression.logged")) {
            if ("com.facebook.ads.interstitial.clicked".equals(action)) {
                this.a.adListener.onAdClicked(this.a);
            } else if ("com.facebook.ads.interstitial.dismissed".equals(action)) {
                this.a.adListener.onInterstitialDismissed(this.a);
            } else if ("com.facebook.ads.interstitial.displayed".equals(action)) {
                this.a.adListener.onInterstitialDisplayed(this.a);
            } else if ("com.facebook.ads.interstitial.impression.logged".equals(action) && this.a.impListener != null) {
                this.a.impListener.onLoggingImpression(this.a);
            }
        }
    }
}
