package com.braleria.pkschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.serverlbl)).setText("127.0.0.1");
        ((EditText) start.findViewById(R.id.txtpincode)).setText("secret");
        ((EditText) start.findViewById(R.id.txtmobile_no)).setText("03001234567");
        start.findViewById(R.id.btnlogin).performClick();

        Intent menu = shadowOf(start).getNextStartedActivity();
        assertEquals(menuactivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("127.0.0.1", menu.getStringExtra("serverip"));
        assertEquals("secret", menu.getStringExtra("password"));
        assertEquals("03001234567", menu.getStringExtra("mobile_number_inuse"));
    }
}
