/*
 * Tests the dial pad. setUp stores user alice with voicemail 5000, registers a contacts provider
 * holding two contacts, launches main, waits for the contacts sync and opens the dial pad. The
 * tests cover key tones and T9 matches, the two action rows shown for unmatched digits, pasting
 * from the clipboard, calling voicemail with a long press on 1, and clearing and dialling a
 * number.
 */
package com.pririvan.clocall.ui.main.callLog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.clocall.R;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.contacts.FakeContactsProvider;
import com.pririvan.clocall.database.DbContract;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.ui.main.MainActivity;
import com.pririvan.clocall.util.CallKeys;
import com.pririvan.clocall.vo.UserInfoVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialpadFragmentTest {
    private ScreenHost host;
    private MainActivity main;
    private View dialpad;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        UserInfoVO user = host.sipUser("alice", "pa");
        user.setVoiceMail("5000");
        // The voicemail number is set after sipUser returned the user, so the user is stored again
        // to keep it.
        AppConfig.getInstance().setUserInfo(user);
        FakeContactsProvider contacts = FakeContactsProvider.register();
        contacts.putContact(1, "张三", "13800000001", 1000);
        contacts.putContact(2, "Li Si", "13900000002", 1000);
        ScreenHost.grantPermissions();
        ScreenHost.launch();
        main = ScreenHost.next(MainActivity.class);
        // Waits for a change notification on CONTACT_UPDATED_URI before any T9 search runs, so the
        // seeded contacts can be matched.
        TestSupport.await(() -> shadowOf(main.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(n -> n.uri.equals(DbContract.CONTACT_UPDATED_URI)));
        main.findViewById(R.id.fab_dial).performClick();
        ShadowLooper.idleMainLooper();
        dialpad = main.findViewById(R.id.dialpad_view);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private void press(int key) {
        dialpad.findViewById(key).performClick();
    }

    private String digits() {
        return ((EditText) main.findViewById(R.id.text_digits)).getText().toString();
    }

    /**
     * Consumes the next started intent, checks it opens CallActivity and returns the number it
     * carries.
     */
    private static String calledNumber() {
        Intent intent = shadowOf(ScreenHost.app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(CallKeys.KEY_CALL_NUMBER);
    }

    @Test
    public void keysPlayTheirTonesAndT9FindsTheContactToCall() throws Exception {
        press(R.id.dial_num_9);
        press(R.id.dial_num_7);
        assertEquals("97", digits());
        // Each key press plays one tone, and the first tone's type is 9 for key 9.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(9, ShadowToneGenerator.getPlayedTones().get(0).type());

        ListView matches = main.findViewById(R.id.list_dialpad_chooser);
        // With "55" the next test sees only the two action rows, so three rows here means one
        // contact match, listed first.
        TestSupport.await(() -> matches.getAdapter().getCount() == 3);
        View first = matches.getAdapter().getView(0, null, matches);
        assertEquals("张三", ((TextView) first.findViewById(R.id.text_name)).getText().toString());
        matches.performItemClick(first, 0, 0);
        assertEquals("13800000001", calledNumber());
    }

    @Test
    public void eachActionRowOpensWhatItsLabelSays() throws Exception {
        press(R.id.dial_num_5);
        press(R.id.dial_num_5);
        ListView rows = main.findViewById(R.id.list_dialpad_chooser);
        TestSupport.await(() -> rows.getAdapter().getCount() == 2);
        // Maps each row label to the intent action it should start. The label also serves as the
        // assertion message, so a failure names the row.
        Map<String, String> actions = Map.of("Dial in the phone app", Intent.ACTION_DIAL,
                "Create new contact", Intent.ACTION_INSERT);
        for (int i = 0; i < 2; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String label = ((TextView) row.findViewById(R.id.text_name)).getText().toString();
            rows.performItemClick(row, i, 0);
            assertEquals(label, actions.get(label), shadowOf(ScreenHost.app()).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void pasteVoicemailAndDial() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("number", "139-0000 0002"));
        // A long press on # pastes the clipboard with the separators dropped: "139-0000 0002"
        // becomes "13900000002".
        dialpad.findViewById(R.id.dial_num_pound).performLongClick();
        assertEquals("13900000002", digits());
        TestSupport.await(() -> main.getString(R.string.paste_success).equals(ShadowToast.getTextOfLatestToast()));

        // A long press on 1 calls the voicemail number 5000 set in setUp.
        dialpad.findViewById(R.id.dial_num_1).performLongClick();
        assertEquals("5000", calledNumber());

        // Clears the pasted digits so that 1, 0, 0 gives exactly "100".
        main.findViewById(R.id.dial_delete).performLongClick();
        press(R.id.dial_num_1);
        press(R.id.dial_num_0);
        press(R.id.dial_num_0);
        main.findViewById(R.id.fab_call).performClick();
        assertEquals("100", calledNumber());
    }
}
