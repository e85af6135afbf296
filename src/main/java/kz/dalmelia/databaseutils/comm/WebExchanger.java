/*
 * Sends one request as a URL-encoded form POST and returns the reply body as text, serving as the
 * transport beneath ComExchanger. postQuery builds the address from the UrlDef, encodes the
 * parameters, writes them, reads the whole reply into memory and wraps it in a WebResponse. An
 * IOException becomes a response carrying the exception text. isConnected asks the system
 * connectivity service through the activity kept at construction.
 */
package kz.dalmelia.databaseutils.comm;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import kz.dalmelia.databaseutils.db.Database;

/**
 * Posts each query as an HTML form over HTTP.
 */
public class WebExchanger extends ComExchanger {
	/**
	 * Kept for isConnected, which needs a Context to reach the connectivity service.
	 */
	private final Activity activity;

	public WebExchanger(Activity activity, String globalUrl, UrlDef webService, String auth_key, Database db, boolean sync_exchange) {
		super(activity, globalUrl, webService, auth_key, db, sync_exchange);
		this.activity = activity;
	}

	/**
	 * A simple UrlDef gives http://url/method, another protocol://url:port system/method. Any
	 * failure gives a response that is not OK and carries the error text.
	 */
	@Override
	protected WebResponse postQuery(UrlDef url, String method, Map<String, Object> params) {
		// A method given as "sync" becomes "/sync", so it joins the host or system path with one
		// slash; a method already starting with "/" is kept as is.
		if (!method.startsWith("/"))
			method = "/" + method;
		String address = url.isSimple() ? "http://" + url.getUrl() + method
				: url.getProtocol() + "://" + url.getUrl() + ":" + url.getPort() + url.getSystem() + method;
		try {
			StringBuilder form = new StringBuilder();
			// Builds key=value pairs joined by '&', each side encoded as UTF-8 in the map's
			// iteration order; a null value becomes the text "null" through String.valueOf.
			// Example: table=EMP and pack=1 give table=EMP&pack=1.
			for (Map.Entry<String, Object> param : params.entrySet()) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream os = connection.getOutputStream()) {
				os.write(form.toString().getBytes("UTF-8"));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Reads the reply in 4 KB chunks until read returns no bytes; disconnect sits in
			// finally, so the connection is dropped even when reading throws.
			try (InputStream is = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) > 0)
					body.write(buffer, 0, n);
			} finally {
				connection.disconnect();
			}
			return new WebResponse(body.toString("UTF-8"));
		} catch (IOException e) {
			// Connect and read timeouts and HTTP error statuses surface from HttpURLConnection as
			// IOException, so callers get the message text instead of an exception.
			return new WebResponse(e.toString());
		}
	}

	@Override
	public boolean isConnected() {
		NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
