// Part of the ScapeRune stand-in (stubs/scaperune): a player.
package com.rs2.model.d;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.rs2.model.d.b.d;
import com.rs2.model.d.b.e;
import com.rs2.model.d.b.f;

public class g {
	public boolean cX;
	public boolean eo;
	public boolean di;
	/** Rights. */
	public int at;
	/** The name as given. */
	public String A;
	/** The packet sender, null until set. */
	public com.rs2.c.a w;
	/** Current hitpoints. */
	public int J = 10;
	/** Maximum hitpoints. */
	public int K = 10;

	/** The stand-in's text connection, when the player came in through the login listener. */
	public Socket socket;
	/** The character record this player was loaded from (password, mode, tasks, unlocks, configs). */
	public com.rs2.model.a.f.a record = new com.rs2.model.a.f.a();

	private String name = "";
	private String host;
	private String uniqueId;
	private String address;
	private int aj;
	private int revision;
	private long nameHash;
	private s screenMode;
	private volatile com.rs2.model.g position;
	private volatile com.rs2.model.g destination;
	private volatile g leader;
	private final Map<Object, Object> attributes = new HashMap<>();
	private final c skills = new c();
	private final f bank = new f();
	private final d equipment = new d();
	private final e inventory = new e();

	/** The key is null for bots and text logins. */
	public g(SelectionKey key) {
	}

	public void e(String name) {
		this.name = name;
	}

	public String cU() {
		return name;
	}

	public void f(String host) {
		this.host = host;
	}

	public void g(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void d(String address) {
		this.address = address;
	}

	public void aj(int value) {
		this.aj = value;
	}

	public void ai(int revision) {
		this.revision = revision;
	}

	public void c(long nameHash) {
		this.nameHash = nameHash;
	}

	public void a(s screenMode) {
		this.screenMode = screenMode;
	}

	public int J() {
		return J;
	}

	public int K() {
		return K;
	}

	/** Sets current hitpoints. */
	public void i(int hitpoints) {
		J = hitpoints;
	}

	public com.rs2.model.g B() {
		return position;
	}

	/** Moves the player there at once. */
	public void b(com.rs2.model.g tile) {
		position = tile;
		destination = null;
	}

	/** Joins the world after com.rs2.model.h.a(g). */
	public void be() {
		if (w == null) {
			w = new com.rs2.c.a(this);
		}
		if (position == null) {
			position = new com.rs2.model.g(3222, 3218, 0);
		}
		System.out.println(name + " logged in");
	}

	public Map<Object, Object> E() {
		return attributes;
	}

	public c bN() {
		return skills;
	}

	public f bH() {
		return bank;
	}

	public com.rs2.c.a bR() {
		return w;
	}

	public d bM() {
		return equipment;
	}

	public e bj() {
		return inventory;
	}

	/** Walks there, one tile a tick; null stops. */
	public void ca(com.rs2.model.g tile) {
		leader = null;
		destination = tile;
	}

	/** Follows the leader, stopping next to it; null stops. */
	public void cb(g leader) {
		destination = null;
		this.leader = leader;
	}

	public g cc() {
		return leader;
	}

	/** Says the text in public chat. */
	public void cd(String text) {
		System.out.println("[chat] " + name + ": " + text);
		for (g player : com.rs2.model.h.f()) {
			if (player != null) {
				player.sendLine(name + ": " + text);
			}
		}
	}

	/** One world tick: a step along the walk or towards the leader. */
	public void process() {
		com.rs2.model.g from = position;
		g followed = leader;
		com.rs2.model.g target = followed != null ? followed.B() : destination;
		if (from == null || target == null) {
			return;
		}
		int dx = target.b() - from.b();
		int dy = target.c() - from.c();
		if (followed != null && Math.max(Math.abs(dx), Math.abs(dy)) <= 1) {
			return;
		}
		position = new com.rs2.model.g(from.b() + Integer.signum(dx), from.c() + Integer.signum(dy), target.d());
		if (followed == null && Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
			destination = null;
		}
	}

	/** Writes a line to the text connection, when there is one. */
	public synchronized void sendLine(String line) {
		if (socket == null) {
			return;
		}
		try {
			OutputStream out = socket.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException ignored) {
		}
	}
}
