/*
 * Reports an error to the user without blocking: the trace goes to standard error at once, and the
 * message dialog is queued on the Swing event thread.
 */
package com.talvira.mfwa;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells the user about an error that has no caller to go back to.
 */
public class Error
{
	/**
	 * Prints the trace and shows the message; the caller does not wait for the user.
	 */
	public static void report(Exception e)
	{
		e.printStackTrace();
		// Falls back to toString, which names the exception class, when there is no message.
		final String message = e.getMessage() != null ? e.getMessage() : e.toString();
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				JOptionPane.showMessageDialog(AppletContext.getApplet(), message, "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
