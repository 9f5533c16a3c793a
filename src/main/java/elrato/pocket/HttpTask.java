/*
 * Posts a DX spot or an announcement as JSON to the DX Summit spots API on a background thread.
 * Progress and completion go to an optional IProgressTracker that can be attached or dropped at
 * any time. Because the last message and the result are stored, a tracker attached late still
 * learns both. The server's reply text is kept for GetResponseContent after the task ends.
 */
package elrato.pocket;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

public final class HttpTask extends AsyncTask<Void, String, Boolean> {
	private IProgressTracker mProgressTracker;
	private String mProgressMessage;
	/**
	 * Stays null until onPostExecute runs, which is how setProgressTracker knows the task has
	 * already finished.
	 */
	private Boolean mResult;
	private String mMyCallsign;
	private String mCallsign;
	private String mFormUrl = "http://www.dxsummit.fi/api/v1/spots";
	private String mFrequency;
	private String mInfo;
	private String mResponseContent;
	private boolean mIsSpot = false;


	public HttpTask(String strMyCallsign,String strCallsign, String strFrequency, String strInfo, boolean bIsSpot) {
		super();
		mMyCallsign = strMyCallsign;
		mIsSpot = bIsSpot;
		mCallsign = strCallsign;
		mFrequency = strFrequency;
		mInfo = strInfo;
		mResponseContent = "";
		mProgressMessage = "Posting data...";
	}

	/**
	 * Passing null detaches the tracker. A new tracker is sent the latest message at once, and
	 * onComplete too if the task has already finished.
	 */
	public void setProgressTracker(IProgressTracker progressTracker) {
		mProgressTracker = progressTracker;
		if (mProgressTracker != null) {
			mProgressTracker.onProgress(mProgressMessage);
			if (mResult != null) {
				mProgressTracker.onComplete();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Dropping the tracker on cancel means no further callbacks are delivered.
		mProgressTracker = null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// The latest message is stored so a tracker attached later receives it.
		mProgressMessage = values[0];
		if (mProgressTracker != null) {
			mProgressTracker.onProgress(mProgressMessage);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mResult = result;
		if (mProgressTracker != null) {
			mProgressTracker.onComplete();
		}
		// The tracker is dropped after completion so the task keeps no reference to it.
		mProgressTracker = null;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// True only means the post was attempted; errors are caught inside PostData and leave the
		// response content empty.
		if (isCancelled())
			return false;
		PostData();	
		return true;
	}

	public String GetResponseContent(){
		return mResponseContent;
	}


	public void PostData() {
		try
		{
			String json = "";
			// A spot sends de_call, dx_call, frequency and info; otherwise an announcement sends
			// the info text with the caller's call. JSONObject.quote adds the quotes and escapes
			// each value.
			if (mIsSpot){
				json = "{\"de_call\":" + JSONObject.quote(mMyCallsign) + "," + "\"dx_call\":" + JSONObject.quote(mCallsign) + "," + "\"frequency\":" + JSONObject.quote(mFrequency) + "," +"\"info\":" + JSONObject.quote(mInfo) + "}";
			}
			else{
				json = "{\"announcement\":" + JSONObject.quote(mInfo) + "," + "\"call\":" + JSONObject.quote(mMyCallsign) +"}";
			}
			StringEntity seContent = new StringEntity(json, "UTF-8");
			HttpPost httpPost = new HttpPost(mFormUrl);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setEntity(seContent);
			HttpParams httpParameters = httpPost.getParams();
			// Both the connect timeout and the read timeout are 45 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 45000);
			HttpConnectionParams.setSoTimeout(httpParameters, 45000);
			BasicHttpContext httpContext = new BasicHttpContext();
			// Each post gets a fresh, empty cookie store, so no cookies carry over between tasks.
			httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost, httpContext);
			String strStatus = response.getStatusLine().toString();
			// A status line such as "HTTP/1.1 200 OK" passes; any other is thrown and caught
			// below, leaving the response content as "".
			if (!strStatus.contains("OK")){
				throw new HttpException(strStatus);
			}		
			HttpEntity entity = response.getEntity();
			mResponseContent = InputStreamToString(entity.getContent()).toString();
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		} 
		catch (HttpException e) 
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Lines are joined without separators; a read error returns what was read up to that point.
	 */
	private StringBuilder InputStreamToString(InputStream is) 
	{
		String line = "";
		StringBuilder sbTotal = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try
		{
			while ((line = rd.readLine()) != null) 
			{ 
				sbTotal.append(line); 
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return sbTotal;
	}
}
