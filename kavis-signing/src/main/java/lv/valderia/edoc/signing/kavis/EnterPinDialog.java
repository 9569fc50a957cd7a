package lv.valderia.edoc.signing.kavis;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Dialog window to ask user to enter their PIN code for accessing their smart card.
 *
 */
public class EnterPinDialog extends JDialog {

    private JButton cancelButton = new JButton();
    private JButton okButton = new JButton();
    private JPasswordField pinField = new JPasswordField();
    private JLabel promptLabel = new JLabel();
    private String _pinType = "PIN";

    /**
     * Constructor if only pinType is provided
     *
     * @param inPinType PIN or PIN2, will be used to display proper message to the
     * user
     */
    public EnterPinDialog(String inPinType) {
        // No owner frame and an empty title. _pinType must be set before jbInit because the label
        // text is built there.
        super((Frame) null, "", true);
        _pinType = inPinType;
        try {
            jbInit();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Constructor with no arguments, implicitly calls other constructor
     */
    public EnterPinDialog() {
        // Delegates to the three-argument constructor, which leaves _pinType at its default "PIN".
        this(null, "", true);
    }

    /**
     * Constructor, which implicitly calls jbInit()
     *
     * @param parent The parent frame
     * @param title Window title
     * @param modal If modal dialog should be shown
     */
    public EnterPinDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        try {
            jbInit();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        // Absolute layout: all bounds assume a 400 by 113 window, and ShowPin repeats those sizes.
        // Change them together.
        this.setSize(new Dimension(400, 113));
        this.getContentPane().setLayout(null);
        this.setModal(true);
        this.setResizable(false);
        cancelButton.setText("Atcelt");
        cancelButton.setBounds(new Rectangle(315, 50, 75, 20));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButton_actionPerformed(e);
            }
        });
        okButton.setText("Labi");
        okButton.setBounds(new Rectangle(235, 50, 75, 20));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okButton_actionPerformed(e);
            }
        });
        pinField.setBounds(new Rectangle(90, 15, 300, 20));
        pinField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                pinField_keyPressed(e);
            }
        });
        promptLabel.setText("Ievadiet " + _pinType + ":");
        promptLabel.setBounds(new Rectangle(5, 20, 80, 15));
        promptLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
        this.getContentPane().add(promptLabel, null);
        this.getContentPane().add(pinField, null);
        this.getContentPane().add(okButton, null);
        this.getContentPane().add(cancelButton, null);
        // Closing the window erases the PIN just as Cancel does.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                eraseEnteredPin();
            }
        });
    }

    /**
     * Show the dialog centered on the screen and always on top.
     */
    public void ShowPin() {
        int wd = 400;
        int ht = 113;
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        int xNew = (dim.width - wd) / 2;
        int yNew = (dim.height - ht) / 2;
        this.setBounds(xNew, yNew, wd, ht);
        this.setAlwaysOnTop(true);
        // Modal, so this call blocks until OK, Cancel, Enter or closing hides the dialog;
        // getEnteredPin is read after it returns.
        this.setVisible(true);
    }

    /**
     * Return the entered PIN.
     *
     * @return char array representing PIN
     */
    public char[] getEnteredPin() {
        return pinField.getPassword();
    }

    /**
     * Cancel the PIN input, as user pressed on "Atcelt" button
     */
    private void cancelButton_actionPerformed(ActionEvent e) {
        // Cancel clears the field before hiding, while OK keeps it, so an empty PIN is what cancel
        // and close leave behind.
        eraseEnteredPin();
        this.setVisible(false);
    }

    /**
     * Erase entered PIN
     */
    private void eraseEnteredPin() {
        pinField.setText(null);
    }

    /**
     * Entered PIN action
     */
    private void okButton_actionPerformed(ActionEvent e) {
        this.setVisible(false);
    }

    /**
     * On key pressed event action
     */
    private void pinField_keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // Enter acts as OK; the null event is never read.
            this.okButton_actionPerformed(null);
        }
    }
}
