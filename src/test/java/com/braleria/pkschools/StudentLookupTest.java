/*
 * Drives the stdweb lookup screen against the database reached through StandInServer. Before each
 * test, records() empties three tables, seeds student 345 and staff member 77, and waits for the
 * screen's connection. Each lookup picks a section in the spinner, types a number and presses the
 * button. The tests then read the filled fields, the latest toast and whether the camera button is
 * enabled. The photo test feeds a camera result back and checks that the picture reached both a
 * file and an android_data row.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StudentLookupTest {
    private stdweb screen;

    @Before
    public void records() throws Exception {
        // Emptying android_data first lets the photo test expect exactly one row.
        update("DELETE FROM addprimary");
        update("DELETE FROM teacher_accounts");
        update("DELETE FROM android_data");
        update("INSERT INTO addprimary (add_num, name, father, curr_class) VALUES ('345', 'Zara', 'Imran', 'Class 2')");
        update("INSERT INTO teacher_accounts (number, name, father, designation) VALUES ('77', 'Nadia', 'Aslam', 'Principal')");
        screen = Robolectric.buildActivity(stdweb.class, intent(stdweb.class, StandInServer.PASSWORD)).setup().get();
        // Lookups need the screen's connect field, so the looper is run until that field is set.
        // waitFor fails after 20 seconds and names the last toast in its message.
        waitFor(() -> screen.connect != null);
    }

    private String text(int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private void lookUp(int section, String number) {
        ((Spinner) screen.findViewById(R.id.spiner1)).setSelection(section);
        // Idling delivers the spinner's selection callback, so the screen acts on the new section
        // before the lookup is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.admissionno)).setText(number);
        screen.findViewById(R.id.btnlogin).performClick();
    }

    @Test
    public void aStudentIsFoundInItsSectionAndPhotographed() throws Exception {
        // Section 3 searches addprimary. The assertions follow the click with no wait, so the
        // lookup completes within the click.
        lookUp(3, "345");
        assertEquals(Arrays.asList("Zara", "Imran", "Class 2"), Arrays.asList(text(R.id.stdname), text(R.id.stdfather), text(R.id.stdclass)));

        screen.findViewById(R.id.btncamera).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The result is matched to the recorded camera request, and the photo arrives as a bitmap
        // in the data extra.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        assertEquals("The Picture was Saved successfully.", ShadowToast.getTextOfLatestToast());
        // The file is named by the admission number, in a folder named after the table: 345 in
        // addprimary gives Android_addprimary/345.jpg.
        File saved = new File(screen.getExternalFilesDir(null), "Android_addprimary/345.jpg");
        assertTrue(saved.length() > 0);
        // The stored picture's byte length must equal the file's length, so the row holds as many
        // bytes as were written to disk.
        assertEquals(Arrays.asList(Arrays.asList("345", "addprimary", String.valueOf(saved.length()))),
                rows("SELECT number, table_name, OCTET_LENGTH(picture) FROM android_data"));
    }

    @Test
    public void staffAreFoundByNumberAndUnknownNumbersAreSaid() {
        lookUp(6, "77");
        assertEquals(Arrays.asList("Nadia", "Aslam", "Principal"), Arrays.asList(text(R.id.stdname), text(R.id.stdfather), text(R.id.stdclass)));

        lookUp(6, "78");
        assertEquals("No records found", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(text(R.id.stdname), text(R.id.stdfather), text(R.id.stdclass)));
        assertFalse(screen.findViewById(R.id.btncamera).isEnabled());
    }

    @Test
    public void anotherSectionNeedsAnotherLookupBeforeAPhoto() {
        lookUp(3, "345");
        assertTrue(screen.findViewById(R.id.btncamera).isEnabled());
        ((Spinner) screen.findViewById(R.id.spiner1)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.findViewById(R.id.btncamera).isEnabled());
    }

    @Test
    public void theScreenOpensWithoutWaitingForAnUnreachableServer() throws Exception {
        long start = System.nanoTime();
        Robolectric.buildActivity(stdweb.class, intent(stdweb.class, StandInServer.PASSWORD).putExtra("serverip", "127.0.0.2")).setup();
        // setup() must return within 4 seconds (4_000_000_000 ns), so creating the screen cannot
        // wait on a connection to the changed address.
        assertTrue(System.nanoTime() - start < 4_000_000_000L);
    }
}
