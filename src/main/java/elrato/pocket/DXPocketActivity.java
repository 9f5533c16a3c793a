/*
 * Fetches DX spots or announcements as JSON from a web service and shows them in a list, with the
 * source URL chosen by fixed click targets or by band and mode spinners whose names are looked up
 * in raw text resources. A click, the Reload menu item or the auto-update timer posts
 * mUpdateWallTask, which marks the screen busy, starts a rotating progress image and runs
 * GetWallContentTask. Its worker step downloads the body, splits it into object strings and passes
 * each to AddDXItem, which fills mData. onPostExecute binds mData to a WallAdapter, clears the
 * busy state and re-arms the timer. mHoldUpdates is the shared state behind all of this: it means
 * a fetch is running or the screen has been left, and every posted update checks it first.
 */
package elrato.pocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning for the hard-coded "/sdcard" start path that the Save item passes to
 * the file dialog.
 */
@SuppressLint("SdCardPath")
public class DXPocketActivity extends CustomWindow implements CustomMenu.OnMenuItemSelectedListener {	
	
	/**
	 * Ids given to the CustomMenuItem entries in LoadMenuItems and matched again in
	 * MenuItemSelectedEvent.
	 */
	public static final int MENU_ITEM_RELOAD = 1;		
	public static final int MENU_ITEM_SAVE = 2;
	public static final int MENU_ITEM_SEND = 3;
	public static final int MENU_ITEM_SETTINGS = 4;
	public static final int MENU_ITEM_ABOUT = 5;	
  
	/**
	 * Indexed by month number minus one in AddDXItem, so a month field of "03" becomes "Mar".
	 */
	public static final String[] arMonths = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	
	// Menu
	private CustomMenu mMenu; 
    	
	/**
	 * Opened through the Bands and Modes labels by performClick; their selection listeners are
	 * what set mCurrentUrl for band and mode views.
	 */
	private Spinner mSpinnerBands;
	private Spinner mSpinnerModes;
	
	/**
	 * These text views act as buttons; each click listener set in onCreate picks a URL or opens a
	 * spinner.
	 */
	private TextView mView50DX;
	private TextView mView100DX;
	private TextView mViewBands;
	private TextView mViewModes;	
	private TextView mViewAnn;
	private TextView mViewTitle;
	
	/**
	 * All three handlers run on the main thread. Removing mUpdateWallTask from mWebHandler does
	 * not cancel a timer posted on mUpdateWallHandler; the mHoldUpdates guard keeps the two from
	 * overlapping.
	 */
	private Handler mWebHandler = new Handler();
	private Handler mAnimateHandler = new Handler();
	private Handler mUpdateWallHandler = new Handler();
	
	/**
	 * Shown during a fetch and cycled through four frames by mUpdateAnimation.
	 */
	private ImageView mImageViewRotator;		
	/**
	 * Animation frame index, cycling 1 to 4; it starts at 0 and is never reset, so each fetch
	 * continues from the frame where the last one stopped.
	 */
	private int mCounter;
	/**
	 * Minutes between automatic refreshes, read from settings; 0 or less falls back to a 30-second
	 * delay where the timer is armed.
	 */
	private int mIntervalInMinutes;
	/**
	 * A value of 1 means the list scrolls back to the top after each refresh; any other value
	 * saves the list state before a fetch and restores it afterwards.
	 */
	private int mScrollList;
	private boolean mIsAutoupdate;
	/**
	 * A one-shot flag that is set just before a child activity starts, read in onPause and cleared
	 * in onResume.
	 */
	private boolean mDoNotStopAutoupdate;
		
	/**
	 * Records which spinner was last opened through its label, so a spinner's selection is reset
	 * only when the user comes to it from somewhere else.
	 */
	private boolean mRunBands;
	private boolean mRunModes;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        mImageViewRotator = (ImageView)findViewById(R.id.imageViewProgress);
        mImageViewRotator.setVisibility(View.INVISIBLE);
        
        mSpinnerBands = (Spinner)findViewById(R.id.spinnerBands);
    	mSpinnerModes = (Spinner)findViewById(R.id.spinnerModes);
    	
    	mViewTitle = (TextView)findViewById(R.id.textViewTitle);
    	
    	// Band names come from R.array.bands, and each must also appear as a key in the raw bands
    	// file, or GetLink finds no URL for it.
    	ArrayAdapter<CharSequence> adapterBands = ArrayAdapter.createFromResource(this, R.array.bands, android.R.layout.simple_spinner_item);
    	adapterBands.setDropDownViewResource(R.layout.spin);  	
    	
    	// Show nothing selected until the user picks an item
    	mSpinnerBands.setAdapter(new NothingSelectedSpinnerAdapter(adapterBands, R.layout.spin, this));
    	    	
		ArrayAdapter<CharSequence> adapterModes = ArrayAdapter.createFromResource(this, R.array.modes, android.R.layout.simple_spinner_item);
    	adapterModes.setDropDownViewResource(R.layout.spin);
    	    	
    	mSpinnerModes.setAdapter(new NothingSelectedSpinnerAdapter(adapterModes, R.layout.spin, this));
    	
		// Starting values; settings loaded in onStart may overwrite the interval, scroll and
		// auto-update fields.
		mCounter = 0;
		mIntervalInMinutes = 1;
		mScrollList = 1;
		mIsAutoupdate = true;
		mDoNotStopAutoupdate = false;
		mHoldUpdates = false;
		mRunBands = false;
		mRunModes = false;
		// mData starts empty, which onResume reads as "nothing loaded yet" and which makes Save
		// refuse with a toast.
		mData = new Vector<DXItem>();
		
		mListSpots = (ListView)findViewById(R.id.listSpots);
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mView50DX = (TextView)findViewById(R.id.textView50);
		mView100DX = (TextView)findViewById(R.id.textView100);
		mViewBands = (TextView)findViewById(R.id.textViewBands);
		mViewModes = (TextView)findViewById(R.id.textViewModes);
		mViewAnn = (TextView)findViewById(R.id.textViewAnn);
						
        mMenu = new CustomMenu(this, this, getLayoutInflater());
		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(5);
		mMenu.setItemsPerLineInLandscapeOrientation(5);
		
		mView50DX.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {				
				
				// Clicks are ignored while a fetch is running or the screen is paused.
				if (!mHoldUpdates) {
					mRunBands = false;
					mRunModes = false;
					mViewTitle.setText("DXPocket - 50 DX");					
					mCurrentUrl = "http://www.dxsummit.fi/api/v1/spots";					
					// Removing any pending post before posting again means several quick clicks
					// inside 200 ms collapse into a single update run.
					mWebHandler.removeCallbacks(mUpdateWallTask);
					mWebHandler.postDelayed(mUpdateWallTask, 200);
				}
			}
		});
		
		mView100DX.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {				
				
				if (!mHoldUpdates) {
					mRunBands = false;
					mRunModes = false;
					mViewTitle.setText("DXPocket - 100 DX");
					mCurrentUrl = "http://www.dxsummit.fi/api/v1/spots?limit=100";					
					mWebHandler.removeCallbacks(mUpdateWallTask);
					mWebHandler.postDelayed(mUpdateWallTask, 200);
				}
			}
		});
		
		mViewBands.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				// Resetting to position 0, which the selection listener ignores, lets the next
				// pick register as a change even if it is the band chosen earlier; spinners only
				// report changed selections.
				if (!mRunBands) {
					mSpinnerBands.setSelection(0);
				}				
				
				mRunBands = true;
				mRunModes = false;
				
				if (!mHoldUpdates) {
					// performClick opens the spinner's drop-down. The chosen item then reaches
					// onItemSelected below, not this listener.
					mSpinnerBands.performClick();
				}
			}
		});
		
		mViewModes.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {				
								
				if (!mRunModes) {
					mSpinnerModes.setSelection(0);	
				}				
				
				mRunModes = true;
				mRunBands = false;
				
				if (!mHoldUpdates) {
					mSpinnerModes.performClick();	
				}
			}
		});
		
		mViewAnn.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {										
				
				if (!mHoldUpdates) {					
					mRunBands = false;
					mRunModes = false;
					mViewTitle.setText("DXPocket - Announcements");
					mCurrentUrl = "http://www.dxsummit.fi/api/v1/announcements?limit=100";					
					mWebHandler.removeCallbacks(mUpdateWallTask);
					mWebHandler.postDelayed(mUpdateWallTask, 200);
				}
			}
		});

		mSpinnerBands.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {    		

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

            	// Position 0 is skipped, so the reset done in the label click handler never
            	// triggers a fetch.
            	if (position > 0) {
            		
            		String strBand = (String)mSpinnerBands.getSelectedItem();
            		// When no line in the raw file matches, GetLink returns "" and mCurrentUrl
            		// stays empty; no fetch is posted, and Reload then reports that there is
            		// nothing to reload.
            		mCurrentUrl = GetLink(strBand, true);
            		
            		// This listener does not check mHoldUpdates itself; mUpdateWallTask returns
            		// early while a fetch is busy.
            		if (!mCurrentUrl.equals("")) {
	            		mViewTitle.setText("DXPocket - " + strBand);
						mWebHandler.removeCallbacks(mUpdateWallTask);
						mWebHandler.postDelayed(mUpdateWallTask, 200);
	            	}
            	}				
            }

            public void onNothingSelected(AdapterView<?> parentView) {}
        });
		
		mSpinnerModes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {    		

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

            	if (position > 0) {
            		
            		String strMode = (String)mSpinnerModes.getSelectedItem();
            		mCurrentUrl = GetLink(strMode, false);
            		
            		if (!mCurrentUrl.equals("")) {
	            		mViewTitle.setText("DXPocket - " + strMode);
						mWebHandler.removeCallbacks(mUpdateWallTask);
						mWebHandler.postDelayed(mUpdateWallTask, 200);
	            	}
            	}				
            }

            public void onNothingSelected(AdapterView<?> parentView) {}
         });
		
		
		mListSpots.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The callsign is read back from the row's text view, not from mData, so the
				// callsign shown on screen is what goes to the details screen.
				String strCallsign = ((TextView)view.findViewById(R.id.textViewCallsign)).getText().toString();
				
				if (!strCallsign.equals("")) {
					
					// Text from "-@" onward is cut off, so "K1ABC-@X" is passed on as "K1ABC".
					if (strCallsign.indexOf("-@") != -1) {
						strCallsign = strCallsign.substring(0, strCallsign.indexOf("-@"));
					}
					
					// Keeps onPause from setting mHoldUpdates, so updates keep running while the
					// details screen is in front.
					mDoNotStopAutoupdate = true;
					
					// For spots this text already carries the "DX de" prefix that AddDXItem adds.
					String strComments = ((TextView)view.findViewById(R.id.textViewMessage)).getText().toString();		 			 			
	    			Intent iDetailsDialog = new Intent(DXPocketActivity.this, DetailsActivity.class);
	    			
	    			iDetailsDialog.putExtra("callsign", strCallsign);
	    			iDetailsDialog.putExtra("comments", strComments);
	    								
	    			startActivity(iDetailsDialog);
				}
			}
		});
		
		// Load menu items
        LoadMenuItems();
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The menu is hidden before the base class handles the new configuration; onCreate set
		// separate items-per-line counts for portrait and landscape.
		if (mMenu.isShowing())
			mMenu.hide();
			
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bSupRet = true;
		
		// The Menu key toggles the custom menu at the menuholder view and is reported as handled;
		// every other key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mMenu.isShowing()) {				
				mMenu.hide();
			}			
			else {				
				mMenu.show (findViewById(R.id.menuholder));				
			}
			
		} else {
			bSupRet = super.onKeyDown(keyCode, event);
		}
		
		return bSupRet;
	}
	
	
	@Override
	public void onStart() {
		// Settings are read on every start, so returning from any other screen also picks up
		// changed preferences.
		super.onStart();	   
	    
	   	// Application settings
	   	GetSettings();
	}
	
	@Override
    protected void onPause() {
        // The base class runs first; only the hold flag is changed here.
        super.onPause();        
        // While mHoldUpdates is set, a posted update does nothing. So leaving the screen stops
        // fetching, except when this screen opened a child activity and set mDoNotStopAutoupdate
        // first.
        if (!mDoNotStopAutoupdate)
        	mHoldUpdates = true;
    }
	
	@Override 
    protected void onResume() {
		super.onResume();
		// A timer tick while the screen was away did nothing, so the timer is armed again.
		if (mHoldUpdates && !mDoNotStopAutoupdate && mIsAutoupdate && !mData.isEmpty()) {
			// The delay uses the same formula as onPostExecute, so a resumed screen waits one full
			// interval before the next refresh.
			mUpdateWallHandler.removeCallbacks(mUpdateWallTask);
			mUpdateWallHandler.postDelayed(mUpdateWallTask, mIntervalInMinutes > 0 ? 60000 * mIntervalInMinutes : 60000 / 2);
		}
		// Clearing both flags releases the pause hold and uses up the one-shot child-activity
		// flag, so the next onPause holds updates again.
		mHoldUpdates = false;
		mDoNotStopAutoupdate = false;
	}
	
	/**
	 * Turns one JSON object string into a DXItem appended to mData; it runs on the worker thread
	 * from doInBackground. Strings of 22 characters or fewer are dropped without parsing, which
	 * discards empty pieces such as the remainder of "[]".
	 */
	public void AddDXItem(String strLine, boolean bIsAnn) {
		if (strLine.length() > 22) {		
			String strCall = "";
			String strSpotter = "";
			String strFreq = "";
			String strMessage = "";
			String strGMT = "";
			
			try {
				// getString throws JSONException for a missing key. The catch below then keeps
				// whatever fields were read so far, so an object with a callsign but a later key
				// missing still becomes a row.
				JSONObject json = new JSONObject(strLine);
				
				// Spot objects give dx_call, de_call, frequency and info; announcement objects
				// give call and announcement, and both give time.
				if (!bIsAnn) {
					strCall = json.getString("dx_call");
					strSpotter = json.getString("de_call");
					strFreq = json.getString("frequency");
					strMessage = json.getString("info");
				} else {
					strCall = json.getString("call");
					strMessage = json.getString("announcement");
				}
				strGMT = json.getString("time");
												
				// For announcements the date is formatted into strFreq. With a time of the form
				// yyyy-03-07T14:05:09, the date part "yyyy-03-07" loses its year to give "03-07",
				// the day is "07", and month 3 maps to "Mar", so strFreq becomes "Mar 07".
				if (bIsAnn) {				
					String strMonth =  strGMT;
					int nIndex = strMonth.indexOf('T');
					if (nIndex != -1) {
						strMonth = strMonth.substring(0, strMonth.indexOf('T'));						
					}
					if (strMonth.indexOf('-') != -1) {
						strMonth = strMonth.substring(strMonth.indexOf('-') + 1);
					}
					
					String strDay =  strMonth;					
					if (strDay.indexOf('-') != -1) {					
						strDay = strDay.substring(strDay.indexOf('-') + 1);
						
						String strMonthNumber = strMonth.substring(0, strMonth.indexOf('-'));
						
						int nMonth;
						try {
						    nMonth = Integer.parseInt(strMonthNumber);
						    
						    if (nMonth > 0 && nMonth < 13) {
						    	nMonth--;
						    	strMonth = arMonths[nMonth];
						    	strFreq = strMonth + " " + strDay;
						    }
						} catch (NumberFormatException e) {
						    
						}						
					}
				}
				
				// Keeps the clock part after 'T' and cuts at the last colon, so "14:05:09" becomes
				// "14:05z"; a time with no colon gets no "z".
				int nIndex = strGMT.indexOf('T');
				if (nIndex != -1) {
					strGMT = strGMT.substring(nIndex + 1);
				}
				
				if (strGMT.indexOf(':') != -1) {
					strGMT = strGMT.substring(0, strGMT.lastIndexOf(':')) + "z";
				}
				
				// The date moves into the time column and the frequency column is left empty,
				// giving "Mar 07 14:05z"; if the month was not 1 to 12, strFreq is still "" and
				// the result starts with a space.
				if (bIsAnn) {
					strGMT = strFreq + " " + strGMT;
					strFreq = "";
				}				
				
				// org.json's getString turns a JSON null into the text "null", so a null info or
				// announcement field is blanked here.
				if (strMessage.equals("null"))
					strMessage = "";
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}		
			
			try {
								
				// Spot messages name the spotter: "DX de SPOTTER: info", or "DX de SPOTTER" when
				// info is empty.
				if (!bIsAnn) {
					if (strMessage.length() > 0)
						strMessage = "DX de " + strSpotter + ": " + strMessage;
					else {
						strMessage = "DX de " + strSpotter;
					}
				}
				// Pieces that yielded no callsign, including any that failed to parse at the first
				// key, add no row.
				if (!strCall.equals("")) {
					DXItem dxItem = new DXItem(strCall, strFreq, strMessage, strGMT);
					mData.add(dxItem);
				}
				
			} catch (StringIndexOutOfBoundsException e) {
			}
		}
	}
	
	/**
	 * Looks up a band or mode name in a raw resource made of "name=url" lines. The name is
	 * compared case-insensitively with the text before the first '=', and the trimmed text after
	 * it is returned; the result is "" when nothing matches. Spaces before '=' are not trimmed, so
	 * "20m =..." does not match "20m".
	 */
	private String GetLink(String strTitle, boolean bIsBand) {
		String strReturn = "";
		InputStream is;
		
		if (bIsBand)
			is = getResources().openRawResource(R.raw.bands);
		else
			is = getResources().openRawResource(R.raw.modes);
		
		if (is != null) {
						    	
			// InputStreamToString ends every line with '\n', so the loop normally takes the first
			// branch, and the trim on the value removes that newline.
			String strLinks = InputStreamToString(is).toString();
			
		    while (strLinks.length() > 0)
		    {
		    	int nFind = strLinks.indexOf('\n');
		    	String strLine;

		    	if (nFind != -1)
		    	{
		    		strLine = strLinks.substring(0, nFind + 1);
		    		if (strLine.indexOf('=') != -1) {
			        				        	
			        	String strTarget = strLine.substring(0, strLine.indexOf('='));			        	
			        	if (strTarget.equalsIgnoreCase(strTitle)) {			
			        		strReturn = strLine.substring(strLine.indexOf('=') + 1).trim();
			        		break;
			        	} 
			        }
		    		strLinks = strLinks.substring(nFind + 1);
		    	} else {
		    		// The else branch handles a final line with no newline; either way the loop
		    		// stops after it.
		    		strLine = strLinks;
		    		if (strLine.indexOf('=') != -1) {
			        				        	
			        	String strTarget = strLine.substring(0, strLine.indexOf('='));			        	
			        	if (strTarget.equalsIgnoreCase(strTitle)) {			
			        		strReturn = strLine.substring(strLine.indexOf('=') + 1).trim();
			        		break;
			        	} 
			        }
		    		break;
		    	}		        
		    }
		}
				
		return strReturn;
	}
	
	
	/**
	 * Builds the five menu entries with their captions, icons and ids. They are handed to the menu
	 * only while it is not showing, and any exception from setMenuItems is ignored.
	 */
	private void LoadMenuItems() {
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		
		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption("Reload");
		cmi.setImageResourceId(R.drawable.icon1);
		cmi.setId(MENU_ITEM_RELOAD);
		menuItems.add(cmi);
		
		CustomMenuItem cmi1 = new CustomMenuItem();
		cmi1.setCaption("Save");
		cmi1.setImageResourceId(R.drawable.icon2);
		cmi1.setId(MENU_ITEM_SAVE);
		menuItems.add(cmi1);	
		
		CustomMenuItem cmi2 = new CustomMenuItem();
		cmi2.setCaption("Send");
		cmi2.setImageResourceId(R.drawable.icon3);
		cmi2.setId(MENU_ITEM_SEND);
		menuItems.add(cmi2);
		
		CustomMenuItem cmi3 = new CustomMenuItem();
		cmi3.setCaption("Settings");
		cmi3.setImageResourceId(R.drawable.icon4);
		cmi3.setId(MENU_ITEM_SETTINGS);
		menuItems.add(cmi3);
		
		CustomMenuItem cmi4 = new CustomMenuItem();
		cmi4.setCaption("About");
		cmi4.setImageResourceId(R.drawable.icon5);
		cmi4.setId(MENU_ITEM_ABOUT);
		menuItems.add(cmi4);
		
		if (!mMenu.isShowing()) {
			try {
				mMenu.setMenuItems(menuItems);
			} catch (Exception e) {			
			}
		}
	}

	
	/**
	 * Performs a blocking HTTP GET of mCurrentUrl and returns the body, or "" on any failure; it
	 * must run off the main thread, which is why only doInBackground calls it.
	 */
	public String GetWallContent() {
		String strReturn = "";
		
		try {
			HttpGet httpGet = new HttpGet(mCurrentUrl);
		
			// A new DefaultHttpClient is created for each fetch.
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpGet);
			String strStatus = response.getStatusLine().toString();
		
			// Success is judged by the status line text containing "OK", as in "HTTP/1.1 200 OK".
			// Other statuses throw HttpException, which the catch below logs, so the method
			// returns "".
			if (strStatus.contains("OK")) {
				
				HttpEntity httpEntity = response.getEntity();
				strReturn = InputStreamToString(httpEntity.getContent()).toString();
			} else {
				throw new HttpException(strStatus);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return strReturn;
	}
	
	
	/**
	 * Reads the stream line by line and rejoins the lines with "\n" after each one, so "\r\n"
	 * endings become "\n" and the last line always gains a trailing newline. The reader is closed
	 * only when reading finishes without an IOException.
	 */
	private StringBuilder InputStreamToString(InputStream is) {
        	
		StringBuilder sbTotal = new StringBuilder();
		String strLine;
        BufferedReader buffReader = new BufferedReader(new InputStreamReader(is));
        
        try { 
            while ((strLine = buffReader.readLine()) != null) {
            	sbTotal.append(strLine + "\n");                
            }
            buffReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return sbTotal;
	}
		
	
	/**
	 * One list row; for announcements mFrequency is empty and mGMT carries the date and time.
	 */
	private class DXItem {
		protected String mCallsign;
		protected String mFrequency;
		protected String mMessage;
		protected String mGMT;
		
		DXItem(String strCallsign, String strFrequency, String strMessage, String strGMT) {
			mCallsign = strCallsign;
			mFrequency = strFrequency;
			mMessage = strMessage;
			mGMT = strGMT;
		}		
	}
	
	
	/**
	 * Caches a row's text views, so recycled rows skip repeated findViewById calls.
	 */
	private class ViewHolder {
	    private View mRow;

	    private TextView mTextCallsign = null;
	    private TextView mTextFrequency = null;
	    private TextView mTextMessage = null;
	    private TextView mTextGMT = null;

	    public ViewHolder(View row) {
	        mRow = row;
	    }

	    /**
	     * Each getter looks up its view on first use and returns the cached one after that.
	     */
	    public TextView getCallsign() {
	        if (null == mTextCallsign)
	        {
	            mTextCallsign = (TextView)mRow.findViewById(R.id.textViewCallsign);
	        }
	        
	        return mTextCallsign;
	    }
	    
	    public TextView getFrequency() {
	        if (null == mTextFrequency)
	        {
	            mTextFrequency = (TextView)mRow.findViewById(R.id.textViewFrequency);
	        }
	        
	        return mTextFrequency;
	    }
	    
	    public TextView getMessage() {
	        if (null == mTextMessage)
	        {
	            mTextMessage = (TextView)mRow.findViewById(R.id.textViewMessage);
	        }
	        
	        return mTextMessage;
	    }
	    
	    public TextView getGMT() {
	        if (null == mTextGMT)
	        {
	            mTextGMT = (TextView)mRow.findViewById(R.id.textViewGMT);
	        }
	        
	        return mTextGMT;
	    }
	    
	}
	
	
	/**
	 * Binds DXItem rows to the dxitem layout. getView inflates rows itself through mInflater, so
	 * the layout ids passed to the constructor are not used for drawing rows.
	 */
	private class WallAdapter extends ArrayAdapter<DXItem> {
		
		
		public WallAdapter(Context context, int resource, int textViewResourceId,
				List<DXItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			           
	        // Only new rows get a ViewHolder tag; recycled rows already carry the one set when
	        // they were first inflated.
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.dxitem, null);
	        	holder = new ViewHolder(convertView);
	        	convertView.setTag(holder);            
	        }
	    
	        // The background is set on every call because a recycled row keeps the color of the
	        // position it last showed; even and odd positions alternate.
	        if (position % 2 == 0) {
	        	convertView.setBackgroundColor(0xFFE8F2FE);
	        }
	        else {
	        	convertView.setBackgroundColor(0xFFFFFFFF);
	        }
	        
	        try {
	        	DXItem rowData = getItem(position); 
	        	   
	        	holder = (ViewHolder) convertView.getTag();
	        	
	        	holder.getCallsign().setText(rowData.mCallsign);
	        	holder.getMessage().setText(rowData.mMessage);
	        	holder.getFrequency().setText(rowData.mFrequency);
	        	holder.getGMT().setText(rowData.mGMT);
			
	        } catch (Exception e) {                                                        		    	
	        }
	    		    	
			return convertView;
		}
	}

	/**
	 * Replaced and filled on the worker thread in doInBackground, then read on the main thread. A
	 * WallAdapter keeps the Vector instance that was current when it was created.
	 */
	private Vector<DXItem> mData;
	
	/**
	 * Starts with the spots URL so Reload works before any click. An empty value means a band or
	 * mode name had no entry in its raw file.
	 */
	private String mCurrentUrl = "http://www.dxsummit.fi/api/v1/spots";    	

	private LayoutInflater mInflater;
		
	private ListView mListSpots;
	
	/**
	 * Set while a fetch runs and while the screen is paused; checked by every posted update and by
	 * the click handlers.
	 */
	private boolean mHoldUpdates;
	
	/**
	 * Posted on mWebHandler by clicks and Reload, and on mUpdateWallHandler by the timer; both
	 * post to the main thread, so the flag checks here do not race with each other.
	 */
	private Runnable mUpdateWallTask = new Runnable() {
		public void run() {
		
			if (!mHoldUpdates) {	
				// mHoldUpdates doubles as the busy flag. It is set before the fetch starts and
				// cleared only in onPostExecute, so a second post of this task, from a click, a
				// reload or the timer, returns without starting an overlapping download.
				mHoldUpdates = true;
				mImageViewRotator.setVisibility(View.VISIBLE);
				
				// The first frame appears after 100 ms; mUpdateAnimation then repeats itself every
				// 200 ms while the flag stays set.
				mAnimateHandler.removeCallbacks(mUpdateAnimation);
				mAnimateHandler.postDelayed(mUpdateAnimation, 100);
				
				// The list state is captured before the fetch, because onPostExecute installs a
				// new adapter, which resets the scroll position.
				if (mScrollList != 1)
					mScrollState = mListSpots.onSaveInstanceState();
				
				// The "" argument is not read by doInBackground, which takes its URL from
				// mCurrentUrl.
				new GetWallContentTask().execute("");
			}
		}
	};		
	
	
	/**
	 * Advances the progress image one frame per tick and keeps re-posting itself until
	 * mHoldUpdates is cleared.
	 */
	private Runnable mUpdateAnimation = new Runnable() {
		public void run() {
							
			// On the very first tick mCounter is 0, which matches no case, so no frame is shown
			// until the next tick.
			switch (mCounter){
			case 1:
			mImageViewRotator.setImageResource(R.drawable.rotator1);
				break;
			case 2:
				mImageViewRotator.setImageResource(R.drawable.rotator2);
				break;
			case 3:
				mImageViewRotator.setImageResource(R.drawable.rotator3);
				break;
			case 4:
				mImageViewRotator.setImageResource(R.drawable.rotator4);
				break;
			}
						
			mCounter++;
			if (mCounter > 4)
				mCounter = 1;
			
			mImageViewRotator.setAdjustViewBounds(true);	
			
			// Once mHoldUpdates is false the image is set to GONE and the loop ends. Because
			// onPause also sets the flag, the animation keeps running while the screen is paused.
			if (mHoldUpdates)
				mAnimateHandler.postDelayed(mUpdateAnimation, 200);
			else
				mImageViewRotator.setVisibility(View.GONE);
		}
	};


	// Menu events listener
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
    	
		// Dispatches on the ids given in LoadMenuItems.
		switch (selection.getId()) {
		case MENU_ITEM_RELOAD:			
						
			// Reload with no URL only shows the toast. While a fetch is busy or the screen is
			// paused, Reload does nothing and shows no message.
			if (mCurrentUrl.equals("")) {
        		ShowToast("Nothing to reload.\nPlease load some DX Spots first.");
        	} 
			if (!mHoldUpdates && !mCurrentUrl.equals("")) {
				mWebHandler.removeCallbacks(mUpdateWallTask);
				mWebHandler.postDelayed(mUpdateWallTask, 200);
			}
			
			break;
			
		case MENU_ITEM_SAVE:
			
			// Saving needs at least one item; the save itself happens in onActivityResult once the
			// file dialog returns a path.
			if (mData.isEmpty()) {
				
				ShowToast("Nothing to save.\nPlease load some DX Spots first.");
			} 
			else {
			
				// Set before each child screen opens so that onPause does not hold updates while
				// that screen is in front.
				mDoNotStopAutoupdate = true;
				
				Intent iFileDialog = new Intent(DXPocketActivity.this, FileDialog.class);
				iFileDialog.putExtra("START_PATH", "/sdcard");
				iFileDialog.putExtra("SELECTION_MODE", SelectionMode.MODE_CREATE);
				// The result comes back to onActivityResult with REQUEST_SAVE and a RESULT_PATH
				// extra.
				startActivityForResult(iFileDialog, REQUEST_SAVE);
			}

			break;
			
		case MENU_ITEM_SEND:			

			mDoNotStopAutoupdate = true;			
			Intent iSend = new Intent(DXPocketActivity.this, SendActivity.class);			
			startActivity(iSend);
			
			break;
			
		case MENU_ITEM_SETTINGS:			
			
			mDoNotStopAutoupdate = true;
							
			Intent iSettings = new Intent(DXPocketActivity.this, Settings.class);
			startActivityForResult(iSettings, REQUEST_SETTINGS);
			
			break;
			
		case MENU_ITEM_ABOUT:			
			
			mDoNotStopAutoupdate = true;
			
			Intent iAbout = new Intent(DXPocketActivity.this, AboutActivity.class);
			startActivity(iAbout);
			
			break;
		}
	}	
	
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute runs on the main thread, where it
	 * binds the list. The Long result is always null.
	 */
	private class GetWallContentTask extends AsyncTask<String, Integer, Long> {
		
		@Override
		protected void onProgressUpdate(Integer... progress) {			
		}		
		
    	@Override
    	protected void onPostExecute(Long result) {
    			
			// The list is rebound whenever mData has items. A failed download leaves the previous
			// mData in place, so the old list is shown again without a toast; the toast appears
			// only when there is nothing to show.
			if (mData.size() > 0) {
				
				WallAdapter adapter = new WallAdapter(DXPocketActivity.this, R.layout.main, R.layout.dxitem, mData);
	        	mListSpots.setAdapter(adapter);				
				
				// Restores the state saved in mUpdateWallTask, under the same mScrollList test.
				if (mScrollList != 1)
					mListSpots.onRestoreInstanceState(mScrollState);			
			}
			else {				
				ShowToast("Can't connect to the server");
			}
	        
	        // Clearing the flag makes new updates possible again and lets mUpdateAnimation hide
	        // the progress image on its next tick.
	        mHoldUpdates = false;
	        
	        // The timer re-arms here, after a fetch completes, and in onResume. The delay is minutes
	        // times 60000 ms, so 5 gives 300000 ms; 0 or a negative value falls back to 30000 ms.
	        if (mIsAutoupdate) {
	        	// The previous timer is removed first, so at most one timed update is pending.
	        	mUpdateWallHandler.removeCallbacks(mUpdateWallTask);
	        	if (mIntervalInMinutes > 0)
	        		mUpdateWallHandler.postDelayed(mUpdateWallTask, 60000 * mIntervalInMinutes);
	        	else
	        		mUpdateWallHandler.postDelayed(mUpdateWallTask, 60000 / 2);
	    	}
    	}    	
    	
		@Override
		protected Long doInBackground(String... params) {
			
			// An empty result means the download failed; nothing below runs and mData is left as
			// it was.
			String strData = GetWallContent();
    		
    		if (!strData.equals("")) {
    			    			
    			boolean bIsAnn = false;
    			// Announcement parsing is chosen when the URL contains "announcements", matched
    			// case-insensitively.
    			if (mCurrentUrl.toLowerCase().indexOf("announcements") != -1)
    				bIsAnn = true;
    			
    			// A new list is started only once a non-empty response has arrived, so a failed
    			// fetch keeps the previous list, and the shown adapter keeps its own list until
    			// onPostExecute sets a new one.
    			mData = new Vector<DXItem>();
    			
    			// Splits the array text at each "},". For [{"a":1},{"b":2}] the first piece is
    			// [{"a":1}, which is cut to {"a":1}. The rest, {"b":2}], goes to the else branch
    			// and is cut at ']' to {"b":2}.
    			while (strData.length() > 0)
	    		{
	    			int nFind = strData.indexOf("},");
	    			String strLine;
	    			
	    			if (nFind != -1)
	    			{
	    				strLine = strData.substring(0, nFind + 1);
	    				
	    				// Only the first piece contains the opening '[', which is cut off here;
	    				// the last piece goes through the else branch and is cut at ']' (and at
	    				// '[' too when the array holds a single object).
	    				if (strLine.indexOf('[') != -1) {
	    					strLine = strLine.substring(strLine.indexOf('[') + 1);
	    				}
	    				
	    				// Each piece is kept from the start to its closing '}'; skipping two
	    				// characters then steps past the "},".
	    				AddDXItem(strLine, bIsAnn);
	    				
	    				strData = strData.substring(nFind + 2);
	    			}
	    			else
	    			{
	    				strLine = strData;
	    				
	    				if (strLine.startsWith("[")) {
	    					strLine = strLine.substring(1);
	    				}
	    				if (strLine.indexOf(']') != -1) {
	    					strLine = strLine.substring(0, strLine.indexOf(']'));
	    				}
	    				
	    				AddDXItem(strLine, bIsAnn);
	    				
	    				break;
	    			}
	    		}
    		}
			
			return null;
		}     	
	}
		   
	/**
	 * Shows text in a custom toast layout, centered vertically. The shown callers all run on the
	 * main thread.
	 */
	public void ShowToast(String strText) {
		
		View viewLayout = mInflater.inflate(R.layout.toast,
       	 (ViewGroup) findViewById(R.id.toast_layout_root));
         
		TextView textViewToast = (TextView)viewLayout.findViewById(R.id.textViewToast);
		textViewToast.setText(strText);
                 
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setView(viewLayout);
		toast.show();
	}
	
	// Load application settings
	private void GetSettings()
	{
		// Reads the Autoupdate flag (default true) and the AutoupdateInterval and Scroll strings
		// (default "1") from the default shared preferences. A value that fails to parse leaves
		// the field as it was, and any other exception is swallowed.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			
			// Autoupdate
			mIsAutoupdate = prefs.getBoolean("Autoupdate", true);
			
			// Autoupdate interval
			String strInterval = prefs.getString("AutoupdateInterval", "1");
			
			// AutoupdateInterval is stored as a string, so it is parsed; "5" gives a 5-minute
			// interval, that is 300000 ms.
			if (strInterval != "") {
				try {
				    mIntervalInMinutes = Integer.parseInt(strInterval);
				} catch (NumberFormatException e) {				    
				}
			}
			
			// Scroll list feature
			String strScroll = prefs.getString("Scroll", "1");
			
			if (strInterval != "") {
				try {
				    mScrollList = Integer.parseInt(strScroll);
				} catch (NumberFormatException e) {				    
				}
			}
		}
		catch (Exception e) {					
		}
	}
	
	/**
	 * Set in mUpdateWallTask and restored in onPostExecute, only when mScrollList is not 1.
	 */
	private Parcelable mScrollState;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static int REQUEST_SAVE = 10;
	public static int REQUEST_SETTINGS = 11;
	public static final String UTF8_Encoding = "UTF-8";
	
	/**
	 * A save result appends mData to the chosen file as fixed-width text. A settings result
	 * re-reads the preferences.
	 */
	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		
		// Only the save branch depends on RESULT_OK.
		if (resultCode == RESULT_OK) {
                
			if (requestCode == REQUEST_SAVE) {
				
				String strFilePath = data.getStringExtra("RESULT_PATH");
				
				// The path comes from the file dialog's RESULT_PATH extra.
				if (!strFilePath.equals("")) {
															
					// If creating the file fails, the toast is shown and the write below is still
					// attempted.
					File logFile = new File(strFilePath);
					if (!logFile.exists()) {
						try {
							logFile.createNewFile();
						} catch (IOException e) {
							ShowToast("Can't open selected file");
							e.printStackTrace();
						}
					}
					try {
						StringBuilder sbTotal = new StringBuilder();
						StringBuilder sbSpot = new StringBuilder();
						
						// Each row is written as callsign padded to 15 characters, frequency to
						// 12, message to 60, then the time; "K1ABC" is followed by 10 spaces.
						// Longer values are not cut, so they push the following columns to the
						// right.
						for (int i=0; i < mData.size(); i++) {
							
							sbSpot.setLength(0);
							sbSpot.append(mData.get(i).mCallsign);							
							while (sbSpot.length() < 15) {
		    					sbSpot.append(" ");
		    				}
							sbTotal.append(sbSpot);
							
							sbSpot.setLength(0);
							sbSpot.append(mData.get(i).mFrequency);							
							while (sbSpot.length() < 12) {
		    					sbSpot.append(" ");
		    				}
							sbTotal.append(sbSpot);
							
							sbSpot.setLength(0);
							sbSpot.append(mData.get(i).mMessage);							
							while (sbSpot.length() < 60) {
		    					sbSpot.append(" ");
		    				}
							sbTotal.append(sbSpot);
							
							sbTotal.append(mData.get(i).mGMT);							
							sbTotal.append("\n");		    			
		    			}    		
		    			
		    			// The FileWriter opens in append mode, so each save adds a block to the
		    			// end of the file, followed by one extra blank line.
		    			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,true));
		    			buf.append(sbTotal.toString());
		    			buf.newLine();
		    			buf.close();
		    			
		    			ShowToast("Done");				
					} 
					catch (IOException e) {
						ShowToast("Can't write to selected file");
						e.printStackTrace();
					}
				} 
			}
		}
			
		// This test sits outside the RESULT_OK check, so settings are re-read whatever result the
		// settings screen returns.
		if (requestCode == REQUEST_SETTINGS) {			
			GetSettings();			
		}
	}
}
