/*
 * Wraps the three server calls. Each call sends the QR code as the qrcode parameter and delivers
 * the reply asynchronously to the handler it is given.
 */
package vn.altavik.services;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpService {

	/**
	 * A single client is shared by every call in the app.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	private static String url(String path) {
		return System.getProperty("server.url", "http://localhost:8080/") + path;
	}

	public static void getListQuestions(String qrCode, AsyncHttpResponseHandler handler) {
		client.get(url("questions"), new RequestParams("qrcode", qrCode), handler);
	}

	public static void answerQuestion(String qrCode, long questionId, long answerId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams("qrcode", qrCode);
		params.put("question_id", questionId);
		params.put("answer_id", answerId);
		// Sent as a form-encoded POST body, while the two GET calls put qrcode in the query
		// string.
		client.post(url("answers"), params, handler);
	}

	public static void checkQrCode(String code, AsyncHttpResponseHandler handler) {
		client.get(url("users"), new RequestParams("qrcode", code), handler);
	}
}
