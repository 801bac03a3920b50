/*
 * Shows the current profile's firmware instructions as HTML and, on Start, downloads the firmware
 * and hands the saved file to FirmwareUpdater. The constructor fills the editor pane only after
 * initComponents has created it, so that order must stay. Start copies the stream from the
 * profile's firmware URL into a file in the firmware directory. Only when the whole copy succeeds
 * is the dialog disposed and the updater created with the file's path. Any exception shows its
 * message and returns, leaving the dialog open for another Start or Cancel.
 */
package org.quadaren.telravia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Modal dialog that shows the profile's firmware update instructions. Start downloads the firmware
 * from the profile's URL into the firmware directory and hands it to {@link FirmwareUpdater}.
 */
public class FirmwareUpdateWizard extends javax.swing.JDialog {

    Main parent;

    public FirmwareUpdateWizard(Main parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        initComponents();
        // img:// in the instructions points into the image resources; a profile may have none
        String instructions = parent.profile.firmwareInstructions == null ? "" : parent.profile.firmwareInstructions;
        edtInstructions.setText("<html>" + instructions.replaceAll("img://", TelraviaConfig.imgURL + "/") + "</html>");
    }

    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnStart;
    private javax.swing.JEditorPane edtInstructions;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        edtInstructions = new javax.swing.JEditorPane();
        jPanel1 = new javax.swing.JPanel();
        btnStart = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Firmware update");

        edtInstructions.setContentType("text/html");
        edtInstructions.setEditable(false);
        jScrollPane1.setViewportView(edtInstructions);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        btnStart.setText("Start");
        btnStart.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStartActionPerformed(evt);
            }
        });
        jPanel1.add(btnStart);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        jPanel1.add(btnCancel);

        getContentPane().add(jPanel1, java.awt.BorderLayout.PAGE_END);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the fixed 596 by 449 window: on a 1920 by 1080 screen the corner lands at (662,
        // 315), the half-pixel being dropped by integer division.
        setBounds((screenSize.width - 596) / 2, (screenSize.height - 449) / 2, 596, 449);
    }

    private void btnStartActionPerformed(java.awt.event.ActionEvent evt) {
        File target;
        try {
            URL url = new URL(parent.profile.firmwareURL);
            // URL.getPath leaves out query and fragment, and getName keeps the last segment, so
            // ".../fw.hex#v2" is saved as "fw.hex" in the firmware directory.
            target = new File(TelraviaConfig.getFirmwareDir(), new File(url.getPath()).getName());
            InputStream is = url.openStream();
            OutputStream os = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 8192 bytes is written as soon as it is read.
            int i;
            while ((i = is.read(buf)) > 0) os.write(buf, 0, i);
            is.close();
            os.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            javax.swing.JOptionPane.showMessageDialog(this, "Could not fetch the firmware:\n" + ex.getMessage());
            return;
        }
        // Reached only after a complete download, because every failure path returns from the
        // catch block.
        dispose();
        new FirmwareUpdater(parent, true, target.toString());
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }
}
