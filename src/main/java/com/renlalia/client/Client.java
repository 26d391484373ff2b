/*
 * Keeps one TCP connection to the game server, writes requests on a single background thread and
 * reads incoming lines on a thread of its own. send records which screen asked under the request's
 * what, and receive hands the matching reply to that screen. Messages with no recorded sender go
 * to every listener, or are queued until addCommandListener registers one. The sender map,
 * listener list and queue are shared by the reader thread and the callers, so the methods that
 * touch them are synchronized.
 */
package com.renlalia.client;

import com.renlalia.activity.CustomizeActivity;
import com.renlalia.v2.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection to the game server. One UTF-8 line a message, fields split by a tab:
 * a request is "what command arg...", its reply "what str..." and goes to the request's
 * sender; any other message goes to the listeners, or waits for the first one.
 */
public class Client {

	private final ClientSocket socket = new ClientSocket();
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private final Map<Integer, CustomizeActivity> senders = new HashMap<Integer, CustomizeActivity>();
	private final List<CustomizeActivity> listeners = new ArrayList<CustomizeActivity>();
	private final List<String[]> waiting = new ArrayList<String[]>();
	private PrintWriter out;

	public void connect(String ip, int port) {
		try {
			// Gives up after 10 s; any IOException while connecting is only logged.
			socket.connect(new InetSocketAddress(ip, port), 10000);
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			new Thread() {
				public void run() {
					try {
						String line;
						while ((line = in.readLine()) != null) {
							// The limit -1 keeps trailing empty fields, so "5\tok\t" gives three
							// fields, the last one empty.
							receive(line.split("\t", -1));
						}
						// readLine returns null once the server closes its side, and the socket is
						// then closed here.
						socket.close();
					} catch (IOException e) {
						Utils.debug("Client", "closed: " + e);
					}
				}
			}.start();
		} catch (IOException e) {
			Utils.debug("Client", "connect: " + e);
		}
	}

	public ClientSocket getSocket() {
		return socket;
	}

	public synchronized void addCommandListener(CustomizeActivity listener) {
		listeners.add(listener);
		// Queued messages go only to the listener added first after they arrived, and the queue is
		// then emptied.
		for (String[] fields : waiting) {
			deliver(listener, fields);
		}
		waiting.clear();
	}

	public synchronized void removeCommandListener(CustomizeActivity listener) {
		listeners.remove(listener);
	}

	public synchronized void send(CustomizeActivity sender, int what, String command, Object[] args) {
		// Only one request per what can wait for its reply: a second send with the same what
		// replaces the sender registered here.
		senders.put(what, sender);
		StringBuilder line = new StringBuilder().append(what).append('\t').append(command);
		for (Object arg : args) {
			line.append('\t').append(arg);
		}
		final String text = line.toString();
		// The write runs on the single writer thread, which keeps requests in send order and off
		// the caller's thread; for the screens that thread is the main thread.
		writer.execute(new Runnable() {
			public void run() {
				out.println(text);
			}
		});
	}

	private synchronized void receive(String[] fields) {
		// remove consumes the entry, so only the first message carrying that what reaches the
		// sender; the first field must parse as an integer.
		CustomizeActivity sender = senders.remove(Integer.valueOf(fields[0]));
		if (sender != null) {
			deliver(sender, fields);
		} else if (listeners.isEmpty()) {
			waiting.add(fields);
		} else {
			for (CustomizeActivity listener : listeners) {
				deliver(listener, fields);
			}
		}
	}

	private static void deliver(CustomizeActivity to, String[] fields) {
		// For fields {"1", "ok"} the handler gets a message with what 1 and obj {"ok"}.
		to.handler.obtainMessage(Integer.parseInt(fields[0]), Arrays.copyOfRange(fields, 1, fields.length)).sendToTarget();
	}

	public static class ClientSocket extends Socket {
		public boolean isClientClosed() {
			// True before a successful connect and after close.
			return !isConnected() || isClosed();
		}
	}
}
