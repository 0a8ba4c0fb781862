/*
 * Shows a grid of four marks-entry categories and, when a tile is tapped, opens the matching marks
 * screen. It passes on the server address and password that this activity received in its launch
 * intent. CustomAdapter builds each tile by pairing the names and images arrays by index. Every
 * tap goes through showInterstitialAd: if a full-screen ad is loaded, it shows the ad and opens
 * the screen once the ad is dismissed or fails to show. Otherwise it opens the screen at once and
 * starts loading an ad. onResume also starts a load, so mInterstitialAd is filled asynchronously
 * and cleared each time an ad is shown.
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

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class stdmarksentry extends AppCompatActivity {
/**
 * serverip and password both come from the launch intent's extras and are forwarded unchanged to
 * whichever marks screen is opened.
 */
String serverip;
String password;
GridView gridview;
private boolean isBackPressed = false;

    /**
     * Feeds the grid one tile per image, labelling tile i with imageNames[i] and showing
     * imagesPhoto[i]. The two arrays are paired by index, so the names array must be at least as
     * long as the images array.
     */
    public class CustomAdapter extends BaseAdapter{

        private String[] imageNames;
        private int[] imagesPhoto;
        private Context context;

        private LayoutInflater layoutInflater;

        public CustomAdapter(String[] names, int[] image, Context context){

            this.imageNames=names;
            this.imagesPhoto = image;
            this.context = context;
            // The inflater is looked up once here and reused for every tile that getView creates.
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {


            // The tile count follows the image array, so with the four names and four images below
            // this returns 4.
            return imagesPhoto.length;
        }

        @Override
        public Object getItem(int i) {
            // No item objects or ids are exposed, because the click listener works from the
            // position alone.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // The grid passes back a recycled tile when it has one, so a new view is inflated only
            // when none is offered.
            if(view==null){
                view = layoutInflater.inflate(R.layout.row_items, viewGroup,false);
            }

            TextView tvName= view.findViewById(R.id.tvName);
            ImageView imageView = view.findViewById(R.id.imageview);


            // Text and image are set on every call, including for recycled tiles, so a reused view
            // never keeps the previous tile's content.
            tvName.setText(imageNames[i]);
            imageView.setImageResource(imagesPhoto[i]);

            return view;
        }
    }

    /**
     * Index order links each label to its image, and the click handler compares against these same
     * labels to choose the screen to open.
     */
    String [] names = {"School Examinations", "School Daily Tests", "College Examinations", "College Daily Tests"};
    int images[] = {R.drawable.school_exam, R.drawable.school_test, R.drawable.college_exam, R.drawable.college_test};
/**
 * Holds a fully loaded interstitial or null. loadInterstitialAd fills it when a load succeeds, and
 * showInterstitialAd clears it as soon as the ad is shown.
 */
private InterstitialAd mInterstitialAd;

@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stdmarksentry);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_stdmarksentry);
        Intent intent=getIntent();
        // Back simply finishes this activity, and isBackPressed records that it happened.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        isBackPressed = true;
                       finish();

                    }
                });

                // Initialize Google Mobile Ads SDK
                RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE) // This sets ads for children
                        .build();
                // Set before initialize so that every ad request from here on, banner and
                // interstitial alike, carries the child-directed tag.
                MobileAds.setRequestConfiguration(requestConfiguration);
                // The completion callback does nothing, and the banner load below does not wait
                // for initialization to finish.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The banner listener only logs its events, and nothing else in the activity reacts to
        // them.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                Log.d("AdEvent", "Ad clicked");
            }


            @Override
            public void onAdClosed() {
                Log.d("AdEvent", "Ad closed");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.e("AdEvent", "Ad failed to load: " + adError.getMessage());
            }

            @Override
            public void onAdImpression() {
                Log.d("AdEvent", "Ad impression");
            }

            @Override
            public void onAdLoaded() {
                Log.d("AdEvent", "Ad loaded");
            }

            @Override
            public void onAdOpened() {
                Log.d("AdEvent", "Ad opened");
            }
        });

          // Both extras must be present in the launch intent, since getExtras() is dereferenced
          // directly.
          serverip=intent.getExtras().getString("serverip");
        password=intent.getExtras().getString("password");


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        gridview = findViewById(R.id.grdview1);
        CustomAdapter customAdapter = new CustomAdapter(names, images, stdmarksentry.this);
        gridview.setAdapter(customAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The label at the tapped position decides the destination. Each of the four
                // labels opens its own screen with the same serverip and password extras, and the
                // launch waits in showInterstitialAd until any ad is dismissed or fails to show.
                if (names[position]=="School Examinations") {
                    showInterstitialAd(() -> {
                        Intent marks_page = new Intent(stdmarksentry.this, schoolsexams.class);
                        marks_page.putExtra("serverip", serverip);
                        marks_page.putExtra("password", password);
                        marks_page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(marks_page);
                    });
                }
                if (names[position]=="School Daily Tests") {
                    showInterstitialAd(() -> {
                        Intent marks_page = new Intent(stdmarksentry.this, schoolstest.class);
                        marks_page.putExtra("serverip", serverip);
                        marks_page.putExtra("password", password);
                        marks_page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(marks_page);
                    });
                }
                if (names[position]=="College Examinations") {
                    showInterstitialAd(() -> {
                        Intent marks_page = new Intent(stdmarksentry.this, collegeexam.class);
                        marks_page.putExtra("serverip", serverip);
                        marks_page.putExtra("password", password);
                        marks_page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(marks_page);
                    });
                }
                if (names[position]=="College Daily Tests") {
                    showInterstitialAd(() -> {
                        Intent marks_page = new Intent(stdmarksentry.this, collegetest.class);
                        marks_page.putExtra("serverip", serverip);
                        marks_page.putExtra("password", password);
                        marks_page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(marks_page);
                    });
                }

            }
        });
    }





    /**
     * Runs onAdClosedAction after an interstitial when one is ready, otherwise immediately. With
     * an ad, the action is put off to the dismiss or show-failure callback. Without one, it runs
     * now and a new load starts, so a later tap may get an ad. A null action is allowed in both
     * paths.
     */
    private void showInterstitialAd(Runnable onAdClosedAction) {
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (onAdClosedAction != null) {
                        onAdClosedAction.run();
                    }
                    // Reloading after dismissal refills mInterstitialAd for a later tap.
                    loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError adError) {
                    Log.d("AdMob", "Ad failed to show: " + adError.getMessage());
                    // When showing fails the screen still opens, so the tap is not lost, but no
                    // new load starts in this callback.
                    if (onAdClosedAction != null) {
                        onAdClosedAction.run();
                    }
                }
            });

            mInterstitialAd.show(this);
            // An interstitial shows once; the next tap takes the no-ad path, which loads another.
            mInterstitialAd = null;
        } else {

            if (onAdClosedAction != null) {
                onAdClosedAction.run();
            }
            loadInterstitialAd();
        }
    }
    /**
     * Loads asynchronously with the given ad unit id. Only a successful load replaces
     * mInterstitialAd; a failure is logged and leaves the field as it was.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }

            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.d("AdMob", "Ad failed to load: " + adError.getMessage());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A load starts on every resume, including the first one after onCreate, so a returning
        // user may get an ad on the next tap. A load started here and one from a no-ad tap can
        // both be in flight, and whichever finishes last sets mInterstitialAd.
        loadInterstitialAd();
    }
}
