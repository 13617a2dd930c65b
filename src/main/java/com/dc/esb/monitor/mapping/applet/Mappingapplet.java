/*
 * Applet that hosts the data-mapping editor. init reads the dataserver, id and method page
 * parameters and builds a data supplier aimed at the server URL, using a built-in default when
 * none is given. It then creates a MappingFrame, shows that frame's content pane inside the
 * applet, and stores the frame in the static MappingFrame.mf, which newMapping, saveMapping and
 * main also use. A non-blank id switches to update mode and opens that mapping; main does the same
 * in a standalone window.
 */
package com.dc.esb.monitor.mapping.applet;

import com.dc.esb.monitor.mapping.gui.MappingFrame;
import com.dc.esb.monitor.mapping.web.DataSupplierImp;
import com.dc.esb.monitor.mapping.web.IDataSupplier;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.UIManager;

public class Mappingapplet extends JApplet {

    public static final String TITLE = "数据映射";

    public Mappingapplet() {
    }

    /**
     * Initializes the applet.
     */
    public void init() {
        String serverurl = getParameter("dataserver");

        String id = getParameter("id");

        String method = getParameter("method");

        boolean update = false;
        // A blank or whitespace-only id counts as absent, so id=" " leaves update false and a new
        // mapping is started.
        if (id != null && id.trim().length() > 0) {
            System.out.println(id + "  update is true");
            update = true;
        }

        IDataSupplier ds = new DataSupplierImp();
        // With no dataserver parameter the default service URL is used; the cast holds because ds
        // is the DataSupplierImp created just above.
        if (serverurl == null) {
            ((DataSupplierImp) ds).setServerURL("http://dataserver.example:8004/esbconsole/dataService");
            System.out.println("setServerURL is http://dataserver.example:8004/esbconsole/dataService");
        } else {
            ((DataSupplierImp) ds).setServerURL(serverurl);
            System.out.println(serverurl);
        }

        try {
            // This look and feel exists only on some JREs; if it fails, the default stays and init
            // carries on.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception ex) {
            System.out.println("error systel");
        }

        // Removes any components already in the applet before the frame's content is added.
        getContentPane().removeAll();
        getContentPane().setLayout(new BorderLayout());
        this.validate();

        this.setVisible(true);

        try {
            MappingFrame MappingFrame1 = new MappingFrame(TITLE);

            // Only the frame's content pane is shown, inside the applet; the MappingFrame window
            // itself is not made visible here.
            getContentPane().add(MappingFrame1.getContentPane(),
                    BorderLayout.CENTER);

            // newMapping and saveMapping act on this static frame, so they must not be called
            // before init reaches this line.
            MappingFrame.mf = MappingFrame1;
            MappingFrame.mf.setTitle(TITLE);

            System.out.println("smart workflow : 初始化数据映射...");
            MappingFrame.mf.setDsImp(ds);

            MappingFrame.mf.updateFlag(update);

            // Any method parameter, whatever its value, turns on adapter mode.
            if (method != null) MappingFrame.mf.setAdapter(true);

            if (update) MappingFrame.mf.setMappingName(id);

            // initData runs last, after the supplier, update flag, adapter mode and mapping name
            // are all set.
            MappingFrame.mf.initData();

            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Disables the applet.
     */
    public void stop() {
        setEnabled(false);
    }


    public void newMapping() {
        MappingFrame.mf.newMap();
    }

    public boolean saveMapping() {
        return MappingFrame.mf.saveMap();
    }

    private void restart() {
        this.setVisible(true);
    }

    /**
     * Opens the mapping tool in its own window, as init does in the page; the first argument is
     * the data server URL, a second the id of a saved mapping to open (init's id).
     */
    public static void main(String[] args) {
        MappingFrame.mf = new MappingFrame(TITLE);
        // Unlike init, no default URL is set here when no argument is given.
        if (args.length > 0) ((DataSupplierImp) MappingFrame.mf.getDsImp()).setServerURL(args[0]);
        // Two or more arguments mean update mode, e.g. args {url, m1} opens the saved mapping m1.
        MappingFrame.mf.updateFlag(args.length > 1);
        if (args.length > 1) MappingFrame.mf.setMappingName(args[1]);
        MappingFrame.mf.initData();
        MappingFrame.mf.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        MappingFrame.mf.setSize(900, 650);
        MappingFrame.mf.setVisible(true);
    }
}
