/*
 * Shows a modal login dialog with a user field, a password field, and accept and cancel buttons,
 * all labelled from the given Properties. Because the constructor makes the modal dialog visible,
 * it blocks until a button or Enter in the password field hides it. Only then should the caller
 * read getOkPressed, getUsuario and getClave.
 */
package com.zenbevo.agente;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	private JTextField tUsuario;
	private JPasswordField pClave;
	private JButton ok, cancelar;
	/**
	 * Stays false when the dialog is closed from its title bar, since that hides it without
	 * calling actionPerformed.
	 */
	private boolean okPressed = false;

	public LoginDialog(JFrame parent, Properties diccio)
	{
		super(parent, diccio.getProperty("LOGIN_TITULO", ""), true);
		Font f = new Font("Arial", Font.PLAIN, 12);

		JPanel p1 = new JPanel();
		p1.setLayout(new GridLayout(2, 2));
		JLabel lUsuario = new JLabel(diccio.getProperty("LOGIN_USUARIO", ""));
		lUsuario.setFont(f);
		tUsuario = new JTextField(15);
		tUsuario.setFont(f);
		JLabel lClave = new JLabel(diccio.getProperty("LOGIN_CLAVE", ""));
		lClave.setFont(f);
		pClave = new JPasswordField(15);
		pClave.setFont(f);
		pClave.addActionListener(this);
		p1.add(lUsuario);
		p1.add(tUsuario);
		p1.add(lClave);
		p1.add(pClave);
		getContentPane().add(p1, "Center");

		JPanel p2 = new JPanel();
		ok = new JButton(diccio.getProperty("LOGIN_ACEPTAR", "OK"));
		ok.setFont(f);
		ok.addActionListener(this);
		p2.add(ok);
		cancelar = new JButton(diccio.getProperty("LOGIN_CANCELAR", ""));
		cancelar.setFont(f);
		cancelar.addActionListener(this);
		p2.add(cancelar);
		getContentPane().add(p2, "South");

		setSize(300, 130);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the 300x130 dialog by subtracting half its size from the screen centre: on a
		// 1920x1080 screen it lands at 810, 475.
		setLocation((screenSize.width / 2) - 150, (screenSize.height / 2) - 65);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Any source but cancelar counts as accept, which covers both the ok button and Enter in
		// the password field.
		okPressed = (e.getSource() != cancelar);
		setVisible(false);
		dispose();
	}

	public String getUsuario()
	{
		return tUsuario.getText();
	}

	public String getClave()
	{
		return new String(pClave.getPassword());
	}

	public boolean getOkPressed()
	{
		return okPressed;
	}
}
