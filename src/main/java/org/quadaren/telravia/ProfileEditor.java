/*
 * Loads a MatrixProfile's size, colour mode, connection, hardware properties, firmware details and
 * script names into a Swing dialog, and on OK writes the edited values back into that same object.
 * The constructor builds the widgets, fills them from the profile, then runs the two enable
 * handlers so the dependent fields match the loaded choices. Both buttons share one handler, which
 * tells them apart by event source and leaves the outcome in the public ok flag. The listeners on
 * the radio buttons and the firmware checkbox only enable or disable related fields, so nothing
 * reaches the profile before OK.
 */
package org.quadaren.telravia;

import org.quadaren.aurinko.MatrixProfile;

public class ProfileEditor extends javax.swing.JDialog {
  /**
   * The profile being edited. It is changed in place on a successful OK rather than through a
   * copy.
   */
  MatrixProfile toedit;
  /**
   * Starts false. It becomes true only when OK is pressed and every value parses; Cancel, a failed
   * apply or closing the window leaves it false.
   */
  public boolean ok;
  
  
  /**
   * The profile and its scripts map must be non-null, because the constructor reads
   * toedit.scripts.size() directly. initComponents has to run first, since every widget field is
   * null until it does.
   */
  public ProfileEditor(java.awt.Frame parent, MatrixProfile toedit ,boolean modal) {
    super(parent, modal);
    initComponents();
    this.toedit=toedit;
    
    //apply profile
    spnWidth.setValue(toedit.width);
    // The int is autoboxed to Integer, which matches the (Integer) casts applied to both spinner
    // values on save.
    spnHeight.setValue(toedit.height);
    
    txtVRAM.setText(Integer.toString(toedit.vram));
    chkHardwareSeq.setSelected(toedit.hwseq);
    // The save code uses the same mapping. Any other value leaves no colour option selected, and
    // saving then stores COL_GRAY. RGBW and RGBx still select their disabled buttons, so such
    // profiles survive a round trip unchanged.
    switch(toedit.colorspace){
      case MatrixProfile.COL_GRAY:optColGray.setSelected(true);break;
      case MatrixProfile.COL_RGB:optColRGB.setSelected(true);break;
      case MatrixProfile.COL_RGBW:optColRGBW.setSelected(true);break;
      case MatrixProfile.COL_RGBx:optColRGBx.setSelected(true);break;
      case MatrixProfile.COL_RG:optColRG.setSelected(true);break;
    }
    
    // Every recognised connection kind removes the warning label. Only a connection of an unknown
    // class keeps it visible.
    if(toedit.connection==null){
      optLocal.setSelected(true);
      pnlConnection.remove(lblOtherConType);
    }else if (toedit.connection instanceof MatrixProfile.TCPConnection){
      MatrixProfile.TCPConnection con=(MatrixProfile.TCPConnection)toedit.connection;
      txtHost.setText(con.host);
      txtPort.setText(Integer.toString(con.port));
      optTCP.setSelected(true);
      pnlConnection.remove(lblOtherConType);
    }else if (toedit.connection instanceof MatrixProfile.DeviceConnection){
      MatrixProfile.DeviceConnection con=(MatrixProfile.DeviceConnection)toedit.connection;
      txtDevice.setText(con.device);
      txtDevInit.setText(con.init);
      optDevice.setSelected(true);
      pnlConnection.remove(lblOtherConType);
      } else if (toedit.connection instanceof MatrixProfile.BridgeConnection) {
          MatrixProfile.BridgeConnection con=(MatrixProfile.BridgeConnection)toedit.connection;
          txtInputFilter.setText(con.getInputFilter());  
          txtOutputFilter.setText(con.getOutputFilter());  
          txtFPS.setText(Integer.toString(con.getFPS()));
          optProgramm.setSelected(true);
          // This branch is only reached by connections that are BridgeConnection instances. The
          // instanceof check then ticks the box for the shared-memory kind, which save maps back
          // to SHMBridgeConnection.
          chkUseSHM.setSelected(toedit.connection instanceof MatrixProfile.SHMBridgeConnection);
          pnlConnection.remove(lblOtherConType);
    } else if (toedit.connection instanceof ScriptedConnection ) {
        optScript.setSelected(true);
        pnlConnection.remove(lblOtherConType);
    }
    else{
      // Here no connection option is selected and the warning label stays. outputChanged then
      // disables the hardware fields, and on OK the connection chain falls through to keep
      // toedit.connection unchanged.
      System.out.println(" UNKNOWN CLASS :" + toedit.connection.getClass().getName() );
    }
    
    if(toedit.firmwareURL==null){
      chkFirmware.setSelected(false);
    }else{
      chkFirmware.setSelected(true);
      txtFirmwareURL.setText(toedit.firmwareURL);
      if(toedit.firmwareInstructions!=null){
        edtFirmwareUpdateInstructions.setText(toedit.firmwareInstructions);
      }
    }
    // The handler ignores its event, so passing null just syncs the firmware fields' enabled state
    // with the checkbox set above.
    chkFirmwareActionPerformed(null);
    
    // An empty map shows a single disabled placeholder row instead of an empty list.
    if(toedit.scripts.size()==0){
      lstScripts.setModel(new javax.swing.AbstractListModel() {
        public int getSize() { return 1; }
        public Object getElementAt(int i) { return "<This profile doesn't contain scripts>"; }
      });
      lstScripts.setEnabled(false);
    }else{
      lstScripts.setModel(new javax.swing.AbstractListModel() {
        // Keys are copied once when the model is created, in the map's iteration order. Later
        // changes to the map do not show in the list.
        Object []nams=toedit.scripts.keySet().toArray();
        public int getSize() { return nams.length; }
        public Object getElementAt(int i) { return nams[i].toString(); }
      });
    }
    
    // Syncs the hardware-property fields with whichever connection option was just selected. With
    // no option selected (the unknown class case), hwmode is false and they are disabled.
    outputChanged(null);
  }

  /**
   * Creates every widget, groups the radio buttons, wires the listeners and places everything with
   * fixed pixel bounds. Fields keep these defaults only where the constructor does not overwrite
   * them afterwards.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {
    bgrConnectionType = new javax.swing.ButtonGroup();
    bgrColorMode = new javax.swing.ButtonGroup();
    buttonGroup1 = new javax.swing.ButtonGroup();
    buttonGroup2 = new javax.swing.ButtonGroup();
    buttonGroup3 = new javax.swing.ButtonGroup();
    buttonGroup4 = new javax.swing.ButtonGroup();
    buttonGroup5 = new javax.swing.ButtonGroup();
    buttonGroup6 = new javax.swing.ButtonGroup();
    buttonGroup7 = new javax.swing.ButtonGroup();
    buttonGroup8 = new javax.swing.ButtonGroup();
    buttonGroup9 = new javax.swing.ButtonGroup();
    btnCancel = new javax.swing.JButton();
    btnOk = new javax.swing.JButton();
    jTabbedPane1 = new javax.swing.JTabbedPane();
    pnlSize = new javax.swing.JPanel();
    jLabel3 = new javax.swing.JLabel();
    jLabel5 = new javax.swing.JLabel();
    spnWidth = new javax.swing.JSpinner();
    spnHeight = new javax.swing.JSpinner();
    optColGray = new javax.swing.JRadioButton();
    optColRGB = new javax.swing.JRadioButton();
    optColRGBx = new javax.swing.JRadioButton();
    optColRGBW = new javax.swing.JRadioButton();
    jLabel6 = new javax.swing.JLabel();
    optColRG = new javax.swing.JRadioButton();
    pnlConnection = new javax.swing.JPanel();
    lblOtherConType = new javax.swing.JLabel();
    optLocal = new javax.swing.JRadioButton();
    optTCP = new javax.swing.JRadioButton();
    jLabel1 = new javax.swing.JLabel();
    jLabel2 = new javax.swing.JLabel();
    txtFPS = new javax.swing.JTextField();
    txtDevice = new javax.swing.JTextField();
    optDevice = new javax.swing.JRadioButton();
    jLabel4 = new javax.swing.JLabel();
    txtPort = new javax.swing.JTextField();
    pnlHWProp = new javax.swing.JPanel();
    lblVRAMBytes = new javax.swing.JLabel();
    txtVRAM = new javax.swing.JTextField();
    chkHardwareSeq = new javax.swing.JCheckBox();
    lblVRAM = new javax.swing.JLabel();
    jLabel7 = new javax.swing.JLabel();
    txtDevInit = new javax.swing.JTextField();
    optProgramm = new javax.swing.JRadioButton();
    jLabel8 = new javax.swing.JLabel();
    txtHost = new javax.swing.JTextField();
    txtInputFilter = new javax.swing.JTextField();
    jLabel9 = new javax.swing.JLabel();
    jLabel10 = new javax.swing.JLabel();
    txtOutputFilter = new javax.swing.JTextField();
    optScript = new javax.swing.JRadioButton();
    chkUseSHM = new javax.swing.JCheckBox();
    pnlFirmware = new javax.swing.JPanel();
    chkFirmware = new javax.swing.JCheckBox();
    lblFirmwareURL = new javax.swing.JLabel();
    txtFirmwareURL = new javax.swing.JTextField();
    lblFirmwareFlasher = new javax.swing.JLabel();
    cmbFirmwareFlasher = new javax.swing.JComboBox<>();
    lblFirmwareUpdateInstructions = new javax.swing.JLabel();
    jScrollPane1 = new javax.swing.JScrollPane();
    edtFirmwareUpdateInstructions = new javax.swing.JEditorPane();
    pnlScripts = new javax.swing.JPanel();
    lblScripts = new javax.swing.JLabel();
    jScrollPane2 = new javax.swing.JScrollPane();
    lstScripts = new javax.swing.JList<>();
    lblInfoAboutScripts = new javax.swing.JLabel();

    // Closing the window through its frame disposes it without running the button handler, so ok
    // keeps its current value.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Profile Editor");
    // With a null layout, each component only appears at the size given by its own setBounds call.
    getContentPane().setLayout(null);

    btnCancel.setText("Cancel");
    btnCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnCancelActionPerformed(evt);
      }
    });
    getContentPane().add(btnCancel);
    btnCancel.setBounds(340, 510, 100, 25);

    btnOk.setText("OK");
    btnOk.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        // OK is routed to the same handler as Cancel. That handler compares evt.getSource() with
        // btnOk to decide whether to apply the values.
        btnCancelActionPerformed(evt);
      }
    });
    getContentPane().add(btnOk);
    btnOk.setBounds(10, 510, 100, 25);

    pnlSize.setLayout(null);

    jLabel3.setText("Height (Y):");
    pnlSize.add(jLabel3);
    jLabel3.setBounds(10, 50, 90, 30);

    jLabel5.setText("Width (X):");
    pnlSize.add(jLabel5);
    jLabel5.setBounds(10, 10, 90, 30);
    pnlSize.add(spnWidth);
    spnWidth.setBounds(110, 10, 70, 20);
    pnlSize.add(spnHeight);
    spnHeight.setBounds(110, 50, 70, 20);

    bgrColorMode.add(optColGray);
    optColGray.setText("Grayscale - value applied to all channels (best performance)");
    pnlSize.add(optColGray);
    optColGray.setBounds(10, 140, 430, 23);

    bgrColorMode.add(optColRGB);
    optColRGB.setText("3 Channel RGB");
    pnlSize.add(optColRGB);
    optColRGB.setBounds(10, 170, 430, 23);

    bgrColorMode.add(optColRGBx);
    optColRGBx.setText("4 Channel RGBx (not supported yet)");
    optColRGBx.setEnabled(false);
    pnlSize.add(optColRGBx);
    optColRGBx.setBounds(10, 260, 430, 23);

    bgrColorMode.add(optColRGBW);
    optColRGBW.setText("4 Channel RGBW (not supported yet)");
    optColRGBW.setEnabled(false);
    pnlSize.add(optColRGBW);
    optColRGBW.setBounds(10, 230, 430, 23);

    jLabel6.setText("Color Depth:");
    pnlSize.add(jLabel6);
    jLabel6.setBounds(10, 110, 190, 15);

    bgrColorMode.add(optColRG);
    optColRG.setText("2 Channel RG");
    pnlSize.add(optColRG);
    optColRG.setBounds(10, 200, 430, 23);

    jTabbedPane1.addTab("Size", pnlSize);

    pnlConnection.setLayout(null);

    // Warning shown only for connections the constructor does not recognise; the constructor
    // removes it from the panel in every other case.
    lblOtherConType.setBackground(new java.awt.Color(253, 219, 214));
    lblOtherConType.setText("<html>This profile's connection can not be edited here. If you change anything, you will loose that connection");
    lblOtherConType.setOpaque(true);
    pnlConnection.add(lblOtherConType);
    lblOtherConType.setBounds(220, 0, 190, 70);

    bgrConnectionType.add(optLocal);
    optLocal.setText("Local screen only");
    optLocal.setToolTipText("Select this if you don't have a access to the real LED-Matrix");
    optLocal.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        outputChanged(evt);
      }
    });
    pnlConnection.add(optLocal);
    optLocal.setBounds(10, 10, 210, 23);

    bgrConnectionType.add(optTCP);
    optTCP.setText("Connection to Matrix via TCP");
    optTCP.setToolTipText("Select this if the matrix you are working with can be reached via TCP/IP");
    optTCP.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        outputChanged(evt);
      }
    });
    pnlConnection.add(optTCP);
    optTCP.setBounds(10, 40, 400, 23);

    jLabel1.setText("FPS:");
    pnlConnection.add(jLabel1);
    jLabel1.setBounds(30, 310, 100, 20);

    jLabel2.setText("Port:");
    pnlConnection.add(jLabel2);
    jLabel2.setBounds(30, 100, 100, 20);

    txtFPS.setToolTipText("Hostname or IP-Address to connect to");
    pnlConnection.add(txtFPS);
    txtFPS.setBounds(130, 310, 80, 19);

    txtDevice.setToolTipText("The device node to open (typically /dev/ttySx on Linux, COMx on Windows)");
    pnlConnection.add(txtDevice);
    txtDevice.setBounds(130, 160, 280, 19);

    bgrConnectionType.add(optDevice);
    optDevice.setText("Connection to Matrix via a device node/fifo");
    optDevice.setToolTipText("<html>Select this if the matrix you are working with can be reached via:\n<ul>\n<li>A serial port (/dev/ttySx, COMx)</li>\n<li>A USB-Serial converter (/dev/ttyUSBx, COMx)</li>\n<li>Some other software listening on a FIFO or Named Pipe</li>\n</ul>");
    optDevice.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        outputChanged(evt);
      }
    });
    pnlConnection.add(optDevice);
    optDevice.setBounds(10, 130, 400, 23);

    jLabel4.setText("Name:");
    pnlConnection.add(jLabel4);
    jLabel4.setBounds(30, 160, 100, 20);
    pnlConnection.add(txtPort);
    txtPort.setBounds(130, 100, 280, 19);

    pnlHWProp.setBorder(javax.swing.BorderFactory.createTitledBorder("Hardware properties"));
    pnlHWProp.setLayout(null);

    lblVRAMBytes.setText("Bytes");
    pnlHWProp.add(lblVRAMBytes);
    lblVRAMBytes.setBounds(130, 20, 60, 30);

    // Always replaced by the constructor with the profile's vram value.
    txtVRAM.setText("0");
    txtVRAM.setToolTipText("<html>How much video memory on the matrix will be utilized.<br />\n<b>The animation will become distored if you set this too high</b><br />\nLeave at zero if uncertain");
    pnlHWProp.add(txtVRAM);
    txtVRAM.setBounds(60, 20, 60, 19);

    chkHardwareSeq.setText("Use hardware sequencer");
    chkHardwareSeq.setToolTipText("<html>Whether the connection endpoint is able to filter out sequencer commands<br />\n<b>Leave unchecked if uncertain</b>");
    pnlHWProp.add(chkHardwareSeq);
    chkHardwareSeq.setBounds(200, 20, 190, 30);

    lblVRAM.setText("VRAM:");
    pnlHWProp.add(lblVRAM);
    lblVRAM.setBounds(10, 20, 44, 30);

    pnlConnection.add(pnlHWProp);
    pnlHWProp.setBounds(10, 380, 400, 60);

    jLabel7.setLabelFor(txtDevInit);
    jLabel7.setText("Init cmd:");
    pnlConnection.add(jLabel7);
    jLabel7.setBounds(30, 190, 100, 20);

    // Overwritten only when the profile already has a device connection. Any other profile keeps
    // this text, and it is saved if the user switches to the device option.
    txtDevInit.setText("stty 9600 < %dev%");
    txtDevInit.setToolTipText("<html>A command to execute before opening this device.<br />\nOn Linux typically a <i>stty</i> command<br />\nWindows-Users have to use the <i>mode</i> command<br />\n(Toublos shipped profiles are set up for the Linux platform)");
    pnlConnection.add(txtDevInit);
    txtDevInit.setBounds(130, 190, 280, 19);

    bgrConnectionType.add(optProgramm);
    optProgramm.setText("Connect using LEDBridge");
    optProgramm.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        outputChanged(evt);
      }
    });
    pnlConnection.add(optProgramm);
    optProgramm.setBounds(10, 220, 460, 23);

    jLabel8.setText("Host:");
    pnlConnection.add(jLabel8);
    jLabel8.setBounds(30, 70, 100, 20);

    txtHost.setToolTipText("Hostname or IP-Address to connect to");
    pnlConnection.add(txtHost);
    txtHost.setBounds(130, 70, 280, 19);

    txtInputFilter.setToolTipText("OutPut Filter");
    pnlConnection.add(txtInputFilter);
    txtInputFilter.setBounds(130, 250, 280, 19);

    jLabel9.setText("Input filter:");
    pnlConnection.add(jLabel9);
    jLabel9.setBounds(30, 250, 100, 20);

    jLabel10.setText("Output conf:");
    pnlConnection.add(jLabel10);
    jLabel10.setBounds(30, 280, 100, 20);

    txtOutputFilter.setToolTipText("Hostname or IP-Address to connect to");
    pnlConnection.add(txtOutputFilter);
    txtOutputFilter.setBounds(130, 280, 280, 19);

    bgrConnectionType.add(optScript);
    optScript.setText("Connect using a custom script");
    optScript.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        // Goes through a one-line wrapper that calls the same outputChanged used by the other
        // connection options.
        optScriptoutputChanged(evt);
      }
    });
    pnlConnection.add(optScript);
    optScript.setBounds(10, 350, 460, 23);

    chkUseSHM.setText("Use Shared memory");
    pnlConnection.add(chkUseSHM);
    chkUseSHM.setBounds(220, 310, 190, 20);

    jTabbedPane1.addTab("Connection", pnlConnection);

    pnlFirmware.setLayout(null);

    chkFirmware.setText("This devices contains user-updateable firmware");
    chkFirmware.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        chkFirmwareActionPerformed(evt);
      }
    });
    pnlFirmware.add(chkFirmware);
    chkFirmware.setBounds(10, 10, 400, 23);

    lblFirmwareURL.setText("URL:");
    pnlFirmware.add(lblFirmwareURL);
    lblFirmwareURL.setBounds(10, 50, 80, 30);
    pnlFirmware.add(txtFirmwareURL);
    txtFirmwareURL.setBounds(90, 50, 330, 19);

    lblFirmwareFlasher.setText("Flasher:");
    pnlFirmware.add(lblFirmwareFlasher);
    lblFirmwareFlasher.setBounds(10, 77, 80, 30);

    // The flasher choice only changes its enabled state and is never written to the profile.
    cmbFirmwareFlasher.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] {"AVR USB bootloadHID (via ledbridge)"}));
    pnlFirmware.add(cmbFirmwareFlasher);
    cmbFirmwareFlasher.setBounds(90, 80, 330, 24);

    lblFirmwareUpdateInstructions.setText("Update instructions:");
    pnlFirmware.add(lblFirmwareUpdateInstructions);
    lblFirmwareUpdateInstructions.setBounds(10, 120, 410, 20);

    // Kept when a profile has a firmware URL but null instructions, and saved as the instructions
    // if OK is pressed with the checkbox ticked.
    edtFirmwareUpdateInstructions.setText("Place the device in bootloader-mode and hit the Start button");
    jScrollPane1.setViewportView(edtFirmwareUpdateInstructions);

    pnlFirmware.add(jScrollPane1);
    jScrollPane1.setBounds(10, 150, 410, 260);

    jTabbedPane1.addTab("Firmware", pnlFirmware);

    pnlScripts.setLayout(null);

    lblScripts.setText("This profile contains the following scripts:");
    pnlScripts.add(lblScripts);
    lblScripts.setBounds(10, 20, 390, 15);

    // Placeholder only: both branches of the constructor's scripts check replace this model.
    lstScripts.setModel(new javax.swing.AbstractListModel() {
      String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
      public int getSize() { return strings.length; }
      public Object getElementAt(int i) { return strings[i]; }
    });
    jScrollPane2.setViewportView(lstScripts);

    pnlScripts.add(jScrollPane2);
    jScrollPane2.setBounds(10, 50, 400, 330);

    lblInfoAboutScripts.setText("Load the profile and use the Script Editor to review them.");
    pnlScripts.add(lblInfoAboutScripts);
    lblInfoAboutScripts.setBounds(10, 390, 400, 15);

    jTabbedPane1.addTab("Scripts", pnlScripts);

    getContentPane().add(jTabbedPane1);
    jTabbedPane1.setBounds(10, 10, 440, 480);

    setSize(new java.awt.Dimension(454, 580));
    // A null argument centres the dialog on the screen rather than over the parent frame.
    setLocationRelativeTo(null);
  }// </editor-fold>

  /**
   * The handler for both buttons: Cancel just hides the dialog, while OK parses and applies the
   * fields and hides the dialog only if that succeeds.
   */
  private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
    // This is set before the copy and cleared again if parsing fails below, so closing the dialog
    // that then stays open does not count as OK.
    ok=(evt.getSource()==btnOk);
    if(ok){
      //copy info to profile object here.
      try{
      // This is parsed even while the field is disabled for local or script connections. Empty or
      // non-numeric text throws NumberFormatException, which lands in the catch below. The values
      // that can fail are parsed before anything is written, so a failure leaves the profile as
      // it was.
      int vram=Integer.parseInt(txtVRAM.getText());
      
      // Only the selected option's fields are parsed. For example, with TCP selected and port text
      // "abc", parseInt throws before any assignment below. If no option is selected, the
      // profile's existing connection is kept as it is.
      MatrixProfile.MatrixConnection connection= optLocal.isSelected() ? null : 
                 optTCP.isSelected() ? new MatrixProfile.TCPConnection(txtHost.getText(), Integer.parseInt(txtPort.getText())) :
                 optDevice.isSelected() ? new MatrixProfile.DeviceConnection(txtDevice.getText(), txtDevInit.getText()) :
                 optProgramm.isSelected()?( chkUseSHM.isSelected()?new MatrixProfile.SHMBridgeConnection(txtInputFilter.getText(),txtOutputFilter.getText(),Integer.valueOf(txtFPS.getText())):new MatrixProfile.BridgeConnection(txtInputFilter.getText(),txtOutputFilter.getText(),Integer.valueOf(txtFPS.getText()))):
                 optScript.isSelected()? new ScriptedConnection() : 
                 toedit.connection;
      
      // Spinner values are read without range checks, so zero or negative sizes pass through
      // unchanged.
      toedit.width=(Integer) spnWidth.getValue();
      toedit.height=(Integer) spnHeight.getValue();
      
      
      // Tests the options in a different order from the constructor's switch, but it yields the
      // same codes. When no option is selected it stores COL_GRAY.
      toedit.colorspace=optColGray.isSelected()?MatrixProfile.COL_GRAY:optColRGB.isSelected()?MatrixProfile.COL_RGB:optColRG.isSelected()?MatrixProfile.COL_RG:optColRGBW.isSelected()?MatrixProfile.COL_RGBW:optColRGBx.isSelected()?MatrixProfile.COL_RGBx:MatrixProfile.COL_GRAY;
      toedit.hwseq=chkHardwareSeq.isSelected();
      toedit.vram=vram;
      toedit.connection=connection;
      
      // Unticking the checkbox clears both URL and instructions to null, even though their text
      // stays in the disabled fields.
      toedit.firmwareURL=chkFirmware.isSelected()?txtFirmwareURL.getText():null;
      toedit.firmwareInstructions=chkFirmware.isSelected()?edtFirmwareUpdateInstructions.getText():null;
      
      }catch(Exception ex){
        ex.printStackTrace();
        // Returning here skips setVisible(false), so the dialog stays open for correction with ok
        // reset to false.
        javax.swing.JOptionPane.showMessageDialog(this, "There was an error applying the data: "+ex.getClass().getSimpleName()+":"+ex.getMessage()+", please make sure all the values are correct and try again");
        ok=false;
        return;
      }
    }
    // The dialog is hidden rather than disposed, so its fields and the ok flag can still be read
    // afterwards.
    setVisible(false);
  }

  /**
   * Hardware properties apply only to device, TCP and bridge connections. Local, script or no
   * selection disables them. Each child is disabled separately because disabling a Swing container
   * does not disable its children.
   */
  private void outputChanged(java.awt.event.ActionEvent evt) {
    //dis/enable HW properties
    boolean hwmode=optDevice.isSelected() || optTCP.isSelected()||optProgramm.isSelected();
    txtVRAM.setEnabled(hwmode);
    chkHardwareSeq.setEnabled(hwmode);
    pnlHWProp.setEnabled(hwmode);
    lblVRAM.setEnabled(hwmode);
    lblVRAMBytes.setEnabled(hwmode);
  }

  /**
   * Toggles every firmware widget to match the checkbox without clearing any text, so unticking
   * and then ticking again restores the previous values.
   */
  private void chkFirmwareActionPerformed(java.awt.event.ActionEvent evt) {
    boolean hasfw=chkFirmware.isSelected();
    lblFirmwareFlasher.setEnabled(hasfw);
    lblFirmwareURL.setEnabled(hasfw);
    lblFirmwareUpdateInstructions.setEnabled(hasfw);
    cmbFirmwareFlasher.setEnabled(hasfw);
    txtFirmwareURL.setEnabled(hasfw);
    edtFirmwareUpdateInstructions.setEnabled(hasfw);
  }

    /**
     * Lets the script option share the same enabling rules as the other connection options.
     */
    private void optScriptoutputChanged(java.awt.event.ActionEvent evt) {
      outputChanged(evt);
    }

  // Variables declaration - do not modify
  private javax.swing.ButtonGroup bgrColorMode;
  /**
   * Holds the five connection options, so at most one is selected. None is selected when the
   * loaded connection's class is not recognised.
   */
  private javax.swing.ButtonGroup bgrConnectionType;
  private javax.swing.JButton btnCancel;
  private javax.swing.JButton btnOk;
  private javax.swing.ButtonGroup buttonGroup1;
  private javax.swing.ButtonGroup buttonGroup2;
  private javax.swing.ButtonGroup buttonGroup3;
  private javax.swing.ButtonGroup buttonGroup4;
  private javax.swing.ButtonGroup buttonGroup5;
  private javax.swing.ButtonGroup buttonGroup6;
  private javax.swing.ButtonGroup buttonGroup7;
  private javax.swing.ButtonGroup buttonGroup8;
  private javax.swing.ButtonGroup buttonGroup9;
  private javax.swing.JCheckBox chkFirmware;
  public javax.swing.JCheckBox chkHardwareSeq;
  private javax.swing.JCheckBox chkUseSHM;
  private javax.swing.JComboBox cmbFirmwareFlasher;
  private javax.swing.JEditorPane edtFirmwareUpdateInstructions;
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
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JTabbedPane jTabbedPane1;
  private javax.swing.JLabel lblFirmwareFlasher;
  private javax.swing.JLabel lblFirmwareURL;
  private javax.swing.JLabel lblFirmwareUpdateInstructions;
  private javax.swing.JLabel lblInfoAboutScripts;
  private javax.swing.JLabel lblOtherConType;
  private javax.swing.JLabel lblScripts;
  private javax.swing.JLabel lblVRAM;
  private javax.swing.JLabel lblVRAMBytes;
  private javax.swing.JList lstScripts;
  /**
   * These colour options share bgrColorMode, so selecting one clears the others. RGBW and RGBx are
   * disabled but can still be selected by the constructor.
   */
  public javax.swing.JRadioButton optColGray;
  public javax.swing.JRadioButton optColRG;
  public javax.swing.JRadioButton optColRGB;
  public javax.swing.JRadioButton optColRGBW;
  public javax.swing.JRadioButton optColRGBx;
  public javax.swing.JRadioButton optDevice;
  public javax.swing.JRadioButton optLocal;
  private javax.swing.JRadioButton optProgramm;
  private javax.swing.JRadioButton optScript;
  public javax.swing.JRadioButton optTCP;
  private javax.swing.JPanel pnlConnection;
  private javax.swing.JPanel pnlFirmware;
  private javax.swing.JPanel pnlHWProp;
  private javax.swing.JPanel pnlScripts;
  private javax.swing.JPanel pnlSize;
  public javax.swing.JSpinner spnHeight;
  public javax.swing.JSpinner spnWidth;
  private javax.swing.JTextField txtDevInit;
  public javax.swing.JTextField txtDevice;
  public javax.swing.JTextField txtFPS;
  private javax.swing.JTextField txtFirmwareURL;
  public javax.swing.JTextField txtHost;
  public javax.swing.JTextField txtInputFilter;
  public javax.swing.JTextField txtOutputFilter;
  public javax.swing.JTextField txtPort;
  public javax.swing.JTextField txtVRAM;
  // End of variables declaration//GEN-END:variables

    
}
