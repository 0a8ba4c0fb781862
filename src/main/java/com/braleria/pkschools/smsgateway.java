/*
 * Sends the unsent rows of all_sms as SMS from this phone, one at a time, in a loop that schedules
 * its own next round. A tap on Send disables the button and calls sendNextSms. That method works
 * on a new thread with a fresh connection: it checks this number's 24-hour count, fetches the
 * lowest-serial unsent row, sends it through SmsManager and stamps it. Back on the UI thread it
 * bumps the label and posts itself again after 5 seconds through the main-looper handler. The loop
 * ends by opening smsblockage, by finishing when nothing is left, or on an error, which re-enables
 * Send.
 */
package com.braleria.pkschools;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * SMS gateway: sends the unsent messages of all_sms one by one as SMS from this phone and marks
 * each one sent from mobile_number_inuse. Once this number has sent SMS_LIMIT messages in 24 hours
 * it stops and opens the smsblockage warning.
 */
public class smsgateway extends AppCompatActivity {
    /**
     * The limit is checked against the database count of rows whose sent_from is this number and
     * whose sent_on is within 24 hours, so sends from earlier sessions count too: with 699 such
     * rows one more goes, and at 700 the next round stops.
     */
    static final int SMS_LIMIT = 700;
    String serverip, passwordip, mobile_number_inuse;
    TextView mobilenumber, smsbody, smscountertext;
    Button btnSend;
    /**
     * Counts only what this screen instance sent, for the label; the limit never reads it. It is
     * only changed on the UI thread.
     */
    private int smscounterint = 0;
    /**
     * Bound to the main looper, so the delayed next round runs on the UI thread and from there
     * starts a fresh worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsgateway);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        serverip = intent.getExtras().getString("serverip");
        passwordip = intent.getExtras().getString("password");
        mobile_number_inuse = intent.getExtras().getString("mobile_number_inuse");

        mobilenumber = findViewById(R.id.mobilenumber);
        smsbody = findViewById(R.id.smsbody);
        smscountertext = findViewById(R.id.smscounter);
        btnSend = findViewById(R.id.btnSend);

        // The request is only made here; Send is not held back until the user answers it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 0);
        }
        btnSend.setOnClickListener(v -> {
            // Disabled so a second tap cannot start a second loop beside this one; only the error
            // path enables it again.
            btnSend.setEnabled(false);
            sendNextSms();
        });
    }

    /**
     * Sends the oldest unsent message that has a mobile number, marks it 'Y' and schedules the
     * next one; stops at the 24-hour limit or when none is left.
     */
    private void sendNextSms() {
        // Each round opens its own connection and closes it through try-with-resources when the
        // round ends, whichever way it ends.
        new Thread(() -> {
            try (Connection connection = ConnectionHelper.open(serverip, passwordip)) {
                PreparedStatement counter = connection.prepareStatement("SELECT COUNT(*) FROM all_sms WHERE sent_from = ? AND sent_on >= DATEADD(hour, -24, GETDATE())");
                counter.setString(1, mobile_number_inuse);
                ResultSet counted = counter.executeQuery();
                // COUNT(*) yields exactly one row, so the result of next() is not checked.
                counted.next();
                if (counted.getInt(1) >= SMS_LIMIT) {
                    // Returns without rescheduling or re-enabling Send, so the loop stops for good
                    // on this screen.
                    runOnUiThread(() -> startActivity(new Intent(smsgateway.this, smsblockage.class)));
                    return;
                }

                Statement statement = connection.createStatement();
                // Rows with a null or empty mobile are never picked, so they stay 'N'; ordering by
                // serial sends the lowest serial first.
                ResultSet resultSet = statement.executeQuery("SELECT TOP 1 * FROM all_sms WHERE sms_status = 'N' AND mobile IS NOT NULL AND LEN(mobile) > 0 ORDER BY serial;");
                if (!resultSet.next()) {
                    runOnUiThread(() -> {
                        Toast.makeText(smsgateway.this, "No more messages to send.", Toast.LENGTH_SHORT).show();
                        finish();
                    });
                    return;
                }
                // Copied into finals because the lambdas that use them run later on the UI thread.
                final String number = resultSet.getString("mobile");
                final String message = resultSet.getString("message");
                final int serial = resultSet.getInt("serial");
                runOnUiThread(() -> {
                    mobilenumber.setText(number);
                    smsbody.setText(message);
                });

                // With no sent or delivery intents, no report comes back, and the row is marked as
                // soon as this call returns.
                SmsManager.getDefault().sendTextMessage(number, null, message, null, null);
                // sent_on uses the server clock, the same one the count query compares with, so
                // this message counts toward the limit in the next round.
                PreparedStatement sent = connection.prepareStatement("UPDATE all_sms SET sms_status = ?, sent_from = ?, sent_on = GETDATE() WHERE serial = ?");
                sent.setString(1, "Y");
                sent.setString(2, mobile_number_inuse);
                sent.setInt(3, serial);
                sent.executeUpdate();

                runOnUiThread(() -> {
                    smscounterint += 1;
                    smscountertext.setText("Sent SMS: " + smscounterint);
                    // A short pause between messages, as the WhatsApp gateway makes.
                    handler.postDelayed(this::sendNextSms, 5000);
                });
            } catch (Exception e) {
                // Any failure (a refused login, a lost connection or a failed send) shows its
                // message and re-enables Send; no new round is scheduled.
                runOnUiThread(() -> {
                    Toast.makeText(smsgateway.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    btnSend.setEnabled(true);
                });
            }
        }).start();
    }
}
