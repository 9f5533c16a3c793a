/*
 * Shows the details for a callsign passed in the intent: country, CQ and ITU zones, continent,
 * location and GMT offset, looked up in the bundled DXCC table. The full callsign first goes
 * through WhatIsPrefix, and Search then matches that prefix against tagged lines, shortening it
 * until one matches. Afterwards the callsign is cut down to its longest slash-separated part, and
 * that part is used to build QRZ and HamQTH links. Any comments extra is shown as given.
 */
package elrato.pocket;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.text.util.Linkify.MatchFilter;
import android.text.util.Linkify.TransformFilter;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailsActivity extends Activity {
	TextView mTextViewCallsign;
	TextView mTextViewCountry;
	TextView mTextViewZones;
	TextView mTextViewLocation;
	TextView mTextViewTimes;
	TextView mTextViewComments;
	TextView mTextViewQRZLink;
	TextView mTextViewHAMLink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.details);
		mTextViewCallsign = (TextView) findViewById(R.id.textViewCallsign);
		mTextViewCountry = (TextView) findViewById(R.id.textViewCountry);
		mTextViewZones = (TextView) findViewById(R.id.textViewZones);
		mTextViewLocation = (TextView) findViewById(R.id.textViewLocation);
		mTextViewTimes = (TextView) findViewById(R.id.textViewTimes);
		mTextViewComments = (TextView) findViewById(R.id.textViewComments);
		mTextViewQRZLink = (TextView) findViewById(R.id.textViewQRZLink);
		mTextViewHAMLink = (TextView) findViewById(R.id.textViewHAMLink);
		String strCallsign = getIntent().getStringExtra("callsign");
		// With an empty callsign every field keeps the text from the layout.
		if (!strCallsign.equals("")){
			mTextViewCallsign.setText(strCallsign);
			String strComments = getIntent().getStringExtra("comments");
			if (!strComments.equals("")){
				mTextViewComments.setText(strComments);
			}
			// Search gets the callsign with its slashes still in it, because WhatIsPrefix uses
			// them; the trimming below must come after this call.
			Search(strCallsign);
			// Keep the longest part of a callsign split by '/'
			int nSlashIndex = strCallsign.indexOf('/');
			// Example: "EA8/G4ABC/P" splits into "EA8" and "G4ABC/P", and the longer "G4ABC/P" is
			// kept; that splits into "G4ABC" and "P", leaving "G4ABC". When both parts are the
			// same length, the left part wins.
			while (nSlashIndex != -1){
				String strAfterSlash = strCallsign.substring(nSlashIndex + 1);
				strCallsign = strCallsign.substring(0, nSlashIndex);
				if (strAfterSlash.length() > strCallsign.length()){
					strCallsign = strAfterSlash;
				}
				nSlashIndex = strCallsign.indexOf('/');
			}
			mTextViewQRZLink.setText("www.qrz.com/db/" + strCallsign.toLowerCase());
			mTextViewHAMLink.setText("www.hamqth.com/" + strCallsign.toLowerCase());
			// The link patterns are built from the same lowercase text set just above, so they
			// match it; the URL opened uses the callsign in its original case.
			MakeQRZLink(strCallsign);
			MakeHAMLink(strCallsign);
		}
	}

	private void Search(String strCallsign){
		// The whole raw resource is read into memory one line per entry; a read error keeps the
		// lines read so far.
		InputStream is = getResources().openRawResource(R.raw.dxcc);
		if (is != null){
			ArrayList<String> arDXCC = new ArrayList<String>();
			BufferedReader buffReader = new BufferedReader(new InputStreamReader(is));
			String strLine;
			try {
				while (( strLine = buffReader.readLine()) != null) {
					arDXCC.add(strLine);
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			int nSize = arDXCC.size();
			// An empty table leaves the country, zone, location and time views unchanged.
			if (nSize > 0){
				boolean bFind = false;
				String strPfx = WhatIsPrefix(strCallsign);
				String strCountry = "";
				String strContinent = "";
				String strLocation = "";
				String strGmtDiff = "";
				String strMinutes = "";
				String strPfxTag;
				// Shorten the prefix until a matching DXCC entry is found
				while (strPfx.length() > 0){
					for (int i = 0;i < nSize; i++){
						strLine = arDXCC.get(i);
						strPfxTag = "#" + strPfx + "#";
						if (strLine.indexOf(strPfxTag) == -1) continue;
						// Columns are fixed: country 0-26, CQ zone 26-28, ITU zone 30-32, location
						// 33-50, GMT offset 52-58, continent 66-68, so a tagged line must be at
						// least 68 characters long.
						strCountry = strLine.substring(0,26).trim();
						strContinent = "Continent: " + strLine.substring(66,68) + " (CQ: " + strLine.substring(26,28) + "  ITU: " + strLine.substring(30,32) + ")";
						strLocation = "Location: " + strLine.substring(33,50).trim();
						// Dots in the location text are shown as degree signs.
						strLocation = strLocation.replace(".","\u00B0");
						strGmtDiff = strLine.substring(52,58).trim();
						// Example: "-3.5" sets " 30 minutes", is cut to "-3", and becomes "-3
						// hours  30 minutes"; "5.75" becomes "5 hours  45 minutes".
						if (strGmtDiff.indexOf(".5") != -1){
							strMinutes = " 30 minutes";
						}
						else if (strGmtDiff.indexOf(".75") != -1){
							strMinutes = " 45 minutes";
						}
						if (strGmtDiff.indexOf('.') != -1){
							strGmtDiff = strGmtDiff.substring(0,strGmtDiff.indexOf('.'));
						}
						// Only an offset of 1 or -1 gets the singular "hour".
						if (strGmtDiff.equals("1") || strGmtDiff.equals("-1")) strGmtDiff += " hour ";
						else strGmtDiff += " hours ";
						if (!strMinutes.equals("")) strGmtDiff += strMinutes;
						bFind = true;
						break;
					}
					// The first line found for the longest matching prefix wins; shorter prefixes
					// are not tried after a hit.
					if (bFind) break;
					strPfx = strPfx.substring(0,strPfx.length() - 1);
				}
				mTextViewCountry.setText(strCountry);
				mTextViewZones.setText(strContinent);
				mTextViewLocation.setText(strLocation);
				// The time view is only written when a match set an offset, unlike the three views
				// above, which are cleared when nothing matched.
				if (!strGmtDiff.equals("")) mTextViewTimes.setText("GMT difference: " + strGmtDiff);
				arDXCC.clear();
			} 
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}

	private void MakeQRZLink(final String strCallsign) {
		TextView textView = (TextView) findViewById(R.id.textViewQRZLink);
		MatchFilter matchFilter = new MatchFilter() {
			public final boolean acceptMatch(CharSequence s, int start, int end) {
				return true;
			}
		};
		TransformFilter transformFilter = new TransformFilter() {
			public final String transformUrl(Matcher match, String url) {
				return "www.qrz.com/db/" + strCallsign;
			}
		};
		Pattern pattern = Pattern.compile(Pattern.quote("www.qrz.com/db/" + strCallsign.toLowerCase()));
		String scheme = "http://";
		Linkify.addLinks(textView, pattern, scheme, matchFilter, transformFilter);
	}

	private void MakeHAMLink(final String strCallsign) {
		TextView textView = (TextView) findViewById(R.id.textViewHAMLink);
		MatchFilter matchFilter = new MatchFilter() {
			public final boolean acceptMatch(CharSequence s, int start, int end) {
				return true;
			}
		};
		TransformFilter transformFilter = new TransformFilter() {
			public final String transformUrl(Matcher match, String url) {
				return "www.hamqth.com/" + strCallsign;
			}
		};
		Pattern pattern = Pattern.compile(Pattern.quote("www.hamqth.com/" + strCallsign.toLowerCase()));
		String scheme = "http://";
		Linkify.addLinks(textView, pattern, scheme, matchFilter, transformFilter);
	}

	/**
	 * Gives an empty string for a blank callsign, and whatever prefix was built so far if any step
	 * throws.
	 */
	private String WhatIsPrefix(String strCall){
		String strPrfx = "";
		String s = strCall.trim();
		if (!s.equals("")){
			char one,two,three,four;
			String strTarget;
			int nSlash = 0;
			int nLen = s.length();
			// nSlash stays 0 both when there is no separator and when the separator is the first
			// character, so both take the plain path below.
			if (s.indexOf('/') != -1) nSlash = s.indexOf('/');
			else if (s.indexOf('\\') != -1) nSlash = s.indexOf('\\');
			try 
			{
				while (s.length() < 6) s += " ";
				// Example: "G4ABC" has a digit then a letter at positions 1 and 2, giving "G4";
				// "EA8XYZ" has letter, digit, letter, giving "EA8".
				if (nSlash == 0){
					one = s.charAt(1);
					two = s.charAt(2);
					three = s.charAt(3);
					four = s.charAt(4);
					if (one < 58 && two > 64 ){
						strPrfx = s.substring(0, 2); 
					}
					else if (one < 58 && two < 58 && three > 64 ){
						strPrfx = s.substring(0, 3); 
					}
					else if (one > 64 && two < 58 && three > 64 ){
						strPrfx = s.substring(0, 3); 
					}
					else if (one > 64 && two < 58 && three < 58){
						strPrfx = s.substring(0, 4); 
					}
					else if (one < 58 && two < 58 && three < 58){
						strPrfx = s.substring(0, 4); 
					}
					else if (three < 58){
						strPrfx = s.substring(0, 4); 
					}
					else if (one > 64 && two < 58 && three < 58 && four < 58){
						strPrfx = s.substring(0, 5); 
					}
				}
				else if (nSlash > 0){
					// The part to read the prefix from is the text before a slash at position 1 to
					// 3; at 4 it is the part after it when the call is at most 8 characters, else
					// the part before it.
					if (nSlash == 1) strTarget = s.substring(0, 1);
					else if (nSlash == 2) strTarget = s.substring(0, 2);
					else if (nSlash == 3) strTarget = s.substring(0, 3);
					else if (nSlash ==4){
						if (nLen <= 2 * nSlash) strTarget = s.substring(nSlash + 1);
						else strTarget = s.substring(0, nSlash);
						// These endings are operating suffixes rather than places, so the part
						// before the slash is used instead.
						if (strTarget.equals("A") || strTarget.equals("B") || strTarget.equals("D")|| strTarget.equals("M")|| strTarget.equals("P")|| strTarget.equals("T")|| strTarget.equals("MM")|| strTarget.equals("QRP")|| strTarget.equals("NLD")  || strTarget.equals("BCN")){
							strTarget = s.substring(0,nSlash);
						}
					}
					else {
						strTarget = s.substring(nSlash + 1);
						if (strTarget.equals("A") || strTarget.equals("B") || strTarget.equals("D")|| strTarget.equals("M")|| strTarget.equals("P")|| strTarget.equals("T")|| strTarget.equals("MM")|| strTarget.equals("QRP")|| strTarget.equals("NLD") || strTarget.equals("BCN")){
							strTarget = s.substring(0,nSlash);
						}
					}
					// A single digit part is a call area: combine it with the other part
					if (strTarget.length()==1 && strTarget.charAt(0) < 58){
						if (nSlash == 1) s = s.substring(2);
						else if (nSlash == 2) s = s.substring(3);
						else if (nSlash == 3) s = s.substring(4);
						else if (nSlash ==4){
							if (nLen <= 2 * nSlash) s = s.substring(0, nSlash);
							else s = s.substring(nSlash + 1);
						}
						else s = s.substring(0, nSlash);
						while (s.length() < 5) s += " ";
						one = s.charAt(1);
						two = s.charAt(2);
						three = s.charAt(3);
						four = s.charAt(4);
						if (one < 58 && two > 64 ){
							strTarget = s.substring(0, 1) + strTarget;
						}
						else if (one < 58 && two < 58 && three > 64 ){
							strTarget = s.substring(0, 2) + strTarget;
						}
						else if (one > 64 && two < 58 && three > 64 ){
							strTarget = s.substring(0, 2) + strTarget + s.substring(3,4);
						}
						else if (one > 64 && two < 58 && three < 58 && four > 64){
							strTarget = s.substring(0, 3) + strTarget;
						}
						else if (one < 58 && two < 58 && three < 58){
							strTarget = s.substring(0, 3) + strTarget;
						}
						else if (one > 64 && two < 58 && three < 58 && four < 58){
							strTarget = s.substring(0, 4) + strTarget;
						}
					}
					while (strTarget.length() < 6) strTarget += " ";
					one = strTarget.charAt(1);
					two = strTarget.charAt(2);
					three = strTarget.charAt(3);
					four = strTarget.charAt(4);
					if (one < 58 && two > 64 ){
						strPrfx = strTarget.substring(0, 2); 
					}
					else if (one < 58 && two < 58 && three > 64 ){
						strPrfx = strTarget.substring(0, 3); 
					}
					else if (one > 64 && two < 58 && three > 64 ){
						strPrfx = strTarget.substring(0, 3); 
					}
					else if (one > 64 && two < 58 && three < 58 && four > 64){
						strPrfx = strTarget.substring(0, 4); 
					}
					else if (one < 58 && two < 58 && three < 58){
						strPrfx = strTarget.substring(0, 4); 
					}
					else if (one > 64 && two < 58 && three < 58 && four < 58){
						strPrfx = strTarget.substring(0, 5); 
					}
					// If no pattern matched, the whole padded target is used, and the trim below
					// removes the padding.
					if (strPrfx.equals("")) strPrfx = strTarget;
					strPrfx = strPrfx.trim();
					if (strPrfx.length() > 0){
						// A prefix ending in a letter gets a "0": "F/G4ABC" gives target "F", so
						// the result is "F0", and Search then tries "F0" and "F".
						if (strPrfx.charAt(strPrfx.length()-1) >= 65){
							strPrfx += "0";
						}
					}
				}

			}
			catch(Exception e){	
			}
		}
		return strPrfx;
	}
}
