/*
 * Lets the user pick a class and a day of the current month, then opens one of four
 * attendance-marking screens for that choice. onCreate fills the day spinner from a resource array
 * with today preselected. It then opens a connection on the UI thread and fills the class spinner
 * with the distinct classes std_register holds for this year and month. All four buttons go
 * through openMarking with the same extras and differ only in the screen they start.
 */
package com.braleria.pkschools;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class Attendance: the user picks a class of this month's register and a day, and each of the
 * four buttons opens its marking screen for that class, day, month and year.
 */
public class stdattendance extends AppCompatActivity {
    Connection connect;
    String serverip, passwordip;
    Spinner classlist, daylist;
    /**
     * year and month are read once, when the screen is created, so a screen left open into a new
     * month still uses the old month.
     */
    Calendar c = Calendar.getInstance();
    int year = c.get(Calendar.YEAR);
    // Calendar counts months from 0; std_register's month_number runs from 1 to 12.
    int month = c.get(Calendar.MONTH) + 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stdattendance);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent i = getIntent();
        serverip = i.getExtras().getString("serverip");
        passwordip = i.getExtras().getString("password");
        classlist = findViewById(R.id.spiner1);
        daylist = findViewById(R.id.spiner2);

        ArrayAdapter<CharSequence> dayadapter = ArrayAdapter.createFromResource(this, R.array.day_array, android.R.layout.simple_spinner_item);
        dayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daylist.setAdapter(dayadapter);
        // Positions are taken as days counted from 1, so on the 7th this selects position 6.
        daylist.setSelection(c.get(Calendar.DAY_OF_MONTH) - 1);

        try {
            // If the connect or the query fails, only a toast reports it; the class spinner stays
            // empty, yet the buttons still open the marking screens.
            connect = ConnectionHelper.open(serverip, passwordip);
            // distinct lists each class once however many students it has, and year plus
            // month_number limit it to this month's register.
            PreparedStatement query = connect.prepareStatement("select distinct curr_class from std_register where year=? and month_number=?");
            query.setInt(1, year);
            query.setInt(2, month);
            ResultSet rs = query.executeQuery();
            ArrayList<String> classes = new ArrayList<String>();
            while (rs.next()) {
                classes.add(rs.getString("curr_class"));
            }
            ArrayAdapter<String> classadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, classes);
            classadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            classlist.setAdapter(classadapter);
        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        findViewById(R.id.btnpresentee).setOnClickListener(v -> openMarking(markpresentee.class));
        findViewById(R.id.btnabsent).setOnClickListener(v -> openMarking(markabsent.class));
        findViewById(R.id.btnleave).setOnClickListener(v -> openMarking(markleave.class));
        findViewById(R.id.btnsick).setOnClickListener(v -> openMarking(marksick.class));
    }

    /**
     * Starts a marking screen with the extras it reads: the connection, the chosen class and day,
     * this month as text and this year as a number.
     */
    private void openMarking(Class<?> screen) {
        Intent mark_page = new Intent(stdattendance.this, screen);
        mark_page.putExtra("serverip", serverip);
        mark_page.putExtra("password", passwordip);
        // With an empty class spinner getSelectedItem returns null, and that null is what the
        // marking screen receives.
        mark_page.putExtra("curr_class", (String) classlist.getSelectedItem());
        mark_page.putExtra("the_month", String.valueOf(month));
        mark_page.putExtra("the_day", String.valueOf(daylist.getSelectedItem()));
        // Passed as an int, unlike the month and day, so a reader must use getIntExtra, as the
        // tests do.
        mark_page.putExtra("acc_year", year);
        startActivity(mark_page);
    }
}
