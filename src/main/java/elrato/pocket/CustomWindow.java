/*
 * An activity that shows the main layout under the custom title bar.
 */
package elrato.pocket;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class CustomWindow extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
	}

}
