/*
 * A list screen that shows the file dialog layout with the custom title bar, and hides the title's
 * progress image until something shows it.
 */
package elrato.pocket;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class CustomListActivity extends ListActivity {
	private ImageView mImageViewRotator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt only
		// works after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.filedialog);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		mImageViewRotator = (ImageView) findViewById(R.id.imageViewProgress);
		mImageViewRotator.setVisibility(View.INVISIBLE);
	}

}
