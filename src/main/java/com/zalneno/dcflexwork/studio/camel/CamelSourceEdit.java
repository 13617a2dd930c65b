/*
 * Shows two read-only text areas, a template source above a second source, and reports whether
 * either differs from the text last loaded into it. Each setter trims its input, turns null into
 * an empty string, and records the area's resulting text as the baseline that isModify compares
 * against. A third area holds a further string untrimmed and is not placed on the panel here.
 */
package com.zalneno.dcflexwork.studio.camel;

import com.zalneno.dcflexwork.client.gui.swing.WfPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.undo.UndoManager;

public class CamelSourceEdit extends WfPanel {
	private String sourceOriginal = null;
	
	private String sourceVar = null;
	
	private UndoManager undoManager;
	
	
	public CamelSourceEdit() {
	    try {
	      jbInit();
	    }
	    catch (Exception ex) {
	      ex.printStackTrace();
	    }
	}
	
	/**
	 * The raw arguments stored first are overwritten by the setters with the trimmed text, so the
	 * baselines match what the areas show.
	 */
	public CamelSourceEdit(
			String source,
			String sourcevar,
			String pdsource) {
		
		this();
		try {
			sourceOriginal = source;
			
			sourceVar = sourcevar;
			
			this.setCamelDOM(source);
			this.setCamelVarDOM(sourcevar);
			this.setPdDOM(pdsource);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	  
	/**
	 * The template pane spans grid rows 0 to 6 and the second pane sits in row 7; both fill and
	 * stretch, and vertical padding of 350 against 50 pixels gives the template most of the
	 * height.
	 */
	private void jbInit() throws Exception {
		this.setLayout(borderLayout1);
	    jPanel1.setLayout(gridBagLayout1);
	    jScrollPane1.setBorder(titledBorder2);
	    jScrollPane2.setBorder(titledBorder3);
	    jPanel1.setMinimumSize(new Dimension(500, 400));
	    jPanel1.setPreferredSize(new Dimension(500, 400));
	    jPanel1.setToolTipText("");
	    jScrollPane2.getViewport().add(areaVar);
	    this.add(jPanel1, BorderLayout.CENTER);
	    jScrollPane1.getViewport().add(areaSource);
	    jPanel1.add(jScrollPane2, new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0
	           ,GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 1), 667, 50));
	    jPanel1.add(jScrollPane1, new GridBagConstraints(0, 0, 1, 7, 1.0, 1.0
	           ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 0, 0, 1), 667, 350));
	    areaSource.getDocument().addUndoableEditListener(undoManager);
	    areaSource.setEditable(false);
	    areaVar.setEditable(false);
	}
	
	public String getCamelDOM() {
		return areaSource.getText().trim();
	}
	
	public void setCamelDOM(String source) {
		if(source == null) {
			areaSource.setText("");
		}
		else {
			areaSource.setText(source.trim());
		}
		
		// Taking the baseline from the area rather than the argument means setCamelDOM("  a ")
		// stores "a", so isModify is false right after loading.
		sourceOriginal = areaSource.getText();
	}

	
	public String getCamelVarDOM() {
		return areaVar.getText().trim();
	}
	
	public void setCamelVarDOM(String varsource) {
		if(varsource == null) {
			areaVar.setText("");
		}
		else {
			areaVar.setText(varsource.trim());
		}
		
		sourceVar = areaVar.getText();
	}
	
	public String getPdDOM() {
		return areaPd.getText();
	}
	
	public void setPdDOM(String pddom) {
		areaPd.setText(pddom);
	}

	/**
	 * Compares the untrimmed area text exactly with the baselines; the third area is never
	 * checked.
	 */
	public boolean isModify() {
		if(!areaSource.getText().equals(sourceOriginal)) {
			return true;
		}
		
		if(!areaVar.getText().equals(sourceVar)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Field initializers run before any constructor body, so jbInit can use these components
	 * although they are declared below it.
	 */
	BorderLayout borderLayout1 = new BorderLayout();
	  JScrollPane jScrollPane1 = new JScrollPane();
	  JTextArea areaSource = new JTextArea();
	  JScrollPane jScrollPane2 = new JScrollPane();
	  JTextArea areaVar = new JTextArea();
	  JPanel jPanel1 = new JPanel();
	  JTextArea areaPd = new JTextArea();
	  TitledBorder titledBorder2 = new TitledBorder("流程模板");
	  TitledBorder titledBorder3 = new TitledBorder("\u022b\ufffd\u5168\u5c40\u53d8\u91cf");
	  GridBagLayout gridBagLayout1 = new GridBagLayout();
	
}
