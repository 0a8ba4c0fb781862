/*
 * Tests the four marks-entry screens reached from the stdmarksentry grid. typeMarks builds
 * whatever screen an intent names, fills the four fields and taps Save. The tests then read the
 * tables back, checking that each tile writes only its own table and that a mark which is not a
 * number is refused by the server rather than by the screen.
 */
package com.braleria.pkschools;

import static com.braleria.pkschools.StandInServer.intent;
import static com.braleria.pkschools.StandInServer.rows;
import static com.braleria.pkschools.StandInServer.update;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarksEntryTest {

    private static Activity typeMarks(Intent intent, String number, String subject, String total, String obtained) throws Exception {
        // The intent names its screen only by class name, so the class is loaded by that name.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity marks = Robolectric.buildActivity(screen, intent).setup().get();
        ((EditText) marks.findViewById(R.id.admissionno)).setText(number);
        ((EditText) marks.findViewById(R.id.one)).setText(subject);
        ((EditText) marks.findViewById(R.id.two)).setText(total);
        ((EditText) marks.findViewById(R.id.three)).setText(obtained);
        marks.findViewById(R.id.btnSend).performClick();
        return marks;
    }

    @Test
    public void eachTileSavesIntoItsOwnTable() throws Exception {
        String[] tables = {"school_exams", "school_tests", "college_exams", "college_tests"};
        for (String table : tables) {
            // Every table is emptied first, so each one holds only the row this test saves.
            update("DELETE FROM " + table);
        }
        stdmarksentry menu = Robolectric.buildActivity(stdmarksentry.class, intent(stdmarksentry.class, StandInServer.PASSWORD)).setup().get();
        // Lets pending main-looper work finish before the tiles are tapped.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < tables.length; i++) {
            ((GridView) menu.findViewById(R.id.grdview1)).performItemClick(null, i, 0);
            // Tile i saves admission number 10i with 70+i obtained, e.g. tile 2 saves 102 with 72,
            // so a row in the wrong table would show.
            typeMarks(shadowOf(menu).getNextStartedActivity(), "10" + i, "Maths", "100", String.valueOf(70 + i));
            assertEquals("Marks were saved.", ShadowToast.getTextOfLatestToast());
        }
        for (int i = 0; i < tables.length; i++) {
            List<List<String>> saved = rows("SELECT add_num, subject, total_marks, obtained_marks FROM " + tables[i]);
            assertEquals(tables[i], Arrays.asList(Arrays.asList("10" + i, "Maths", "100", String.valueOf(70 + i))), saved);
            // entry_date comes from the server's GETDATE(), so it is only checked to be within the
            // last five minutes.
            assertEquals(1, rows("SELECT * FROM " + tables[i] + " WHERE entry_date > DATEADD(minute, -5, GETDATE())").size());
        }
    }

    @Test
    public void marksThatAreNotANumberAreRefusedWithTheServersMessage() throws Exception {
        update("DELETE FROM school_exams");
        // The screen sends the mark as text, and the server's conversion error, quoting the value,
        // is what reaches the toast.
        typeMarks(intent(schoolsexams.class, StandInServer.PASSWORD), "100", "Maths", "100", "seventy");

        String said = ShadowToast.getTextOfLatestToast();
        assertEquals(true, said.contains("seventy"));
        // The failed insert leaves the table empty.
        assertEquals(0, rows("SELECT * FROM school_exams").size());
    }
}
