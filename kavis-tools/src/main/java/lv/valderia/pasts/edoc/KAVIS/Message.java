/*
 * Shows a message in a small modal dialog centred on the screen and waits until the user dismisses
 * it. The constructor places a label and an OK button at fixed positions; ShowMessage sets the
 * text, centres the dialog and blocks until OK hides it.
 */
package lv.valderia.pasts.edoc.KAVIS;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class Message extends JDialog {
	private JButton okButton = new JButton();
	private JLabel messageLabel = new JLabel();

	public Message() {
		// Created non-modal, but ShowMessage switches it to modal before showing.
		this(null, "", false);
	}

	public Message(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ShowMessage(String message) {
		int width = 400;
		int height = 112;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// On a screen narrower than 400 pixels x becomes negative, so the dialog starts partly
		// off-screen.
		int x = (screen.width - width) / 2;
		int y = (screen.height - height) / 2;
		// Centres the dialog; on a 1280x1024 screen x = 440, y = 456.
		this.setBounds(x, y, width, height);
		messageLabel.setText(message);
		this.setModal(true);
		this.setAlwaysOnTop(true);
		// Blocks until OK or the window is closed, since the dialog is modal by now.
		this.setVisible(true);
	}
	
	private void jbInit() throws Exception {
		this.setSize(new Dimension(401, 112));
		// With no layout manager each component needs explicit bounds; text wider than the
		// 380-pixel label does not wrap.
		this.getContentPane().setLayout(null);
		okButton.setText("Labi");
		okButton.setBounds(new Rectangle(165, 45, 71, 23));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});
		messageLabel.setBounds(new Rectangle(10, 10, 380, 35));
		messageLabel.setFont(new Font(Font.DIALOG, Font.BOLD, 11));
		getContentPane().add(messageLabel, null);
		getContentPane().add(okButton, null);
	}

	/**
	 * Hiding rather than disposing ends the blocking setVisible call in ShowMessage and leaves the
	 * dialog reusable for another message.
	 */
	private void okButton_actionPerformed(ActionEvent e) {
		this.setVisible(false);
	}


}
