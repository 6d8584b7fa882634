/*
 * Builds and places a small Swing message dialog that shows one centered line of text. A modal
 * dialog gets an OK button and is shown from inside the constructor, so the call returns only
 * after OK hides and disposes it. A non-modal one is sized and placed but left hidden, so the
 * caller must show it and later call close().
 */
package com.zenbevo.agente;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class AlertDialog extends JDialog implements ActionListener
{

	public AlertDialog(JFrame parent, String title, String lineOne, boolean modal)
	{
		super(parent, title, modal);
		JPanel p1 = new JPanel();

		JLabel msg = new JLabel(lineOne, SwingConstants.CENTER);
		
		Font f = new Font("Arial", Font.PLAIN, 12);
		msg.setFont(f);

		p1.setLayout(new GridLayout(1, 1));
		p1.add(msg);
		getContentPane().add(p1, "Center");
		
		try {
			UIManager.setLookAndFeel(UIManager.getLookAndFeel());
			} catch (Exception exc) {}

		if(modal)
		{
		JPanel p2 = new JPanel();
		
		JButton ok = new JButton("OK");
		ok.setFont(f);
		ok.addActionListener(this);
		p2.add(ok);
		getContentPane().add(p2, "South");
		}
		

		// Width comes from the label font: a text 200 pixels wide gives a 300 by 150 dialog placed
		// 150 pixels left of and 75 above the screen center.
		FontMetrics fm = getFontMetrics(msg.getFont());		
		int width = fm.stringWidth(lineOne);
		
		setSize(width + 100 ,150);
		
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenSize.width / 2) - ( (width + 100)  / 2 ), (screenSize.height  / 2) - (75));
		
		if(modal)
		setVisible(true);
		

	}

	
	public void actionPerformed(ActionEvent e)
	{

		setVisible(false);
		dispose();
	}
	
	public void close()
	{
		setVisible(false);
		dispose();
		
	}
	private static final long serialVersionUID = 1L;
}
