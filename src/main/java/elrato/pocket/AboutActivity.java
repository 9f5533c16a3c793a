/*
 * Shows the about screen without a title bar, starts the Morse text view in its selected state,
 * and turns the homepage text in the link view into a clickable web link.
 */
package elrato.pocket;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.text.util.Linkify.MatchFilter;
import android.text.util.Linkify.TransformFilter;
import android.view.Window;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutActivity extends Activity {
	private TextView mTextViewMorse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		mTextViewMorse = (TextView) findViewById(R.id.morse);
		// Selecting the view is what lets a marquee-ellipsized TextView scroll, if its layout asks
		// for marquee.
		mTextViewMorse.setSelected(true);
		MakeLink();
	}

	private void MakeLink() {
		TextView textView = (TextView) findViewById(R.id.textViewLink);
		MatchFilter matchFilter = new MatchFilter() {
			public final boolean acceptMatch(CharSequence s, int start, int end) {
				// Every match is accepted, so each occurrence of the pattern in the text becomes a
				// link.
				return true;
			}
		};
		TransformFilter transformFilter = new TransformFilter() {
			public final String transformUrl(Matcher match, String url) {
				return "www.app-homepage.example";
			}
		};
		Pattern pattern = Pattern.compile("www.app-homepage.example");
		String scheme = "http://";
		Linkify.addLinks(textView, pattern, scheme, matchFilter, transformFilter);
	}

}
