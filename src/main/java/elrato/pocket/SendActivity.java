/*
 * Sends either a spot (a DX callsign with a frequency) or a free-text announcement by running an
 * HttpTask in the background, and reports the reply in a toast. The spot checkbox enables or
 * disables the callsign and frequency fields and keeps their text while they are disabled. Send
 * checks the own callsign and the required fields before passing a new HttpTask to
 * AsyncTaskManager. The manager is carried across configuration changes through the retained
 * instance. onTaskComplete turns the reply text into a message.
 */
package elrato.pocket;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SendActivity extends Activity implements OnTaskCompleteListener  {

	private EditText mEditTextCallsign;
	private EditText mEditTextFrequency;
	private EditText mEditTextInfo ;
	private CheckBox mCheckSpot;
	private LayoutInflater  mInflater;
	/**
	 * Trimmed callsign and frequency saved when the spot box is unchecked, so that rechecking it
	 * can restore them; an empty value means there is nothing to restore.
	 */
	private String mPrevCallsign;
	private String mPrevFrequency;
	/**
	 * Own callsign, reloaded from the "Callsign" preference on every Send.
	 */
	public String mMyCallsign ;
	private AsyncTaskManager  mAsyncTaskManager;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send);
		mEditTextCallsign= (EditText) findViewById(R.id.editCallsign);
		mEditTextFrequency = (EditText) findViewById(R.id.editFrequency);
		mEditTextInfo = (EditText) findViewById(R.id.editInfo);
		mCheckSpot = (CheckBox) findViewById(R.id.checkSpot);
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// These start empty rather than null, because the listeners call equals on them.
		mPrevCallsign = "";
		mPrevFrequency = "";
		// Setup AsyncTask
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Android returns null here on a fresh start; otherwise it returns what
		// onRetainNonConfigurationInstance gave back in the previous instance.
		mAsyncTaskManager.handleRetainedTask( getLastNonConfigurationInstance() );

		
		// Setup Buttons
		Button buttonSend = (Button) findViewById(R.id.buttonSend);
		//Add a click listener to the button
		buttonSend.setOnClickListener( new View.OnClickListener() {
			public void onClick(View arg0) {
				Send();
			}
		});
		Button buttonClear = (Button) findViewById(R.id.buttonClear); 
		buttonClear.setOnClickListener(  new View.OnClickListener() {
			public void onClick(View arg0) {
				mEditTextCallsign.setText("");
				mEditTextFrequency.setText("");
				mEditTextInfo.setText("");
				mPrevCallsign = "";
				mPrevFrequency = "";
				// Focus goes to the first field that takes input in the current mode.
				if  (mCheckSpot.isChecked()) mEditTextCallsign.requestFocus();
				else mEditTextInfo.requestFocus();
			}
		});
		mCheckSpot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCheckSpot.isChecked()){
					//Enable callsign and frequency fields - prepare for spot
					mEditTextCallsign.setEnabled(true);
					mEditTextFrequency.setEnabled(true);
					if (!mPrevCallsign.equals("")) mEditTextCallsign.setText(mPrevCallsign);
					if (!mPrevFrequency.equals("")) mEditTextFrequency.setText(mPrevFrequency);
				} else {
					//Disable callsign and frequency fields
					mPrevCallsign = mEditTextCallsign.getText().toString().trim();
					mPrevFrequency = mEditTextFrequency.getText().toString().trim();
					mEditTextCallsign.setText("");
					mEditTextFrequency.setText("");
					mEditTextInfo.requestFocus();
					mEditTextCallsign.setEnabled(false);
					mEditTextFrequency.setEnabled(false);
				}
			}
		});
	}
	private void Send(){
        mMyCallsign = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("Callsign", ""); 
        if (mMyCallsign.equals("")) {
			ShowToast("Please enter your callsign in the Settings");						
		} else {

			String strCallsign = mEditTextCallsign.getText().toString().trim();
			String strFrequency = mEditTextFrequency.getText().toString().trim();
			String strInfo = mEditTextInfo.getText().toString().trim();
			boolean bIsSpot = mCheckSpot.isChecked();
			// A spot needs both a callsign and a frequency but no info text; an announcement needs
			// only info text. Each check stops at the first empty field and focuses it.
			if  (bIsSpot){
				if (strCallsign.equals("")) {
					ShowToast("Please enter DX Callsign to send spot");
					mEditTextCallsign.requestFocus();
					return;
				}
				if (strFrequency.equals("")) {
					ShowToast("Please enter Frequency to send spot");
					mEditTextFrequency.requestFocus();				
					return;
				}			   
			} else {
				if (strInfo.equals(""))	{
					ShowToast("Please enter some text to send announcement");
					mEditTextInfo.requestFocus();				
					return;
				}
			}
			// All five values go to the task in both modes; bIsSpot tells which kind is sent.
			mAsyncTaskManager.setupTask( new HttpTask(mMyCallsign, strCallsign, strFrequency, strInfo,bIsSpot) );
		}
	
	}
	/** Display a transient toast message vertically centered on the screen */
	public void ShowToast(String strText){
		 View layout = mInflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		 TextView textViewToast = (TextView) layout.findViewById(R.id.textViewToast);
		 textViewToast.setText(strText);
		 // The Toast is built around the inflated custom view rather than with makeText, so the
		 // custom layout is what appears, vertically centred.
		 Toast toast = new Toast(getApplicationContext());
		 toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		 toast.setView(layout);
		 toast.show();
				 	
	}					    
	//Retains our background task for screen rotation
	@Override
	public Object onRetainNonConfigurationInstance() {
		return ( mAsyncTaskManager.retainTask() );
	}
	@Override
	public void onTaskComplete(HttpTask task) {
		// The AsyncTask (HttpTask) has finished 

		if ( task.isCancelled() ) ShowToast("Cancelled");
		else	{
			String strResult = task.GetResponseContent();
			// Success is a substring test: "status" and the quoted word "ok" anywhere in the reply.
			if ((strResult.indexOf("status") != -1) && (strResult.indexOf("\"ok\"") != -1)) {
				ShowToast("Sending Spot/Announcement succeeded");
			}	else	{
				if (strResult.indexOf("status") != -1) {
					if (strResult.indexOf(':') != -1) {
						// Takes the value after the last colon. For the reply {"status":"bad
						// login"}, trimming gives "bad login"}, cutting at the brace gives "bad
						// login", dropping through the first quote gives bad login", and cutting
						// at the last quote gives bad login. A reply that names status but holds
						// no colon shows no toast.
						strResult = strResult.substring(strResult.lastIndexOf(':') + 1).trim();
						if (strResult.indexOf('}') != -1)strResult = strResult.substring(0,strResult.indexOf('}'));
						if (strResult.indexOf('\"') != -1) strResult = strResult.substring(strResult.indexOf('\"') + 1);
						if (strResult.indexOf('\"') != -1) strResult = strResult.substring(0,strResult.lastIndexOf('\"'));
						ShowToast(strResult);
					} 
				} else {
					// A reply without the word status is shown as it is.
					ShowToast(strResult);
				}
			}
		}

	}
}
