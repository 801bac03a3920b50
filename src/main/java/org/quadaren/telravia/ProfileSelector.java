/*
 * Shows a dialog that lists the .ledprofile files in a profiles folder, lets the user type or pick
 * a name, and then creates, edits, deletes or opens the profile of that name. Each edit of the
 * name field goes through one document listener, which rebuilds profilef, tries to load profile
 * from it and enables the buttons to match, so both fields track the current text after every
 * edit. The list and the text field mirror each other: picking a row sets the text, and typing a
 * known name selects its row. Opening hands profile to main.loadProfile and sets ok, while the
 * Open File button only sets open before the dialog closes.
 */
package org.quadaren.telravia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.quadaren.aurinko.MatrixProfile;

public class ProfileSelector extends javax.swing.JDialog {

    /**
     * Shared by every instance and by getProfileFile; all profile files are read from, written to
     * and deleted in this folder.
     */
    public static File dir = TelraviaConfig.getConfigDir("profiles");

    /**
     * Maps a profile name to its file by adding the .ledprofile suffix, e.g. "Wall" gives
     * Wall.ledprofile inside dir; the dialog's handlers build the same path inline.
     */
    public static File getProfileFile(String name) {
        return new File(dir, name + ".ledprofile");
    }

    public static void saveProfile(MatrixProfile prof) {
    }
    /**
     * Set at the end of the constructor; the name listener reads it, so it has to exist before the
     * text field is first edited.
     */
    ProfileList listmodel;
    Main main;
    /**
     * Hold the result of the last name edit: profilef is the file for the typed name, and profile
     * is its loaded content, or null when the file is missing or failed to load.
     */
    MatrixProfile profile;
    File profilef;
    /**
     * ok becomes true only after main.loadProfile succeeds, and open only when the Open File
     * button closed the dialog; both start false.
     */
    boolean ok;
    boolean open;

    /**
     * Backs lstProfiles with the profile files currently in dir, shown without their extension.
     */
    class ProfileList extends AbstractListModel {

        File[] list;

        public void update() {
            // The filter tests the whole path string, so only names ending in .ledprofile are
            // kept.
            list = dir.listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    return pathname.toString().endsWith(".ledprofile");
                }
            });
            // Reports the whole range as changed so the list redraws after files are added or
            // removed.
            this.fireContentsChanged(this, 0, getSize());
        }

        public int getSize() {
            return list.length;
        }

        public Object getElementAt(int index) {
            String fileName = list[index].getName();
            // Cuts at the last dot only, so a file named big.wall.ledprofile is shown as big.wall.
            return fileName.substring(0, fileName.lastIndexOf('.'));
        }

        public ProfileList() {
            update();
        }
    }

    /**
     * Creates new form ProfileSelector
     */
    public ProfileSelector(Main parent, boolean modal) {
        // Without allowOpen the Open File button is removed and Cancel keeps its label.
        this(parent, modal, false);
    }
    public ProfileSelector(Main parent, boolean modal, boolean allowOpen) {
        super(parent, modal);
        initComponents();
        if (allowOpen) {
            // In start mode Cancel is relabelled Quit, and the intro gains a sentence about
            // opening a file: the double line break of the generated text is replaced by that
            // sentence followed by the same break, which places it at the end.
            btnCancel.setText("Quit");
            this.setTitle("Welcome / Select profile");
            lblIntro.setText("<html><big><b>Welcome to Telravia 2.31!</b></big><br />"+lblIntro.getText().replace("<br /><br />", " Alternatively you can open an existring file by clicking the <i>Open File</i> Button<br /><br />"));
        }
        else
            pnlButtons.remove(btnOpen);
        main = parent;
        // One listener serves all three document callbacks, so any insert, removal or attribute
        // change recomputes the file, the loaded profile and the button states.
        txtProfileName.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void changedUpdate(DocumentEvent e) {
                profilef = new File(dir, txtProfileName.getText() + ".ledprofile");
                if (profilef.exists()) {
                    try {
                        // A file that exists but cannot be read leaves profilef existing with
                        // profile null; btnEditCreateActionPerformed uses exactly that pair to
                        // report a load error.
                        profile = new MatrixProfile(profilef);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        profile = null;
                    }
                }
                else
                    profile = null;
                btnLoad.setEnabled(profile != null);
                // Connecting additionally needs connection details in the profile; a profile
                // without them can only be opened.
                btnConnect.setEnabled(profile != null && profile.connection != null);
                btnEditCreate.setText(profile == null ? "Create" : "Edit");
                // Linear search for a row whose name equals the text; the first match wins, and no
                // match clears the selection below.
                int idx = -1;
                for (int i = 0; i < listmodel.getSize(); i++) {
                    if (listmodel.getElementAt(i).equals(txtProfileName.getText())) {
                        idx = i;
                        break;
                    }
                }
                // The selection is changed only when it differs, because setting it fires
                // lstProfilesValueChanged, which may in turn set the text again.
                if (idx == -1)
                    lstProfiles.setSelectedIndices(new int[0]);
                else if (lstProfiles.getSelectedIndex() != idx)
                    lstProfiles.setSelectedIndex(idx);
            }
        });
        // Replaces the placeholder model from initComponents with the real file list.
        lstProfiles.setModel(listmodel = new ProfileList());
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        bgrColor = new javax.swing.ButtonGroup();
        pnlContainer = new javax.swing.JPanel();
        pnlButtons = new javax.swing.JPanel();
        btnLoad = new javax.swing.JButton();
        btnConnect = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();
        btnEditCreate = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        btnOpen = new javax.swing.JButton();
        pnlList = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        txtProfileName = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        lstProfiles = new javax.swing.JList();
        lblIntro = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Select Profile");

        pnlContainer.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pnlContainer.setLayout(new java.awt.BorderLayout());

        pnlButtons.setMinimumSize(new java.awt.Dimension(140, 100));
        pnlButtons.setPreferredSize(new java.awt.Dimension(165, 100));
        // Absolute layout: every button is placed by its own setBounds call below.
        pnlButtons.setLayout(null);

        btnLoad.setText("Open Profile");
        btnLoad.setToolTipText("Create a new animation based on that profile, but do not attempt to connect to any physical matrix");
        // Both open buttons start disabled and are enabled by the name listener once a loadable
        // profile is named.
        btnLoad.setEnabled(false);
        btnLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Shares acceptProfile with btnConnect; the handler tells the two apart by the
                // event source.
                acceptProfile(evt);
            }
        });
        pnlButtons.add(btnLoad);
        btnLoad.setBounds(10, 150, 150, 25);

        btnConnect.setText("Open & Connect");
        btnConnect.setToolTipText("Create a new animation based on that profile and connect to a physical matrix");
        btnConnect.setEnabled(false);
        btnConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                acceptProfile(evt);
            }
        });
        pnlButtons.add(btnConnect);
        btnConnect.setBounds(10, 190, 150, 25);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        pnlButtons.add(btnCancel);
        btnCancel.setBounds(10, 230, 150, 25);

        btnEditCreate.setText("Edit/Create");
        btnEditCreate.setToolTipText("Edit or create a profile");
        btnEditCreate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditCreateActionPerformed(evt);
            }
        });
        pnlButtons.add(btnEditCreate);
        btnEditCreate.setBounds(10, 0, 150, 25);

        jButton3.setText("Delete");
        jButton3.setToolTipText("Permanently delete the currently selected profile (You can still open animations which use this profile)");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        pnlButtons.add(jButton3);
        jButton3.setBounds(10, 40, 150, 25);

        btnOpen.setText("Open File....");
        btnOpen.setToolTipText("Opens a previously created animation");
        btnOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOpenActionPerformed(evt);
            }
        });
        pnlButtons.add(btnOpen);
        btnOpen.setBounds(10, 110, 150, 25);

        pnlContainer.add(pnlButtons, java.awt.BorderLayout.LINE_END);

        pnlList.setLayout(new java.awt.BorderLayout());

        jPanel1.setLayout(new java.awt.BorderLayout());

        txtProfileName.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txtProfileNameKeyPressed(evt);
            }
        });
        jPanel1.add(txtProfileName, java.awt.BorderLayout.CENTER);

        pnlList.add(jPanel1, java.awt.BorderLayout.PAGE_START);

        // Placeholder contents only; the constructor swaps in a ProfileList.
        lstProfiles.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        lstProfiles.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstProfiles.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstProfilesMouseClicked(evt);
            }
        });
        lstProfiles.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstProfilesValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(lstProfiles);

        pnlList.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        pnlContainer.add(pnlList, java.awt.BorderLayout.CENTER);

        lblIntro.setText("<html> Please select a profile which describes the LED-Matrix you want to design animations for or create a new profile by entering a name and clicking the <i>Create</i> Button <br /><br />");
        pnlContainer.add(lblIntro, java.awt.BorderLayout.PAGE_START);

        getContentPane().add(pnlContainer, java.awt.BorderLayout.CENTER);

        setSize(new java.awt.Dimension(629, 420));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    private void lstProfilesValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstProfilesValueChanged
        Object selected = lstProfiles.getSelectedValue();
        // Comparing before setting breaks the cycle with the name listener, which selects the
        // matching row after each text change.
        if (selected != null && !txtProfileName.getText().equals(selected)) //This avoids stackoverflow
            txtProfileName.setText(selected.toString());
    }//GEN-LAST:event_lstProfilesValueChanged

    private void btnEditCreateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditCreateActionPerformed
        String name = txtProfileName.getText();
        // A non-empty name can only come from an edit that ran the name listener, so profilef is
        // set past this check.
        if (name.length() == 0)
            JOptionPane.showMessageDialog(this, "Please enter a name for the profile first");
        else {
            // The file is there but failed to load, so editing would overwrite it with a fresh
            // profile; the handler stops instead.
            if (profilef.exists() && profile == null) {
                JOptionPane.showMessageDialog(this, "Error loading profile");
                return;
            }
            // An existing profile is edited in place, so the object held in profile reflects the
            // changes even before saving.
            MatrixProfile prof = profile == null ? new MatrixProfile() : profile;
            ProfileEditor editor = new ProfileEditor((Frame)getParent(), prof, true);
            editor.setVisible(true);
            // ok is read as soon as setVisible returns, so the editor must be closed by then.
            if (editor.ok) {
                try {
                    prof.save(profilef);
                    String text = txtProfileName.getText();
                    // Clearing and restoring the text makes the name listener run again, which
                    // reloads the saved file and flips the button to Edit; update then adds a
                    // newly created file to the list.
                    txtProfileName.setText("");
                    txtProfileName.setText(text);
                    listmodel.update();
                }
                catch (IOException ex) {
                    // The edits stay in memory only; the file keeps its previous content.
                    JOptionPane.showMessageDialog(this, "Error saving profile");
                }
            }
        }
    }//GEN-LAST:event_btnEditCreateActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        // Builds the path from the text itself rather than from profilef, so it also works for a
        // name whose file failed to load.
        File f = new File(dir, txtProfileName.getText() + ".ledprofile");
        if (f.exists()) {
            if (JOptionPane.showConfirmDialog(this, "Delete Profile " + txtProfileName.getText() + "?", "Delete Profile", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                f.delete();
                // The selection is cleared before the list shrinks, so no index points past the
                // updated model.
                lstProfiles.setSelectedIndices(new int[0]);
                listmodel.update();
            }
        } else
            JOptionPane.showMessageDialog(this, "The Profile " + txtProfileName.getText() + " doesn't exist");
    }//GEN-LAST:event_jButton3ActionPerformed

    private void txtProfileNameKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtProfileNameKeyPressed
    }//GEN-LAST:event_txtProfileNameKeyPressed

    private void acceptProfile(ActionEvent evt) {
        try {
            // profile is non-null here because both buttons and the double click need an enabled
            // open button. Example: current 16x16 and selected 8x16 gives 8 < 16, so the warning
            // shows; only an explicit No aborts, and closing the warning goes on.
            if ((profile.width < main.profile.width || profile.height < main.profile.height) && JOptionPane.showConfirmDialog(this, "The selected profile has a smaller matrix size then the current one. Excess pixels will be cut off. Are you sure you want to do this?", "Data loss warning", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                return;
            // A null event comes from the double click and opens without connecting; only a click
            // on btnConnect asks to connect.
            main.loadProfile(profile, evt == null ? false : evt.getSource() == btnConnect);

            // Set only after loadProfile returned, so a failed load leaves ok false and the dialog
            // open with the error shown.
            ok = true;
            dispose();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Oopsie, there seems to be a problem connecting to the matrix: " + ex.getClass().getSimpleName() + "\n" + ex.getMessage());
        }

    }
    private void lstProfilesMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstProfilesMouseClicked
        // A double click opens the profile only when the name resolves to a loadable profile, as
        // btnLoad's enabled state records.
        if (evt.getClickCount() == 2 && btnLoad.isEnabled())
            acceptProfile(null);
    }//GEN-LAST:event_lstProfilesMouseClicked

    private void btnOpenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOpenActionPerformed
        // Closes with ok still false; open marks that a file should be opened instead of a
        // profile.
        open = true;
        dispose();
    }//GEN-LAST:event_btnOpenActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup bgrColor;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnConnect;
    private javax.swing.JButton btnEditCreate;
    private javax.swing.JButton btnLoad;
    private javax.swing.JButton btnOpen;
    /**
     * The Delete button, bound to jButton3ActionPerformed.
     */
    private javax.swing.JButton jButton3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblIntro;
    private javax.swing.JList lstProfiles;
    private javax.swing.JPanel pnlButtons;
    private javax.swing.JPanel pnlContainer;
    private javax.swing.JPanel pnlList;
    private javax.swing.JTextField txtProfileName;
    // End of variables declaration//GEN-END:variables

}
