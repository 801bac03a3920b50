/*
 * Shows the playing time, average delay, shortest delay and frame rate of the parent's frames,
 * previews the same figures under a chosen speed factor, and on confirmation multiplies each
 * frame's duration by that factor. The constructor totals the durations once into fields, and
 * recalcScale combines those fields with scalefactor every time the spinner changes. The spinner
 * holds the factor in thousandths. The preset buttons only set the spinner, so its change listener
 * is the one path that updates scalefactor. goOrNoGo writes the durations back into the parent and
 * then closes the dialog, whichever button was pressed.
 */
package org.quadaren.telravia;

import org.quadaren.telravia.frames.Frames;
import org.quadaren.telravia.frames.SurfaceFrame;

public class ScaleTime extends javax.swing.JDialog {
    /**
     * Frame list read once at construction and rewritten on Scale; its dirty flag is raised after
     * a rewrite.
     */
    Main parent;
  
    /**
     * Sentinel meaning that no positive duration has been seen; the display code compares against
     * this exact value, so changing it means changing those tests too.
     */
    int mindelay = Integer.MAX_VALUE - 1;
    /**
     * Counts every frame, including those with zero or negative duration, so they pull the average
     * down.
     */
    int framecount = 0; 
    int duration = 0;
    int fps = 0;
    
    /**
     * Multiplier for every duration: 1.0 leaves them unchanged and values above 1 lengthen delays
     * (slower playback); set from the spinner value divided by 1000.
     */
    double scalefactor = 1;

    /**
     * Splits milliseconds into whole minutes, seconds within the minute and leftover milliseconds,
     * dropping zero parts and trimming the trailing space: 65123 gives "1m 5s 123ms" and 60000
     * gives "1m".
     */
    private String formatTime(int time) {
        // With every part zero the concatenation would be empty, so zero gets its own text.
        if (time == 0) { 
            return "0ms";
        }
        int ms = time % 1000;
        int s = ((time/1000) % 60);
        int m = time/60000;
        
        return (((m>0)?(m+"m "):"") + ((s>0)?(s+"s "):"") + ((ms>0)?(ms+"ms "):"")).trim();
    }
    
    /**
     * Creates new form ScaleTime
     */
    public ScaleTime(Main parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        initComponents();
        // One pass: only positive durations compete for the shortest delay, while every frame adds
        // to the total and the count.
        for (Frames f : parent.frames) {
            int dur = f.getDuration();
            if (dur > 0 && dur < mindelay) {
                mindelay = dur;
            }
            duration += dur;
            ++framecount;
        }

        lblCurPlayTime.setText(formatTime(duration));
        // Without a positive delay there is no shortest one to show, only the start value.
        lblCurShortDelay.setText(formatTime(mindelay == Integer.MAX_VALUE - 1 ? 0 : mindelay));
        // Integer division truncates: 1000 ms over 3 frames shows 333ms.
        lblCurAvgDelay.setText(formatTime(duration/framecount));

        // The frame rate comes from the shortest delay, not the average: a 40 ms delay gives 25.
        lblCurFPS.setText(Integer.toString(1000/mindelay));
        recalcScale();
    }
    
    /**
     * Recomputes the previews from the unscaled totals each time, so repeated spinner changes
     * never compound.
     */
    private void recalcScale() {
        lblNewPlayTime.setText(formatTime((int)(duration * scalefactor)));
        lblNewShortDelay.setText(formatTime(mindelay == Integer.MAX_VALUE - 1 ? 0 : (int)(mindelay * scalefactor)));
        // The average is truncated before scaling: 1000/3 = 333, times 2.0 gives 666.
        lblNewAvgDelay.setText(formatTime((int)(duration/framecount * scalefactor)));

        // Integer frame rate first, then divided by the factor: 1000/40 = 25, and at factor 0.5
        // this gives 50.
        lblNewFPS.setText(Integer.toString((int)(1000/mindelay / scalefactor)));
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        pnlCurrent = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        lblCurPlayTime = new javax.swing.JLabel();
        lblCurAvgDelay = new javax.swing.JLabel();
        lblCurShortDelay = new javax.swing.JLabel();
        lblCurFPS = new javax.swing.JLabel();
        pnlScaled = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        lblNewAvgDelay = new javax.swing.JLabel();
        lblNewShortDelay = new javax.swing.JLabel();
        lblNewFPS = new javax.swing.JLabel();
        lblNewPlayTime = new javax.swing.JLabel();
        btnCancel = new javax.swing.JButton();
        btnScale = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        spnScale = new javax.swing.JSpinner();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        jButton5 = new javax.swing.JButton();
        jButton6 = new javax.swing.JButton();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();

        // Closing the window discards the dialog like Cancel, without changing any durations.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // With no layout manager every component sits at its setBounds coordinates, so moving one
        // means editing its numbers.
        getContentPane().setLayout(null);

        pnlCurrent.setBorder(javax.swing.BorderFactory.createTitledBorder("Current"));
        pnlCurrent.setLayout(null);

        jLabel1.setText("Playing time:");
        pnlCurrent.add(jLabel1);
        jLabel1.setBounds(20, 30, 170, 17);

        jLabel2.setText("Average frame delay:");
        pnlCurrent.add(jLabel2);
        jLabel2.setBounds(20, 60, 170, 17);

        jLabel3.setText("Shortest frame delay:");
        pnlCurrent.add(jLabel3);
        jLabel3.setBounds(20, 90, 170, 17);

        jLabel4.setText("FPS:");
        pnlCurrent.add(jLabel4);
        jLabel4.setBounds(20, 120, 190, 17);

        lblCurPlayTime.setText("jLabel5");
        pnlCurrent.add(lblCurPlayTime);
        lblCurPlayTime.setBounds(200, 30, 80, 17);

        lblCurAvgDelay.setText("jLabel5");
        pnlCurrent.add(lblCurAvgDelay);
        lblCurAvgDelay.setBounds(200, 60, 80, 17);

        lblCurShortDelay.setText("jLabel5");
        pnlCurrent.add(lblCurShortDelay);
        lblCurShortDelay.setBounds(200, 90, 80, 17);

        lblCurFPS.setText("jLabel5");
        pnlCurrent.add(lblCurFPS);
        lblCurFPS.setBounds(200, 120, 80, 17);

        getContentPane().add(pnlCurrent);
        pnlCurrent.setBounds(10, 10, 290, 150);

        pnlScaled.setBorder(javax.swing.BorderFactory.createTitledBorder("Scaled"));
        pnlScaled.setLayout(null);

        jLabel5.setText("Playing time:");
        pnlScaled.add(jLabel5);
        jLabel5.setBounds(20, 30, 170, 17);

        jLabel6.setText("Average frame delay:");
        pnlScaled.add(jLabel6);
        jLabel6.setBounds(20, 60, 170, 17);

        jLabel7.setText("Shortest frame delay:");
        pnlScaled.add(jLabel7);
        jLabel7.setBounds(20, 90, 170, 17);

        jLabel8.setText("FPS:");
        pnlScaled.add(jLabel8);
        jLabel8.setBounds(20, 120, 190, 17);

        lblNewAvgDelay.setText("jLabel5");
        pnlScaled.add(lblNewAvgDelay);
        lblNewAvgDelay.setBounds(200, 60, 80, 17);

        lblNewShortDelay.setText("jLabel5");
        pnlScaled.add(lblNewShortDelay);
        lblNewShortDelay.setBounds(200, 90, 80, 17);

        lblNewFPS.setText("jLabel5");
        pnlScaled.add(lblNewFPS);
        lblNewFPS.setBounds(200, 120, 80, 17);

        lblNewPlayTime.setText("jLabel5");
        pnlScaled.add(lblNewPlayTime);
        lblNewPlayTime.setBounds(200, 30, 80, 17);

        getContentPane().add(pnlScaled);
        pnlScaled.setBounds(10, 280, 290, 150);

        btnCancel.setText("Cancel");
        // Both buttons share goOrNoGo, which tells them apart by event source.
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                goOrNoGo(evt);
            }
        });
        getContentPane().add(btnCancel);
        btnCancel.setBounds(190, 440, 110, 29);

        btnScale.setText("Scale");
        btnScale.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                goOrNoGo(evt);
            }
        });
        getContentPane().add(btnScale);
        btnScale.setBounds(10, 440, 110, 29);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Factor"));
        jPanel1.setLayout(null);

        // Value in thousandths of the factor: starts at 1000 (1.0), minimum 1 (0.001), no maximum,
        // step 10 (0.01).
        spnScale.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1000), Integer.valueOf(1), null, Integer.valueOf(10)));
        // Every value change, whether typed or set by a preset button, recomputes scalefactor and
        // the preview.
        spnScale.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spnScaleStateChanged(evt);
            }
        });
        jPanel1.add(spnScale);
        spnScale.setBounds(200, 60, 80, 28);

        // setFixScale parses the preset buttons' text, so each label must stay "x" followed by a
        // number.
        jButton2.setText("x1");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setFixScale(evt);
            }
        });
        jPanel1.add(jButton2);
        jButton2.setBounds(210, 20, 60, 29);

        jButton3.setText("x0.25");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setFixScale(evt);
            }
        });
        jPanel1.add(jButton3);
        jButton3.setBounds(130, 20, 70, 29);

        jButton4.setText("x0.5");
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setFixScale(evt);
            }
        });
        jPanel1.add(jButton4);
        jButton4.setBounds(60, 20, 60, 29);

        jButton5.setText("x2");
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setFixScale(evt);
            }
        });
        jPanel1.add(jButton5);
        jButton5.setBounds(60, 60, 60, 29);

        jButton6.setText("x4");
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setFixScale(evt);
            }
        });
        jPanel1.add(jButton6);
        jButton6.setBounds(130, 60, 60, 29);

        // "Slow" sits beside the x2/x4 row and "Fast" beside the x0.5/x0.25 row, because a larger
        // factor lengthens the delays.
        jLabel9.setText("Slow");
        jPanel1.add(jLabel9);
        jLabel9.setBounds(10, 60, 45, 20);

        jLabel10.setText("Fast");
        jPanel1.add(jLabel10);
        jLabel10.setBounds(10, 27, 45, 20);

        getContentPane().add(jPanel1);
        jPanel1.setBounds(10, 170, 290, 100);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the fixed 327 by 516 window on the screen.
        setBounds((screenSize.width-327)/2, (screenSize.height-516)/2, 327, 516);
    }// </editor-fold>//GEN-END:initComponents

    private void spnScaleStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spnScaleStateChanged
        // Divides by 1000.0 so the result is a double: 250 gives 0.25.
        scalefactor = ((Integer) spnScale.getValue()).intValue() / 1000.0;
        recalcScale();
        
    }//GEN-LAST:event_spnScaleStateChanged

    private void goOrNoGo(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_goOrNoGo
        // Cancel skips the rewrite and goes straight to dispose.
        if (evt.getSource() == btnScale) {
            if (scalefactor != 1) { //no point re-scaling to 100%
                int i = 0;
                for (Frames f : parent.frames) {
                    // Each frame is scaled on its own and truncated, e.g. 33 ms at 0.5 becomes 16.
                    // The applied total can therefore fall short of the previewed playing time.
                    int dur = (int) (f.getDuration() * scalefactor);
                    // Only a SurfaceFrame accepts a new duration. Every other frame keeps its old
                    // one and triggers a message naming its zero-based position i.
                    if (f instanceof SurfaceFrame) {
                        ((SurfaceFrame) f).setDuration(dur);
                    } else {
                        javax.swing.JOptionPane.showMessageDialog(this, "Error. Duration cannot be applied to Frame #" + i + " because " + f.getClass().getSimpleName() + " isn't fully supported yet");
                    }
                    ++i;
                }
                // Raised once whenever the factor is not 1, even if some frames refused the new
                // duration.
                parent.dirty = true;
            }
        }
        dispose();
    }//GEN-LAST:event_goOrNoGo

    private void setFixScale(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_setFixScale
        // Drops the leading "x" and converts to thousandths: "x0.25" gives 0.25, times 1000 gives
        // 250. The spinner's change listener then updates scalefactor.
        spnScale.setValue((int) (Double.parseDouble(((javax.swing.JButton) evt.getSource()).getText().substring(1)) * 1000));
    }//GEN-LAST:event_setFixScale


    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnScale;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JButton jButton6;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel lblCurAvgDelay;
    private javax.swing.JLabel lblCurFPS;
    private javax.swing.JLabel lblCurPlayTime;
    private javax.swing.JLabel lblCurShortDelay;
    private javax.swing.JLabel lblNewAvgDelay;
    private javax.swing.JLabel lblNewFPS;
    private javax.swing.JLabel lblNewPlayTime;
    private javax.swing.JLabel lblNewShortDelay;
    private javax.swing.JPanel pnlCurrent;
    private javax.swing.JPanel pnlScaled;
    private javax.swing.JSpinner spnScale;
    // End of variables declaration//GEN-END:variables
}
