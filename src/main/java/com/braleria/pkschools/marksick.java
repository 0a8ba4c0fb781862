package com.braleria.pkschools;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lists the students of one class for the year and month given in the intent and lets the user
 * tick several. The markfullday button writes 'S' into both halves of the_day, and markhalfday
 * writes 'S' into the second half only.
 */
public class marksick extends AppCompatActivity {

    Connection connect;

    String ipaddress, db, username, password, curr_class, the_class, the_month, the_day;
    String passwordip, serverip;

    ListView namelist;
    Button markfullday, markhalfday;
    PreparedStatement preparedStatement;
    private boolean isBackPressed = false;
    Calendar c = Calendar.getInstance();
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH);


    /**
     * Opens a jTDS connection to SQL Server and returns null if anything fails. Only the log
     * records why, so callers meet the failure as an exception from prepareStatement.
     */
    private Connection openConnection(String user, String password, String database, String server) {
        Connection connection = null;
        String connectionURL = null;
        try {
            // Loading this class registers the jTDS driver with DriverManager so that
            // getConnection can handle the jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            connectionURL = "jdbc:jtds:sqlserver://" + server + ";" + "databaseName=" + database + ";user=" + user + ";password=" + password + ";loginTimeout=130;socketTimeout=100000;";
            connection = DriverManager.getConnection(connectionURL);
        } catch (SQLException se) {
            Log.e("ERROR", "SQL Exception: " + se.getMessage());
        } catch (ClassNotFoundException e) {
            Log.e("ERROR", "Class Not Found Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e("ERROR", "Exception: " + e.getMessage());
        }
        return connection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marksick);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }


        // Handle the back button event
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Set the flag to indicate that the back button was pressed
                isBackPressed = true;
                finish();
            }
        });

        // The extras below are read through getExtras() with no null check, so the starting intent
        // must carry extras.
        Intent i = getIntent();

        // banner ad.

        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .build();
        // The configuration is set before initialize and loadAd, so the banner request is already
        // tagged child-directed.
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(this, initializationStatus -> {

        });
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Log.d("AdEvent", "Ad clicked");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Log.d("AdEvent", "Ad closed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                Log.e("AdEvent", "Ad failed to load: " + adError.getMessage());
            }

            @Override
            public void onAdImpression() {
                // Code to be executed when an impression is recorded for an ad.
                Log.d("AdEvent", "Ad impression");
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d("AdEvent", "Ad loaded");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.d("AdEvent", "Ad opened");
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        markfullday = findViewById(R.id.btnabsent);
        markhalfday = findViewById(R.id.btnabsenthalf);
        namelist = findViewById(R.id.listView1);

        serverip = i.getExtras().getString("serverip");
        passwordip = i.getExtras().getString("password");
        // the_class holds the class for the UPDATE statements, since curr_class is overwritten
        // below with each row's display text.
        the_class = i.getExtras().getString("curr_class");
        curr_class = i.getExtras().getString("curr_class");
        the_month = i.getExtras().getString("the_month");
        the_day = i.getExtras().getString("the_day");


        ipaddress = serverip + ";instance=" + "SQLEXPRESS";
        db = "myschool";
        username = "sa";
        password = passwordip;
        // Allowing all operations lets the buttons' updates run on the UI thread without
        // StrictMode refusing the network access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The blocking connect and the register query run on a worker thread, so that a slow or
        // unreachable server does not freeze the screen. The list is filled on the UI thread.
        new Thread(() -> {
        connect = openConnection(username, password, db, ipaddress);
        try {

            // Bundle.getInt returns 0 when acc_year is missing. The value is bound as its decimal
            // text.
            int temp_year = i.getExtras().getInt("acc_year");

            String query = "select * from std_register where curr_class=? and " + "year=? and month_number=?";
            PreparedStatement selectStatement = connect.prepareStatement(query);
            selectStatement.setString(1, curr_class);
            selectStatement.setString(2, String.valueOf(temp_year));
            selectStatement.setString(3, the_month);
            ResultSet rs = selectStatement.executeQuery();
            ArrayList<String> student_class = new ArrayList<String>();

            // When the query returns nothing, the list stays empty, and either button then says no
            // student was marked.
            while (rs.next()) {
                // Display text is "add_num:name\n(father)". The buttons rebuild add_num from it
                // with stripNonDigits, so this format must stay in step.
                curr_class = rs.getString("add_num") + ":" + rs.getString("name") + "\n" + "(" + rs.getString("father") + ")";
                student_class.add(curr_class);
            }
            rs.close();
            selectStatement.close();
            runOnUiThread(() -> {
                ArrayAdapter<String> nameadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, student_class);
                nameadapter.notifyDataSetChanged();
                namelist.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                namelist.setAdapter(nameadapter);
            });
        } catch (Exception ex) {
            runOnUiThread(() -> Toast.makeText(getBaseContext(), "You have selected item : " + ex.getMessage().toString(), Toast.LENGTH_SHORT).show());
        }
        }).start();
        markfullday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean checked = false;
                // Each ticked position gets its own UPDATE; unticked ones are skipped.
                for (int i = 0; i < namelist.getCount(); i++) {

                    if (namelist.isItemChecked(i)) {
                        String src = namelist.getItemAtPosition(i).toString();
                        // For example, "1203:Name\n(Father)" becomes "1203", which is matched
                        // against add_num.
                        String result = stripNonDigits(src.substring(0, src.indexOf(':')));
                        checked = true;
                        // store the full day sick mark in DB.

                        try {
                            // A full sick day sets both the _1st and _2nd columns of the_day.
                            // Column names cannot be bound, so they are built and bracketed;
                            // the_day "7" gives [7_1st] and [7_2nd].
                            PreparedStatement ps = connect.prepareStatement("UPDATE std_register SET " + quoteColumn(the_day + "_1st") + " ='S'," + quoteColumn(the_day + "_2nd") + "='S' where [add_num]=? and [month_number]=? and [curr_class]=? and [year]=?");
                            // Parameters are bound in WHERE order: add_num, month_number,
                            // curr_class, year.
                            ps.setString(1, result);
                            ps.setString(2, the_month);
                            ps.setString(3, the_class);
                            ps.setString(4, String.valueOf(getIntent().getExtras().getInt("acc_year")));
                            ps.executeUpdate();
                            ps.close();

                        } catch (Exception ex) {
                            Toast.makeText(marksick.this, ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                            // The screen stays open with the error, and no success is reported.
                            return;
                        }
                    }
                }
                // The activity finishes only when something was ticked. Otherwise it stays open so
                // the user can choose.
                if (checked) {
                    try {
                        Toast.makeText(marksick.this, "Full Day sick was marked.", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception ex) {
                        Toast.makeText(marksick.this, ex.toString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(marksick.this, "You havent't marked any student.", Toast.LENGTH_LONG).show();
                }
            }
        });
        markhalfday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean checked = false;
                for (int i = 0; i < namelist.getCount(); i++) {

                    if (namelist.isItemChecked(i)) {
                        String src = namelist.getItemAtPosition(i).toString();
                        String result = stripNonDigits(src.substring(0, src.indexOf(':')));
                        checked = true;
                        // store the half day sick mark in DB.

                        try {
                            // A half sick day changes only the _2nd column and leaves _1st as it
                            // was.
                            PreparedStatement ps = connect.prepareStatement("UPDATE std_register SET " + quoteColumn(the_day + "_2nd") + "='S' where [add_num]=? and [month_number]=? and [curr_class]=? and [year]=?");
                            ps.setString(1, result);
                            ps.setString(2, the_month);
                            ps.setString(3, the_class);
                            ps.setString(4, String.valueOf(getIntent().getExtras().getInt("acc_year")));
                            ps.executeUpdate();
                            ps.close();

                        } catch (Exception ex) {
                            Toast.makeText(marksick.this, ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                            // The screen stays open with the error, and no success is reported.
                            return;
                        }
                    }
                }
                if (checked) {
                    try {
                        Toast.makeText(marksick.this, "Half Day Sick was marked.", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception ex) {
                        Toast.makeText(marksick.this, ex.toString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(marksick.this, "You havent't marked any student.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConnectionHelper.close(connect);
    }

    /**
     * Puts a name in SQL Server brackets and doubles each "]" so it stays one identifier. For
     * example, "a]b" becomes "[a]]b]".
     */
    private static String quoteColumn(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * Returns the ASCII digits '0' to '9' (codes 48 to 57) of the input, in order. Input with no
     * digits yields "", and any digits in name or father are included.
     */
    public static String stripNonDigits(final CharSequence input) {
        final StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            final char c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
