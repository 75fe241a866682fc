/*
 * Shows a text label inside an applet: the constructor creates and queues adding it, setText
 * queues text changes, and cleanup removes it later. Each change to the label or applet runs on
 * the Swing event thread.
 */
package com.talvira.mfwa;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;

public class AppletTextManager {

    final Applet m_applet;
    final JLabel m_label;

    public AppletTextManager(Applet applet, String initialText) {

        m_applet = applet;
        m_label = new JLabel(initialText);
        init();

    }

    public void setText(final String newText) {

        // Queued updates run in call order, so the last setText call's text stays shown.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_label.setText(newText);
            }
        });

    }

    public void cleanup() {

        final Timer t = new Timer();

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // Its one task has run, so the timer's thread ends.
                t.cancel();
                // The timer runs this on its own thread, so removal is handed back to Swing.
                javax.swing.SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        m_applet.remove(m_label);
                        m_applet.repaint();
                    }
                });
            }
        };

        // The delay is in milliseconds: 3000 keeps the label shown three more seconds.
        t.schedule(task, 3000);
    }

    private void init() {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                m_applet.add(m_label);
                m_applet.repaint();

            }
        });
    }
}
