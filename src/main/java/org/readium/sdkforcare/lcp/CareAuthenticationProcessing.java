/*
 * Runs a password-grant token exchange against a license's authentication link to fetch a user key
 * from the license's resource link. start() reuses an unexpired access token cached in
 * SharedPreferences under the authentication URL; if there is none, it hands the license to the
 * CredentialHandler. The caller can then call continueWithCredentials, which needs the URL that
 * start() recorded, or continueWithToken. Each outcome is reported through DoneCallback.Done, and
 * the error fields explain a false result. getUserKey holds the key after Done(true).
 */
package org.readium.sdkforcare.lcp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CareAuthenticationProcessing {

	private final String LOG_TAG = "CareAuthProcessing";
	private Context mContext = null;
	private Service mLcpService = null;
	private String mBookPath = null;
	private License mLicense = null;
	/**
	 * Supplies the device_id query parameter sent with the resource request.
	 */
	private StatusDocumentProcessing.IDeviceIDManager mDeviceIDManager = null;
	private CredentialHandler mCredentialHandler = null;
	/**
	 * Receives the result of each finished path; on Done(false) the mIsError, mErrorMessage and
	 * mShouldRetry fields carry the reason.
	 */
	private DoneCallback mDoneCallback = null;	
	/**
	 * Stays null until a resource response with a user_key has been parsed.
	 */
	private String mUserkey = null;
	/**
	 * Set by start() and used both as the token endpoint and as the token cache key, so
	 * continueWithCredentials depends on start() running first.
	 */
	private String mAuthenticationUrl = null;
	private boolean mIsError = false;
	private String mErrorMessage = new String("");
	/**
	 * Set true only when either request gets HTTP 401, meaning new credentials might succeed.
	 */
	private boolean mShouldRetry = false;
	
    public boolean isError() 
    {
        return mIsError;
    }
    public String getErrorMessage() 
    {
        return mErrorMessage;
    }
    public boolean getShouldRetry() 
    {
        return mShouldRetry;
    }

    
	/**
	 * Name of the preferences file that holds one JSON token entry per authentication URL.
	 */
	final static private String pref_string = "CareAuthenticationTokens";
    
	public CareAuthenticationProcessing(Context context, Service lcpService, 
	String bookPath, License license, StatusDocumentProcessing.IDeviceIDManager deviceIDManager, CredentialHandler credentialHandler, DoneCallback doneCallback) 
	{
		mContext = context;
		mLcpService = lcpService;
		mBookPath = bookPath;
		mLicense = license;
		mDeviceIDManager = deviceIDManager;
		mCredentialHandler = credentialHandler;
		mDoneCallback = doneCallback;
	}
	
	
	/**
	 * The expiry is stored as an absolute time: now plus expires_in seconds, so expires_in 3600 is
	 * saved as one hour from now. commit() writes the entry synchronously, and a JSON error only
	 * logs, leaving any earlier entry in place.
	 */
	private void storeToken(String host, String accessToken, String refreshToken, int expires_in) 
	{
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(now);
		cal.add(Calendar.SECOND, expires_in); 
		Date expire_date = cal.getTime();
		
		JSONObject json = new JSONObject();

		try {
			json.put("access_token", accessToken);
			json.put("refresh_token", refreshToken);
			// Stored as Date.toString text, which getToken parses back with the Date(String)
			// constructor.
			json.put("expiration_date", expire_date.toString());
        	SharedPreferences book_prefs = mContext.getSharedPreferences(pref_string, 0);
        	SharedPreferences.Editor book_prefs_editor = book_prefs.edit();
        	book_prefs_editor.putString(host, json.toString()).commit();
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSONException while trying to store token: " + e);
		}

	}

	private class authtoken 
	{
    	public String access_token;
    	public String refresh_token;
    	public Date expiration_date;
	}

	/**
	 * Returns null when no entry exists, when the entry has expired, or when it cannot be parsed.
	 * A missing entry defaults to an empty JSON object, so getString throws JSONException and the
	 * result is null.
	 */
	private authtoken getToken(String host) 
	{
		authtoken token = null;
    	SharedPreferences book_prefs = mContext.getSharedPreferences(pref_string, 0);
		String tokenImageStr = book_prefs.getString(host, new JSONObject().toString());
		try {
			JSONObject tokenJSON = new JSONObject(tokenImageStr);
			token = new authtoken();
			token.access_token = tokenJSON.getString("access_token");
			token.refresh_token = tokenJSON.getString("refresh_token");
			// Date(String) throws IllegalArgumentException on text it cannot parse, which is
			// caught below.
			token.expiration_date = new Date(tokenJSON.getString("expiration_date"));
			Date now = new Date();
			// Expired entries are also removed from the preferences, so later calls go straight to
			// the credential path.
			if (now.after(token.expiration_date)) {
				// expired token
				SharedPreferences.Editor book_prefs_editor = book_prefs.edit();
				book_prefs_editor.remove(host).commit();
				token = null;
			}
			
		} catch(JSONException e) {
			Log.e(LOG_TAG, "JSONException while trying to get token: " + e);
			token = null;
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "IllegalArgumentException while trying to get token: " + e);
			token = null;
		}
		return token;
	}
	

	/**
	 * POSTs a password grant to host. On success it caches the token and chains into
	 * newResourceRequest; every other path ends with Done(false).
	 */
	private void newTokenRequest(final String host, String username, String password) 
	{
		String scope = "lcp:keys:read";
		// credentials are form-encoded so that reserved characters cannot alter the request body
		try {
			// String.valueOf turns a null argument into the text "null" before it is encoded.
			username = URLEncoder.encode(String.valueOf(username), "UTF-8");
			password = URLEncoder.encode(String.valueOf(password), "UTF-8");
		} catch (UnsupportedEncodingException x) {
			Log.e(LOG_TAG, "UnsupportedEncodingException while encoding credentials: " + x);
		}
		String data = "grant_type=password" + "&username=" + username + "&password=" + password + "&scope=" + scope;
		
		Builders.Any.B b0 = Ion.with(mContext).load("POST", host);

		b0.setLogging("Readium Ion", Log.VERBOSE);
		// The request times out after 6000 ms.
		b0.setTimeout(6000);
		
		b0.setHeader("Content-Type", "application/x-www-form-urlencoded");

		b0.setStringBody(data).asInputStream().withResponse().setCallback(new FutureCallback<Response<InputStream>>() {
	            public void onCompleted(Exception ex, Response<InputStream> r) {
	            	InputStream in = (r != null) ? r.getResult() : null;
	            	// A code of 0 means no response object at all, for example when ex is set and
	            	// r is null, so the request goes to the failure branch.
	            	final int httpResponseCode = (r != null) ? r.getHeaders().code() : 0;
	            	if (ex != null || in == null || httpResponseCode < 200 || httpResponseCode >= 300) {
	            		Log.e(LOG_TAG, "Error in HTTP request: httpResponseCode=" + httpResponseCode);
						try {
							// The error body is read only to log it and is closed in the finally
							// block.
							if (in != null) {
								Writer writer = new StringWriter();
								IOUtils.copy(in, writer, "UTF-8");
								final String result = writer.toString();
								Log.e(LOG_TAG, "result: " + result);
							}
						} catch (IOException x) {
		            		Log.e(LOG_TAG, "IOException while reading result from HTTP request: " + x);
						} finally {
							IOUtils.closeQuietly(in);
						}
	            		
	            		// Only 401 sets mShouldRetry, so the caller can ask the user for
	            		// credentials again.
	            		if (httpResponseCode == 401) {
		            		mIsError = true;
		            		mErrorMessage = "Authentication failed";
		            		mShouldRetry = true;
	            		} else {
		            		mIsError = true;
		            		mErrorMessage = "On token request, HTTP response code " + httpResponseCode;
		            		mShouldRetry = false;
	            		}
	            		mDoneCallback.Done(false);
	            		return;
	            	}
					try {
						Writer writer = new StringWriter();
						IOUtils.copy(in, writer, "UTF-8");
						final String result = writer.toString();
						Log.d(LOG_TAG, "token request result received");
						
						String trimmedResult = result.trim();	
						try {
							JSONObject resultJSON = new JSONObject(trimmedResult);
							final String access_token = resultJSON.getString("access_token");
							final String refresh_token = resultJSON.getString("refresh_token");
							// If any of these four fields is missing, JSONException is thrown and
							// handled below as a parse failure.
							final int expires_in = resultJSON.getInt("expires_in");
							final String token_type = resultJSON.getString("token_type");
		            		Log.d(LOG_TAG, "get response: expires_in=" + expires_in + " token_type=" + token_type);
		            		// The token is cached before the resource call, so a later start() can
		            		// skip the credential step even if this resource call fails.
		            		storeToken(host.toString(), access_token, refresh_token, expires_in);
		            		final String resourceRequestUrl = mLicense.getLink_Resource();
		            		// An empty resource link ends the flow with Done(false) while mIsError
		            		// is set false and only the message explains why.
		            		if (resourceRequestUrl.length() != 0) {
		            			newResourceRequest(resourceRequestUrl, access_token);
		            		} else {
			            		Log.e(LOG_TAG, "no resource link in license");
			            		mIsError = false;
			            		mErrorMessage = "No resource link in license";
			            		mShouldRetry = false;
			            		mDoneCallback.Done(false);
		            		}
						} catch (JSONException je) {
		            		Log.e(LOG_TAG, "JSONException while parsing token request result: " + je);
		            		mIsError = true;
		            		mErrorMessage = "Exception while parsing token request " + trimmedResult;
		            		mShouldRetry = false;
		            		mDoneCallback.Done(false);
						}
					} catch (Exception x) {
						x.printStackTrace();
	            		mIsError = true;
	            		mErrorMessage = "Exception " + x;
	            		mShouldRetry = false;
	            		mDoneCallback.Done(false);
					} finally {
						try {
							// in cannot be null here, because the null case already returned in
							// the failure branch above.
							in.close();
						} catch (IOException y) {
							y.printStackTrace();
						}
					}
	            }
	        }
		);
	}
	

	
	/**
	 * GETs the resource link with a bearer token. A successful response stores user_key in
	 * mUserkey and calls Done(true).
	 */
	private void newResourceRequest(String resourceRequestUrl, String accessToken) 
	{
    	// The link is a URI template. The "{?device_id}" placeholder is removed and device_id is
    	// appended as a real query parameter, so ".../key{?device_id}" becomes
    	// ".../key?device_id=<id>".
    	String postUrl = resourceRequestUrl.replace("{?device_id}", "");
		
		Uri.Builder uriBuilder = Uri.parse(postUrl).buildUpon();

		// appendQueryParameter percent-encodes the device ID.
		uriBuilder.appendQueryParameter("device_id", mDeviceIDManager.getDeviceID());

		Uri urx = uriBuilder.build();

		String url = urx.toString();
		
		String bearer = "Bearer" + " " + accessToken;
		
		Log.d(LOG_TAG, "resource request URL: " + url);
		
		Builders.Any.B b0 = Ion.with(mContext).load("GET", url);

		b0.setLogging("Readium Ion", Log.VERBOSE);
		b0.setTimeout(6000);
		
		b0.setHeader("Authorization", bearer).asInputStream().withResponse().setCallback(new FutureCallback<Response<InputStream>>() {
            public void onCompleted(Exception ex, Response<InputStream> r) {
            	InputStream in = (r != null) ? r.getResult() : null;
            	final int httpResponseCode = (r != null) ? r.getHeaders().code() : 0;
            	if (ex != null || in == null || httpResponseCode < 200 || httpResponseCode >= 300) {
            		Log.e(LOG_TAG, "Error in resource HTTP request: httpResponseCode=" + httpResponseCode);
            		// A 401 here means the access token was rejected. The cached entry for
            		// mAuthenticationUrl is removed so the next start() does not reuse it. That
            		// URL is null if continueWithToken ran without start().
            		if (httpResponseCode == 401) {
	            		mIsError = true;
	            		mErrorMessage = "Authentication failed";
	            		mShouldRetry = true;
	            		if (mAuthenticationUrl != null) {
	            			mContext.getSharedPreferences(pref_string, 0).edit().remove(mAuthenticationUrl).commit();
	            		}
            		} else {
	            		mIsError = true;
	            		mErrorMessage = "Error in resource HTTP request: httpResponseCode=" + httpResponseCode;
	            		mShouldRetry = false;
            		}
            		if (in != null) {
            			try {
    						Writer writer = new StringWriter();
    						IOUtils.copy(in, writer, "UTF-8");
    						final String result = writer.toString();
    						Log.e(LOG_TAG, "result: " + result);
    						String trimmedResult = result.trim();	
    						// If the error body is JSON with an error_description, that text
    						// replaces the generic message. Otherwise the JSONException is
    						// ignored.
    						try {
    							JSONObject errJSON = new JSONObject(trimmedResult);
    							final String error = errJSON.getString("error_description");
    							Log.d(LOG_TAG, "error_description= " + error);
	    						mErrorMessage = "Error in resource HTTP request: " + error;
    						} catch (JSONException x) {
    							// no error description available; keep the generic message
    						}
						} catch (IOException x) {
		            		Log.e(LOG_TAG, "IOException while reading result from HTTP request: " + x);
						} finally {
							IOUtils.closeQuietly(in);
						}
            		}
            		mDoneCallback.Done(false);
            		return;
            	}
            	try {
					Writer writer = new StringWriter();
					IOUtils.copy(in, writer, "UTF-8");
					final String result = writer.toString();
					Log.d(LOG_TAG, "resource HTTP request result received");		
					String trimmedResult = result.trim();		
					try {
						JSONObject resultJSON = new JSONObject(trimmedResult);
						// user_key is required. If it is absent, the flow goes to the
						// JSONException branch and ends with Done(false).
						final String userKey = resultJSON.getString("user_key");
	            		Log.d(LOG_TAG, "resource get response: user_key received");
	            		mUserkey = userKey;
	            		if (mDoneCallback != null) {
		            		mIsError = false;
		            		mErrorMessage = "";
	            			mDoneCallback.Done(true);
	            		}
					} catch (JSONException je) {
	            		Log.e(LOG_TAG, "JSONException while parsing resource request result: " + je);
	            		mIsError = true;
	            		mErrorMessage = "Exception while parsing resource request result";
	            		mShouldRetry = false;
	            		mDoneCallback.Done(false);
					}
            	} catch (IOException x) {
					x.printStackTrace();
            		mIsError = true;
            		mErrorMessage = "Exception " + x;
            		mShouldRetry = false;
            		mDoneCallback.Done(false);
            	} catch (Exception x) {
					x.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (IOException y) {
						y.printStackTrace();
					}
				}
            }
        }
	);
	}
	
	
	/**
	 * Reads the authentication link. An empty link ends the flow at once with Done(false);
	 * otherwise the link is recorded for later steps.
	 */
	public void start()
	 {
		Log.d(LOG_TAG, "start()");
		String host = mLicense.getLink_Authentication();
	    
	    Log.d(LOG_TAG, "Authentication link: " + host);
	    
	    if (host.length() == 0) {
	    	Log.e(LOG_TAG, "no authentication link in license");
    		mIsError = false;
    		mErrorMessage = "No authentication link in license";
    		mShouldRetry = false;
    		mDoneCallback.Done(false);
    		return;
	    }
	    
	    mAuthenticationUrl = host;
	    
	    	// A valid cached token skips the credential step and goes straight to the resource
	    	// request.
	    	authtoken token = getToken(host);
	    	if (token != null) {
	    		Log.d(LOG_TAG, "Token got from preferences: expiration date = " + token.expiration_date.toString());
	    		String resourceRequestUrl = mLicense.getLink_Resource();
	    		if (resourceRequestUrl.length() == 0) {
	    			Log.e(LOG_TAG, "no resource link in license");
		    		mIsError = false;
		    		mErrorMessage = "No resource link in license";
		    		mShouldRetry = false;
		    		mDoneCallback.Done(false);
		    		return;
	    		} else {
	    			newResourceRequest(resourceRequestUrl, token.access_token);
	    		}
	    	} else {
	    		// If there is no handler and no cached token, no callback fires, and nothing more
	    		// happens until the caller calls a continue method.
	    		if (mCredentialHandler != null) {
	    			mCredentialHandler.decrypt(mLicense);
	    		}
	    	}
	}

	/**
	 * Uses the URL recorded by start(). If start() returned early or was never called, that URL is
	 * null or unset.
	 */
	public void continueWithCredentials(String username, String password) 
	{
        newTokenRequest(mAuthenticationUrl, username, password);
	}
	
	/**
	 * Skips the token endpoint and the cache. The supplied token is not stored, so a later start()
	 * will not find it.
	 */
	public void continueWithToken(String access_token) 
	{
		String resourceRequestUrl = mLicense.getLink_Resource();
		if (resourceRequestUrl.length() == 0) {
			Log.e(LOG_TAG, "no resource link in license");
    		mIsError = false;
    		mErrorMessage = "No resource link in license";
    		mShouldRetry = false;
    		mDoneCallback.Done(false);
    		return;
		} else {
			newResourceRequest(resourceRequestUrl, access_token);
		}
	}
	
	/**
	 * Returns null until a resource request has succeeded.
	 */
	public String getUserKey() 
	{
        return mUserkey;
    }

}
