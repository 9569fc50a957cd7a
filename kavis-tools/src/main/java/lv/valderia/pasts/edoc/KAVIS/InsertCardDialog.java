/*
 * Modal prompt asking the user to insert an e-signature card into the reader. A caller shows it
 * and, once setVisible(true) returns, checks IsOk. Only the OK button sets IsOk to true; Cancel or
 * closing the window leaves it as it was. All components are placed by absolute bounds because the
 * layout is null.
 */
package lv.valderia.pasts.edoc.KAVIS;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class InsertCardDialog extends JDialog {
	private JLabel promptLabel = new JLabel();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	/**
	 * Starts false and is only ever set to true, so a reused instance keeps true after one OK.
	 */
	public Boolean IsOk = false;
	
	public InsertCardDialog() {
		this(null, "", true);
	}
	
	public InsertCardDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void jbInit() throws Exception {
		this.setSize(new Dimension(400, 113));
		this.getContentPane().setLayout(null);
		this.setModal(true);
		this.setResizable(false);
		// Places the dialog at the fixed screen point (100, 10), repeating the 400x113 size from
		// setSize.
		this.setBounds(new Rectangle(100, 10, 400, 113));
		promptLabel.setText("Ievietojiet e-paraksta karti lasītājā!");
		promptLabel.setBounds(new Rectangle(5, 20, 390, 15));
		promptLabel.setHorizontalAlignment(SwingConstants.CENTER);
		okButton.setText("Labi");
		okButton.setBounds(new Rectangle(235, 50, 73, 22));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});
		cancelButton.setText("Atcelt");
		cancelButton.setBounds(new Rectangle(315, 50, 73, 22));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});
		getContentPane().add(cancelButton, null);
		getContentPane().add(okButton, null);
		getContentPane().add(promptLabel, null);
	}
	
	/**
	 * The flag is set before hiding, so it already holds when the modal show returns to the
	 * caller.
	 */
	private void okButton_actionPerformed(ActionEvent e) {
		IsOk = true;
		this.setVisible(false);
	}
	
	private void cancelButton_actionPerformed(ActionEvent e) {
		this.setVisible(false);
	}
}
