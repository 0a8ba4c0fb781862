package com.braleria.pkschools;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Marks entry for school examinations: the teacher types a student's admission number, the
 * subject, the total and the obtained marks, and Save stores them with the server's time. The
 * daily-test and college screens are this screen writing their own table.
 */
public class schoolsexams extends AppCompatActivity {
    Connection connect;
    String serverip, passwordip;
    EditText add_number, subject, total_marks, obtained_marks;

    /**
     * The table this screen writes; the daily-test and college screens name theirs.
     */
    protected String marksTable() {
        return "school_exams";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schoolsexams);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        serverip = intent.getExtras().getString("serverip");
        passwordip = intent.getExtras().getString("password");

        add_number = findViewById(R.id.admissionno);
        subject = findViewById(R.id.one);
        total_marks = findViewById(R.id.two);
        obtained_marks = findViewById(R.id.three);

        findViewById(R.id.btnSend).setOnClickListener(v -> {
            try {
                if (connect == null) {
                    connect = ConnectionHelper.open(serverip, passwordip);
                }
                // Only the table name is built in, and it is one of the four fixed names.
                PreparedStatement ps = connect.prepareStatement("INSERT INTO " + marksTable() + " (add_num, subject, total_marks, obtained_marks, entry_date) VALUES (?, ?, ?, ?, GETDATE())");
                ps.setString(1, add_number.getText().toString().trim());
                ps.setString(2, subject.getText().toString().trim());
                ps.setString(3, total_marks.getText().toString().trim());
                ps.setString(4, obtained_marks.getText().toString().trim());
                ps.executeUpdate();
                ps.close();
                Toast.makeText(schoolsexams.this, "Marks were saved.", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(schoolsexams.this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
