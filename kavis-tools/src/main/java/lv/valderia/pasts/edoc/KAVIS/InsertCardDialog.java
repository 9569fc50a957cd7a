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

/**
 * Modal prompt asking for the signature card; the answer is read from IsOk after the dialog is
 * shown.
 */
public class InsertCardDialog extends JDialog {
	private JLabel jLabel1 = new JLabel();
	private JButton jButton1 = new JButton();
	private JButton jButton2 = new JButton();
	/**
	 * Set to true only by OK; Cancel or closing the window leaves it false.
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
		// Replaces the size set above and fixes the dialog at 100,10 rather than centring it.
		this.setBounds(new Rectangle(100, 10, 400, 113));
		jLabel1.setText("Ievietojiet e-paraksta karti lasītājā!");
		jLabel1.setBounds(new Rectangle(5, 20, 390, 15));
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jButton1.setText("Labi");
		jButton1.setBounds(new Rectangle(235, 50, 73, 22));
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton1_actionPerformed(e);
			}
		});
		jButton2.setText("Atcelt");
		jButton2.setBounds(new Rectangle(315, 50, 73, 22));
		jButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton2_actionPerformed(e);
			}
		});
		getContentPane().add(jButton2, null);
		getContentPane().add(jButton1, null);
		getContentPane().add(jLabel1, null);
	}
	
	private void jButton1_actionPerformed(ActionEvent e) {
		IsOk = true;
		this.setVisible(false);
	}
	
	private void jButton2_actionPerformed(ActionEvent e) {
		this.setVisible(false);
	}
}
