package com.mellator.common.server;

import android.content.Context;

import com.mellator.common.ResultCodes;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;
import com.google.code.microlog4android.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jdeferred.Promise;
import org.jdeferred.android.DeferredAsyncTask;

/**
 * A class for dealing with server communication.
 */
public class ServerClient {

	/** Tag for logging. */
	private static final String TAG = "ServerClient";
	
	private static final String ENCRYPTED_JSON_PARAM = "json";
	private static final String ENCRYPTED_DATA_PARAM = "data";
	
	/** The logger. */ 
	private Logger logger;
	
	/**
	 * ServerClient constructor.
	 * 
	 * @param logger
	 * 		the logger
	 */
	public ServerClient(Logger logger) {		
		this.logger = logger;
	}
	
	/**
	 * Send a HTTP POST message.
	 * 
	 * @param url
	 * 		the url/page
	 * @param params 
	 * 		the parameters
	 * @return the http response
	 * @throws GwsServerException gws server exception
	 */
	String post(String url, List<NameValuePair> params) throws GwsServerException {
			
		HttpPost httpPost = new HttpPost(url);

		try {		
			// UTF-8, as postSecure formats its data before encrypting.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UnsupportedEncodingException. Should never happen.");
		}
		
		BasicHttpResponse response = httpExecutor(httpPost, null);

		String jsonResult = null;
		
		int statusCode = getStatusCode(response);

		if(statusCode == 200) {
			//an ok http status

			jsonResult = handleResponse(response);
		}
		else {
			// A 500 is a GWS error and any other non-200 status an unknown HTTP error. Connection
			// failures were already mapped to network or stream errors in httpExecutor.
			if(statusCode == 500) {
				throw new GwsServerException(ResultCodes.REASON_GWS_ERROR);
			}
			
			throw new GwsServerException(ResultCodes.REASON_UNKNOWN_HTTP_ERROR);
		}
		
		return jsonResult;
	}
		
	String postSecure(String url, List<NameValuePair> params, Context context) throws GwsServerException {		
		String postData = URLEncodedUtils.format(params, "UTF-8");
		String password = PrefsUtil.getApiPassword(context);
		String jsonResult;
		
		// Only an empty stored password sends the parameters in plain form. A null password takes
		// the encrypting branch.
		if(password != null && password.length() == 0) {
			//no password, to send data without encrypting
			jsonResult = post(url, params);
		}
		else {
			//we have a password, therefor we will encrypt the post data
			int receiverKey = Integer.parseInt(PrefsUtil.getReceiverKey(context));
			String encryptedData = Util.encryptText(password, postData, receiverKey);		
			List<NameValuePair> encryptedParam = new ArrayList<NameValuePair>();
			// The whole URL-encoded form becomes one encrypted "data" parameter.
			encryptedParam.add(new BasicNameValuePair(ENCRYPTED_DATA_PARAM, encryptedData));
			
			jsonResult = post(url, encryptedParam);
		}
			
		return jsonResult;
	}
	
	/**
	 * Post with encrypted parameters
	 * @param url url
	 * @param params parameters
	 * @param context context
	 * @return a promise of the http response
	 */
	Promise<String, Throwable, Void> postSecureAsync(final String url, 
			final List<NameValuePair> params, final Context context) {
		
		// postSecure runs off the calling thread. A GwsServerException thrown inside rejects the
		// returned promise instead of reaching the caller.
		DeferredAsyncTask<Void, Void, String> dat = new DeferredAsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackgroundSafe(Void... _params) throws Exception {
				return postSecure(url, params, context);
			}
		};
				
		// The cast picks the varargs call with no arguments rather than an array holding a single
		// null.
		dat.execute((Void[])null);
		return dat.promise();		
	}
	
	Promise<String, Throwable, Void> postAsync(final String url, final List<NameValuePair> params) {
		DeferredAsyncTask<Void, Void, String> dat = new DeferredAsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackgroundSafe(Void... _params) throws Exception {
				return post(url, params);
			}
		};
				
		dat.execute((Void[])null);
		return dat.promise();	
	}
	
	/**
	 * Handle a basic http response and return the result as a json string.
	 * 
	 * @param response
	 * 		the basic http post response
	 * @return the json response
	 * @throws GwsServerException gws server exception
	 */
	private String handleResponse(BasicHttpResponse response) throws GwsServerException {
		
		String jsonResponse;
		HttpEntity entity = response.getEntity();
		InputStream is = null;
		
		try {
			
			is = entity.getContent();
			
			//deal with gzip
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// The stream is unzipped only when the server declares gzip. Otherwise the body is
			// read as is.
			if(contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
			
			jsonResponse = convertStreamToString(is);
			
		} 
		catch (IllegalStateException e) {
			// Read failures are stream errors, the same code as network IOExceptions in httpExecutor.
			logger.debug(TAG + " - EXCEPTION - handleResponse - IllegalStateException - " + e.getMessage());
			e.printStackTrace();
			throw new GwsServerException(ResultCodes.REASON_STREAM_ERROR);
		} 
		catch (IOException e) {
			logger.debug(TAG + " - EXCEPTION - handleResponse - IOException - " + e.getMessage());
			e.printStackTrace();
			throw new GwsServerException(ResultCodes.REASON_STREAM_ERROR);
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				logger.debug(TAG + " - EXCEPTION - handleResponse - IOException - " + e.getMessage());
				e.printStackTrace();
				// A close failure throws from finally and replaces any result already read.
				throw new GwsServerException(ResultCodes.REASON_STREAM_ERROR);
			}
		}
		return jsonResponse;
	}
	
	/**
	 * Execute a http post or get.
	 * @param httpMethod
	 * 		the http method
	 * @param httpPostParameter
	 * 		a string with http post parameters (not used)
	 * @return the basic http response.
	 * @throws GwsServerException gws server exception
	 */
	private BasicHttpResponse httpExecutor(HttpRequestBase httpMethod, String httpPostParameter)
			throws  GwsServerException {		
		
		//all http parameters 
		HttpParams httpParameters = new BasicHttpParams();
				
		//set the time to wait to connect
		int timeoutConnection = 20000;
		// Both limits are 20000 ms, that is 20 seconds to connect and 20 seconds of silence while
		// reading.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				
		//set the time to wait for data
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				
		//the client for post and get to a server
		HttpClient client = new DefaultHttpClient(httpParameters);
		try {			
			
			return (BasicHttpResponse) client.execute(httpMethod);
			
		} 
		catch (ClientProtocolException e) {
			logger.debug(TAG + " - EXCEPTION - httpExecutor - ClientProtocolException - " + e.getMessage());
			e.printStackTrace();
			// Protocol errors map to network errors and I/O errors to stream errors, which callers
			// can tell apart.
			throw new GwsServerException(ResultCodes.REASON_NETWORK_ERROR);
		} 
		catch (IOException e) {
			logger.debug(TAG +" - EXCEPTION - httpExecutor - IOException - " + e.getMessage());						
			e.printStackTrace();
			throw new GwsServerException(ResultCodes.REASON_STREAM_ERROR);
		}
	}
	
	private static String convertStreamToString(InputStream is) throws IOException {
	    // This uses the platform default charset.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // Line endings become "\n" and a trailing "\n" is always added. For example,
	            // "a\r\nb" reads as "a\nb\n". A read error is thrown to the caller.
	            sb.append(line + "\n");
	        }
	    } finally {
	        try {
	            reader.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Convert a http basic response to a integer value corresponding to the http status code.
	 * 
	 * @param response the response
	 * @return the http status code
	 */
	private int getStatusCode(BasicHttpResponse response) {
		return response.getStatusLine().getStatusCode();		
	}
}
