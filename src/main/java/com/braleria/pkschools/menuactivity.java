/*
 * Main menu screen: a five-tile grid whose taps open the smsgateway, stdattendance, stdweb,
 * stdmarksentry and activity_whatsapp_connect screens, each passed the server address and password
 * this screen was started with. Before moving on, a tap tries to show a full-screen ad. The "SMS
 * GateWay" tile goes through showInterstitialAd, and the other four show a rewarded interstitial
 * inline. Both ads sit in fields that loadInterstitialAd and loadRewardedInterstitialAd fill in
 * the background, called from onCreate and onResume. A null field means no ad is ready, and each
 * path still navigates whether the ad is missing, fails to show or is dismissed. A banner AdView
 * is also loaded, with a listener that only logs.
 */
package com.braleria.pkschools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

public class menuactivity extends AppCompatActivity {
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Tile labels in grid order. The click listener switches on these exact strings, so changing a
     * label without changing its case makes that tile fall to the default branch and do nothing.
     * The adapter reads this array and images by the same position, so both must keep the same
     * order and names must be at least as long as images.
     */
    String[] names = {"SMS GateWay","Class Attendance","Open WebCame","Open Examinations","Open WhatsApp"};
    /**
     * Copied from the launching intent in onCreate and forwarded as extras. mobile_number_inuse
     * goes only to the smsgateway screen.
     */
    String serverip,password,mobile_number_inuse;
    String gridview_button_click;
    GridView gridview;
    /**
     * Null whenever no rewarded ad is ready. The load callback sets it, and it is cleared when an
     * ad starts showing or a load fails. The four non-SMS tiles test it to choose between showing
     * the ad and navigating at once.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;
    /**
     * Drawable for each tile, matched by index with names. Its length sets how many tiles the grid
     * shows.
     */
    int [] images ={R.drawable.mobile_sms,R.drawable.attendance,R.drawable.web_cam,R.drawable.exam,R.drawable.whatsapp};
    /**
     * Builds the menu in this order: read the launch extras, tag and start the ad SDK, load the
     * banner, start both full-screen ad loads, then fill the grid and attach the tap handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menuactivity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_menuactivity);
        Intent intent = getIntent();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // getExtras() is used without a null check, so this activity must be started with an
        // intent that carries extras. A missing key gives null, which is forwarded to the next
        // screens as it is.
        serverip = intent.getExtras().getString("serverip");
        password = intent.getExtras().getString("password");
        mobile_number_inuse= intent.getExtras().getString("mobile_number_inuse");
        // The request configuration applies to later requests made through MobileAds, so it is set
        // before any of the ad loads below and each of them is tagged as child-directed.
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


        // Starts filling mInterstitialAd in the background. A tap on the SMS tile before this load
        // finishes takes the no-ad path in showInterstitialAd, which navigates at once.
        loadInterstitialAd();
        MobileAds.initialize(this, initializationStatus -> {});
        // The rewarded ad is loaded here. After that, a dismissed rewarded ad and every return to
        // this screen (onResume) start a new load.
        loadRewardedInterstitialAd();
        gridview =findViewById(R.id.grdview1);
        CustomAdapter customAdapter = new CustomAdapter(names,images,this);
        // The adapter gets the same names and images arrays that the click handler indexes, so
        // tile positions and switch labels line up.
        gridview.setAdapter(customAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
              switch (names[i]) {
                    case "SMS GateWay":
                        // Handle the SMS Gateway logic when the "SMS GateWay" button is pressed
                        gridview_button_click="SMS GateWay";
                        // The navigation is wrapped in a Runnable so showInterstitialAd can run it
                        // right away when no ad is ready, or later when the ad is dismissed or
                        // fails to show.
                        showInterstitialAd(() -> {
                            Intent smsgateway_page = new Intent(menuactivity.this, smsgateway.class);
                            smsgateway_page.putExtra("serverip", serverip);
                            smsgateway_page.putExtra("password", password);
                            // Only this target receives mobile_number_inuse; the other four
                            // screens get just serverip and password.
                            smsgateway_page.putExtra("mobile_number_inuse", mobile_number_inuse);
                            smsgateway_page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(smsgateway_page);
                        });
        break;
                    case "Open WebCame":
                        gridview_button_click = "Open WebCame";

                        // Pattern shared by this tile and the next three. With an ad ready,
                        // register the callbacks, show the ad, and navigate from the dismiss or
                        // failed-to-show callback. With none ready, navigate at once. Example: a
                        // first tap shows the ad. A second tap before the reload completes finds
                        // the field null, because onAdShowedFullScreenContent cleared it, and
                        // opens stdweb directly.
                        if (rewardedInterstitialAd != null) {
                            // The callback must be registered before show(), because the dismiss
                            // and failure events carry the navigation to the next screen.
                            rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    Log.d("RewardedInterstitial", "Ad was dismissed.");
                                    // Proceed to the next activity after ad is dismissed
                                    Intent open_web_cam_intent = new Intent(menuactivity.this, stdweb.class);
                                    open_web_cam_intent.putExtra("serverip", serverip);
                                    open_web_cam_intent.putExtra("password", password);
                                    open_web_cam_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(open_web_cam_intent);
                                    // Reload only after the navigation. The ad that just closed
                                    // was already cleared in onAdShowedFullScreenContent and
                                    // cannot be shown again.
                                    loadRewardedInterstitialAd();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    Log.e("RewardedInterstitial", "Ad failed to show.");
                                    // Proceed to the next activity even if the ad failed to show
                                    Intent open_web_cam_intent = new Intent(menuactivity.this, stdweb.class);
                                    open_web_cam_intent.putExtra("serverip", serverip);
                                    open_web_cam_intent.putExtra("password", password);
                                    open_web_cam_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // There is no reload on this path. onResume loads a new ad
                                    // when the user comes back to this screen.
                                    startActivity(open_web_cam_intent);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    Log.d("RewardedInterstitial", "Ad showed.");
                                    // Set the rewarded interstitial ad to null so it can't be shown again
                                    rewardedInterstitialAd = null;
                                }
                            });

                            // Show the rewarded interstitial ad
                            rewardedInterstitialAd.show(menuactivity.this, rewardItem -> {
                                // Handle the reward (optional)
                                Log.d("RewardedInterstitial", "User earned the reward.");
                            });

                        } else {
                            Log.d("RewardedInterstitial", "Ad wasn't loaded.");
                            // Proceed to the next activity immediately if no ad is loaded
                            Intent open_web_cam_intent = new Intent(menuactivity.this, stdweb.class);
                            open_web_cam_intent.putExtra("serverip", serverip);
                            open_web_cam_intent.putExtra("password", password);
                            open_web_cam_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(open_web_cam_intent);
                        }
                        break;
                    case "Class Attendance":
                        // Handle the logic when the "Class Attendance" button is pressed
                        gridview_button_click="Class Attendance";
                        // Same flow as the web cam tile, with stdattendance as the target and the
                        // same reload after dismissal.
                        if (rewardedInterstitialAd != null) {
                            rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    Log.d("RewardedInterstitial", "Ad was dismissed.");
                                    // Proceed to the next activity after ad is dismissed
                                    Intent open_attendance_intent = new Intent(menuactivity.this, stdattendance.class);
                                    open_attendance_intent.putExtra("serverip", serverip);
                                    open_attendance_intent.putExtra("password", password);
                                    open_attendance_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(open_attendance_intent);
                                    loadRewardedInterstitialAd();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    Log.e("RewardedInterstitial", "Ad failed to show.");
                                    // Proceed to the next activity even if the ad failed to show
                                    Intent open_attendance_intent = new Intent(menuactivity.this, stdattendance.class);
                                    open_attendance_intent.putExtra("serverip", serverip);
                                    open_attendance_intent.putExtra("password", password);
                                    open_attendance_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(open_attendance_intent);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    Log.d("RewardedInterstitial", "Ad showed.");
                                    // Set the rewarded interstitial ad to null so it can't be shown again
                                    rewardedInterstitialAd = null;
                                }
                            });

                            // Show the rewarded interstitial ad
                            rewardedInterstitialAd.show(menuactivity.this, rewardItem -> {
                                // Handle the reward (optional)
                                Log.d("RewardedInterstitial", "User earned the reward.");
                            });

                        } else {
                            Log.d("RewardedInterstitial", "Ad wasn't loaded.");
                            // Proceed to the next activity immediately if no ad is loaded
                            Intent open_attendance_intent = new Intent(menuactivity.this, stdattendance.class);
                            open_attendance_intent.putExtra("serverip", serverip);
                            open_attendance_intent.putExtra("password", password);
                            open_attendance_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(open_attendance_intent);
                        }
                        break;
                    case "Open Examinations":
                        // Handle the logic when the "Open Examinations" button is pressed
                        gridview_button_click="Open Examinations";
                        // Same flow again, with stdmarksentry as the target.
                        if (rewardedInterstitialAd != null) {
                            rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    Log.d("RewardedInterstitial", "Ad was dismissed.");
                                    // Proceed to the next activity after ad is dismissed
                                    Intent open_examinations_intent = new Intent(menuactivity.this, stdmarksentry.class);
                                    open_examinations_intent.putExtra("serverip", serverip);
                                    open_examinations_intent.putExtra("password", password);
                                    open_examinations_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(open_examinations_intent);
                                    loadRewardedInterstitialAd();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    Log.e("RewardedInterstitial", "Ad failed to show.");
                                    // Proceed to the next activity even if the ad failed to show
                                    Intent open_examinations_intent = new Intent(menuactivity.this, stdmarksentry.class);
                                    open_examinations_intent.putExtra("serverip", serverip);
                                    open_examinations_intent.putExtra("password", password);
                                    open_examinations_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(open_examinations_intent);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    Log.d("RewardedInterstitial", "Ad showed.");
                                    // Set the rewarded interstitial ad to null so it can't be shown again
                                    rewardedInterstitialAd = null;
                                }
                            });

                            // Show the rewarded interstitial ad
                            rewardedInterstitialAd.show(menuactivity.this, rewardItem -> {
                                // Handle the reward (optional)
                                Log.d("RewardedInterstitial", "User earned the reward.");
                            });

                        } else {
                            Intent open_examinations_intent = new Intent(menuactivity.this, stdmarksentry.class);
                            open_examinations_intent.putExtra("serverip", serverip);
                            open_examinations_intent.putExtra("password", password);
                            open_examinations_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(open_examinations_intent);
                        }
                        break;
                  case "Open WhatsApp":
                      // Handle the logic when the "Open WhatsApp" button is pressed
                      gridview_button_click = "Open WhatsApp";
                      // Same flow, with activity_whatsapp_connect as the target. Only serverip and
                      // password are passed.
                      if (rewardedInterstitialAd != null) {
                          rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                              @Override
                              public void onAdDismissedFullScreenContent() {
                                  Log.d("RewardedInterstitial", "Ad was dismissed.");
                                  // Proceed to the WhatsApp Connect activity after the ad is dismissed
                                  Intent open_whatsapp_intent = new Intent(menuactivity.this, activity_whatsapp_connect.class);
                                  open_whatsapp_intent.putExtra("serverip", serverip);
                                  open_whatsapp_intent.putExtra("password", password);
                                  open_whatsapp_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                  startActivity(open_whatsapp_intent);
                                  loadRewardedInterstitialAd();
                              }

                              @Override
                              public void onAdFailedToShowFullScreenContent(AdError adError) {
                                  Log.e("RewardedInterstitial", "Ad failed to show.");
                                  // Proceed to the WhatsApp Connect activity even if the ad failed to show
                                  Intent open_whatsapp_intent = new Intent(menuactivity.this, activity_whatsapp_connect.class);
                                  open_whatsapp_intent.putExtra("serverip", serverip);
                                  open_whatsapp_intent.putExtra("password", password);
                                  open_whatsapp_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                  startActivity(open_whatsapp_intent);
                              }

                              @Override
                              public void onAdShowedFullScreenContent() {
                                  Log.d("RewardedInterstitial", "Ad showed.");
                                  // Set the rewarded interstitial ad to null so it can't be shown again
                                  rewardedInterstitialAd = null;
                              }
                          });

                          // Show the rewarded interstitial ad
                          rewardedInterstitialAd.show(menuactivity.this, rewardItem -> {
                              // Handle the reward (optional)
                              Log.d("RewardedInterstitial", "User earned the reward.");
                          });

                      } else {
                          Log.d("RewardedInterstitial", "Ad wasn't loaded.");
                          // Proceed to the WhatsApp Connect activity immediately if no ad is loaded
                          Intent open_whatsapp_intent = new Intent(menuactivity.this, activity_whatsapp_connect.class);
                          open_whatsapp_intent.putExtra("serverip", serverip);
                          open_whatsapp_intent.putExtra("password", password);
                          open_whatsapp_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          startActivity(open_whatsapp_intent);
                      }
                      break;

                  default:
                        // Unrecognized item: nothing to do
                        break;

                }
            }
        });
    }
    /**
     * Grid adapter that pairs one label and one drawable per position. getItem and getItemId
     * return null and 0 because the click handler reads names by position instead of asking the
     * adapter.
     */
    public class CustomAdapter extends BaseAdapter {

        private Context context;
        private String[] imageNames;
        private int[] imagesPhoto;
        private LayoutInflater layoutInflater;

        /**
         * Both arrays are kept by reference, so later getView calls see any change made to them.
         */
        public CustomAdapter(String[] imageNames,int[] imagesPhoto, Context context) {
            this.imageNames = imageNames;
            this.imagesPhoto = imagesPhoto;
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Tile count comes from the image array alone. For every position below this count the
            // labels array must have an entry, or getView indexes past its end.
            return imagesPhoto.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // A recycled tile view is reused when the grid passes one, and row_items is inflated
            // only when none is offered. Both the text and the image are set below on every call,
            // so a reused view never keeps the content of another tile.
            if (convertView == null) {

                // get layout from row_items.xml
                convertView = layoutInflater.inflate(R.layout.row_items, viewGroup, false);
            }

            // set value into textview
            TextView tvName = convertView.findViewById(R.id.tvName);
            tvName.setText(imageNames[i]);

            // set image based on selected text
            ImageView imageview = convertView.findViewById(R.id.imageview);

            imageview.setImageResource(imagesPhoto[i]);

            return convertView;
        }
    }

    /**
     * Shows the held interstitial, if any, and runs onAdClosedAction once the ad is dismissed or
     * fails to show. With no ad ready, it runs the action at once and requests a new ad. A null
     * action is allowed on every path.
     */
    private void showInterstitialAd(Runnable onAdClosedAction) {
        if (mInterstitialAd != null) {
            // The callbacks are registered before show() so the action waits for the ad to end
            // instead of running as it appears.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // After the ad is dismissed, run the action and load a new ad
                    if (onAdClosedAction != null) {
                        onAdClosedAction.run();
                    }
                    // A new interstitial is requested at dismissal. The failure branch below only
                    // runs the action, leaving the next request to onResume or the next tap on the
                    // no-ad path.
                    loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("AdMob", "Ad failed to show: " + adError.getMessage());
                    // If ad failed to show, proceed with the action as fallback
                    if (onAdClosedAction != null) {
                        onAdClosedAction.run();
                    }
                }
            });
            mInterstitialAd.show(menuactivity.this);
            // An interstitial shows once; the next tap takes the no-ad path, which loads another.
            mInterstitialAd = null;
        } else {
            // If ad is not ready, proceed with the action immediately
            if (onAdClosedAction != null) {
                onAdClosedAction.run();
            }
            // Requests an ad for a later tap; this tap has already navigated above.
            loadInterstitialAd();
        }
    }
    /**
     * Loads in the background. mInterstitialAd is set only in onAdLoaded, so it stays null until
     * the request completes. A failed load leaves the field holding whatever it held before.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d("AdMob", "Ad failed to load: " + adError.getMessage());
                    }
                });
    }

    /**
     * onResume also runs right after onCreate, so a first start asks for each full-screen ad
     * twice. Whichever load completes later sets the field. Each return to this screen requests
     * both ads again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadInterstitialAd();
        loadRewardedInterstitialAd();
    }



    /**
     * Fills rewardedInterstitialAd in the background. Unlike loadInterstitialAd, a failed load
     * clears the field, so a tile tapped after a failure navigates without an ad.
     */
    private void loadRewardedInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedInterstitialAd.load(
                this,
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedInterstitialAd ad) {
                        rewardedInterstitialAd = ad;
                        Log.d("RewardedInterstitial", "Ad was loaded.");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardedInterstitialAd = null;
                        Log.d("RewardedInterstitial", "Failed to load: " + loadAdError.getMessage());
                    }
                }
        );
    }

}
