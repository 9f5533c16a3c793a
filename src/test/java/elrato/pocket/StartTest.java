package elrato.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsLabelsEmptyListAndTogglesMenu() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("elrato.pocket");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		int[] labels = { R.id.textView50, R.id.textView100, R.id.textViewBands, R.id.textViewModes, R.id.textViewAnn };
		String[] texts = { "50 DX", "100 DX", "Bands", "Modes", "Ann." };
		for (int i = 0; i < labels.length; i++) {
			TextView label = (TextView) activity.findViewById(labels[i]);
			assertEquals(texts[i], label.getText().toString());
			assertEquals(View.VISIBLE, label.getVisibility());
		}
		ListView list = (ListView) activity.findViewById(R.id.listSpots);
		assertNull(list.getAdapter());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		List<String> captions = new ArrayList<String>();
		collectTexts(menu.getContentView(), captions);
		assertEquals(List.of("Reload", "Save", "Send", "Settings", "About"), captions);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(menu.isShowing());
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
