/*
 * Stand-in for the game's master server, whose web service can't be had here. It answers the
 * pages MasterClient posts to (http://host:port/server/name.php) the way the game reads them:
 * multipart form fields with the boundary Mule-Boundary in, key="value" lines out, the session in
 * the PHPSESSID cookie. Accounts, sessions, games and lobby chat are kept in memory only; the
 * first login of a name registers it with that password. Uploaded chat and game logs are written
 * to a folder. test_connection always succeeds: probing the host's port would leave a half-open
 * client in the game's server.
 *
 * Start: java -cp stubs.jar com.ralriren.mule.stubs.MasterServer PORT UPLOAD_FOLDER
 */
package com.ralriren.mule.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MasterServer implements HttpHandler {

	private static final class Account {
		long id;
		String name;
		String password;
		String loginTime;
		String ip;
	}

	private static final class Game {
		long id;
		String name;
		String mode;
		String address;
		String status = "waiting";
		boolean spectators;
		int round;
		int rounds;
		Account host;
		/** User number to user id and name. */
		Map<String, String[]> users = new LinkedHashMap<String, String[]>();
	}

	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final File uploads;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new LinkedHashMap<String, Account>();
	/** Session id to the game hosted in that session. */
	private final Map<String, Game> hostedGames = new HashMap<String, Game>();
	private final List<Game> games = new ArrayList<Game>();
	/** Lobby chat lines: id, user id, name, text. */
	private final List<String[]> messages = new ArrayList<String[]>();
	private long lastGameId;
	private int uploadCount;

	private MasterServer(File uploads) {
		this.uploads = uploads;
	}

	/** Starts a stand-in on the address; stop it with HttpServer.stop. */
	public static HttpServer start(InetSocketAddress address, File uploads) throws IOException {
		uploads.mkdirs();
		HttpServer server = HttpServer.create(address, 0);
		server.createContext("/server/", new MasterServer(uploads));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new InetSocketAddress(Integer.parseInt(args[0])), new File(args[1]));
		System.out.println("Master server stand-in: http://127.0.0.1:" + server.getAddress().getPort()
				+ ", uploads in " + new File(args[1]).getAbsolutePath());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath().substring("/server/".length());
		String name = page.endsWith(".php") ? page.substring(0, page.length() - 4) : page;
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> fields = parse(exchange.getRequestBody().readAllBytes(), files);
		String session = sessionId(exchange.getRequestHeaders().getFirst("Cookie"));
		Account user = sessions.get(session);
		String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
		Map<String, String> fieldsShown = new LinkedHashMap<String, String>(fields);
		fieldsShown.remove("password");
		String line = name + " " + (user == null ? "-" : user.name) + " " + fieldsShown + " " + files.keySet();
		System.out.println(new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));

		Map<String, String> answer = new LinkedHashMap<String, String>();
		if (name.equals("login")) {
			login(fields, ip, answer);
		} else if (!isPage(name)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		} else if (user == null) {
			answer.put("error", "Not logged in.");
		} else {
			user.ip = ip;
			answer(name, fields, files, session, answer);
		}

		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : answer.entrySet())
			text.append(entry.getKey()).append("=\"").append(entry.getValue()).append("\"\n");
		byte[] bytes = text.toString().getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static boolean isPage(String name) {
		return List.of("logout", "alive", "enter_lobby", "refresh_lobby", "add_lobby_chat",
				"test_connection", "new_game", "user_join", "user_left", "get_user_info", "start_game",
				"round_result", "finish_round", "finish_game", "save_chat", "save_log").contains(name);
	}

	private void login(Map<String, String> fields, String ip, Map<String, String> answer) {
		answer.put("magic_string", "mule");
		Account account = accounts.get(fields.get("username"));
		if (account == null) {
			account = new Account();
			account.id = accounts.size() + 1;
			account.name = fields.get("username");
			account.password = fields.get("password");
			accounts.put(account.name, account);
		} else if (!account.password.equals(fields.get("password"))) {
			answer.put("wrong_password", "true");
			return;
		}
		account.loginTime = now();
		account.ip = ip;
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, account);
		answer.put("session_id", session);
		answer.put("user_id", String.valueOf(account.id));
		answer.put("name", account.name);
		answer.put("race", "race0");
	}

	private void answer(String name, Map<String, String> fields, Map<String, byte[]> files,
			String session, Map<String, String> answer) throws IOException {
		Account user = sessions.get(session);
		Game game = hostedGames.get(session);
		switch (name) {
		case "logout":
			sessions.remove(session);
			break;
		case "enter_lobby":
			answer.put("last_message_id", String.valueOf(messages.size()));
			answer.put("welcome_text", "Welcome to the lobby, " + user.name + ".");
			return;
		case "refresh_lobby":
			refreshLobby(fields, user, answer);
			return;
		case "add_lobby_chat":
			messages.add(new String[] { String.valueOf(messages.size() + 1), String.valueOf(user.id),
					user.name, fields.get("text") });
			break;
		case "test_connection":
			answer.put("success", "true");
			return;
		case "new_game":
			game = new Game();
			game.id = ++lastGameId;
			game.name = fields.get("game_name");
			game.mode = fields.get("mode");
			game.rounds = Integer.parseInt(fields.get("rounds"));
			game.spectators = Boolean.parseBoolean(fields.get("spectators"));
			game.address = user.ip;
			game.host = user;
			games.add(game);
			hostedGames.put(session, game);
			answer.put("game_id", String.valueOf(game.id));
			answer.put("coordinate", String.valueOf(game.id));
			answer.put("server_address", game.address);
			return;
		case "user_join":
			if (game != null)
				game.users.put(fields.get("user_number"), new String[] { fields.get("user_id"), fields.get("name") });
			break;
		case "user_left":
			if (game != null) {
				game.users.remove(fields.get("user_number"));
				// The host leaving closes its game.
				if (fields.get("user_id").equals(String.valueOf(user.id)))
					closeGame(session, game);
			}
			break;
		case "get_user_info":
			Account account = null;
			for (Account a : accounts.values())
				if (String.valueOf(a.id).equals(fields.get("user_id")))
					account = a;
			answer.put("user_exists", String.valueOf(account != null));
			if (account != null) {
				answer.put("rank", "0");
				answer.put("user_statistics", "false");
				answer.put("ip", account.ip);
				answer.put("race", "race0");
			}
			return;
		case "start_game":
			if (game != null)
				game.status = "running";
			break;
		case "finish_round":
			if (game != null)
				game.round++;
			break;
		case "finish_game":
			if (game != null)
				closeGame(session, game);
			break;
		case "save_chat":
			save("game" + fields.get("game_id") + "-chat", ".html", files.get("chat"));
			break;
		case "save_log":
			save("game" + fields.get("game_id") + "-" + fields.get("type") + "-log", ".zip", files.get("log"));
			break;
		}
		// logout, alive, round_result and the rest: any pair is a success to the game.
		answer.put("ok", "1");
	}

	private void refreshLobby(Map<String, String> fields, Account user, Map<String, String> answer) {
		answer.put("update_time", now());
		LinkedHashSet<Account> online = new LinkedHashSet<Account>(sessions.values());
		answer.put("num_users", String.valueOf(online.size()));
		int i = 0;
		for (Account account : online) {
			answer.put("user_id" + i, String.valueOf(account.id));
			answer.put("user_name" + i, account.name);
			answer.put("user_login_time" + i, account.loginTime);
			answer.put("user_rank" + i, "0");
			i++;
		}
		answer.put("num_games", String.valueOf(games.size()));
		for (i = 0; i < games.size(); i++) {
			Game game = games.get(i);
			answer.put("game_id" + i, String.valueOf(game.id));
			answer.put("game_name" + i, game.name);
			answer.put("game_address" + i, game.address);
			answer.put("game_status" + i, game.status);
			answer.put("game_mode" + i, game.mode);
			answer.put("game_spectators" + i, String.valueOf(game.spectators));
			answer.put("game_round" + i, String.valueOf(game.round));
			answer.put("game_num_rounds" + i, String.valueOf(game.rounds));
			answer.put("host_user_id" + i, String.valueOf(game.host.id));
			answer.put("host_name" + i, game.host.name);
			answer.put("host_reliability" + i, "-1");
			answer.put("host_category" + i, "");
			answer.put("game_coord" + i, String.valueOf(game.id));
			answer.put("game_num_users" + i, String.valueOf(game.users.size()));
			int j = 0;
			for (String[] u : game.users.values()) {
				answer.put("game_" + i + "_user_id" + j, u[0]);
				answer.put("game_" + i + "_user_name" + j, u[1]);
				j++;
			}
		}
		// The sender shows its own lines at once, so they are left out here.
		long lastId = Long.parseLong(fields.get("last_message_id"));
		int count = 0;
		for (String[] message : messages) {
			if (Long.parseLong(message[0]) > lastId && !message[1].equals(String.valueOf(user.id))) {
				answer.put("message_id" + count, message[0]);
				answer.put("message_user_id" + count, message[1]);
				answer.put("message_name" + count, message[2]);
				answer.put("message_text" + count, message[3]);
				count++;
			}
		}
		answer.put("num_messages", String.valueOf(count));
	}

	private void closeGame(String session, Game game) {
		games.remove(game);
		hostedGames.remove(session);
	}

	private void save(String prefix, String suffix, byte[] data) throws IOException {
		if (data != null)
			Files.write(new File(uploads, prefix + "-" + (++uploadCount) + suffix).toPath(), data);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String sessionId(String cookie) {
		if (cookie != null)
			for (String pair : cookie.split(";"))
				if (pair.trim().startsWith("PHPSESSID="))
					return pair.trim().substring("PHPSESSID=".length());
		return null;
	}

	/**
	 * Splits a Mule-Boundary multipart body into its fields. Bytes are kept as ISO-8859-1 chars, so
	 * text goes back out unchanged and files keep their bytes.
	 */
	private static Map<String, String> parse(byte[] body, Map<String, byte[]> files) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--Mule-Boundary")) {
			int start = part.indexOf("\r\n\r\n");
			Matcher name = NAME.matcher(part);
			if (start < 0 || !name.find() || name.start() > start)
				continue;
			String value = part.substring(start + 4, part.length() - 2);
			if (FILE_NAME.matcher(part.substring(0, start)).find())
				files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
			else
				fields.put(name.group(1), value);
		}
		return fields;
	}
}
