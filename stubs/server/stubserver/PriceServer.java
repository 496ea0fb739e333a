package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's data server, on loopback. It answers the app's price requests from a
 * quotes file (US dollars per troy ounce, per pound, or an index value), converted to the
 * requested unit and currency and stamped with the current New York time; serves the remote
 * config file, read anew on each request; and records each feedback request.
 *
 * Run: java stubs/server/stubserver/PriceServer.java [port] [quotes file] [config file]
 */
public final class PriceServer {

	static final double GRAMS_PER_OUNCE = 31.1034768;
	static final double OUNCES_PER_KILO = 1000 / GRAMS_PER_OUNCE;
	static final double POUNDS_PER_KILO = 2.20462262;
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm:ss");

	private final HttpServer server;
	/** symbol → kind (ounce, pound or index). */
	private final Map<String, String> kinds = new HashMap<>();
	/** symbol → bid, ask, change in US dollars. */
	private final Map<String, double[]> quotes = new HashMap<>();
	/** currency → units of it per US dollar. */
	private final Map<String, Double> rates = new HashMap<>();
	private final Path config;
	/** One line per feedback request received: message, email and topic. */
	public final List<String> feedback = new CopyOnWriteArrayList<>();

	private PriceServer(int port, Path quotesFile, Path config) throws IOException {
		this.config = config;
		for (String line : Files.readAllLines(quotesFile)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty() || f[0].startsWith("#")) {
				continue;
			}
			if (f[1].equals("rate")) {
				rates.put(f[0], Double.parseDouble(f[2]));
			} else {
				kinds.put(f[0], f[1]);
				quotes.put(f[0], new double[] {Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])});
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static PriceServer start(int port, Path quotesFile, Path config) throws IOException {
		return new PriceServer(port, quotesFile, config);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = null;
		String type = "application/json";
		if (path.equals("/getPM")) {
			body = metal("PreciousMetals", "PM", "ounce", query);
		} else if (path.equals("/getBM")) {
			body = metal("BaseMetals", "BM", "pound", query);
		} else if (path.equals("/getValue")) {
			body = index(query.get("symbol"));
		} else if (path.equals("/config.cfg") && Files.exists(config)) {
			body = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
			type = "text/plain; charset=utf-8";
		} else if (path.equals("/feedback")) {
			String entry = "message=" + query.get("message") + " email=" + query.get("email") + " topic=" + query.get("topic");
			feedback.add(entry);
			System.out.println("PriceServer feedback: " + entry);
			body = "OK";
			type = "text/plain";
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * A precious (per ounce) or base (per pound) metal in the requested unit; precious metals also
	 * in the requested currency. Null, so 404, for an unknown symbol, unit or currency.
	 */
	private String metal(String outer, String inner, String kind, Map<String, String> query) {
		String symbol = query.get("symbol");
		String unit = query.get("unit");
		String currency = kind.equals("ounce") ? query.get("currency") : "USD";
		Double rate = rates.get(currency);
		if (!kind.equals(kinds.get(symbol)) || rate == null) {
			return null;
		}
		double perUnit;
		if (kind.equals("ounce")) {
			perUnit = "ounce".equals(unit) ? 1 : "gram".equals(unit) ? 1 / GRAMS_PER_OUNCE : "kilo".equals(unit) ? OUNCES_PER_KILO : 0;
		} else {
			perUnit = "pound".equals(unit) ? 1 : "kilo".equals(unit) ? POUNDS_PER_KILO : "tonne".equals(unit) ? POUNDS_PER_KILO * 1000 : 0;
		}
		if (perUnit == 0) {
			return null;
		}
		double[] q = quotes.get(symbol);
		double factor = perUnit * rate;
		double bid = q[0] * factor, ask = q[1] * factor, change = q[2] * factor;
		String percent = number(percent(q));
		return "{\"" + outer + "\":{\"" + inner + "\":{"
				+ "\"Symbol\":\"" + symbol + "\",\"Unit\":\"" + unit + "\",\"Currency\":\"" + currency + "\","
				+ "\"Bid\":" + number(bid) + ",\"Ask\":" + number(ask) + ",\"Mid\":" + number((bid + ask) / 2) + ","
				+ "\"High\":" + number(ask) + ",\"Low\":" + number(bid) + ","
				+ "\"Change\":\"" + number(change) + "\",\"ChangePercentage\":\"" + percent + "\","
				+ "\"ChangeTrade\":" + number(change) + ",\"ChangePercentTrade\":" + percent + ","
				+ "\"ChangeUSD\":" + number(q[2]) + ",\"ChangePercentUSD\":" + percent + ","
				+ "\"Timestamp\":\"" + stamp() + "\"}}}";
	}

	private String index(String symbol) {
		if (!"index".equals(kinds.get(symbol))) {
			return null;
		}
		double[] q = quotes.get(symbol);
		return "{\"Values\":{\"Value\":{\"Price\":\"" + number(q[0]) + "\",\"Change\":\"" + number(q[2])
				+ "\",\"PChange\":\"" + number(percent(q)) + "\",\"Timestamp\":\"" + stamp() + "\"}}}";
	}

	/** The change as a percentage of the previous price (bid less change). */
	private static double percent(double[] q) {
		return q[2] / (q[0] - q[2]) * 100;
	}

	/** Two decimals, with no minus sign on a value that rounds to zero. */
	static String number(double value) {
		String text = String.format(Locale.US, "%.2f", value);
		return text.equals("-0.00") ? "0.00" : text;
	}

	static String stamp() {
		return ZonedDateTime.now(ZoneId.of("America/New_York")).format(STAMP);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path quotes = Paths.get(args.length > 1 ? args[1] : "stubs/server/quotes.txt");
		Path config = Paths.get(args.length > 2 ? args[2] : "stubs/server/config.cfg");
		System.out.println("PriceServer listening on " + start(port, quotes, config).url());
	}
}
