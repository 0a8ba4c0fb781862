/*
 * Warning screen about a daily SMS count. It hides the action bar, tags ad requests as
 * child-directed, loads a banner whose listener only logs, locks portrait, and writes a fixed
 * two-part warning into two labels. It reads nothing from its intent, and no control on this
 * screen is wired in code.
 */
package com.braleria.pkschools;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

public class smsblockage extends AppCompatActivity {
    TextView errorlbl;
    TextView errorlbl1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsblockage);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_smsblockage);
        getIntent();
        // Set before the banner request below so that request is tagged as child-directed, as in
        // the menu screen.
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(this, initializationStatus -> {});
        AdView adView = findViewById(R.id.adView); // Get the AdView instance
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

// Monitor Lifecycle Events or Add Listeners
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("AdEvent", "Ad loaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.e("AdEvent", "Ad failed to load: " + adError.getMessage());
            }

            @Override
            public void onAdOpened() {
                Log.d("AdEvent", "Ad opened");
            }

            @Override
            public void onAdClosed() {
                Log.d("AdEvent", "Ad closed");
            }

            @Override
            public void onAdClicked() {
                Log.d("AdEvent", "Ad clicked");
            }

            @Override
            public void onAdImpression() {
                Log.d("AdEvent", "Ad impression");
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        errorlbl =findViewById(R.id.lblerror);
        errorlbl1 =findViewById(R.id.lblerror1);
        // Both labels get fixed text written in code, not taken from the intent. The
        // 700-per-24-hours figure appears only inside this string, and nothing on this screen
        // counts messages or checks that limit.
        errorlbl.setText("WARNING!");
        errorlbl1.setText("You are about to cross 700 sms / 24 hours that are not allowed by PTA.\n" +
                "So you should close this app for a hour or two.\n" +
                "Click the BACK BUTTON to close One Way To School. Thanks");
    }
}
