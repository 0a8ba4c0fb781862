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
 * Lists the students of one class for the year and month passed in the intent and lets the user
 * tick several. The markfullday button writes 'P' into both halves of the_day, and markhalfday
 * writes 'P' into the second half only.
 */
public class markpresentee extends AppCompatActivity {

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
     * Opens a jTDS connection to SQL Server and returns null on any failure. The cause goes only
     * to the log, so a failed connect shows up later as an exception from prepareStatement on a
     * null connection.
     */
    private Connection openConnection(String user, String password, String database, String server) {
        Connection connection = null;
        String connectionURL = null;
        try {
            // Loading the class registers the jTDS driver with DriverManager before getConnection
            // resolves the jdbc:jtds URL.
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
        setContentView(R.layout.activity_markpresentee);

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

        // Every extra below is read through getExtras() without a null check, so this activity
        // must be started with extras.
        Intent i = getIntent();

        // banner ad.

        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .build();
        // The child-directed tag is set before initialize and loadAd, so it already applies to the
        // banner request.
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
        // the_class keeps the class name for the updates, because curr_class is reused below to
        // hold each row's display text.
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

            // Bundle.getInt gives 0 when acc_year is absent. The year is bound as its decimal
            // text, not as a number.
            int temp_year = i.getExtras().getInt("acc_year");

            String query = "select * from std_register where curr_class=? and " + "year=? and month_number=?";
            PreparedStatement selectStatement = connect.prepareStatement(query);
            selectStatement.setString(1, curr_class);
            selectStatement.setString(2, String.valueOf(temp_year));
            selectStatement.setString(3, the_month);
            ResultSet rs = selectStatement.executeQuery();
            ArrayList<String> student_class = new ArrayList<String>();

            // If no row comes back, the list stays empty, and both buttons report that no student
            // was marked.
            while (rs.next()) {
                // Row text is "add_num:name\n(father)". The click handlers recover add_num from it
                // with stripNonDigits, which relies on this layout.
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
                // Visits every position and issues one UPDATE per ticked student.
                for (int i = 0; i < namelist.getCount(); i++) {

                    if (namelist.isItemChecked(i)) {
                        String src = namelist.getItemAtPosition(i).toString();
                        // For example, "1203:Name\n(Father)" gives "1203", which is used as the
                        // add_num key.
                        String result = stripNonDigits(src.substring(0, src.indexOf(':')));
                        checked = true;
                        // store the full day presentee in DB.

                        try {
                            // A full day sets both the _1st and _2nd columns of the_day. Column
                            // names cannot be bound as parameters, so they are built and
                            // bracketed; the_day "7" gives [7_1st] and [7_2nd].
                            PreparedStatement ps = connect.prepareStatement("UPDATE std_register SET " + quoteColumn(the_day + "_1st") + " ='P'," + quoteColumn(the_day + "_2nd") + "='P' where [add_num]=? and [month_number]=? and [curr_class]=? and [year]=?");
                            // The bind order follows the WHERE clause: add_num, month_number,
                            // curr_class, year.
                            ps.setString(1, result);
                            ps.setString(2, the_month);
                            ps.setString(3, the_class);
                            ps.setString(4, String.valueOf(getIntent().getExtras().getInt("acc_year")));
                            ps.executeUpdate();
                            ps.close();

                        } catch (Exception ex) {
                            Toast.makeText(markpresentee.this, ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                            // The screen stays open with the error, and no success is reported.
                            return;
                        }
                    }
                }
                // The screen closes only when at least one student was ticked. With none ticked,
                // the user stays here to choose.
                if (checked) {
                    try {
                        Toast.makeText(markpresentee.this, "Full Day Presentee was marked.", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception ex) {
                        Toast.makeText(markpresentee.this, ex.toString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(markpresentee.this, "You havent't marked any student.", Toast.LENGTH_LONG).show();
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
                        // store the half day presentee in DB.

                        try {
                            // A half day writes only the _2nd column and leaves whatever _1st
                            // already holds.
                            PreparedStatement ps = connect.prepareStatement("UPDATE std_register SET " + quoteColumn(the_day + "_2nd") + "='P' where [add_num]=? and [month_number]=? and [curr_class]=? and [year]=?");
                            ps.setString(1, result);
                            ps.setString(2, the_month);
                            ps.setString(3, the_class);
                            ps.setString(4, String.valueOf(getIntent().getExtras().getInt("acc_year")));
                            ps.executeUpdate();
                            ps.close();

                        } catch (Exception ex) {
                            Toast.makeText(markpresentee.this, ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                            // The screen stays open with the error, and no success is reported.
                            return;
                        }
                    }
                }
                if (checked) {
                    try {
                        Toast.makeText(markpresentee.this, "Half Day Presentee was marked.", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception ex) {
                        Toast.makeText(markpresentee.this, ex.toString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(markpresentee.this, "You havent't marked any student.", Toast.LENGTH_LONG).show();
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
     * Wraps a name in SQL Server brackets and doubles any "]" so the name cannot close the
     * identifier early. For example, "a]b" becomes "[a]]b]".
     */
    private static String quoteColumn(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * Keeps only the ASCII digits '0' to '9' (codes 48 to 57), in their order. Input without
     * digits gives "", and digits inside name or father are kept as well.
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
