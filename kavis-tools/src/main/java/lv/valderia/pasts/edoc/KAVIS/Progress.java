/*
 * Window that reports progress while e-documents are signed. The constructor sets the bar maximum
 * to two steps per document. Each ShowForm call, reached through SetProgress, SetProgressAfter, or
 * SetProgressAtPin when isEdoc2 is set, re-centres and shows the window, sets the bar to the
 * current count and then increments it. Labels show currentValue/2 with integer division as the
 * number of documents done. The counters are static, so every instance shares them and each new
 * Progress resets them.
 */
package lv.valderia.pasts.edoc.KAVIS;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class Progress extends JFrame {
	private JLabel titleLabel = new JLabel();
	private JLabel documentLabel = new JLabel();
	private JProgressBar progressBar = new JProgressBar();

	/**
	 * Static fields shared by every instance; the most recently constructed Progress sets them.
	 */
	private static int maxValue;
	private static int currentValue;
	private boolean isEdoc2 = false;

	public Progress(int documentCount, boolean isEdoc2) {
		this.isEdoc2 = isEdoc2;
		// Two steps per document: for 3 documents the maximum is 6 and the labels read "/3".
		maxValue = documentCount * 2;
		currentValue = 0;
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		getContentPane().setLayout(null);
		this.setSize(new Dimension(570, 130));
		titleLabel.setText("Notiek e-dokumentu parakstīšana...   ");
		titleLabel.setBounds(new Rectangle(5, 0, 555, 30));
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		documentLabel.setText("");
		documentLabel.setBounds(new Rectangle(5, 25, 555, 30));
		documentLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		progressBar.setBounds(new Rectangle(5, 60, 555, 30));

		getContentPane().add(progressBar, null);
		getContentPane().add(documentLabel, null);
		getContentPane().add(titleLabel, null);
		this.setTitle("E-dokumentu parakstīšana");
	}

	/**
	 * The caller builds the message before this runs, so it shows the count before the increment.
	 * With 3 documents: SetProgress gives "0/3", bar 0, counter 1; SetProgressAfter gives 1/2 = 0,
	 * so "0/3", bar 1, counter 2; the next SetProgress gives "1/3".
	 */
	private void ShowForm(String message) {
		int width = 570;
		int height = 130;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (screen.width - width) / 2;
		int y = (screen.height - height) / 2;
		this.setBounds(x, y, width, height);

		titleLabel.setText("Notiek e-dokumentu parakstīšana...   ");
		documentLabel.setText(message);
		progressBar.setMaximum(maxValue);
		progressBar.setValue(currentValue++);
		
		this.setAlwaysOnTop(true);
		this.setVisible(true);
		// While disabled, the window takes no input and shows a wait cursor as work continues.
		this.setEnabled(false);
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		this.setResizable(false);
		this.setTitle("E-dokumentu parakstīšana");
	}

	
	
	public void SetProgress(String edocName) {
		ShowForm("Dokumenta \"" + edocName + "\" apstrāde... "
				+ currentValue / 2 + "/" + (maxValue / 2));
	}

	/**
	 * Advances the counter only when isEdoc2 is set; otherwise the call does nothing.
	 */
	public void SetProgressAtPin() {
		if (isEdoc2) {
			ShowForm("Dokumentu  apstrāde... "
					+ currentValue / 2 + "/" + (maxValue / 2));
		}
	}

	public void SetProgressAfter(String edocName) {
		ShowForm("Dokumenta \"" + edocName + "\" apstrāde... "
				+ currentValue / 2 + "/" + (maxValue / 2));
	}
}
