/*
 * Sends queued messages through WhatsApp Web inside a WebView, taking each one from the all_sms
 * table of a SQL Server database over jTDS. After Send, startMessageProcess fetches the oldest row
 * with status 'N' on a background thread. A one-second fetch timer then waits for the number and
 * body fields to fill, sendWhatsAppMessage opens a compose page, and a one-second progress timer
 * tries to click its send icon. Success marks the row 'Y' and about 31 seconds without it marks
 * 'W'; either way the next cycle starts five seconds later. The loop stops when no 'N' row is
 * left, which finishes the activity, or when a fetch fails.
 */
package com.braleria.pkschools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields are shared between the UI thread, timer threads that post back through runOnUiThread,
 * and database threads; every view change here is made on the UI thread.
 */
public class activity_whatsapp_connect extends AppCompatActivity {
    private String db;
    private EditText etMessageBody;
    private EditText etWhatsappNumber;
    /**
     * Server part of the connection string, set in onCreate to the passed server with the
     * SQLEXPRESS instance appended.
     */
    private String ipaddress;
    private String password;
    private String passwordip;
    /**
     * Acquired in onCreate and released only in onDestroy, so the device stays awake for the whole
     * sending session.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Replaced by each startMessageProcess call and never set back to null, which onPageFinished
     * relies on to keep Send disabled once the first process has started.
     */
    private Timer fetchTimer;
    private Timer progressTimer;
    private boolean isBackPressed = false;
    /**
     * Count of one-second progress ticks for the current message, reset to 0 per message and shown
     * as a percentage, so 31 ticks read as "31%".
     */
    private int progressStatus = 0;
    /**
     * Number of messages whose send click was issued during this activity's lifetime; it is never
     * reset.
     */
    private int smscounterint = 0;
    private boolean messageSent = false; // Flag to track if the message was sent
    private int currentSerialNumber = -1; // Serial number of the message currently being sent
    private final Handler handler = new Handler(); // Runs the next message process; cleared at destroy

    /**
     * Opens a new jTDS connection on each call and returns null after logging if the driver is
     * missing or login fails, so every caller must check for null and close what it gets. It is
     * called only from background threads here.
     */
    private Connection openConnection(String user, String password, String database, String server) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Connection connection = null;
        String connectionURL = null;
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            connectionURL = "jdbc:jtds:sqlserver://" + server + ";databaseName=" + database + ";user=" + user + ";password=" + password + ";loginTimeout=130;socketTimeout=100000;";
            connection = DriverManager.getConnection(connectionURL);
        } catch (SQLException se) {
            Log.e("ERRO", se.getMessage());
        } catch (ClassNotFoundException e) {
            Log.e("ERRO", e.getMessage());
        } catch (Exception e){
            Log.e("ERRO", e.getMessage());
        }
        return connection;
    }

    private String serverip, username;
    private WebView webView;
    private Button btnConnect, btnSend, btnDeleteUnsent;
    private TextView progressText, smscountertext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsapp_connect);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_whatsapp_connect);
        Intent intent = getIntent();
        // Back finishes the activity, which through onDestroy cancels the timers and any queued
        // next cycle.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                isBackPressed = true;
                finish();            }
        });

        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(this, initializationStatus -> {
        });
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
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
        // Expects the launching intent to carry "serverip" and "password" extras; getExtras()
        // returning null would throw here.
        serverip = intent.getExtras().getString("serverip");
        passwordip = intent.getExtras().getString("password");
        ipaddress = serverip+";instance=SQLEXPRESS";
        db = "myschool";
        username = "sa";
        password = passwordip;

        etWhatsappNumber = findViewById(R.id.etWhatsappNumber);
        etMessageBody = findViewById(R.id.etMessageBody);
        btnConnect = findViewById(R.id.btnConnect);
        btnSend = findViewById(R.id.btnSend);
        btnDeleteUnsent = findViewById(R.id.btnDeleteUnsent);
        webView = findViewById(R.id.webView);
        progressText = findViewById(R.id.progressText);
        smscountertext = findViewById(R.id.smscounter);

        // SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it on
        // while messages go out.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyApp::MyWakelockTag");

        // Send stays off until a page finishes loading in the WebView; onPageFinished enables it
        // ten seconds later.
        btnSend.setEnabled(false);

        wakeLock.acquire();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);

        // Set desktop User-Agent string
        String desktopUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/105.0.0.0 Safari/537.36";
        webSettings.setUserAgentString(desktopUserAgent);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every navigation, including the per-message compose pages,
                // inside this WebView instead of handing it to another app.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Toast.makeText(activity_whatsapp_connect.this, "Error loading page: " + description, Toast.LENGTH_SHORT).show();
            }

            // Runs after each page load, including each compose page opened per message; the check
            // on fetchTimer keeps those later loads from re-enabling Send while a loop is running.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Enable the Send button after 10 seconds, unless the message process has started
                new Handler().postDelayed(() -> btnSend.setEnabled(fetchTimer == null), 10000);
            }
        });

        // Shows only the WebView so the user can link the session by scanning the code; the
        // message fields stay hidden until Send.
        btnConnect.setOnClickListener(v -> {
            // Load WhatsApp URL to show QR code
            webView.loadUrl("https://web.whatsapp.com");
            webView.setVisibility(View.VISIBLE);
            etMessageBody.setVisibility(View.GONE);
            etWhatsappNumber.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            smscountertext.setVisibility(View.GONE);
        });

        // Reveals the fields and progress text that the loop fills in, starting with the first
        // fetch.
        btnSend.setOnClickListener(v -> {
            // One process at a time: Send comes back only when a fetch fails.
            btnSend.setEnabled(false);
            startMessageProcess();
            etMessageBody.setVisibility(View.VISIBLE);
            etWhatsappNumber.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            smscountertext.setVisibility(View.VISIBLE);
        });

        // Deletes every row still waiting at status 'N' on a background thread and reports the
        // count; if the connection cannot be opened nothing is shown. A running loop is not
        // stopped.
        btnDeleteUnsent.setOnClickListener(v -> {
            new Thread(() -> {
                Connection connection = openConnection(username, password, db, ipaddress);
                if (connection != null) {
                    try {
                        String query = "DELETE FROM all_sms WHERE sms_status = 'N'";
                        Statement statement = connection.createStatement();
                        int rowsAffected = statement.executeUpdate(query);
                        statement.close();

                        runOnUiThread(() -> Toast.makeText(activity_whatsapp_connect.this, rowsAffected + " rows deleted.", Toast.LENGTH_SHORT).show());
                    } catch (SQLException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> Toast.makeText(activity_whatsapp_connect.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                    } finally {
                        try {
                            connection.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        });
    }

    /**
     * Entry point of each cycle, called by Send and five seconds after each finished message.
     * Clearing the fields first matters because the poll below sends as soon as both are
     * non-empty, so stale text would resend the previous message before the fetch returns.
     */
    private void startMessageProcess() {
        // Clear the previous message, so that only the fetched one is sent
        etWhatsappNumber.setText("");
        etMessageBody.setText("");
        // Fetch and populate data
        fetchAndPopulateData();

        // Schedule a timer to check the values every 1 second
        fetchTimer = new Timer();
        // Polls on a timer thread every second, starting after one second, and hands the check to
        // the UI thread; it keeps polling until the fields fill or a failed fetch cancels it.
        fetchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (!TextUtils.isEmpty(etWhatsappNumber.getText().toString()) &&
                            !TextUtils.isEmpty(etMessageBody.getText().toString())) {
                        // If both fields have values, send the message
                        sendWhatsAppMessage();
                        // Cancelled right after sending so one fetched message opens only one
                        // compose page; the progress loop then takes over.
                        fetchTimer.cancel(); // Stop the timer
                        startProgressUpdate();
                    }
                });
            }
        }, 1000, 1000); // Schedule task to run every 1 second
    }

    /**
     * Drives one message to completion: each tick either sees the send click done, or counts a
     * second and tries the click again, until the limit.
     */
    private void startProgressUpdate() {
        progressStatus = 0;
        progressText.setText("Progress: 0%");

        // Reset the message sent flag before checking
        messageSent = false;

        progressTimer = new Timer();
        // scheduleAtFixedRate keeps ticks about one second apart, so progressStatus roughly counts
        // seconds since the compose page was requested.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // messageSent is set by the JavaScript callback of an earlier tick, so success
                    // is seen one tick after the click is issued.
                    if (messageSent) {
                        // If the message was sent, update the SMS status and stop the timer
                        updateReceivedSMS(currentSerialNumber);
                        progressTimer.cancel();
                        // Wait 5 seconds before starting the next process
                        handler.postDelayed(() -> startMessageProcess(), 5000);
                        smscounterint += 1;
                        smscountertext.setText("Sent SMS: " + smscounterint);
                    } else {
                        // Example: ticks 1 to 30 raise the count to 30 and each tries the click;
                        // tick 31 raises it to 31, passes the > 30 test and marks the row failed.
                        progressStatus += 1;
                        progressText.setText("Progress: " + progressStatus + "%");
                        if (progressStatus > 30) {
                            // If about 30 seconds have passed without clicking send, mark as failed
                            updateFailedSMS(currentSerialNumber);
                            progressTimer.cancel();
                            // Wait 5 seconds before starting the next process
                            handler.postDelayed(() -> startMessageProcess(), 5000);
                        } else {
                            // Attempt to click the Send button every second
                            checkAndClickSendButton();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Builds the compose address from the fetched fields; the page fills in the chat and text, and
     * the progress loop clicks send.
     */
    private void sendWhatsAppMessage() {
        String number = etWhatsappNumber.getText().toString().trim();
        String message = etMessageBody.getText().toString().trim();

        // Handle the '+' character in the phone number
        number = formatPhoneNumber(number);

        // URL encode the message
        String encodedMessage = encodeMessage(message);

        // Construct the URL
        String url = "https://web.whatsapp.com/send?phone=" + number + "&text=" + encodedMessage;

        // Load the URL in WebView
        webView.loadUrl(url);
    }

    /**
     * Example: "+12345678901" becomes "12345678901"; a number without a leading '+' is returned
     * unchanged, and a '+' elsewhere stays.
     */
    private String formatPhoneNumber(String number) {
        // Strip a leading '+'
        if (number.startsWith("+")) {
            number = number.substring(1); // Remove the '+' for URL usage
        }
        return number;
    }

    private String encodeMessage(String message) {
        // Encode the message for URL usage
        try {
            // Form-encodes the text: spaces become '+' and reserved characters become %XX, so "Fee
            // due & more" becomes "Fee+due+%26+more".
            return URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return message; // Fallback to original message if encoding fails
        }
    }

    /**
     * Probes the loaded page for an element with data-icon="send" and clicks it when present; both
     * scripts run asynchronously in the page.
     */
    private void checkAndClickSendButton() {
        webView.evaluateJavascript("document.querySelector('span[data-icon=\"send\"]') !== null", result -> {
            // evaluateJavascript hands back the script value as a string, so "true" parses to true
            // and "false" or "null" to false.
            if (Boolean.parseBoolean(result)) {
                // Click the Send button
                webView.evaluateJavascript("document.querySelector('span[data-icon=\"send\"]').click();", null);
                // Set once the click is issued; the flag does not confirm delivery.
                messageSent = true;
            }
        });
    }

    /**
     * Reads one queued row on a new thread and pushes it to the fields on the UI thread, where the
     * fetch timer picks it up. No row, a query error and no connection each end the loop in their
     * own way below.
     */
    private void fetchAndPopulateData() {
        new Thread(() -> {
            Connection connection = openConnection(username, password, db, ipaddress);
            if (connection != null) {
                try {
                    // Picks the lowest serial still at 'N' whose number contains '+' and is at
                    // least 12 characters long, such as "+12345678901"; rows that don't qualify
                    // stay at 'N' and are never picked.
                    String query = "SELECT TOP 1 * FROM all_sms WHERE sms_status = 'N' AND whatsapp LIKE '%+%' AND whatsapp IS NOT NULL AND LEN(whatsapp) >= 12 ORDER BY serial;";
                    Statement statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(query);

                    if (resultSet.next()) {
                        final String whatsappNumber = resultSet.getString("whatsapp");
                        final String messageBody = resultSet.getString("message");
                        // Kept for the later status update; the progress loop uses whichever
                        // serial was fetched last.
                        currentSerialNumber = resultSet.getInt("serial"); // Store the serial number

                        runOnUiThread(() -> {
                            etWhatsappNumber.setText(whatsappNumber);
                            etMessageBody.setText(messageBody);
                        });
                    } else {
                        // No data found, clear the fields
                        runOnUiThread(() -> {
                            etWhatsappNumber.setText("");
                            etMessageBody.setText("");
                            Toast.makeText(activity_whatsapp_connect.this, "No more messages to send.", Toast.LENGTH_SHORT).show();
                            // An empty queue closes the activity; onDestroy then cancels the fetch
                            // timer that is still polling.
                            this.finish();
                        });
                    }

                    resultSet.close();
                    statement.close();

                } catch (SQLException e) {
                    e.printStackTrace();
                    // Cancelling here stops the poll that would otherwise wait forever, and
                    // re-enabling Send lets the user start over.
                    runOnUiThread(() -> {
                        Toast.makeText(activity_whatsapp_connect.this, "Error fetching data: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        // This process ends here; Send can start a new one
                        fetchTimer.cancel();
                        btnSend.setEnabled(true);
                    });
                } finally {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Same ending as a query error: the poll is stopped and Send comes back.
                runOnUiThread(() -> {
                    Toast.makeText(activity_whatsapp_connect.this, "Connection failed.", Toast.LENGTH_SHORT).show();
                    fetchTimer.cancel();
                    btnSend.setEnabled(true);
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fetchTimer != null) fetchTimer.cancel();
        if (progressTimer != null) progressTimer.cancel();
        // Removes a pending five-second restart so no fetch starts after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // The isHeld check keeps release from throwing when the lock is not held.
        if (wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Marks the row 'Y' on a background thread so the next fetch skips it; errors are only
     * printed, which leaves the row at 'N' to be picked and sent again.
     */
    private void updateReceivedSMS(int serialNumber) {
        new Thread(() -> {
            Connection connection = openConnection(username, password, db, ipaddress);
            if (connection != null) {
                try {
                    Log.d("DEBUG", "Updating received SMS for serial number: " + serialNumber);
                    String query = "UPDATE all_sms SET sms_status = ? WHERE serial = ?";
                    PreparedStatement preparedStatement = connection.prepareStatement(query);
                    preparedStatement.setString(1, "Y");
                    preparedStatement.setInt(2, serialNumber);
                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Works like updateReceivedSMS but writes 'W', which also takes the row out of the 'N' queue,
     * so a message that could not be sent is not retried by the loop.
     */
    private void updateFailedSMS(int serialNumber) {
        new Thread(() -> {
            Connection connection = openConnection(username, password, db, ipaddress);
            if (connection != null) {
                try {
                    Log.d("DEBUG", "Updating failed SMS for serial number: " + serialNumber);
                    String query = "UPDATE all_sms SET sms_status = ? WHERE serial = ?";
                    PreparedStatement preparedStatement = connection.prepareStatement(query);
                    preparedStatement.setString(1, "W");
                    preparedStatement.setInt(2, serialNumber);
                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
