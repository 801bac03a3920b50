/*
 * Shows a dialog that runs an external command to flash a firmware file and streams the command's
 * standard output and standard error into a text area. A background thread launches the process
 * and starts one reader thread per stream. It then waits for the process to exit, posts a result
 * line and enables the Close button. Every text-area change is posted with EventQueue.invokeLater,
 * because the launcher and the readers run off the Swing event thread. The window's own close
 * control does nothing, so Close, enabled only after the process ends or launching fails, is the
 * way to dismiss it.
 */
package org.quadaren.telravia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FirmwareUpdater extends javax.swing.JDialog {

    /**
     * Assigned by the launcher thread once exec succeeds, and used only inside that thread.
     */
    Process proc;

    /**
     * Reader thread that copies a stream into the text area in chunks until end of stream, a read
     * error or stopLoggy. The constructor starts the thread itself, so creating one begins reading
     * at once.
     */
    class Loggy extends Thread {

        InputStream src;
        /**
         * Checked only between reads. A reader blocked inside read keeps waiting for data or end
         * of stream before it sees the flag.
         */
        boolean shouldrun = true;

        Loggy(InputStream src) {
            this.src = src;
            start();
        }

        void stopLoggy() {
            shouldrun = false;
        }

        @Override
        public void run() {
            final byte[] buf = new byte[1024];
            int len;
            try {
                while (shouldrun && (len = src.read(buf, 0, buf.length)) != -1) {
                    // decode here, the buffer is reused by the next read
                    final String text = new String(buf, 0, len);
                    // The append and the caret move run on the event thread. Putting the caret at
                    // the document length keeps the view scrolled to the newest output.
                    java.awt.EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            textArea.append(text);
                            textArea.setCaretPosition(textArea.getDocument().getLength());
                        }
                    });
                }
            } catch (IOException e) {
            }
        }
    }
    private javax.swing.JButton btnClose;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea textArea;

    /** Runs the external ledbridge tool to flash the given firmware file
     * and shows its output.
     */
    public FirmwareUpdater(java.awt.Frame parent, boolean modal, final String firmwareFile) {
        // When modal is true, the final setVisible blocks the caller until the dialog is disposed.
        // The worker thread is started before that, so the update proceeds while the caller waits.
        super(parent, modal);
        initComponents();
        textArea.append("Starting firmware update from " + firmwareFile + "\n\n");

        new Thread() {

            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    // The fixed path is used when that file exists. Otherwise the bare command
                    // name is resolved through the system's executable search path. Passing an
                    // argument array keeps a firmware path with spaces as one argument.
                    File normaltarget = new File("/usr/local/bin/ledbridge");
                    if (normaltarget.exists()) {
                        proc = Runtime.getRuntime().exec(new String[]{normaltarget.toString(), "update-firmware", firmwareFile});
                    } else {
                        proc = Runtime.getRuntime().exec(new String[]{"ledbridge", "update-firmware", firmwareFile});
                    }
                    Thread.sleep(250);
                    // One reader per stream, both started right after exec, so output waiting in
                    // the pipes is consumed as soon as they run.
                    final Loggy loggy1 = new Loggy(proc.getInputStream());
                    final Loggy loggy2 = new Loggy(proc.getErrorStream());
                    // 1000 is reported when waitFor is interrupted and no exit status exists, so
                    // the dialog shows "Error code 1000".
                    int retcode0 = 1000;
                    try {
                        retcode0 = proc.waitFor();
                    } catch (InterruptedException e) {
                    }
                    final int retcode = retcode0;
                    try {
                        // The 250 ms pause lets the readers drain the last output before they are
                        // told to stop.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                    loggy1.stopLoggy();
                    loggy2.stopLoggy();
                    java.awt.EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            textArea.append("\n\nFirmware update " + (retcode == 0 ? "successful :)" : "unsuccessful :( - Error code " + retcode));
                            btnClose.setEnabled(true);
                        }
                    });
                } catch (final Exception ex) {
                    java.awt.EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            ex.printStackTrace();
                            textArea.append("Exception " + ex.getClass().getSimpleName() + ":\n" + ex.getMessage());
                            textArea.append("\n\nFirmware update unsuccessful :(");
                            btnClose.setEnabled(true);
                        }
                    });
                }
            }
        }.start();
        setVisible(true);
    }

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();
        jPanel1 = new javax.swing.JPanel();
        btnClose = new javax.swing.JButton();

        // With DO_NOTHING_ON_CLOSE the title-bar close does nothing, so btnClose is the only way
        // out.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Firmware update in progress");

        textArea.setColumns(20);
        textArea.setLineWrap(true);
        textArea.setRows(5);
        jScrollPane1.setViewportView(textArea);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        btnClose.setText("Close");
        // Stays disabled until the worker posts a result or an exception.
        btnClose.setEnabled(false);
        btnClose.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });

        jPanel1.add(btnClose);

        getContentPane().add(jPanel1, java.awt.BorderLayout.PAGE_END);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 596x349 window. On a 1920x1080 screen the origin is (662, 365), because
        // integer division drops the half pixel.
        setBounds((screenSize.width - 596) / 2, (screenSize.height - 349) / 2, 596, 349);
    }

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }
}
