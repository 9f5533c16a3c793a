/*
 * Tests SendActivity, opened from the menu's Send cell, against the SpotServer. A spot, or an
 * announcement when checkSpot is toggled, is posted and the outcome comes back as a toast. send
 * taps the button and waits for a new toast; the tests then read what the server stored with get.
 * The sender's own callsign comes from the Callsign preference, which is set to a known value
 * before each test.
 */
package elrato.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sending spots and announcements: SendActivity as the menu's Send opens it, posting to the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SendTest extends AppTest {

	private SendActivity mSend;

	@Before
	public void openSend() {
		// This @Before runs after AppTest.setUp, so the main activity and the server already
		// exist.
		menuCell(mActivity, 2).performClick();
		mSend = Robolectric.buildActivity(SendActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
		// commit writes at once, so the value is in place before any send reads it.
		PreferenceManager.getDefaultSharedPreferences(mSend).edit().putString("Callsign", "DL1ABC").commit();
	}

	private EditText field(int id) {
		return (EditText) mSend.findViewById(id);
	}

	private void fill(String call, String kHz, String info) {
		field(R.id.editCallsign).setText(call);
		field(R.id.editFrequency).setText(kHz);
		field(R.id.editInfo).setText(info);
	}

	/** Taps Send and waits for the toast that ends it. */
	private String send() throws Exception {
		int toasts = ShadowToast.shownToastCount();
		mSend.findViewById(R.id.buttonSend).performClick();
		// Waits up to 200 rounds of 25 ms. Each round idles the main looper so the post's result
		// can be delivered and its toast shown.
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return toast();
	}

	@Test
	public void spotIsPosted() throws Exception {
		fill("JA1XYZ", "14025.0", "CQ DX");
		assertEquals("Sending Spot/Announcement succeeded", send());
		// The time field only has to be non-empty, since its value is set at sending.
		assertTrue(get("spots"), get("spots").matches("\\[\\{\"dx_call\":\"JA1XYZ\",\"de_call\":\"DL1ABC\",\"frequency\":\"14025.0\",\"info\":\"CQ DX\",\"time\":\"[^\"]+\"\\}\\]"));
	}

	@Test
	public void announcementIsPosted() throws Exception {
		mSend.findViewById(R.id.checkSpot).performClick();
		// In announcement mode the call and frequency stay empty, and the text goes out under the
		// sender's own callsign.
		fill("", "", "QRV on 40m tonight");
		assertEquals("Sending Spot/Announcement succeeded", send());
		assertTrue(get("announcements"), get("announcements").matches("\\[\\{\"call\":\"DL1ABC\",\"announcement\":\"QRV on 40m tonight\",\"time\":\"[^\"]+\"\\}\\]"));
	}

	@Test
	public void missingFieldsPostNothing() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(mSend).edit().putString("Callsign", "").commit();
		fill("JA1XYZ", "14025.0", "");
		// The sender's own callsign is checked first, even though the DX call and frequency given
		// here are complete.
		assertEquals("Please enter your callsign in the Settings", send());
		PreferenceManager.getDefaultSharedPreferences(mSend).edit().putString("Callsign", "DL1ABC").commit();
		fill("", "14025.0", "");
		assertEquals("Please enter DX Callsign to send spot", send());
		fill("JA1XYZ", "", "");
		assertEquals("Please enter Frequency to send spot", send());
		mSend.findViewById(R.id.checkSpot).performClick();
		// Text of a single space counts as empty.
		fill("", "", " ");
		assertEquals("Please enter some text to send announcement", send());
		// Both lists are still empty, so none of the refused sends reached the server.
		assertEquals("[][]", get("spots") + get("announcements"));
	}

	@Test
	public void refusedPostShowsTheReason() throws Exception {
		fill("JA1XYZ", "fourteen", "");
		assertEquals("The frequency must be a number of kHz", send());
	}

	@Test
	public void spotBoxKeepsCallAndFrequency() {
		fill("JA1XYZ", "14025.0", "");
		mSend.findViewById(R.id.checkSpot).performClick();
		// Switching to announcement clears and disables the call and frequency; switching back
		// restores the values typed before.
		assertEquals("", field(R.id.editCallsign).getText().toString() + field(R.id.editFrequency).getText());
		assertFalse(field(R.id.editCallsign).isEnabled() || field(R.id.editFrequency).isEnabled());
		mSend.findViewById(R.id.checkSpot).performClick();
		assertEquals("JA1XYZ 14025.0", field(R.id.editCallsign).getText() + " " + field(R.id.editFrequency).getText());
		assertTrue(field(R.id.editCallsign).isEnabled() && field(R.id.editFrequency).isEnabled());
	}

	@Test
	public void cancelledPostSaysCancelled() throws Exception {
		mServer.stop();
		// Nothing accepts on this socket, so the post gets no answer and the progress dialog is
		// still open when it is cancelled. The socket is closed when the block ends.
		try (ServerSocket silent = new ServerSocket(80)) {
			fill("JA1XYZ", "14025.0", "");
			mSend.findViewById(R.id.buttonSend).performClick();
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Cancelled", toast());
		}
	}
}
