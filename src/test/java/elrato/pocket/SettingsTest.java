/*
 * Tests the Settings screen, the effect of its preferences on DXPocketActivity's reloads, and the
 * About screen. Each change is made on a Settings activity built from the intent the menu started.
 * The screen is then handed back with RESULT_CANCELED and no data, so what takes effect is the
 * stored preference, not a result.
 */
package elrato.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The settings and about screens, opened from the menu of DXPocketActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

	private IntentForResult mStarted;

	/** Opens Settings from the menu, as the intent that the menu starts. */
	private Settings openSettings() {
		menuCell(mActivity, 3).performClick();
		mStarted = shadowOf(mActivity).getNextStartedActivityForResult();
		return Robolectric.buildActivity(Settings.class, mStarted.intent).setup().get();
	}

	/** Sets one list value in Settings and hands the screen back. */
	private void settings(String key, String value) {
		((ListPreference) openSettings().findPreference(key)).setValue(value);
		// setValue has already stored the value in the shared preferences, so only the hand-back
		// is left.
		handBack();
	}

	private void handBack() {
		mActivity.onActivityResult(mStarted.requestCode, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void settingsShowsFourPreferences() {
		assertEquals(4, openSettings().getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void intervalSetsTheNextFetch() throws Exception {
		settings("AutoupdateInterval", "5");
		spot("K1ABC", "14025.0", "");
		tap(mActivity.findViewById(R.id.textView50), mList);
		spot("JA1XYZ", "7074.0", "");

		// "5" acts as minutes: after 4 minutes of clock the list still has one row, and one more
		// minute brings in the second spot.
		fetch(mList, Duration.ofMinutes(4));
		assertEquals(1, mList.getAdapter().getCount());
		fetch(mList, Duration.ofMinutes(1));
		assertEquals(2, mList.getAdapter().getCount());
	}

	@Test
	public void autoupdateOffFetchesNoMore() throws Exception {
		((CheckBoxPreference) openSettings().findPreference("Autoupdate")).setChecked(false);
		handBack();
		spot("K1ABC", "14025.0", "");
		tap(mActivity.findViewById(R.id.textView50), mList);
		spot("JA1XYZ", "7074.0", "");

		// Ten minutes pass with no new row once autoupdate is off.
		fetch(mList, Duration.ofMinutes(10));
		assertEquals(1, mList.getAdapter().getCount());
	}

	@Test
	public void scrollKeepsPositionOrReturnsToTop() throws Exception {
		for (int i = 0; i < 60; i++) spot("K" + i + "AA", "7010", "");
		// With "2", a reload keeps the list at row 30; with "1", it returns to row 0.
		settings("Scroll", "2");
		tap(mActivity.findViewById(R.id.textView100), mList);
		mList.setSelection(30);
		shadowOf(Looper.getMainLooper()).idle();

		// Cell 0 is Reload, so this reloads the list while it is scrolled.
		tap(menuCell(mActivity, 0), mList);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, mList.getFirstVisiblePosition());

		settings("Scroll", "1");
		tap(menuCell(mActivity, 0), mList);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mList.getFirstVisiblePosition());
	}

	@Test
	public void aboutShowsMorseAndHomepageLink() {
		menuCell(mActivity, 4).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
		// The Morse view must already be selected when About opens.
		assertTrue(about.findViewById(R.id.morse).isSelected());
		assertEquals("http://www.app-homepage.example", ((TextView) about.findViewById(R.id.textViewLink)).getUrls()[0].getURL());
	}
}
