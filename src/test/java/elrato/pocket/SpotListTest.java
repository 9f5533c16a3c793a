package elrato.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SpotServer;

/** The list jobs of DXPocketActivity, fetching from the spot server stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SpotListTest {

	private SpotServer mServer;
	private DXPocketActivity mActivity;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		mServer = new SpotServer(80);
		mServer.start();
		mActivity = Robolectric.buildActivity(DXPocketActivity.class).setup().get();
		mList = (ListView) mActivity.findViewById(R.id.listSpots);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	static void post(String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://www.dxsummit.fi/api/v1/spots").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("{\"status\":\"ok\"}", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** What the stand-in holds, as it answers a GET of the given path under /api/v1/. */
	static String get(String path) throws Exception {
		return new String(new URL("http://www.dxsummit.fi/api/v1/" + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void spot(String dx, String kHz, String info) throws Exception {
		post("{\"de_call\":\"SPOTTER\",\"dx_call\":\"" + dx + "\",\"frequency\":\"" + kHz + "\",\"info\":\"" + info + "\"}");
	}

	/** Lets the clock run for the given time, then waits for the fetch it started to end. */
	static void fetch(ListView list, Duration clock) throws Exception {
		Object adapter = list.getAdapter();
		int toasts = ShadowToast.shownToastCount();
		shadowOf(Looper.getMainLooper()).idleFor(clock);
		for (int i = 0; i < 200 && list.getAdapter() == adapter && ShadowToast.shownToastCount() == toasts; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void tap(View view, ListView list) throws Exception {
		view.performClick();
		fetch(list, Duration.ofMillis(200));
	}

	/** Opens the custom menu with the MENU key and returns its cell: 0 Reload, 1 Save, 2 Send, 3 Settings, 4 About. */
	static View menuCell(Activity activity, int index) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return ((TableRow) ((TableLayout) menu.getContentView().findViewById(R.id.custom_menu_table)).getChildAt(0)).getChildAt(index);
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewToast)).getText().toString();
	}

	/** Each row as the list shows it: callsign|frequency|message|time. */
	static String row(ListView list, int position) {
		View view = list.getAdapter().getView(position, null, list);
		int[] ids = { R.id.textViewCallsign, R.id.textViewFrequency, R.id.textViewMessage, R.id.textViewGMT };
		StringBuilder text = new StringBuilder();
		for (int id : ids) text.append(text.length() > 0 ? "|" : "").append(((TextView) view.findViewById(id)).getText());
		return text.toString();
	}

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
	public void autoUpdateShowsNewSpotAfterInterval() throws Exception {
		spot("K1ABC", "14025.0", "");
		tap(mActivity.findViewById(R.id.textView50), mList);
		spot("JA1XYZ", "7074.0", "");

		fetch(mList, Duration.ofMinutes(1));
		assertEquals(2, mList.getAdapter().getCount());
	}

	@Test
	public void serverDownShowsCantConnect() throws Exception {
		mServer.stop();
		tap(mActivity.findViewById(R.id.textView50), mList);

		assertEquals("Can't connect to the server", toast());
	}
}
