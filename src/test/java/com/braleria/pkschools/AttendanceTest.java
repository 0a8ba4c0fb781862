/*
 * Robolectric tests of the attendance flow that run against a real database through the
 * StandInServer helpers intent, update, rows and waitFor. register() rebuilds std_register before
 * each test with three Class 5 students and one Class 6 student for this month. It also adds Class
 * 5 copies for another month and for last year, and those copies must stay untouched. Tests open
 * screens, tick students, tap buttons and read back the day columns [d_1st] and [d_2nd] to see
 * which half-day letters were written. The marking lists fill asynchronously, so tests wait until
 * they show three rows before ticking anyone.
 */
package com.braleria.pkschools;

import static com.braleria.pkschools.StandInServer.intent;
import static com.braleria.pkschools.StandInServer.rows;
import static com.braleria.pkschools.StandInServer.update;
import static com.braleria.pkschools.StandInServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    private final Calendar today = Calendar.getInstance();
    private final int year = today.get(Calendar.YEAR);
    private final int month = today.get(Calendar.MONTH) + 1;

    @Before
    public void register() throws Exception {
        intent(stdattendance.class, StandInServer.PASSWORD);
        update("DELETE FROM std_register");
        String insert = "INSERT INTO std_register (add_num, name, father, curr_class, year, month_number) VALUES (?, ?, ?, ?, ?, ?)";
        update(insert, "101", "Ali", "Ahmed", "Class 5", year, month);
        update(insert, "102", "Sara", "Bilal", "Class 5", year, month);
        update(insert, "103", "Omar", "Karim", "Class 5", year, month);
        update(insert, "201", "Hina", "Tariq", "Class 6", year, month);
        // A copy of student 101 in a different month of the same year: in January it goes to
        // February, in any other month to January. It must never be listed or written.
        update(insert, "101", "Ali", "Ahmed", "Class 5", year, month == 1 ? 2 : 1);
        // Last year's copy, which the half-day and full-day loop checks stays blank.
        update(insert, "101", "Ali", "Ahmed", "Class 5", year - 1, month);
    }

    /** The first two listed students ticked on a marking screen opened with these extras. */
    private Activity tickTwo(Intent marking) throws Exception {
        // The marking intent names its screen only by class name, so the class is loaded by that
        // name to build the activity.
        Class<? extends Activity> screenClass = Class.forName(marking.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, marking).setup().get();
        ListView list = screen.findViewById(R.id.listView1);
        // Exactly three, because only this month's and this year's Class 5 rows may be listed; the
        // copies of 101 would make it more.
        waitFor(() -> list.getCount() == 3);
        // Each item is add_num, a colon and the name, then a newline and the father's name in
        // brackets, in add_num order.
        assertEquals(Arrays.asList("101:Ali\n(Ahmed)", "102:Sara\n(Bilal)", "103:Omar\n(Karim)"),
                Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));
        // Positions 0 and 1 are ticked and 103 is left out, so every test can check that an
        // unticked student stays null.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        return screen;
    }

    private List<List<String>> day(String day) throws Exception {
        // The day columns start with a digit, so their names are bracketed; ordering by add_num
        // makes the rows come back as 101, 102, 103.
        return rows("SELECT add_num, [" + day + "_1st], [" + day + "_2nd] FROM std_register WHERE curr_class = 'Class 5' AND month_number = ? AND year = ? ORDER BY add_num", month, year);
    }

    @Test
    public void fromTheMenuTileToMarkingTwoStudentsPresent() throws Exception {
        menuactivity menu = Robolectric.buildActivity(menuactivity.class, intent(menuactivity.class, StandInServer.PASSWORD)).setup().get();
        ((android.widget.GridView) menu.findViewById(R.id.grdview1)).performItemClick(null, 1, 0);
        Intent attendance = shadowOf(menu).getNextStartedActivity();

        stdattendance picker = Robolectric.buildActivity(stdattendance.class, attendance).setup().get();
        Spinner classes = picker.findViewById(R.id.spiner1);
        Spinner days = picker.findViewById(R.id.spiner2);
        // Class 5 and Class 6; the extra Class 5 rows add nothing because the query is distinct
        // and limited to this month.
        assertEquals(2, classes.getCount());
        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), days.getSelectedItem().toString());
        classes.setSelection(0);
        // Position 6 is day 7, as the the_day assertion below checks.
        days.setSelection(6);
        picker.findViewById(R.id.btnpresentee).performClick();

        Intent marking = shadowOf(picker).getNextStartedActivity();
        assertEquals(markpresentee.class.getName(), marking.getComponent().getClassName());
        assertEquals("7", marking.getStringExtra("the_day"));
        assertEquals(String.valueOf(month), marking.getStringExtra("the_month"));
        assertEquals(year, marking.getIntExtra("acc_year", 0));
        Activity screen = tickTwo(marking);
        // On every marking screen btnabsent is the full-day button and btnabsenthalf the half-day
        // one, whatever the screen's letter.
        screen.findViewById(R.id.btnabsent).performClick();

        assertEquals("Full Day Presentee was marked.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // A full day writes the letter into both halves of day 7 for the two ticked students.
        assertEquals(Arrays.asList(Arrays.asList("101", "P", "P"), Arrays.asList("102", "P", "P"), Arrays.asList("103", null, null)), day("7"));
    }

    @Test
    public void eachMarkingScreenWritesItsLetterForAFullOrAHalfDay() throws Exception {
        Object[][] screens = {{markpresentee.class, "P"}, {markabsent.class, "A"}, {markleave.class, "L"}, {marksick.class, "S"}};
        // Four screens times two buttons use days 1 to 8, one day each, so no write lands on an
        // earlier one.
        int day = 1;
        for (Object[] screen : screens) {
            for (int button : new int[]{R.id.btnabsent, R.id.btnabsenthalf}) {
                Intent marking = intent((Class<?>) screen[0], StandInServer.PASSWORD)
                        .putExtra("curr_class", "Class 5").putExtra("the_month", String.valueOf(month))
                        .putExtra("the_day", String.valueOf(day)).putExtra("acc_year", year);
                tickTwo(marking).findViewById(button).performClick();
                // A half-day tap leaves _1st null and writes only _2nd, e.g. an S in [8_2nd] alone
                // for the sick screen.
                String first = button == R.id.btnabsent ? (String) screen[1] : null;
                assertEquals(screen[0] + " day " + day, Arrays.asList(Arrays.asList("101", first, screen[1]),
                        Arrays.asList("102", first, screen[1]), Arrays.asList("103", null, null)), day(String.valueOf(day)));
                // Last year's row stays null in both halves, so the update must be limited by year
                // as well as class and month.
                assertEquals("last year's register", Arrays.asList(Arrays.asList(null, null)),
                        rows("SELECT [" + day + "_1st], [" + day + "_2nd] FROM std_register WHERE year = ?", year - 1));
                day++;
            }
        }
    }

    @Test
    public void aFailedUpdateIsShownAndTheScreenStaysOpen() throws Exception {
        for (Class<?> screenClass : new Class<?>[]{markpresentee.class, markabsent.class, markleave.class, marksick.class}) {
            for (int button : new int[]{R.id.btnabsent, R.id.btnabsenthalf}) {
                Activity screen = tickTwo(intent(screenClass, StandInServer.PASSWORD).putExtra("curr_class", "Class 5")
                        .putExtra("the_month", String.valueOf(month)).putExtra("the_day", "9").putExtra("acc_year", year));
                // The connection is lost after the list has loaded.
                ((Connection) screenClass.getDeclaredField("connect").get(screen)).close();
                screen.findViewById(button).performClick();

                assertFalse(screenClass + " reported " + ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("was marked."));
                assertFalse(screen.isFinishing());
            }
        }
        // Both buttons write the second half, so an empty [9_2nd] across all rows shows that none
        // of the eight failed taps wrote anything.
        assertEquals(0, rows("SELECT * FROM std_register WHERE [9_2nd] IS NOT NULL").size());
    }

    @Test
    public void theMarkingScreensOpenWithoutWaitingForAnUnreachableServer() throws Exception {
        Class<?>[] screens = {markpresentee.class, markabsent.class, markleave.class, marksick.class};
        for (Class<?> screenClass : screens) {
            Intent marking = intent(screenClass, StandInServer.PASSWORD).putExtra("serverip", "127.0.0.2")
                    .putExtra("curr_class", "Class 5").putExtra("the_month", String.valueOf(month)).putExtra("the_day", "9").putExtra("acc_year", year);
            long start = System.nanoTime();
            Robolectric.buildActivity(screenClass.asSubclass(Activity.class), marking).setup();
            // Setup must return within 4 seconds for each screen, so the connect cannot block
            // creation.
            assertTrue(screenClass + " waited for the server", System.nanoTime() - start < 4_000_000_000L);
        }
        // Each screen is expected to report its failed connect later with a toast, four in all.
        waitFor(() -> ShadowToast.shownToastCount() == screens.length);
    }

    @Test
    public void withNobodyTickedNothingIsWritten() throws Exception {
        Intent marking = intent(marksick.class, StandInServer.PASSWORD).putExtra("curr_class", "Class 5")
                .putExtra("the_month", String.valueOf(month)).putExtra("the_day", "3").putExtra("acc_year", year);
        Activity screen = Robolectric.buildActivity(marksick.class, marking).setup().get();
        ListView list = screen.findViewById(R.id.listView1);
        waitFor(() -> list.getCount() == 3);
        screen.findViewById(R.id.btnabsenthalf).performClick();

        // The exact text is matched, spelling included.
        assertEquals("You havent't marked any student.", ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
        // Nothing in the second half of day 3, which the half-day button would have written.
        assertEquals(0, rows("SELECT * FROM std_register WHERE [3_2nd] IS NOT NULL").size());
    }

    @Test
    public void aWrongPasswordIsRefusedAndSaid() throws Exception {
        // The wrong password makes the connect in onCreate fail, and the server's login message is
        // what the toast shows.
        Robolectric.buildActivity(stdattendance.class, intent(stdattendance.class, "wrong")).setup();
        // Runs pending main-looper work so the toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Login failed for user 'sa'.", ShadowToast.getTextOfLatestToast());
    }
}
