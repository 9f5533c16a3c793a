/*
 * Checks what DetailsActivity shows for a callsign: the country, zones, location and time offset
 * found for its prefix, the comment text, and two profile links. One test reaches the screen
 * through the list as a user would; the others start it directly with open.
 */
package elrato.pocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The details screen: a spot tapped in the list, looked up in res/raw/dxcc.txt. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends AppTest {

	private DetailsActivity mDetails;

	private String text(int id) {
		return ((TextView) mDetails.findViewById(id)).getText().toString();
	}

	private String link(int id) {
		URLSpan[] urls = ((TextView) mDetails.findViewById(id)).getUrls();
		// The shown text is lower case while the link keeps the callsign's case, so both are
		// checked in one string.
		return text(id) + " -> " + urls[0].getURL();
	}

	private void open(String callsign) {
		Intent intent = new Intent().putExtra("callsign", callsign).putExtra("comments", "");
		mDetails = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
	}

	@Test
	public void tappedSpotShowsCountryDetailsAndLinks() throws Exception {
		spot("DL1ABC/P", "14025.0", "CW 599");
		tap(mActivity.findViewById(R.id.textView50), mList);
		mList.performItemClick(mList.getAdapter().getView(0, null, mList), 0, 0);
		// The intent the list click started is replayed as DetailsActivity, so it carries the
		// extras the list really sends.
		mDetails = Robolectric.buildActivity(DetailsActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();

		assertEquals("DL1ABC/P", text(R.id.textViewCallsign));
		assertEquals("Fed. Rep. of Germany", text(R.id.textViewCountry));
		assertEquals("Continent: EU (CQ: 14  ITU: 28)", text(R.id.textViewZones));
		assertEquals("GMT difference: 1 hour ", text(R.id.textViewTimes));
		// The comment line joins the spotter's call from de_call with the info text.
		assertEquals("DX de SPOTTER: CW 599", text(R.id.textViewComments));
		assertEquals("www.qrz.com/db/dl1abc -> http://www.qrz.com/db/DL1ABC", link(R.id.textViewQRZLink));
		assertEquals("www.hamqth.com/dl1abc -> http://www.hamqth.com/DL1ABC", link(R.id.textViewHAMLink));
	}

	@Test
	public void prefixRulesPickTheEntity() {
		// A prefix before the slash wins over the call that follows it.
		open("F/DL1ABC");
		assertEquals("France", text(R.id.textViewCountry));

		open("KH6XYZ");
		assertEquals("Hawaii", text(R.id.textViewCountry));
		assertEquals("Location: 21\u00B007N 157\u00B029W", text(R.id.textViewLocation));
		assertEquals("GMT difference: -10 hours ", text(R.id.textViewTimes));

		// A backslash suffix still gives the main call's country, and the backslash is kept
		// unchanged in both links.
		open("DL1ABC\\P");
		assertEquals("Fed. Rep. of Germany", text(R.id.textViewCountry));
		assertEquals("www.qrz.com/db/dl1abc\\p -> http://www.qrz.com/db/DL1ABC\\P", link(R.id.textViewQRZLink));
		assertEquals("www.hamqth.com/dl1abc\\p -> http://www.hamqth.com/DL1ABC\\P", link(R.id.textViewHAMLink));

		// A call that matches no entry leaves all four country fields empty.
		open("Q1ABC");
		assertEquals("", text(R.id.textViewCountry) + text(R.id.textViewZones) + text(R.id.textViewLocation) + text(R.id.textViewTimes));
	}
}
