/*
 * Checks navigation between the app's screens under Robolectric, where started activities are only
 * recorded and never launched. Login on MainActivity must start menuactivity with the typed server
 * address, password and mobile number as extras. tilesOpen serves both grid menus. Its labels and
 * screens arrays are indexed alike by tile position, and each tap must start the matching screen
 * with the server and password extras passed on.
 */
package com.braleria.pkschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void loginOpensTheMenuWithTheTypedValues() {
        // setup() runs create, start and resume, so the layout's views exist before the fields are
        // filled.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.serverlbl)).setText("127.0.0.1");
        ((EditText) start.findViewById(R.id.txtpincode)).setText("secret");
        ((EditText) start.findViewById(R.id.txtmobile_no)).setText("03001234567");
        start.findViewById(R.id.btnlogin).performClick();

        // The click only records the intent. getNextStartedActivity takes the first recorded one
        // off the queue so its target and extras can be read.
        Intent menu = shadowOf(start).getNextStartedActivity();
        assertEquals(menuactivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("127.0.0.1", menu.getStringExtra("serverip"));
        assertEquals("secret", menu.getStringExtra("password"));
        assertEquals("03001234567", menu.getStringExtra("mobile_number_inuse"));
    }

    /** Taps each tile of a grid menu, once its ad loads have failed, and checks where it leads. */
    private void tilesOpen(Class<? extends Activity> menuClass, String[] labels, Class<?>[] screens) {
        Intent intent = new Intent().putExtra("serverip", "127.0.0.1").putExtra("password", "secret")
                .putExtra("mobile_number_inuse", "03001234567");
        Activity menu = Robolectric.buildActivity(menuClass, intent).setup().get();
        // The ad loads post their failure callbacks to the main looper. Idling runs those
        // callbacks, so the menu has settled before any tile is read or tapped.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = menu.findViewById(R.id.grdview1);
        // Matching the count to the screens array makes an added or removed tile fail here, not as
        // an index error later.
        assertEquals(screens.length, grid.getAdapter().getCount());
        View cell = null;
        for (int i = 0; i < screens.length; i++) {
            // Each tile's cell is the previous one's, recycled as the grid does when it scrolls.
            cell = grid.getAdapter().getView(i, cell, grid);
            TextView label = cell.findViewById(R.id.tvName);
            assertEquals(labels[i], label.getText().toString());
            // The click passes a null view and id 0, so the menu's item listener has only the
            // position to choose the screen.
            grid.performItemClick(null, i, 0);
            // Each tap's intent is taken off the queue here, so the next tap's check sees only
            // what that tap started.
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("127.0.0.1", next.getStringExtra("serverip"));
            assertEquals("secret", next.getStringExtra("password"));
            if (screens[i] == smsgateway.class) {
                assertEquals("03001234567", next.getStringExtra("mobile_number_inuse"));
            }
        }
        // After the last tile nothing may remain queued, which shows that no tap started a second
        // screen.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void theMainMenuOpensItsFiveScreens() {
        tilesOpen(menuactivity.class,
                new String[]{"SMS GateWay", "Class Attendance", "Open WebCame", "Open Examinations", "Open WhatsApp"},
                new Class<?>[]{smsgateway.class, stdattendance.class, stdweb.class, stdmarksentry.class, activity_whatsapp_connect.class});
    }

    @Test
    public void theExaminationsMenuOpensItsFourScreens() {
        tilesOpen(stdmarksentry.class,
                new String[]{"School Examinations", "School Daily Tests", "College Examinations", "College Daily Tests"},
                new Class<?>[]{schoolsexams.class, schoolstest.class, collegeexam.class, collegetest.class});
    }

    @Test
    public void theWarningAndNoticeScreensShowTheirText() {
        smsblockage warning = Robolectric.buildActivity(smsblockage.class).setup().get();
        assertEquals("WARNING!", ((TextView) warning.findViewById(R.id.lblerror)).getText().toString());
        // Only the start of the second message is fixed, so the rest of its wording can change
        // without failing the test.
        assertEquals(true, ((TextView) warning.findViewById(R.id.lblerror1)).getText().toString().startsWith("You are about to cross 700 sms / 24 hours"));

        Activity notice = Robolectric.buildActivity(newversion.class).setup().get();
        // The notice text has no id, so it is read as the first child of the activity's content
        // frame.
        TextView text = (TextView) ((android.view.ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("A new version of this app is available.", text.getText().toString());
    }
}
