// Part of the ScapeRune stand-in (stubs/scaperune): the launcher window.
package com.rs2.launcher;

import javax.swing.JButton;
import javax.swing.JFrame;

public class Cpanel extends JFrame {
	/** The Start Server button. */
	private static JButton l;

	public Cpanel() {
		super("ScapeRune");
		l = new JButton("Start Server");
		l.addActionListener(event -> com.rs2.Server.start());
		add(l);
		pack();
	}
}
