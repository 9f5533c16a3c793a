/*
 * Base class for the Robolectric tests. Each test starts a SpotServer on port 80 and
 * DXPocketActivity, and stops the server afterwards. The static helpers drive the app: post and
 * spot put spots on the server, get reads back what it holds, tap and fetch wait for a list
 * reload, menuCell opens the custom menu, and toast and row read what the screen shows. Subclasses
 * add their own @Before steps, which JUnit runs after setUp.
 */
package elrato.pocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.SpotServer;

/** DXPocketActivity started with the spot server stand-in in stubs/ running, and the helpers the tests share. */
public abstract class AppTest {

	SpotServer mServer;
	ActivityController<DXPocketActivity> mController;
	DXPocketActivity mActivity;
	ListView mList;

	@Before
	public void setUp() throws Exception {
		// The server is started before the activity is set up, so it is already listening when the
		// activity runs.
		mServer = new SpotServer(80);
		mServer.start();
		mController = Robolectric.buildActivity(DXPocketActivity.class).setup();
		mActivity = mController.get();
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
		// Every post must be answered with the ok status body; any other answer fails the test at
		// the post.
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
		// The adapter and toast count are taken before the clock moves. A new adapter means the
		// list was reloaded, and a new toast means the fetch ended some other way.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(Looper.getMainLooper()).idleFor(clock);
		// Waits up to 200 rounds of 25 ms, about 5 s of real time, because the request runs off
		// the main thread. Each round idles the main looper so a finished result can be delivered.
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
		// Only the table's first row is read, so the index counts cells within that row.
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
		// A bar goes before every value but the first, so four values give three bars.
		for (int id : ids) text.append(text.length() > 0 ? "|" : "").append(((TextView) view.findViewById(id)).getText());
		return text.toString();
	}

}
