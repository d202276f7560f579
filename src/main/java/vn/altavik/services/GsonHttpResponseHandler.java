/*
 * Lets async-http callbacks receive a typed object: a successful response body is parsed by Gson
 * into the class given to the constructor.
 */
package vn.altavik.services;

import com.google.gson.Gson;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

public abstract class GsonHttpResponseHandler<T> extends BaseJsonHttpResponseHandler<T> {

	private final Class<T> type;

	public GsonHttpResponseHandler(Class<T> type) {
		this.type = type;
	}

	@Override
	protected T parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
		// On failure no parsing is attempted, and the failure callback gets null as the parsed
		// object.
		return isFailure ? null : new Gson().fromJson(rawJsonData, type);
	}
}
