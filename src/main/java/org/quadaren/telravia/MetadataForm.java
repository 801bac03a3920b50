/*
 * Edits three string entries of a metadata table in place: artist, name and url. metamap pairs
 * each key with its text field. The constructor fills the fields from the table, showing missing
 * keys as empty. OK writes the fields back, removes keys whose field is empty, marks the parent
 * dirty and closes. Cancel and the window's close control leave the table untouched.
 */
package org.quadaren.telravia;

import java.util.Hashtable;

import javax.swing.JTextField;

public class MetadataForm extends javax.swing.JDialog {

    /**
     * Rows of {key, JTextField}. Both the constructor and the OK handler walk these rows, so a
     * field is loaded and saved only if it has a row here.
     */
    Object metamap[][];
    /**
     * The caller's own table, changed directly by OK.
     */
    Hashtable<String, String> meta;
    Main parent;

    public MetadataForm(Hashtable<String, String> meta, Main parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        // Must run before metamap is built, since the rows hold the text fields that
        // initComponents creates and those fields are null before it.
        initComponents();
        this.meta = meta;
        metamap = new Object[][] {
            { "artist", jTextField1 },
            { "name", jTextField2 },
            { "url", jTextField3 },
        };
        // Overwrites the placeholder texts set in initComponents.
        for(Object o[] : metamap) {
            String val = meta.get(o[0]);
            if(val == null) {
                val = "";
            }
            ((JTextField)o[1]).setText(val);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        jTextField2 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jTextField3 = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();

        // Closing the window disposes it without saving, the same as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Edit Metadata");
        getContentPane().setLayout(null);

        // The labels are not in field order. "Homepage" goes with jTextField3 (url), "Animation
        // Name" with jTextField2 (name) and "Creator" with jTextField1 (artist).
        jLabel1.setLabelFor(jTextField3);
        jLabel1.setText("Homepage:");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(10, 70, 130, 20);

        jLabel2.setLabelFor(jTextField2);
        jLabel2.setText("Animation Name:");
        getContentPane().add(jLabel2);
        jLabel2.setBounds(10, 10, 130, 20);

        jTextField1.setText("jTextField1");
        getContentPane().add(jTextField1);
        jTextField1.setBounds(160, 40, 250, 27);

        jTextField2.setText("jTextField2");
        getContentPane().add(jTextField2);
        jTextField2.setBounds(160, 10, 250, 27);

        jButton1.setText("Cancel");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        getContentPane().add(jButton1);
        jButton1.setBounds(280, 110, 120, 29);

        jButton2.setText("OK");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        getContentPane().add(jButton2);
        jButton2.setBounds(10, 110, 120, 29);

        jTextField3.setText("jTextField1");
        getContentPane().add(jTextField3);
        jTextField3.setBounds(160, 70, 250, 27);

        jLabel3.setLabelFor(jTextField1);
        jLabel3.setText("Creator:");
        getContentPane().add(jLabel3);
        jLabel3.setBounds(10, 40, 130, 20);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 430x182 window on the screen.
        setBounds((screenSize.width-430)/2, (screenSize.height-182)/2, 430, 182);
    }

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt)
    {
        // empty fields remove the key, the others are stored
        for(Object o[] : metamap) {
            String txt = ((JTextField)o[1]).getText();
            // Only a zero-length field removes its key. Text made only of spaces is stored as it
            // is.
            if(txt.length() == 0) {
                meta.remove((String)o[0]);
            } else {
                meta.put((String)o[0], txt);
            }
        }
        // Set on every OK, even when no field was changed.
        parent.dirty = true;
        dispose();
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Cancel changes neither the table nor the parent's dirty flag.
        dispose();
    }

    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    private javax.swing.JTextField jTextField3;
}
