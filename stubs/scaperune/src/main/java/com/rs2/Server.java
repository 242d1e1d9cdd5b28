// Part of the ScapeRune stand-in (stubs/scaperune): the running world, started by the launcher's
// Start Server button: the world tick every 600 ms and the text login listener on 127.0.0.1.
package com.rs2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.rs2.model.d.g;

public final class Server {
	private static boolean started;

	private Server() {
	}

	/** Starts the world once, on threads of its own. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		int port = Integer.getInteger("scaperune.port", 43594);
		ServerSocket listener;
		try {
			listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new IllegalStateException("ScapeRune could not listen on port " + port, e);
		}
		Executors.newSingleThreadScheduledExecutor(task -> daemon(task, "ScapeRuneWorld"))
			.scheduleAtFixedRate(Server::tick, 600, 600, TimeUnit.MILLISECONDS);
		daemon(() -> accept(listener), "ScapeRuneLogin").start();
		System.out.println("ScapeRune stand-in: world running, login listener on 127.0.0.1:" + port);
	}

	private static Thread daemon(Runnable task, String name) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		return thread;
	}

	private static void tick() {
		for (g player : com.rs2.model.h.f()) {
			if (player != null) {
				player.process();
			}
		}
	}

	private static void accept(ServerSocket listener) {
		while (true) {
			try {
				Socket socket = listener.accept();
				daemon(() -> session(socket), "ScapeRuneSession").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** The first line is the player's name; each further line is said in public chat. */
	private static void session(Socket socket) {
		g player = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String name = in.readLine();
			if (name == null || name.trim().isEmpty()) {
				return;
			}
			player = new g(null);
			player.e(name.trim());
			player.socket = socket;
			com.rs2.util.o.a("./data/characters/", player);
			com.rs2.model.h.a(player);
			player.be();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				player.cd(line);
			}
		} catch (IOException e) {
			System.out.println("ScapeRune stand-in: session ended: " + e.getMessage());
		} finally {
			if (player != null && com.rs2.model.h.a(player.cU()) == player) {
				com.rs2.model.h.b(player);
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
