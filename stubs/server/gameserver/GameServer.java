/*
 * Stand-in for the game's server, which is not rebuilt: a plain program on loopback that speaks
 * the client's protocol (one UTF-8 line a message, fields split by a tab; request
 * "what command arg...", reply "what str...", and "2400" once on connect) on port 9330, and
 * serves the update check's files over HTTP on port 9331, where it refuses the HTC launch check.
 * Accounts come from a file, a line each: account, password, tribe (0: none yet), state (0, or
 * the error that its login answers), channel (payCode:userId, or -), then command=JSON list...;
 * register, autocreateuser and join change them in memory.
 * Start: java stubs/server/gameserver/GameServer.java [accounts file] [update folder]
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

	public static final int GAME_PORT = 9330;
	public static final int HTTP_PORT = 9331;

	static class Account {
		String name, password, channel = "-";
		int id, tribe, state, logNum;
		final Map<String, String> lists = new HashMap<>();
	}

	static class Session {
		final String key = Long.toHexString(new SecureRandom().nextLong());
		Account account;
	}

	private final List<Account> accounts = new ArrayList<>();
	private final ServerSocket game;
	private final HttpServer http;
	/** when the cross battlefield opens: a day after the server starts */
	private final String battlefieldStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
			.format(new Date(System.currentTimeMillis() + 86400000L));

	public static void main(String[] args) throws IOException {
		new GameServer(Paths.get(args.length > 0 ? args[0] : "stubs/server/accounts.txt"),
				Paths.get(args.length > 1 ? args[1] : "stubs/server/www"));
		System.out.println("game server on 127.0.0.1:" + GAME_PORT + ", update check on http://127.0.0.1:" + HTTP_PORT + "/");
	}

	public GameServer(Path accountsFile, Path www) throws IOException {
		for (String line : Files.readAllLines(accountsFile)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			Account a = add(f[0], f[1], f[4]);
			a.tribe = Integer.parseInt(f[2]);
			a.state = Integer.parseInt(f[3]);
			for (int i = 5; i < f.length; i++) {
				a.lists.put(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
			}
		}
		Path root = www.toAbsolutePath().normalize();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
		http.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			// the HTC store's launch check (a POST) is the store's own: this stand-in refuses it
			boolean found = !exchange.getRequestMethod().equals("POST") && file.startsWith(root) && Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : "refused".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(found ? 200 : exchange.getRequestMethod().equals("POST") ? 403 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		game = new ServerSocket(GAME_PORT, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!game.isClosed()) {
				try {
					Socket socket = game.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}).start();
	}

	public void stop() throws IOException {
		game.close();
		http.stop(0);
	}

	private void serve(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			Session session = new Session();
			out.println("2400");
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split("\t", -1);
				String[] args = java.util.Arrays.copyOfRange(f, 2, f.length);
				out.println(f[0] + "\t" + answer(session, f[1], args));
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("connection ended: " + e);
		}
	}

	private synchronized Account add(String name, String password, String channel) {
		Account a = new Account();
		a.name = name;
		a.password = password;
		a.channel = channel;
		a.id = accounts.size() + 1;
		accounts.add(a);
		return a;
	}

	/** The account of a login, or null when the account or the password hash is wrong. */
	private synchronized Account check(String name, String passwordMd5) {
		for (Account a : accounts) {
			if (a.name.equals(name) && md5(a.password).equals(passwordMd5)) {
				return a;
			}
		}
		return null;
	}

	private synchronized String answer(Session s, String command, String[] a) {
		switch (command) {
		case "getkey":
			return s.key;
		case "login": {
			Account acc = check(a[0], a[1]);
			if (acc == null || !md5(s.key + a[0]).equals(a[2])) {
				return "err\t0";
			} else if (acc.state != 0) {
				return "err\t" + acc.state;
			} else if (acc.tribe == 0) {
				return "err\t-17";
			}
			s.account = acc;
			acc.logNum++;
			return "ok";
		}
		case "autocreateuser": {
			Account acc = check(a[0], a[1]);
			if (acc == null) {
				return "err\t0";
			}
			acc.tribe = Integer.parseInt(a[2]);
			return "ok";
		}
		case "join": {
			Account acc = check(a[0], a[1]);
			if (acc == null || acc.state != -35) {
				return "err\t" + (acc == null ? 0 : acc.state);
			}
			acc.state = 0;
			return "ok";
		}
		case "register":
			for (Account acc : accounts) {
				if (acc.name.equals(a[0])) {
					return "err\t-2";
				}
			}
			add(a[0], a[1], a.length > 3 ? a[2] + ":" + a[3] : "-");
			return "ok";
		case "pfinfo":
			// -1: the channel's user has no account here; -7: it is bound under another channel
			for (Account acc : accounts) {
				if (acc.channel.endsWith(":" + a[1])) {
					return acc.channel.equals(a[0] + ":" + a[1]) ? "ok\t" + acc.name + "\t"
							+ Base64.getEncoder().encodeToString(acc.password.getBytes(StandardCharsets.UTF_8)) : "err\t-7";
				}
			}
			return "err\t-1";
		case "b_starttime":
			return battlefieldStart;
		default:
			if (s.account == null) {
				return "err\t-9";
			} else if (command.equals("userinfo")) {
				return "{\"userID\":" + s.account.id + ",\"trideID\":" + s.account.tribe + ",\"logNum\":" + s.account.logNum + "}";
			}
			// the lists: what the account holds, else empty
			return s.account.lists.getOrDefault(command, "[]");
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
