/*
 * Forwards every action event, unchanged, to this_actionPerformed of the DCDatePicker given at
 * construction.
 */
package com.zalneno.dcflexwork.client.gui.swing.datetime;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JDatePicker_this_actionAdapter
     implements ActionListener {
    DCDatePicker adaptee;

    JDatePicker_this_actionAdapter(DCDatePicker adaptee) {
      this.adaptee = adaptee;
   }

    public void actionPerformed(ActionEvent e) {
      adaptee.this_actionPerformed(e);
   }
 }
