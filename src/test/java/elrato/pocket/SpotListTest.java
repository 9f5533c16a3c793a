package elrato.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The spot lists of DXPocketActivity, fetching from the spot server stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SpotListTest extends AppTest {

	private String title() {
		return ((TextView) mActivity.findViewById(R.id.textViewTitle)).getText().toString();
	}

	private void pick(int label, String name) throws Exception {
		mActivity.findViewById(label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (name.equals(String.valueOf(items.getAdapter().getItem(i)))) items.performItemClick(null, i, i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		fetch(mList, Duration.ofMillis(200));
	}

	@Test
	public void fiftyDxListsSpotsNewestFirst() throws Exception {
		spot("K1ABC", "14025.0", "CW 599");
		spot("JA1XYZ", "21074.0", "FT8 -12");
		tap(mActivity.findViewById(R.id.textView50), mList);

		assertEquals("DXPocket - 50 DX", title());
		assertEquals(2, mList.getAdapter().getCount());
		assertTrue(row(mList, 0), row(mList, 0).matches("JA1XYZ\\|21074.0\\|DX de SPOTTER: FT8 -12\\|\\d\\d:\\d\\dz"));
		assertTrue(row(mList, 1), row(mList, 1).matches("K1ABC\\|14025.0\\|DX de SPOTTER: CW 599\\|\\d\\d:\\d\\dz"));
	}

	@Test
	public void hundredDxListsUpToAHundred() throws Exception {
		for (int i = 0; i < 60; i++) spot("K" + i + "AA", "7010", "");
		tap(mActivity.findViewById(R.id.textView100), mList);

		assertEquals("DXPocket - 100 DX", title());
		assertEquals(60, mList.getAdapter().getCount());
		assertTrue(row(mList, 0).startsWith("K59AA|7010|DX de SPOTTER|"));
	}

	@Test
	public void bandPickListsOnlyThatBand() throws Exception {
		spot("K1ABC", "14025.0", "CW");
		spot("JA1XYZ", "7074.0", "FT8");
		pick(R.id.textViewBands, "20m");

		assertEquals("DXPocket - 20m", title());
		assertEquals(1, mList.getAdapter().getCount());
		assertTrue(row(mList, 0).startsWith("K1ABC|14025.0|"));
	}

	@Test
	public void modePickListsOnlyThatMode() throws Exception {
		spot("K1ABC", "14025.0", "CW 599");
		spot("JA1XYZ", "7074.0", "ft8 -10");
		pick(R.id.textViewModes, "FT8");

		assertEquals("DXPocket - FT8", title());
		assertEquals(1, mList.getAdapter().getCount());
		assertTrue(row(mList, 0).startsWith("JA1XYZ|7074.0|"));
	}

	@Test
	public void announcementsShowDateInTimeColumn() throws Exception {
		post("{\"announcement\":\"QRV on 40m tonight\",\"call\":\"DL1ABC\"}");
		tap(mActivity.findViewById(R.id.textViewAnn), mList);

		assertEquals("DXPocket - Announcements", title());
		String month = DXPocketActivity.arMonths[LocalDate.now(ZoneOffset.UTC).getMonthValue() - 1];
		assertTrue(row(mList, 0), row(mList, 0).matches("DL1ABC\\|\\|QRV on 40m tonight\\|" + month + " \\d\\d \\d\\d:\\d\\dz"));
	}

	@Test
	public void reloadFromMenuShowsNewSpot() throws Exception {
		spot("K1ABC", "14025.0", "");
		tap(mActivity.findViewById(R.id.textView50), mList);
		spot("JA1XYZ", "7074.0", "");

		tap(menuCell(mActivity, 0), mList);

		assertEquals(2, mList.getAdapter().getCount());
		assertTrue(row(mList, 0).startsWith("JA1XYZ|"));
	}

	@Test
	public void listLaidOutDuringReloadKeepsItsItems() throws Exception {
		spot("K1ABC", "14025.0", "");
		tap(mActivity.findViewById(R.id.textView50), mList);
		spot("JA1XYZ", "7074.0", "");
		menuCell(mActivity, 0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);

		// The reload's answer is read; before it is shown, the list is laid out at a new height.
		mList.layout(mList.getLeft(), mList.getTop(), mList.getRight(), mList.getBottom() - 1);
		fetch(mList, Duration.ZERO);
		assertEquals(2, mList.getAdapter().getCount());
	}

	@Test
	public void autoUpdateShowsNewSpotAfterInterval() throws Exception {
		spot("K1ABC", "14025.0", "");
		tap(mActivity.findViewById(R.id.textView50), mList);
		spot("JA1XYZ", "7074.0", "");

		fetch(mList, Duration.ofMinutes(1));
		assertEquals(2, mList.getAdapter().getCount());

		mController.pause().stop();
		spot("W1AW", "7030.0", "");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		mController.restart().resume();
		fetch(mList, Duration.ofMinutes(1));
		assertEquals(3, mList.getAdapter().getCount());
	}

	@Test
	public void serverDownShowsCantConnect() throws Exception {
		mServer.stop();
		tap(mActivity.findViewById(R.id.textView50), mList);

		assertEquals("Can't connect to the server", toast());
	}
}
