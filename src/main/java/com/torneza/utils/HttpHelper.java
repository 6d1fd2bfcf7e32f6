package com.torneza.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.torneza.R;
import com.torneza.model.Account;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Helper for server requests. Takes care of authentication, http headers and compression.
 * Supports querying a response cache before the request.
 */
public final class HttpHelper {

	/**
	 * Built lazily by initUserAgent and then reused for every later request.
	 */
	private static String	userAgent = null;

	/**
	 * Fetches a JSON request, reading from and writing to the response cache.
	 * 
	 * @param request Request
	 * @param maxReadCacheAge Lifetime of cached responses in millis, 0 to bypass the cache
	 * @return response, either from cache or from server
	 * @throws InterruptedException Interrupted while waiting
	 */
	public static ApiResponse fetch(ApiRequest request, long maxReadCacheAge, Context context) throws InterruptedException {
		return fetchCached(request, maxReadCacheAge, true, context);
	}
	
	/**
	 * Fetches a JSON request from the server. Tries to check a cache first.
	 * 
	 * @param request
	 * @param maxReadCacheAge Lifetime of cached responses in millis, 0 to bypass the cache
	 * @param useCache If true, a cached response is returned if available. If false, the cache is not read.
	 * @return response, either from cache or from server
	 * @throws InterruptedException
	 */
	public static ApiResponse fetchCached(ApiRequest request, long maxReadCacheAge, boolean useCache, Context context) throws InterruptedException {
		ApiResponse json = null;
		// One key for reading and writing: the URL before the standard parameters are added.
		String cacheKey = request.buildUrl();

		// read cache
		if (request.method == HttpMethod.GET && useCache) {
			// An age of zero or less skips the cache read, so the request always goes to the
			// server.
			if (maxReadCacheAge > 0) {
				ResponseCache.init();
				String data = ResponseCache.get(cacheKey);
				// A hit is returned with status 200 and an empty reason phrase, and no network
				// request is made.
				if (data != null) {
					// wait a little before returning the cached response
					Thread.sleep(200);
					return new ApiResponse(200, "", data);
				}
			}
		}

		// Goes through fetchWithAccount, so the request gets the standard parameters and the
		// active account's signature.
		json = fetchWithAccount(request, context);
		// Only responses below 300 that have a body are parsed; all others are returned without a
		// JSON object.
		if (json.getStatusCode() < 300 && json.getBody() != null) {
			boolean isJSON = false;
			try {
				json.setJson(new JSONObject(json.getBody()));
				isJSON = true;
			} catch (Exception e) {
				// ignore, not a JSON response
			}

			// cache
			if (isJSON && maxReadCacheAge > 0) {
				ResponseCache.init();
				ResponseCache.put(cacheKey, json.getBody(), maxReadCacheAge);
			}
		}

		return json;
	}

	/**
	 * Performs a request without the standard parameters and without authorization.
	 * 
	 * @param request Request
	 * @return Payload
	 */
	public static ApiResponse fetchRaw(ApiRequest request, Context context) {
		// Anonymous mode adds no lang, screen, dpi or vcode parameters and no signature.
		return performRequest(request, context, true, null);
	}

	/**
	 * Performs a request for the specified account
	 * 
	 * @param request Request
	 * @param account Account
	 * @return Payload
	 */
	public static ApiResponse fetchForAccount(ApiRequest request, Context context, Account account) {
		// The missing account is rethrown unchecked, so callers receive an Exception that is not
		// declared.
		if (account == null) {
			Log.e("TorneZa", "No account");
			throw HttpHelper.<RuntimeException>sneakyThrow(new Exception("No account"));
		}

		return performRequest(request, context, false, account);
	}

	private static ApiResponse performRequest(ApiRequest request, Context context, boolean isAnonymous, Account account) {
		// connect to the server; the client's connections are shut down when the call ends
		HttpClient client = new DefaultHttpClient();
		try {
			// When offline, this fails before any parameter is added, and the error reaches the
			// caller unchecked.
			if (!AppUtils.isNetworkConnected(context)) {
				throw new Exception("No internet connection");
			}
			
			// user agent
			initUserAgent(context);

			if (!isAnonymous) {
				// essential parameters
				Locale loc = Locale.getDefault();
				// e.g. "en-US". The country part can be empty, which gives "en-".
				String lang = loc.getLanguage() + '-' + loc.getCountry();
				request.addParam("lang", lang);
				request.addParam("screen_size", context.getString(R.string.screen_size));
				request.addParam("dpi", context.getString(R.string.dpi));
				request.addParam("vcode", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));

				// authorization
	            if (account != null) {
	    			request.addParam("aid", account.getId());
	    			// Signing runs last, so every parameter added above is present when sign is
	    			// called.
	    			request.sign(account.getSecret());
	            }
			}

			HttpUriRequest httpRequest = null;

			// connection settings
			HttpParams params = client.getParams();
			// Stale checking is off. Both the connect and read timeouts are 15 seconds.
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpConnectionParams.setSoTimeout(params, 15 * 1000);
			HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);

			// request
			switch (request.method) {

				case GET:

					// append parameters to url
					String url = request.buildUrl();
					// GET carries the parameters in the query string built by buildUrl.
					httpRequest = new HttpGet(url);
					break;

				case POST:

					// include parameters in the request
					httpRequest = new HttpPost(request.url);
					((HttpPost) httpRequest).setEntity(request.getBody());
					break;

				default:
					throw new IllegalArgumentException("Method not supported");
			}

			// encoding etc.
			httpRequest.setHeader("User-Agent", userAgent);
			
			// accept gzip
			httpRequest.setHeader("Accept-Encoding", "gzip");

			// execute
			request.buildUrl();
			HttpResponse response = client.execute(httpRequest);
			StatusLine status = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			
			// gzip
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// The entity is unwrapped only when the server actually gzipped it.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				entity = new GzipDecompressingEntity(entity);
			}
			
			// read as utf-8
			String responseString = EntityUtils.toString(entity, "utf-8");
			return new ApiResponse(status.getStatusCode(), status.getReasonPhrase(), responseString);
		} catch (Throwable e) {
			// Any failure, checked or not, leaves as an undeclared throwable rather than as an
			// error response.
			throw HttpHelper.<RuntimeException>sneakyThrow(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Sends a HEAD request with the user agent and no parameters or signature. The result has only
	 * the status code and reason, with no body.
	 */
	public static ApiResponse headRequest(String url, Context context) {
		// connect to the server; the client's connections are shut down when the call ends
		HttpClient client = new DefaultHttpClient();
		try {
			if (!AppUtils.isNetworkConnected(context)) {
				throw new Exception("No internet connection");
			}
			
			// user agent
			initUserAgent(context);

			// connection settings
			HttpParams params = client.getParams();
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpConnectionParams.setSoTimeout(params, 15 * 1000);
			HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);

			// request
			HttpUriRequest httpRequest = new HttpHead(url);

			// encoding etc.
			httpRequest.setHeader("User-Agent", userAgent);
			
			// accept gzip
			httpRequest.setHeader("Accept-Encoding", "gzip");

			// execute
			HttpResponse response = client.execute(httpRequest);
			StatusLine status = response.getStatusLine();
			return new ApiResponse(status.getStatusCode(), status.getReasonPhrase());
		} catch (Throwable e) {
			throw HttpHelper.<RuntimeException>sneakyThrow(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Builds the user agent once.
	 * 
	 * @param context
	 * @throws PackageManager.NameNotFoundException
	 */
	private static void initUserAgent(Context context) throws PackageManager.NameNotFoundException {

		// Built once from the package name and version code, e.g. "com.example/42 (Linux;
		// Android)".
		if (userAgent == null) {

			// user agent
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			userAgent = String.format("%s/%d (Linux; Android)", packageInfo.packageName, packageInfo.versionCode);
		}
	}

	/**
	 * Downloads the content of the URL, with up to two attempts.
	 * 
	 * @param url The URL
	 * @return the bytes or null
	 */
	public static byte[] downloadBytes(String url) {

		byte[] result = null;
		try {
			// create out URL
			URL theURL = new URL(url);

			// Makes two attempts, each on a new connection. A missing resource stops at once; other
			// errors wait 100 ms and retry.
			for (int i = 2; i > 0; i--) {
				InputStream in = null;
				try {
					URLConnection connection = theURL.openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					in = connection.getInputStream();
					byte[] buffer = new byte[512];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					do {
						int read = in.read(buffer);
						if (read == -1) {
							break;
						}

						baos.write(buffer, 0, read);
					} while (true);

					// The bytes are kept only once the stream reaches its end; a failed read
					// leaves result null.
					in.close();
					result = baos.toByteArray();
					break;

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					break;
				} catch (Exception e) {
					e.printStackTrace();
					Thread.sleep(100);
				} finally {
					// a failed read closes the stream too
					if (in != null) {
						in.close();
					}
				}
			}

		} catch (Exception e) {
			// A malformed URL is logged and returns null.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Performs a request with the standard parameters, signed with the active user's account.
	 */
	public static ApiResponse fetchWithAccount(ApiRequest request, Context context) {
		// A null account from load gives a request that has the standard parameters but no aid and
		// no signature.
		return performRequest(request, context, false, Account.load(context));
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable is thrown unchanged. The return type only
		// lets callers write "throw".
		throw (T) thrown;
	}
}
