package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the questions server, which can't be had here: it serves a data file's questions,
 * finds its users by QR code and records the answers sent with a known code; else 404.
 */
public class QuestionServer {

	/** The answers recorded so far: QR code to (question id to answer id). */
	public final Map<String, Map<Long, Long>> answers = new HashMap<String, Map<Long, Long>>();
	private final JsonObject data;
	private final HttpServer server;

	public QuestionServer(String dataFile) throws IOException {
		data = JsonParser.parseReader(new FileReader(dataFile)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
				JsonElement reply = null;
				if(route.equals("GET /questions")){
					reply = data.get("questions");
				}else if(route.equals("GET /users")){
					reply = find(data, "users", "qrcode", parse(query).get("qrcode"));
				}else if(route.equals("POST /answers")){
					reply = answer(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
				}
				byte[] body = String.valueOf(reply).getBytes("UTF-8");
				exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized JsonElement answer(Map<String, String> params) {
		String qrCode = params.get("qrcode");
		JsonObject user = find(data, "users", "qrcode", qrCode);
		JsonObject question = find(data, "questions", "id", params.get("question_id"));
		JsonObject answer = question == null ? null : find(question, "answers", "id", params.get("answer_id"));
		if(user == null || answer == null){
			return null;
		}
		if(!answers.containsKey(qrCode)){
			answers.put(qrCode, new TreeMap<Long, Long>());
		}
		answers.get(qrCode).put(question.get("id").getAsLong(), answer.get("id").getAsLong());
		JsonObject reply = new JsonObject();
		reply.addProperty("content", user.get("name").getAsString() + " answered \"" + answer.get("content").getAsString() + "\"");
		return reply;
	}

	private static JsonObject find(JsonObject parent, String list, String key, String value) {
		for(JsonElement item : parent.getAsJsonArray(list)){
			if(item.getAsJsonObject().get(key).getAsString().equals(value)){
				return item.getAsJsonObject();
			}
		}
		return null;
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for(String pair : String.valueOf(form).split("&")){
			String[] keyValue = pair.split("=", 2);
			params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		return params;
	}
}
