/*
 * Holds a non-repeating Swing timer with a 20-second delay whose only action stops the timer; the
 * constructor creates the timer without starting it.
 */
package com.dc.esb.container.protocol.tcp.utils.pool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

class OneShotTimer implements ActionListener {
    Timer time;

    public OneShotTimer() {
        time = new Timer(20000, this);
        time.setRepeats(false);
    }

    public void actionPerformed(ActionEvent e) {
        time.stop();
    }
}
