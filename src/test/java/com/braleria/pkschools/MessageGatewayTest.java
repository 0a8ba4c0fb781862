/*
 * Tests both message gateways against all_sms, starting each test with an empty table and SEND_SMS
 * granted. The WhatsApp gateway, activity_whatsapp_connect, is driven through Robolectric's shadow
 * WebView. The tests fire page-load callbacks, check the URLs it loads and answer its JavaScript
 * callback with "true" or "false". That answer says whether the page's send button was clicked.
 * The SMS gateway is checked through the shadow SmsManager's last sent message. Both gateways work
 * on background threads, so results are awaited with waitFor.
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

import android.Manifest;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageGatewayTest {
    /**
     * WhatsApp rows fill whatsapp and leave mobile null, and SMS rows the other way round;
     * sent_from and sent_on are set only for rows already sent.
     */
    private static final String INSERT = "INSERT INTO all_sms (whatsapp, mobile, message, sms_status, sent_from, sent_on) VALUES (?, ?, ?, ?, ?, ?)";

    @Before
    public void outbox() throws Exception {
        update("DELETE FROM all_sms");
        // Granted before each test so smsgateway's permission check finds it given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    private static String status(String message) throws Exception {
        // Takes the first row's status, so each test keeps message texts unique.
        return rows("SELECT sms_status FROM all_sms WHERE message = ?", message).get(0).get(0);
    }

    /**
     * Turns the checked exception into an AssertionError so this can be used inside a waitFor
     * lambda.
     */
    private static boolean statusIs(String message, String status) {
        try {
            return status.equals(status(message));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the WhatsApp gateway on two unsent messages, connects, taps Send and lets WhatsApp's
     * page send the first one, which is then marked Y.
     */
    private ActivityController<activity_whatsapp_connect> sendTheFirstMessage() throws Exception {
        update(INSERT, "+923001111111", null, "Fee is due", "N", null, null);
        update(INSERT, "+923002222222", null, "School is closed tomorrow", "N", null, null);
        ActivityController<activity_whatsapp_connect> controller = Robolectric.buildActivity(activity_whatsapp_connect.class,
                intent(activity_whatsapp_connect.class, StandInServer.PASSWORD)).setup();
        activity_whatsapp_connect screen = controller.get();
        ShadowWebView page = shadowOf((WebView) screen.findViewById(R.id.webView));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // The first page load must complete before Connect is tapped.
        page.performSuccessfulPageLoadClientCallbacks();
        screen.findViewById(R.id.btnConnect).performClick();
        assertEquals("https://web.whatsapp.com", page.getLastLoadedUrl());
        // Ten seconds of looper time let the gateway's delayed steps run until Send is enabled.
        looper.idleFor(Duration.ofSeconds(10));
        assertTrue(screen.findViewById(R.id.btnSend).isEnabled());
        screen.findViewById(R.id.btnSend).performClick();
        assertFalse(screen.findViewById(R.id.btnSend).isEnabled());

        // The first message's page shows WhatsApp's send button: it is clicked and marked Y.
        waitFor(() -> page.getLastLoadedUrl().contains("923001111111"));
        // The number loses its leading plus and the text is form-encoded, spaces becoming plus
        // signs.
        assertEquals("https://web.whatsapp.com/send?phone=923001111111&text=Fee+is+due", page.getLastLoadedUrl());
        looper.idleFor(Duration.ofSeconds(10));
        // Even ten seconds later, Send stays disabled while the loop is running.
        assertFalse("Send is tapped once", screen.findViewById(R.id.btnSend).isEnabled());
        waitFor(() -> page.getLastEvaluatedJavascriptCallback() != null);
        // Answering "true" tells the gateway the send button was clicked, after which the row is
        // marked Y.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        waitFor(() -> statusIs("Fee is due", "Y"));
        return controller;
    }

    @Test
    public void whatsAppSendsEachUnsentMessageInTurn() throws Exception {
        // A number without a leading plus; the end of the test expects it still N once the gateway
        // has finished.
        update(INSERT, "03003333333", null, "No plus, never sent", "N", null, null);
        activity_whatsapp_connect screen = sendTheFirstMessage().get();
        ShadowWebView page = shadowOf((WebView) screen.findViewById(R.id.webView));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofSeconds(5));
        // While the next message is fetched, nothing of the sent one is left to send again.
        assertEquals("", ((TextView) screen.findViewById(R.id.etWhatsappNumber)).getText().toString());

        // The second never shows it: after about 30 s it is marked W and the gateway goes on.
        waitFor(() -> page.getLastLoadedUrl().contains("923002222222"));
        // Allows 45 seconds of wall time, more than the gateway's wait, before the test fails.
        long end = System.currentTimeMillis() + 45_000;
        while (!statusIs("School is closed tomorrow", "W")) {
            assertTrue(System.currentTimeMillis() < end);
            ValueCallback<String> answer = page.getLastEvaluatedJavascriptCallback();
            if (answer != null) {
                // Each "false" tells the gateway the send button has not appeared yet.
                answer.onReceiveValue("false");
            }
            looper.idle();
            // The pause lets the gateway's background threads move on between looper idles.
            Thread.sleep(200);
        }
        looper.idleFor(Duration.ofSeconds(5));
        waitFor(screen::isFinishing);
        assertEquals("No more messages to send.", ShadowToast.getTextOfLatestToast());
        assertEquals("N", status("No plus, never sent"));
    }

    @Test
    public void aFailedFetchSendsNothingAgain() throws Exception {
        ActivityController<activity_whatsapp_connect> controller = sendTheFirstMessage();
        WebView web = controller.get().findViewById(R.id.webView);
        // Renaming the table makes the next fetch fail; the finally block renames it back so later
        // tests find all_sms.
        update("ALTER TABLE all_sms RENAME TO all_sms_away");
        try {
            // about:blank is loaded so that any later send attempt would change the URL; after the
            // error it must still be about:blank.
            web.loadUrl("about:blank");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error fetching data"));
            // Real time for background threads to act, in case anything is still scheduled after
            // the error.
            Thread.sleep(2500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
            assertTrue("Send can try again", controller.get().findViewById(R.id.btnSend).isEnabled());
        } finally {
            update("ALTER TABLE all_sms_away RENAME TO all_sms");
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingTheGatewayStopsItAndLetsTheScreenSleep() throws Exception {
        ActivityController<activity_whatsapp_connect> controller = sendTheFirstMessage();
        WebView web = controller.get().findViewById(R.id.webView);
        // Back press and then the full lifecycle end, the way a user leaves the screen.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        controller.pause().stop().destroy();
        // No wake lock may still be held once the screen is destroyed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // The page still shows the first message and the second stays N, so nothing ran after the
        // screen was left.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("923001111111"));
        assertEquals("N", status("School is closed tomorrow"));
    }

    @Test
    public void deleteUnsentRemovesOnlyTheUnsentMessages() throws Exception {
        update(INSERT, "+923001111111", null, "one", "N", null, null);
        update(INSERT, "+923002222222", null, "two", "N", null, null);
        // Already sent, so Delete Unsent must keep it.
        update(INSERT, "+923003333333", null, "three", "Y", null, null);
        activity_whatsapp_connect screen = Robolectric.buildActivity(activity_whatsapp_connect.class,
                intent(activity_whatsapp_connect.class, StandInServer.PASSWORD)).setup().get();
        screen.findViewById(R.id.btnDeleteUnsent).performClick();

        // The toast counts the deleted rows: the two N rows out of three.
        waitFor(() -> "2 rows deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(Arrays.asList("three")), rows("SELECT message FROM all_sms"));
    }

    @Test
    public void smsGatewaySendsTheUnsentMessagesFromThisNumber() throws Exception {
        update(INSERT, null, "03001111111", "Result day is Monday", "N", null, null);
        update(INSERT, null, "03002222222", "Bring your diary", "N", null, null);
        // An empty mobile, which the gateway's query skips, so this row must stay N.
        update(INSERT, null, "", "No mobile number", "N", null, null);
        smsgateway screen = Robolectric.buildActivity(smsgateway.class, intent(smsgateway.class, StandInServer.PASSWORD)
                .putExtra("mobile_number_inuse", "03009999999")).setup().get();
        ShadowSmsManager sim = shadowOf(SmsManager.getDefault());
        TextView counter = screen.findViewById(R.id.smscounter);
        screen.findViewById(R.id.btnSend).performClick();

        waitFor(() -> counter.getText().toString().equals("Sent SMS: 1"));
        assertEquals("Y", status("Result day is Monday"));
        assertEquals("03001111111", sim.getLastSentTextMessageParams().getDestinationAddress());
        // Five seconds of looper time run the gateway's 5-second delayed round for the next
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> counter.getText().toString().equals("Sent SMS: 2"));
        assertEquals("03002222222", sim.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Bring your diary", sim.getLastSentTextMessageParams().getText());
        // The next round finds only the empty-mobile row, which the query skips, so the gateway
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(screen::isFinishing);

        assertEquals("No more messages to send.", ShadowToast.getTextOfLatestToast());
        List<List<String>> sent = rows("SELECT sent_from FROM all_sms WHERE sms_status = 'Y' AND sent_on > DATEADD(minute, -5, GETDATE())");
        // Both sent rows carry this phone's number in sent_from.
        assertEquals(Arrays.asList(Arrays.asList("03009999999"), Arrays.asList("03009999999")), sent);
        assertEquals("N", status("No mobile number"));
    }

    @Test
    public void smsGatewayStopsAtSevenHundredInADay() throws Exception {
        for (int i = 0; i < 700; i++) {
            // 699 rows from this number and one from another, all an hour old; only the 699 count
            // toward this number's limit.
            update(INSERT, null, "0300000" + i, "old " + i, "Y", i < 699 ? "03009999999" : "03008888888", new java.sql.Timestamp(System.currentTimeMillis() - 3_600_000L));
        }
        update(INSERT, null, "03001111111", "Waiting", "N", null, null);
        // Sent 25 hours ago, outside the 24-hour window, so not counted.
        update(INSERT, null, "03001111112", "Yesterday's", "Y", "03009999999", new java.sql.Timestamp(System.currentTimeMillis() - 25 * 3_600_000L));
        smsgateway screen = Robolectric.buildActivity(smsgateway.class, intent(smsgateway.class, StandInServer.PASSWORD)
                .putExtra("mobile_number_inuse", "03009999999")).setup().get();
        ShadowSmsManager sim = shadowOf(SmsManager.getDefault());
        screen.findViewById(R.id.btnSend).performClick();

        // 699 in 24 hours from this number: one more may go.
        TextView counter = screen.findViewById(R.id.smscounter);
        waitFor(() -> counter.getText().toString().equals("Sent SMS: 1"));
        // Added after the first send, when the count has reached 700, so the next round has a
        // message but must stop before sending it.
        update(INSERT, null, "03001111113", "Over the limit", "N", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        assertEquals(smsblockage.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // It stays N, and the last SMS is still the first one, so nothing went out past the limit.
        assertEquals("N", status("Over the limit"));
        assertEquals("03001111111", sim.getLastSentTextMessageParams().getDestinationAddress());
    }
}
