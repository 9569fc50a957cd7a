/*
 * Modal dialog that asks for a PIN and hands it back through the public pin field. A caller builds
 * it, optionally flagging that the previous PIN was wrong, and calls ShowPin. Because the dialog
 * is modal, setVisible(true) inside ShowPin returns only after OK, Enter or Cancel hides it. The
 * caller then reads pin: OK and Enter copy the field's characters into it, and Cancel leaves it
 * untouched.
 */
package lv.valderia.pasts.edoc.KAVIS;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class EnterPinDialog extends JDialog {
	private JButton cancelButton = new JButton();
	private JButton okButton = new JButton();
	private JPasswordField pinField = new JPasswordField();
	private JLabel promptLabel = new JLabel();
	private boolean _incorrectPIN;

	/**
	 * Stays null unless OK or Enter was used, which lets a caller tell a cancelled or closed
	 * dialog from an entered PIN. An empty field gives an empty array, not null.
	 */
	public char[] pin = null;

	/**
	 * Only this constructor sets _incorrectPIN; the other two leave it false, so ShowPin then
	 * shows no warning.
	 */
	public EnterPinDialog(boolean incorrectPIN) {
		this(null, "", true);
		_incorrectPIN = incorrectPIN;		
	}

	public EnterPinDialog() {
		this(null, "", true);
	}

	public EnterPinDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		this.setSize(new Dimension(220, 113));
		// With a null layout, every component is placed only by the absolute bounds set below.
		this.getContentPane().setLayout(null);
		this.setModal(true);
		this.setResizable(false);
		cancelButton.setText("Atcelt");
		cancelButton.setBounds(new Rectangle(125, 45, 75, 20));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});
		okButton.setText("Labi");
		okButton.setBounds(new Rectangle(45, 45, 75, 20));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});		
		pinField.setBounds(new Rectangle(90, 15, 110, 20));
		pinField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				pinField_keyPressed(e);
			}
		});
		promptLabel.setText("Ievadiet PIN:");
		promptLabel.setBounds(new Rectangle(5, 20, 80, 15));
		getContentPane().add(promptLabel, null);
		getContentPane().add(pinField, null);
		getContentPane().add(okButton, null);
		getContentPane().add(cancelButton, null);
	}
	
	/**
	 * Centres the dialog on the screen, for example on 1920x1080: x = (1920-216)/2 = 852 and y =
	 * (1080-101)/2 = 489. Any wrong-PIN message is raised before the dialog becomes visible.
	 */
	public void ShowPin(){
		int width = 216;
		int height = 101;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (screen.width - width) / 2;
		int y = (screen.height - height) / 2;
		this.setBounds(x, y, width, height);

		if (_incorrectPIN) {
			new Message().ShowMessage("Nekorekts PIN kods!");
		}
		
		this.setAlwaysOnTop(true);
		this.setVisible(true);
	}
	
	private void cancelButton_actionPerformed(ActionEvent e) {
		this.setVisible(false);
	}

	private void okButton_actionPerformed(ActionEvent e) {
		this.pin = pinField.getPassword();
		this.setVisible(false);
	}
	
	

	/**
	 * Enter takes the same path as OK, passing a null event, which that handler never reads.
	 */
	private void pinField_keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_ENTER){
			okButton_actionPerformed(null);
		}
	}


}
