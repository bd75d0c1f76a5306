/*
 * Stand-in for the game's score server, not the real one: it keeps the submitted scores in memory
 * and answers the global scorecard from them. It listens on 127.0.0.1 and the game reaches it as
 * its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 * Start: java stubs/ScoreServer.java PORT
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

	/** One submission: game, name, e-mail and score. */
	static final class Entry {
		final String game, name, email;
		final int score;

		Entry(String game, String name, String email, int score) {
			this.game = game;
			this.name = name;
			this.email = email;
			this.score = score;
		}
	}

	final List<Entry> entries = new ArrayList<Entry>();
	private final HttpServer server;

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/backend/scoresubmission.asp", exchange -> {
			Map<String, String> query = query(exchange);
			Entry entry = new Entry(query.get("game"), query.get("name"), query.get("email"),
					Integer.parseInt(query.get("score")));
			synchronized (entries) {
				entries.add(entry);
			}
			answer(exchange, "OK");
		});
		server.createContext("/backend/globalhighscore1.asp", exchange -> {
			String game = query(exchange).get("game");
			List<Entry> best = new ArrayList<Entry>();
			synchronized (entries) {
				for (Entry entry : entries) {
					if (entry.game.equals(game)) {
						best.add(entry);
					}
				}
			}
			best.sort((a, b) -> b.score - a.score);
			// entries separated by "~~", then '{' and the number of entries
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < best.size(); i++) {
				text.append(i + 1).append(". ").append(best.get(i).name).append(' ').append(best.get(i).score).append("~~");
			}
			answer(exchange, text.append('{').append(best.size()).toString());
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("score server stand-in on 127.0.0.1:" + new ScoreServer(Integer.parseInt(args[0])).port());
	}
}
