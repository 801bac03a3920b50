/*
 * Shows a wait dialog with a status label and a progress bar that starts indeterminate. Code
 * running on other threads reports progress through setAsyncStatus, which posts each update to the
 * Swing event thread. main shows the dialog on a new frame and exits the JVM when its window is
 * closed.
 */
package org.quadaren.telravia;

public class ImportInProgress extends javax.swing.JDialog {

    /** Creates new form ImportInProgress */
    public ImportInProgress(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        lblStatus = new javax.swing.JLabel();
        pgbStatus = new javax.swing.JProgressBar();

        // The title-bar close does nothing, so the owner must dispose the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Please wait, I'm working....");
        // With a null layout, each component is placed only by its setBounds call.
        getContentPane().setLayout(null);

        lblStatus.setText("Dehydrating flux capacitor ...");
        getContentPane().add(lblStatus);
        lblStatus.setBounds(10, 20, 380, 17);

        pgbStatus.setIndeterminate(true);
        getContentPane().add(pgbStatus);
        pgbStatus.setBounds(10, 50, 460, 30);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 490x119 window on the screen.
        setBounds((screenSize.width-490)/2, (screenSize.height-119)/2, 490, 119);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        java.awt.EventQueue.invokeLater(new Runnable() {

            @Override
            public void run()
            {
                ImportInProgress dialog = new ImportInProgress(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * A max of 0 switches the bar to indeterminate and ignores value. A positive max makes the bar
     * determinate with that maximum. A negative max keeps the current mode and maximum but still
     * applies value. A negative value leaves the bar position unchanged, and a null txt keeps the
     * label. For example, ("Reading", 3, 10) shows 3 of 10.
     */
    public void setAsyncStatus(final String txt, final int value, final int max) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(max == 0) {
                    pgbStatus.setIndeterminate(true);
                } else {
                    if(max > 0) {
                        pgbStatus.setIndeterminate(false);
                        pgbStatus.setMaximum(max);
                    }
                    if(value >= 0) {
                        pgbStatus.setValue(value);
                    }
                }
                if(txt != null) {
                    lblStatus.setText(txt);
                }
            }
        });
    }

    public javax.swing.JLabel lblStatus;
    public javax.swing.JProgressBar pgbStatus;
}
