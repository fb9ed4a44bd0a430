/*
 * A Volley request whose result is the raw response body, handed unchanged to the listener. The
 * constructor stores the optional POST parameters and content type, and Volley reads them back
 * through getParams and getBodyContentType when it builds the body. Caching is turned off, so
 * every request goes to the network.
 */
package jp.quadavex.cmn.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * レスポンス本体をそのままバイト列で返すリクエスト。
 */
public class InputStreamVolleyRequest extends Request<byte[]> {

	private final Response.Listener<byte[]> listener;
	private final Map<String, String> params;
	private final String contentType;

	/**
	 * @param params POSTパラメータ(null:なし)
	 * @param contentType リクエストのContent-Type(null:既定)
	 */
	public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
			Response.ErrorListener errorListener, Map<String, String> params, String contentType) {
		super(method, url, errorListener);
		this.listener = listener;
		this.params = params;
		this.contentType = contentType;
		// Turned off so a repeated URL is always fetched again rather than served from Volley's
		// cache.
		setShouldCache(false);
	}

	@Override
	protected Map<String, String> getParams() {
		// Volley builds the request body from this map; null means no parameters.
		return params;
	}

	@Override
	public String getBodyContentType() {
		// With null, Volley's own default content type is used.
		return contentType != null ? contentType : super.getBodyContentType();
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// The bytes are passed on unparsed; cache headers are still derived, as Response.success
		// expects an entry.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		listener.onResponse(response);
	}
}
