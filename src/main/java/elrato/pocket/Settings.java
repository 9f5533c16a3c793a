/*
 * Shows a preference screen with no title bar, built from the settings resource. Its values are
 * stored in the default shared preferences, where SendActivity reads "Callsign".
 */
package elrato.pocket;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

public class Settings extends PreferenceActivity  {
	   @Override
	    public void onCreate(Bundle savedInstanceState) {
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.layout.settings);

	    }
}
