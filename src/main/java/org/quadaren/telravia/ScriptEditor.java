/*
 * A window with a tree of scripts rooted at ScriptRoot on the left and a text editor on the right,
 * used to load, save, create and run scripts. Selecting a node first saves the script shown
 * before, then loads the newly selected one. Every edit copies the full editor text into the
 * current script through the document listener. current is cleared before the editor text is
 * replaced and set only afterwards, so loading text never writes into a script. Run passes current
 * and this editor to ScriptThread.create, and run() later reads the thread's exit status to
 * restore the buttons and report errors on the event thread.
 */
package org.quadaren.telravia;

import java.io.IOException;

import org.quadaren.telravia.script.ScriptPackage;
import org.quadaren.telravia.script.ScriptRoot;
import org.quadaren.telravia.script.ScriptThread;
import org.quadaren.telravia.script.TelraviaScript;
import org.quadaren.telravia.script.TelraviaScriptException;

public class ScriptEditor extends javax.swing.JFrame implements javax.swing.event.DocumentListener, Runnable {
    /**
     * Script whose text the editor shows; edits are copied into it, and it is null while nothing
     * editable is selected or text is being loaded.
     */
    TelraviaScript current;
    /**
     * Last package on the selected tree path; New Script creates scripts in it.
     */
    ScriptPackage currentPack;
    /**
     * Thread returned by the last successful Run; run() reads and clears it.
     */
    ScriptThread running;

    /**
     * Creates new form ScriptEditor
     */
    public ScriptEditor(java.awt.Frame parent, boolean modal) {
        // Loads configuration before any component or script is touched.
        TelraviaConfig.ensureLoaded();
        initComponents();
        // The listener is attached before rebuild loads text, but that load runs with current set
        // to null, so nothing is written back.
        edtEditor.getDocument().addDocumentListener(this);
        rebuild();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        treScripts = new javax.swing.JTree();
        jPanel3 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        btnNew = new javax.swing.JButton();
        btnRun = new javax.swing.JButton();
        btnStop = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        edtEditor = new javax.swing.JEditorPane();

        setTitle("Toubloscript Editor");

        jPanel1.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setPreferredSize(new java.awt.Dimension(150, 275));

        treScripts.setRootVisible(false);
        treScripts.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                treScriptsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(treScripts);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jPanel1);

        jPanel3.setLayout(new java.awt.BorderLayout());

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        btnNew.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/new2.png"))); // NOI18N
        btnNew.setText("New Script");
        btnNew.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNewActionPerformed(evt);
            }
        });
        jPanel2.add(btnNew);

        btnRun.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/play.png"))); // NOI18N
        btnRun.setText("Run");
        btnRun.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRunActionPerformed(evt);
            }
        });
        jPanel2.add(btnRun);

        btnStop.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/stop.png"))); // NOI18N
        btnStop.setText("Stop");
        btnStop.setEnabled(false);
        btnStop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStopActionPerformed(evt);
            }
        });
        jPanel2.add(btnStop);

        jPanel3.add(jPanel2, java.awt.BorderLayout.PAGE_START);

        edtEditor.setBackground(new java.awt.Color(254, 254, 254));
        jScrollPane2.setViewportView(edtEditor);

        jPanel3.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        jSplitPane1.setRightComponent(jPanel3);

        getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void treScriptsValueChanged(javax.swing.event.TreeSelectionEvent evt) {//GEN-FIRST:event_treScriptsValueChanged
        javax.swing.tree.TreePath tp = treScripts.getSelectionPath();
        try {
            // A failed save is only printed; the selection still changes and the edits remain only
            // in the script object.
            save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleared before setText so the listener's changedUpdate ignores the replacement text.
        current = null;
        TelraviaScript sel = null;
        currentPack = null;
        if (tp != null) {
            Object[] path = tp.getPath();
            if (path != null) {
                // The last TelraviaScript and the last ScriptPackage on the path win.
                for (Object o : path) {
                    if (o instanceof TelraviaScript) {
                        sel = (TelraviaScript) o;
                    } else if (o instanceof ScriptPackage) {
                        currentPack = (ScriptPackage) o;
                    }
                }
            }
        }
        try {
            if (tp != null && tp.getLastPathComponent() instanceof TelraviaScript) {
                sel = (TelraviaScript) tp.getLastPathComponent();
            }
            if (sel == null) {
                edtEditor.setText("(no script selected)");
                edtEditor.setEditable(false);
            } else {
                edtEditor.setText(sel.getScript());
                // Read-only scripts are shown but cannot be typed into, and save() skips them.
                edtEditor.setEditable(!sel.isReadOnly());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            edtEditor.setText("// error " + ex.getMessage());
            edtEditor.setEditable(false);
        }
        current = sel;
        // New Script is enabled only for packages that accept new scripts; btnNewActionPerformed
        // relies on this to find currentPack non-null.
        btnNew.setEnabled(currentPack != null && currentPack.canCreateScripts());
    }//GEN-LAST:event_treScriptsValueChanged

    public void rebuild() {
        // A fresh model from the ScriptRoot instance on each call, so newly created scripts appear
        // in the tree.
        treScripts.setModel(new javax.swing.tree.DefaultTreeModel(ScriptRoot.getInstance()));
        // Passes no event because the handler reads the selection from the tree itself; this
        // refreshes the editor and New Script state.
        treScriptsValueChanged(null);
        // Also rebuilds the main window's script menu when one exists.
        if (Main.scriptMain != null) {
            Main.scriptMain.makeScriptMenu();
        }
    }

    private void btnNewActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNewActionPerformed
        // Returns null when the dialog is cancelled, and then nothing happens.
        String nam = javax.swing.JOptionPane.showInputDialog(this, "Name for the new script");
        if (nam != null) {
            try {
                currentPack.newScript(nam);
            } catch (Exception ex) {
                ex.printStackTrace();
                javax.swing.JOptionPane.showMessageDialog(this, ex.getMessage());
            }
            // Rebuilds even when creation failed, so the tree matches the package's actual
            // contents.
            this.rebuild();
        }
    }//GEN-LAST:event_btnNewActionPerformed

    private void btnRunActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRunActionPerformed
        try {
            // Passes this editor so its run() can report the end. The buttons are toggled only
            // when creation succeeds.
            running = ScriptThread.create(current, this);
            btnRun.setEnabled(false);
            btnStop.setEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            javax.swing.JOptionPane.showMessageDialog(this, "Error " + ex.getClass().getName() + " initializing the script: " + ex.getMessage());
        }
    }//GEN-LAST:event_btnRunActionPerformed

    private void btnStopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnStopActionPerformed
        javax.swing.JOptionPane.showMessageDialog(this, "Sorry - this button doesn't work yet. Please restart Telravia if you made an infinite loop in your script...");
    }//GEN-LAST:event_btnStopActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Standalone launch with a throwaway parent frame; closing the window ends the
                // JVM.
                ScriptEditor dialog = new ScriptEditor(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    // <editor-fold defaultstate="collapsed" desc="Document listener callbacks">
    public void insertUpdate(javax.swing.event.DocumentEvent e) {
        // Insertions and removals take the same path, so every kind of edit copies the text.
        changedUpdate(e);
    }

    public void removeUpdate(javax.swing.event.DocumentEvent e) {
        changedUpdate(e);
    }

    public void changedUpdate(javax.swing.event.DocumentEvent e) {
        if (current != null) {
            // Copies the whole text on every change; it reaches storage only through save().
            current.setScript(edtEditor.getText());
        }
    }
    // </editor-fold>

    public void save() throws IOException {
        // No-op with no current script or a read-only one.
        if (current != null && ! current.isReadOnly()) {
            current.save();
        }
    }

    public void run() {
        // Reads the field once into a local because it is cleared below.
        ScriptThread thr = running;
        final Throwable err = thr.getExitStatus();
        final ScriptEditor self = this;
        // While the thread still runs, the method returns without touching the buttons, so calling
        // it early is harmless.
        if (err == ScriptThread.STILL_RUNNING) {
            return;
        }
        running = null;
        // Swing components are updated on the event dispatch thread, since this method may run
        // elsewhere.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                btnRun.setEnabled(true);
                btnStop.setEnabled(false);
                if (err != null) {
                    // A TelraviaScriptException shows only its message; any other error is
                    // prefixed with its class name. A null status means a normal end, with no
                    // dialog.
                    javax.swing.JOptionPane.showMessageDialog(self, (err instanceof TelraviaScriptException ? "" : "Error " + err.getClass().getName() + " executing the script:\n") + err.getMessage());
                }
            }
        });
    }
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btnNew;
    private javax.swing.JButton btnRun;
    private javax.swing.JButton btnStop;
    private javax.swing.JEditorPane edtEditor;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTree treScripts;
    // End of variables declaration//GEN-END:variables
}
