/*
 * Carries out Volley requests through an OkHttp client. For each call it derives a client with the
 * request's timeout and copies the URL and headers. It builds a body from Volley's bytes and picks
 * the OkHttp method. It then turns OkHttp's status, headers and body stream back into Volley's
 * HttpResponse. The given client is only a template, and each call uses its own derived copy.
 */
package jp.quadavex.cmn.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * VolleyのHTTP通信をOkHttpで行うスタック。
 */
public class OkHttpStack extends BaseHttpStack {

	private final OkHttpClient client;

	public OkHttpStack(OkHttpClient client) {
		this.client = client;
	}

	@Override
	public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		int timeout = request.getTimeoutMs();
		// newBuilder keeps the template's connection pool and settings; only the three timeouts
		// are replaced by Volley's per-request value.
		OkHttpClient c = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();

		okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
		// addHeader rather than header, so a name given in both maps is sent twice, the request's
		// value first.
		for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
			builder.addHeader(e.getKey(), e.getValue());
		}
		for (Map.Entry<String, String> e : additionalHeaders.entrySet()) {
			builder.addHeader(e.getKey(), e.getValue());
		}
		byte[] body = request.getBody();
		// The media type comes from the request's body content type; a null body means no request
		// body at all.
		RequestBody requestBody = body == null ? null
				: RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
		switch (request.getMethod()) {
		case Request.Method.POST:
			// OkHttp refuses POST and PUT without a body, so a null body is replaced by an empty
			// one.
			builder.post(requestBody != null ? requestBody : RequestBody.create(null, new byte[0]));
			break;
		case Request.Method.PUT:
			builder.put(requestBody != null ? requestBody : RequestBody.create(null, new byte[0]));
			break;
		case Request.Method.DELETE:
			// DELETE accepts a null body here.
			builder.delete(requestBody);
			break;
		case Request.Method.HEAD:
			builder.head();
			break;
		// GET and every method code not listed above take this branch.
		default:
			builder.get();
		}

		Response response = c.newCall(builder.build()).execute();
		List<Header> headers = new ArrayList<Header>();
		// Headers are copied by index, so repeated names keep all their values and their order.
		for (int i = 0; i < response.headers().size(); i++) {
			headers.add(new Header(response.headers().name(i), response.headers().value(i)));
		}
		ResponseBody responseBody = response.body();
		if (responseBody == null) {
			return new HttpResponse(response.code(), headers);
		}
		// contentLength is -1 when unknown. The response is left open because Volley reads the
		// stream after this returns.
		return new HttpResponse(response.code(), headers, (int) responseBody.contentLength(), responseBody.byteStream());
	}
}
