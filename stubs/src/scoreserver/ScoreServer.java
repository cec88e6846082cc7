// Stand-in for the game's high-score server, which is not to be had: a small HTTP server on the
// JDK's own com.sun.net.httpserver that takes the POST that ScoreMidlet.postToServer writes, keeps
// the best score of each player in memory by game mode and answers with the top list.
// Start: java -cp target/classes scoreserver.ScoreServer <port>
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	static final String SEPARATOR = "#$#";

	/** mode, then player id, then {name, best score} */
	final Map<String, Map<String, Object[]>> modes = new HashMap<>();
	int nextId = 1;

	public static HttpServer start(int port) throws IOException {
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", scores::handle);
		server.start();
		System.out.println("score server on port " + port);
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		in.readUTF(); // predata
		in.readInt(); // flag
		String data = decode(in.readUTF(), protocolKey());
		in.readUTF(); // check
		System.out.println("score server got " + data);
		byte[] answer = (answer(data.split(";", -1)) + "###").getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/**
	 * Fields: name;mode;score;launches;seconds;limit (a new player, who gets an id),
	 * name;id;mode;score;launches;seconds;limit (a registered player), or
	 * id;mode;score;launches;seconds;limit (an id on its own).
	 */
	synchronized String answer(String[] fields) {
		int at = fields.length - 6;
		String name = fields[0], id = at == 1 ? fields[1] : fields[0], newId = null;
		String mode = fields[at + 1];
		int score = Integer.parseInt(fields[at + 2]), limit = Integer.parseInt(fields[at + 5]);
		Map<String, Object[]> players = modes.computeIfAbsent(mode, m -> new HashMap<>());
		if (at == 0 && !knownId(id)) {
			newId = "BC3" + (nextId++);
			id = newId;
		}
		Object[] entry = players.get(id);
		if (entry == null) players.put(id, entry = new Object[] {name, score});
		if (at == 1) entry[0] = name;
		if (score > (Integer) entry[1]) entry[1] = score;

		List<Object[]> list = new ArrayList<>(players.values());
		list.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
		int rank = list.indexOf(entry) + 1, count = Math.min(limit, list.size());
		StringBuilder top = new StringBuilder(rank + ";" + count);
		for (int i = 0; i < count; i++) top.append(";").append(list.get(i)[0]).append(";").append(list.get(i)[1]);
		String reply = "OK" + SEPARATOR + top + SEPARATOR + (rank <= limit ? 1 : 0);
		return newId == null ? reply : reply + SEPARATOR + newId;
	}

	boolean knownId(String id) {
		for (Map<String, Object[]> players : modes.values()) if (players.containsKey(id)) return true;
		return false;
	}

	/** The key that postToServer builds: the first digit of i*43 for i from 0 to 9. */
	static String protocolKey() {
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 10; i++) key.append(String.valueOf(i * 43).charAt(0));
		return key.toString();
	}

	/**
	 * Decodes ScoreMidlet's scheme: a marker character for the offset, then for each byte a letter,
	 * preceded by a range digit 0-4 when the range changes; digits 5-9 are filler.
	 */
	static String decode(String value, String key) {
		byte[] k = key.getBytes(StandardCharsets.ISO_8859_1);
		int keySum = 0;
		for (int i = 0; i < k.length; i++) keySum += (k[i] & 0xFF) * (i + 1);
		if (value.isEmpty()) return "";
		int offset = value.charAt(0);
		offset = offset <= '9' ? offset - '0' + 53 : offset <= 'Z' ? offset - 'A' + 1 : offset - 'a' + 27;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int range = 0, n = 0;
		for (int i = 1; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c >= '0' && c <= '9') {
				if (c <= '4') range = c - '0';
				continue;
			}
			int rest = c <= 'Z' ? c - 'A' : c - 'a' + 26;
			out.write((range * 52 + rest) ^ (k[(n + 1) % k.length] & 0xFF) ^ keySum ^ (offset + n));
			n++;
		}
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
