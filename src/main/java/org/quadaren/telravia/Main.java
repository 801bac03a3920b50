/*
 * Runs the main window of a pixel-animation editor for LED matrices. An animation is a set of
 * named clips, each a vector of timed frames holding a Surface, plus a playlist of clips with
 * repeat counts, text metadata and embedded scripts. Mouse events on the drawing view go to the
 * selected Tool, which edits `current`, the selected frame's own surface; updateDesigner copies it
 * into `designer`, and updateoutput pushes that to an optional on-screen window, a shared-memory
 * bridge or a connected matrix controller. Saving writes gzip-compressed XML on a worker thread,
 * and opening reads the first content byte to choose between that XML reader and an older
 * serialized-object reader. The fields frames, index, current, currentframe, loopframe and dirty
 * are shared by the event thread and the player, loader, saver, importer and repaint threads, and
 * actions that would discard work go through canTrash, which runs a continuation only once the
 * user has saved or declined, or when nothing is dirty.
 */
package org.quadaren.telravia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractCellEditor;
import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.quadaren.aurinko.CPAFWriter;
import org.quadaren.aurinko.Col;
import org.quadaren.aurinko.MatrixController;
import org.quadaren.aurinko.MatrixProfile;
import org.quadaren.aurinko.Sequencer;
import org.quadaren.aurinko.Surface;
import org.quadaren.telravia.frames.Frames;
import org.quadaren.telravia.frames.SurfaceFrame;
import org.quadaren.telravia.script.EmbeddedScriptPackage;
import org.quadaren.telravia.script.ScriptPackage;
import org.quadaren.telravia.script.ScriptThread;
import org.quadaren.telravia.script.TelraviaScript;
import org.quadaren.telravia.script.TelraviaScriptException;
import org.quadaren.telravia.tools.CircleTool;
import org.quadaren.telravia.tools.FRectangleTool;
import org.quadaren.telravia.tools.LineTool;
import org.quadaren.telravia.tools.PencilTool;
import org.quadaren.telravia.tools.PipetteTool;
import org.quadaren.telravia.tools.PlaceTool;
import org.quadaren.telravia.tools.RectangleTool;
import org.quadaren.telravia.tools.SelectionTool;
import org.quadaren.telravia.tools.Tool;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The window is the mouse listener for its own drawing view, and its run method repaints that
 * view, pushes output and refreshes the position label. btnShiftClicked calls run directly, and
 * the player calls it on the event thread when playback stops.
 */
public class Main extends javax.swing.JFrame implements MouseListener, MouseMotionListener,Runnable {
    /**
     * Written as the "software" entry of every compiled file, before the animation's own metadata
     * entries are added.
     */
    static final String SOFTWAREMETA="Telravia 2.31";
    static final String BUILD="2019-06-24";
    /**
     * VERSINFO_current goes into the version attribute of the saved XML root element. The three
     * 1.x strings are the serialized headers readOldTelraviaFile recognises, read from
     * VERSINFO_1_0c down through VERSINFO_1_0b to VERSINFO_1.
     */
    static final String VERSINFO_2_0="Telravia Animation 2.01",VERSINFO_1_0c="Telravia Animation 1.0c",VERSINFO_1_0b="Telravia Animation 1.0b", VERSINFO_1="Telravia Animation 1.0a", VERSINFO_current=VERSINFO_2_0;
    /**
     * Index into `frames` of the selected frame. The player thread advances it and the importers
     * and frame-move buttons change it, so the repaint thread compares it with the list selection
     * and reselects the list when they differ.
     */
    int index;
    /**
     * Matrix size, colorspace, connection and profile scripts of the active profile. newFile
     * replaces it with a minimal profile, openFile fills that in or keeps the previous object, and
     * loadProfile installs whichever profile is passed to it.
     */
    public MatrixProfile profile;
    
    /**
     * Set only when loadProfile connects through profile.connect(); it stays null offline and for
     * scripted or shared-memory connections. When set, the player uses it as its sequencer and
     * updateoutput flushes it after every update.
     */
    public MatrixController currentctl;
    
    
    public Surface clipboard;
    /**
     * Points at the selected frame's own surface, since updateCurrent and lstClipsValueChanged
     * take it from the frame, so tools drawing on it change the frame itself rather than a copy.
     * The 6x10 surface made here is replaced when the constructor calls newFile.
     */
    public Surface current=new Surface(6,10);
    /**
     * The surface that is shown and sent to hardware; updateDesigner copies `current` into it.
     * loadProfile replaces it: for scripted and shared-memory connections with a subclass whose
     * repaint forwards the pixels, and for controller connections with the controller's primary
     * surface.
     */
    public Surface designer=new Surface(6,10);
    
    /**
     * Draw-tab view of `designer`; its screenToMatrix turns mouse points into the matrix cells
     * kept in mtx_x and mtx_y.
     */
    public BlinkenImage currentimg;
    Frames currentframe;
    /**
     * One-column palette in which each row's pixel is one selectable color; a click copies that
     * color into mtx_color at the number of the mouse button used.
     */
    public Surface colpickersurf;
    public BlinkenImage colpicker;
    File curfile;
    /**
     * Set by edits and by switching clips, cleared by a finished save and by newFile; canTrash
     * reads it to decide whether to ask before discarding the animation.
     */
    public boolean dirty;
    /**
     * Index in `frames` where playback continues after the last frame. addFrame and frame removal
     * shift it so it stays on the same frame, the timeline renderer marks it, and compiling sets
     * the loop mark at it.
     */
    int loopframe;
    
    /**
     * Metadata keys and values. On save each key is written as an XML element name, and on load
     * any child of the metadata element is read back as a key; the "name" entry appears in the
     * window title and every entry is copied into compiled files.
     */
    Hashtable<String,String> metadata;
    
    /**
     * Directory the open and import choosers start in; it is updated after each accepted choice.
     */
    File fsview;
    /**
     * Matrix cell under the pointer as of the last move. Press and release pass these saved values
     * to the tool, so those events use the position from the latest mouseMoved rather than their
     * own coordinates.
     */
    int mtx_x=0,mtx_y=0;
    /**
     * Palette slots indexed by MouseEvent.getButton(), so slots 1 to 3 hold the colors for buttons
     * one to three. newFile zeroes every slot and sets slot 1 to 0xFFFFFFFF; slot 3 is the fill
     * for new blank frames and for shifts without roll.
     */
    public int[] mtx_color=new int[16];
    
    int lastbtn =0;
    /**
     * Sequencer the player times frames with when no controller is connected; it is built here
     * with a null connection argument.
     */
    Sequencer internal_seq=new MatrixController(null,0,0, 0,false);

    /**
     * These two models present the `clips` and `playlist` vectors below; code that changes either
     * vector calls the matching model's update afterwards so the list and table redraw.
     */
    ClipsModel clipsmodel=new ClipsModel();
    PlaylistModel playlistmodel=new PlaylistModel();
    
    Vector<Clip> clips=new Vector<Clip>();
    Vector<PlaylistElement> playlist=new Vector<PlaylistElement>();
    
    /**
     * Request flag polled every 125 ms by the repaint thread the constructor starts, which then
     * refreshes the current frame's timeline cell on the event thread and clears the flag. Any
     * thread may set it.
     */
    public boolean repaintbar;
    
    /**
     * A named clip. While a clip is selected its frames vector is the same object as Main.frames,
     * so frame edits land in the clip without copying.
     */
    class Clip {
        Vector<Frames> frames;
        String name;
        
        public Clip(String nam,Vector<Frames> fr) {
            name=nam;
            frames=fr;
        }
        
        /**
         * Shown in the clip list; a clip named "Intro" with three frames reads "Intro (3 frames)".
         */
        public String toString() {
          return name + " ("+frames.size()+" frames)";
        }
        
    }
    
    class ClipsModel extends AbstractListModel {
        public int getSize() {
            return clips.size();
        }
        public Object getElementAt(int index) {
          return clips.get(index);
        }
        /**
         * Announces a change over the whole list so the clip list redraws after adds, renames and
         * deletes.
         */
        public void update() {
          fireContentsChanged(this,0,getSize()+1);
        }
        
    }
    
    /**
     * One playlist row: which clip to play, a display name and a repeat count. Files store the
     * clip by name, so the reader re-links each row to the first clip with an equal name;
     * btnAddClipActionPerformed refuses duplicate names.
     */
    class PlaylistElement {
        Clip clip;
        String name;
        int cycles;

        public PlaylistElement(Clip c,String nam,int cyc) {
            clip=c;
            name=nam;
            cycles=cyc;
        }
        
        
    }
    
    /**
     * Table view of `playlist` with the columns item name, clip name and cycles; only the item
     * name and the cycle count can be edited in place.
     */
    class PlaylistModel extends AbstractTableModel {
        
        public int getRowCount() {
            return playlist.size();
        }

        public int getColumnCount() {
            return 3;
        }
        
        public String getColumnName(int column) {
            switch(column) {
              case 0: return "Item name";
                case 1: return "Clip";
                case 2: return "Cycles";
            }
            return null;
        }

        /**
         * Reads the row's element on every call, so a rename of the referenced clip shows in
         * column 1 after playlistmodel.update().
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            PlaylistElement ple=playlist.get(rowIndex);
            switch(columnIndex) {
                case 0: return ple.name;
                case 1: return ple.clip.name;
                case 2: return ple.cycles;
            }
            return null;
        }
        
        public void update() {
            fireTableDataChanged();
        }

        /**
         * Column 2 expects an Integer, which SpinnerEditor supplies; JTable does not start editing
         * column 1 because isCellEditable refuses it.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                PlaylistElement ple=playlist.get(rowIndex);
                
                switch(columnIndex) {
                    case 0:  ple.name=(String)aValue; break;
                    case 2:ple.cycles=(Integer) aValue;break;
                }
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return columnIndex==0 || columnIndex==2;
            }
}
    
    
    /**
     * Cell editor for the cycles column, installed by the constructor; its spinner model limits
     * values to 1 through 1000000000 in steps of 1, so a cycle count edited in the table stays a
     * positive Integer.
     */
    class SpinnerEditor extends AbstractCellEditor implements TableCellEditor {
        JSpinner spinner=new JSpinner();
        
        SpinnerEditor() {
            spinner.setModel(new SpinnerNumberModel(1,1,1000000000,1));
        }
        
        
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Starts from the cell's current value, which getValueAt returns as the element's
            // Integer cycle count.
            spinner.setValue(value);
            return spinner;
        }

        public Object getCellEditorValue() {
            return spinner.getValue();
        }

        
        
    }
    
    /**
     * Shows directories, so the user can navigate, and files ending in .tpaf in any letter case,
     * since the name is upper-cased before the comparison.
     */
    FileFilter ffilter=new FileFilter() {

            public boolean accept(File pathname) {
                return pathname.isDirectory() || pathname.getName().toUpperCase().endsWith(".TPAF");
            }

            public String getDescription() {
                return "Telravia Pixel Animation Files (*.TPAF)";
            }
        };
    /**
     * Same check for compiled .cpaf output, used by the compile dialog.
     */
    FileFilter fcfilter=new FileFilter() {

            public boolean accept(File pathname) {
                return pathname.isDirectory() || pathname.getName().toUpperCase().endsWith(".CPAF");
            }

            public String getDescription() {
                return "Compiled Pixel Animation Files (*.CPAF)";
            }
        };
    
    static String[] imageexts={".jpg",".png"}; // the rest of the standard exts. are loaded at runtime (if possible or defaults will be set after load)
    /**
     * Accepts a file when its lower-cased name ends with any entry of imageexts, also lower-cased.
     * The constructor replaces that array with ImageIO's reader suffixes when the reflective call
     * succeeds.
     */
    FileFilter imagefilter=new FileFilter() {

            public boolean accept(File f) {
                if(f.isDirectory()) return true;
                String nam=f.getName().toLowerCase();
                for(int i=0;i<imageexts.length;i++) { if(nam.endsWith(imageexts[i].toLowerCase())) return true; }
                return false;
            }

            public String getDescription() {
                return "All images supported by Java";
            }
        };
    
    /**
     * E.g. name "New Animation" and no file gives "Telravia LED-Designer - New Animation - [Unnamed
     * file]"; without a name key that part is left out.
     */
    void updateTitle() {
        String metaname=metadata.get("name");
        metaname=metaname==null ? "" : " - "+metaname;
        setTitle("Telravia LED-Designer"+metaname +" - " + (curfile==null ? "[Unnamed file]"  : curfile.getName()));
        // The size label reads width, height and the colorspace name indexed by
        // profile.colorspace, for example "16x8 Pixel, " followed by that name.
        lblMatrixSize.setText(""+current.getWidth()+"x"+current.getHeight()+" Pixel, " + MatrixProfile.colorspaceNames[profile.colorspace]);
    }
    
    
    /**
     * Asks for a target file, then saves through saveFile with a continuation that refreshes the
     * title before running whenTrashable. A name with no dot gets ".tpaf" appended, so "show"
     * becomes "show.tpaf" while "show.v2" is kept as is. Cancelling with reInvokeCanTrash set goes
     * back to canTrash, so the user is asked again instead of the pending action being dropped.
     */
    void saveFileAs(final Runnable whenTrashable,final boolean reInvokeCanTrash) {
        JFileChooser saver=new JFileChooser();
        saver.setFileFilter(ffilter);
        saver.setDialogTitle("Save animation file");
        if(saver.showSaveDialog(Main.this)==JFileChooser.APPROVE_OPTION) {
            curfile=saver.getSelectedFile();
            if(curfile.getName().indexOf('.')<0) curfile=new File(curfile.toString()+".tpaf");
            saveFile(new Runnable() {
                public void run() {
                    updateTitle();
                    if(whenTrashable!=null) whenTrashable.run();
                }
            },reInvokeCanTrash);
        } else { if(reInvokeCanTrash) canTrash(whenTrashable); }
    }
    
    /**
     * Writes one element with its text, as <tag atts>value</tag>. The caller's AttributesImpl is
     * reused, so callers clear it after each element that carries attributes.
     */
    private static void textXML(TransformerHandler hd,String tag,String value,AttributesImpl atts) throws SAXException {
          hd.startElement("","",tag,atts);
          hd.characters(value.toCharArray(),0,value.length());
          hd.endElement("","",tag);
    }
    
    /**
     * With no current file this goes through saveFileAs, which comes back here once a file is
     * chosen. Otherwise a busy dialog opens and a worker thread renames any existing file to a
     * backup, writes the whole animation as gzip-compressed XML, and deletes the backup only after
     * the stream closed without error. The success continuation is queued on the event thread; the
     * failure path removes the partial file, restores the backup, reports the error and may reopen
     * the save prompt.
     */
    void saveFile(final Runnable whensuccessful,final boolean reInvokeCanTrash) {
        if(curfile==null) saveFileAs(whensuccessful,reInvokeCanTrash);
        else {
            final ImportInProgress busy= new ImportInProgress(Main.this,false);
            final Main self=Main.this;
            busy.setVisible(true);
            busy.setAsyncStatus("Saving file", 0, 0);
            new Thread() { public void run() {
                OutputStream fos=null;
                File backup=null;
                try {
                    // The backup name is the file name plus ".toublobackup" plus the current time
                    // in milliseconds; it is removed again after a successful write.
                    if(curfile.exists()) { 
                        backup=new File(curfile.toString()+".toublobackup"+System.currentTimeMillis());
                        curfile.renameTo(backup); 
                        System.out.println(curfile+" -> "+backup);
                    }
                    
                    
                    // The gzip wrapper is what openFile later detects by trying to open a
                    // GZIPInputStream over the file.
                    fos=new java.util.zip.GZIPOutputStream(new FileOutputStream(curfile));
                    StreamResult streamResult=new StreamResult(fos);
                    SAXTransformerFactory tf=(SAXTransformerFactory) SAXTransformerFactory.newInstance();
                    TransformerHandler hd=tf.newTransformerHandler();
                    Transformer serializer=hd.getTransformer();
                    serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
                    serializer.setOutputProperty(OutputKeys.INDENT,"yes");
                    hd.setResult(streamResult);
                    AttributesImpl atts=new AttributesImpl();
                    // Document order matters to the reader: config, metadata and scripts come
                    // first, then every clip with its frames, and the playlist last, so playlist
                    // hrefs find clips that were already read.
                    atts.addAttribute("", "", "version","CDATA", VERSINFO_current);
                    hd.startElement("","","telravia-animation",atts);
                    atts.clear();
                    hd.startElement("","","config",atts);
                        textXML(hd,"width",""+profile.width,atts);
                        textXML(hd,"height",""+profile.height,atts);
                        textXML(hd,"colorspace",""+profile.colorspace,atts);
                        // Total frame count across all clips, written to the config section; the
                        // reader uses it only as the total in its progress text.
                        int allframes=0;
                        for(Clip clip : clips) allframes+=clip.frames.size();
                        textXML(hd,"frames",""+allframes,atts);
                    hd.endElement("","","config");
                    
                    hd.startElement("","","metadata",atts);
                        // Every metadata key becomes an element name inside <metadata>, with the
                        // value as its text.
                        for(String k : metadata.keySet()) {
                            textXML(hd,k,metadata.get(k),atts);
                        }
                    hd.endElement("","","metadata");
                    
                    hd.startElement("","","toubloscripts",atts);
                        // Each script is written as a script element whose name attribute comes
                        // from toString and whose text is getScript.
                        for(TelraviaScript s : animationScripts.scripts) {
                            atts.addAttribute("", "", "name", "CDATA",s.toString());
                            textXML(hd,"script",s.getScript(),atts);
                            atts.clear();
                        }
                    hd.endElement("","","toubloscripts");
                    
                    // Counts frames across all clips starting at 1, so progress keeps rising from
                    // one clip to the next.
                    int frmidx=1;
                    for(Clip clip : clips) {
                    atts.addAttribute("","","name","CDATA", clip.name);
                    hd.startElement("","","clip",atts);
                    atts.clear();
                    Vector<Frames> frames=clip.frames;
                    int numi=frames.size();
                    for(int i=0;i<numi;i++) {
                        // Progress updates on every tenth frame of a clip, at i of 9, 19, 29 and
                        // so on, showing the running frmidx; at i=9 of the first clip of a
                        // 42-frame file it reads "Saving frame 10/42".
                        if(i % 10 == 9) busy.setAsyncStatus("Saving frame "+frmidx+"/"+allframes, frmidx, allframes);
                        SurfaceFrame sf=(SurfaceFrame) frames.get(i);
                        atts.addAttribute("", "", "duration", "CDATA", "" + sf.getDuration());
                        // Each frame's pixels are stored as the text of Surface.toString; the
                        // reader rebuilds them with new Surface(String) and takes the duration
                        // from the attribute.
                        textXML(hd,"frame",sf.getSurface().toString(),atts);
                        atts.clear();
                        frmidx++;
                    }
                    hd.endElement("","","clip");
                    }
                    busy.setAsyncStatus("Saving file", 0, 0);
                    hd.startElement("","","playlist",atts);
                       // Playlist entries are empty elements whose href holds the clip's name,
                       // which the reader matches against clip names.
                       for(PlaylistElement ple : playlist) {
                          atts.addAttribute("","","name","CDATA",ple.name);
                          atts.addAttribute("","","href","CDATA",ple.clip.name);
                          atts.addAttribute("","","cycles","CDATA",""+ple.cycles);
                          hd.startElement("","","element",atts);
                          hd.endElement("","","element");
                          atts.clear();
                       }
                    hd.endElement("","","playlist");
                    hd.endElement("","","telravia-animation");
                    hd.endDocument();
                    
                    fos.close();
                    // Cleared only here, after the stream has been closed without an exception.
                    dirty=false;
                    if(backup!=null) {
                        backup.delete();
                    }
                    busy.dispose();
                    // Queued with invokeLater so the continuation runs on the event thread rather
                    // than on this worker thread.
                    if(whensuccessful!=null) EventQueue.invokeLater(whensuccessful);
                    
                } catch(Exception ex) { 
                    busy.dispose();
                    
                    ex.printStackTrace(); 
                
                    // With no backup (first save to this name) the partial file is just deleted.
                    // The stream is closed first, or a system that locks open files refuses both.
                    if(curfile!=null) {
                        try { fos.close(); } catch(Exception ex2) { }
                        curfile.delete();
                        if(backup!=null) {
                           if(backup.renameTo(curfile)) System.out.println("Failed. Restored previous");
                        }
                    }
                    
                    JOptionPane.showMessageDialog(self, "Save failed: "+ex.getClass().getSimpleName()+"\n"+ex.getMessage(),"Telravia",JOptionPane.ERROR_MESSAGE);
                    // After a failure with reInvokeCanTrash set, the save prompt is shown again,
                    // so an action such as closing the window waits for another decision instead
                    // of going ahead.
                    if(reInvokeCanTrash) canTrash(whensuccessful);
                }
                // fos is null if creating the stream failed. That, and the second close after a
                // save or a restore, are swallowed here.
                try { fos.close(); } catch(Exception ex) { }
            }}.start();
        }
    }
    
    
    /**
     * Rebuilds the profile script package from the name-to-source map in profile.scripts, then
     * refreshes the script editor if one exists and rebuilds the script entries of the Tools menu.
     * It runs after an XML file is parsed, in newFile and in loadProfile.
     */
    void reloadScripts() {
        profileScripts.scripts.clear();
                        for(java.util.Map.Entry<String,String> data : profile.scripts.entrySet() ) {
                            profileScripts.scripts.add(new TelraviaScript(profileScripts,data.getValue(),data.getKey(),false));
                        }
                        
                        if(scriptEditor!=null) scriptEditor.rebuild();
                        makeScriptMenu();
    }
    
    /**
     * Gatekeeper for anything that discards the open animation. When dirty, Yes saves and passes
     * whenTrashable on as the success continuation with reInvokeCanTrash set, No runs it at once,
     * and Cancel or closing the prompt runs nothing. When clean it runs whenTrashable directly,
     * skipping a null one.
     */
    void canTrash(Runnable whenTrashable) {
        if(dirty) {
            int res=JOptionPane.showConfirmDialog(Main.this, "Save changes"+(curfile==null ? "" : " to "+curfile.toString())+"?", "Telravia", JOptionPane.YES_NO_CANCEL_OPTION);
            if(res==JOptionPane.YES_OPTION) saveFile(whenTrashable,true);
            else if(res==JOptionPane.NO_OPTION) whenTrashable.run();
        } else {
            if(whenTrashable!=null) whenTrashable.run();
        }
    }
    
    /**
     * Resets the editor to a blank animation once canTrash allows it: one 250 ms frame on a
     * minimal profile, a single clip named "Default Clip" holding that frame, a playlist with one
     * entry playing it once, fresh metadata and no animation scripts. The continuation runs at the
     * end of the reset, inside the same call.
     */
    void newFile(final Runnable whencreated) {
        canTrash(new Runnable() {
            public void run() {
                dirty=false;
                curfile=null;
                // The artist defaults to the operating system user name from the "user.name"
                // property.
                metadata=new Hashtable<String,String>();
                metadata.put("artist", System.getProperty("user.name"));
                metadata.put("name", "New Animation");
                frames.clear();
                // Every palette slot is cleared, then slot 1, the first mouse button, becomes
                // 0xFFFFFFFF.
                for(int i=0;i<mtx_color.length;i++) mtx_color[i]=0;
                mtx_color[1]=0xFFFFFFFF;
                
                // Minimal profile; the first frame below is sized from its width and height.
                profile=new MatrixProfile(1,1,0,0, false, null);
                {
                  current=new Surface(profile.width,profile.height);
                  current.clear(0);
                  // The frame holds `current` itself, not a copy, so current and the frame's
                  // surface are the same object.
                  frames.add(currentframe=new SurfaceFrame(current,250)); 
                }
                // index must be 0 before updateCurrent, which selects that row and reads the frame
                // back from the list.
                jList1.setSelectedIndex(index=0);
                designer.setSize(profile.width,profile.height);
                
                
                playlist.clear();
                clips.clear();
                // The default clip takes the `frames` vector itself, keeping the rule that the
                // selected clip's vector is Main.frames.
                Clip clip=new Clip("Default Clip",frames);
                clips.add(clip);
                PlaylistElement ple=new PlaylistElement(clip,"Play default clip",1);
                playlist.add(ple); 
                loopframe=0;
                framelistmodel.updated();
                updateCurrent();
                updateTitle();
                // Animation scripts are cleared here, while profile scripts are rebuilt from the
                // profile by reloadScripts.
                animationScripts.scripts.clear();
                reloadScripts();
                if(whencreated!=null) whencreated.run();
            }
        });
    }
    
    
    /**
     * Parses the XML format with a SAX handler that keeps one state in `in`: startElement picks
     * the state for each tag, characters collects text, and endElement consumes the text by state
     * and steps back to the enclosing state. Each clip element replaces Main.frames with a new
     * vector registered as a clip, and the frame elements after it append to that vector, so when
     * parsing ends `frames` is the last clip's vector. The list models are refreshed once after
     * the whole parse.
     */
    private void readNewTelraviaFile(InputStream is,final ImportInProgress busy) throws Exception {
         final Main self=Main.this;
         DefaultHandler handler = new DefaultHandler() {

             

            // Reset on every start and end tag, so endElement sees only the text read since the
            // most recent tag.
            StringBuffer textBuffer; 
            // Parser states: the container sections, the config fields, a metadata field, a frame
            // inside a clip, a playlist element and a script.
            static final int DOCUMENT=0,
                             CONFIG=1,
                             META=2,
                             WIDTH=3,
                             HEIGHT=4,
                             COLSPAC=5,
                             FRAMES=6,
                             METAFIELD=7,
                             FRAME=8,
                             CLIP=9,
                             PLAYLIST=10,
                             PLAYLIST_ELEMENT=11,
                             SCRIPTS=12,
                             SCRIPT=13
                             ;
            
            int in=DOCUMENT;
            // Frame total from the config section, used only as the total in the loading progress
            // text; while it is 0 no progress is shown.
            int numframes=0;
            String name;
            int duration;
            // gotframes makes the first clip element clear the clips newFile created, so only the
            // file's clips remain; later clips are appended.
            boolean gotframes,gotplaylisteles;
            String scriptname;
            
            public void startDocument() throws SAXException { }
            public void endDocument() throws SAXException { 
                reloadScripts(); // add the scripts etc. to the interface
            }

            public void startElement(String namespaceURI,String localName,String qName,Attributes attrs) throws SAXException {
                textBuffer=null;
                // Tag names compare case-insensitively. The section tags are checked first in any
                // state, then children of config and metadata by state, then the remaining element
                // kinds.
                if(qName.equalsIgnoreCase("telravia-animation")) {
                    in=DOCUMENT;
                } else if(qName.equalsIgnoreCase("config")) {
                    in=CONFIG;
                } else if(qName.equalsIgnoreCase("metadata")) {
                    in=META;
                } else if(in==CONFIG) {
                    if(qName.equalsIgnoreCase("width")) in=WIDTH;
                    else if(qName.equalsIgnoreCase("height")) in=HEIGHT;
                    else if(qName.equalsIgnoreCase("colorspace")) in=COLSPAC;
                    else if(qName.equalsIgnoreCase("frames")) {
                        in=FRAMES;
                    } else
                     System.out.println("Found unknown config '"+qName+"', ignoring");
                } else if(in==META) {
                    // Any tag inside metadata is taken as a key; its text becomes the value in
                    // endElement.
                    name=qName;
                    in=METAFIELD;
                } else if(qName.equalsIgnoreCase("clip")) {
                    // Main.frames is replaced here, so frame elements read after this tag go into
                    // this clip.
                    if(!gotframes) { clips.clear(); gotframes=true; }
                    frames=new Vector<Frames>();
                    Clip clip=new Clip(attrs.getValue("name"),frames);
                    clips.add(clip);
                    in=CLIP;
                } else if(qName.equalsIgnoreCase("frame")) {
                    if(!gotframes) { gotframes=true; }
                    in=FRAME;
                    // The duration attribute is parsed here; a missing or non-numeric value throws
                    // NumberFormatException, which ends the open with an error.
                    duration=Integer.parseInt(attrs.getValue("duration"));
                } else if(qName.equalsIgnoreCase("playlist")) {
                    // Clears the playlist newFile created before the file's own entries are added.
                    playlist.clear();
                    in=PLAYLIST;
                } else if(qName.equalsIgnoreCase("toubloscripts")) {
                    in=SCRIPTS;
                    animationScripts.scripts.clear();
                } else if(qName.equalsIgnoreCase("script")) {
                    in=SCRIPT;
                    scriptname=attrs.getValue("name");
                } else if(qName.equalsIgnoreCase("element")) {
                    // Counted only inside a playlist. The href is matched exactly against clip
                    // names and the first match wins; an unknown href is reported and that entry
                    // is left out, and the cycles attribute is parsed as an integer.
                    if(in==PLAYLIST) {
                      in=PLAYLIST_ELEMENT;
                      String href=attrs.getValue("href");
                      Clip chosen=null;
                      for(Clip clip : clips) {
                          if(clip.name.equals(href)) { chosen=clip; break; }
                      }
                      
                      if(chosen!=null) {
                        playlist.add(new PlaylistElement(chosen,attrs.getValue("name"),Integer.parseInt(attrs.getValue("cycles"))));
                      } else {
                          JOptionPane.showMessageDialog(self, "Cannot import playlist_element \""+href+"\"");
                      }
                    }
                    
                } else {
                    System.out.println("Found unknown tag '"+qName+"', ignoring");
                }
                
            }
            
            

            public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
                    // Text collected since the last tag, or "" for an element with no text.
                    String str=textBuffer==null ? "" : new String(textBuffer);
                    textBuffer=null;

                    switch(in) {
                        case WIDTH:
                            profile.width=Integer.parseInt(str);
                            in=CONFIG; break;
                        case HEIGHT:
                            profile.height=Integer.parseInt(str);
                            in=CONFIG;break;
                        case COLSPAC:
                            profile.colorspace=Integer.parseInt(str);
                            in=CONFIG;break;
                        case FRAMES:
                            numframes=Integer.parseInt(str);
                            in=CONFIG;break;
                        // Leaving a section returns to the document level.
                        case CONFIG: case META: case CLIP: case PLAYLIST: case SCRIPTS: in=DOCUMENT;break;
                        case METAFIELD:
                            metadata.put(name, str);
                             in=META;break;
                        case FRAME:
                           // Appends to self.frames, which is the vector of the clip opened most
                           // recently.
                           Frames f=new SurfaceFrame(new Surface(str),duration);
                           self.frames.add(f);
                           // Progress counts frames within the current clip: pos is the size after
                           // the append, so when pos is 9, 19, 29 and so on the text shows pos+1,
                           // e.g. "Loading frame 10/42".
                           if(numframes>0) {
                            int pos=self.frames.size();
                            if(pos % 10 == 9) busy.setAsyncStatus("Loading frame "+(pos+1)+"/"+numframes, pos, numframes);
                           }
                           in=CLIP;break;
                        case PLAYLIST_ELEMENT:
                            in=PLAYLIST; break;
                        case SCRIPT:
                            animationScripts.scripts.add(new TelraviaScript(animationScripts,str,scriptname,false));
                            in=SCRIPTS;break;
                    }
                    
            }

            // SAX may deliver one text node in several calls, so the pieces are appended to the
            // buffer started by the first call.
            public void characters(char[] buf,int offset,int len) throws SAXException {
                String s=new String(buf, offset, len);
                if(textBuffer==null) { 
                    textBuffer = new StringBuffer(len*2); 
                }
                textBuffer.append(buf, offset, len);
            }

        };
        // The default frame and metadata from newFile are cleared before parsing; frame elements
        // that come before any clip element land in this emptied vector.
        frames.clear();
        metadata.clear();
        SAXParserFactory spf=SAXParserFactory.newInstance();
        // don't resolve external entities from the file
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Parsing runs on the caller's thread, which openFile makes a worker thread.
        SAXParser saxParser =spf.newSAXParser();
        saxParser.parse(is, handler);
        clipsmodel.update();
        playlistmodel.update();
    }
    
    /**
     * Decides which class names the old serialized reader may resolve: anything under telravia.,
     * ixtatro. or org.quadaren., the boxed primitive types, Object, String, Number, Hashtable and
     * Vector, plus arrays of these or of primitives. Number is listed because deserializing an
     * Integer also resolves its superclass descriptor.
     */
    private static boolean isAnimationClass(String name) {
        String n=name;
        while(n.startsWith("[")) n=n.substring(1);
        if(n.length()==1) return true; // array of a primitive type
        // Unwrap the "L...;" element form of object arrays, so "[Lorg.quadaren.x.Y;" is checked as
        // "org.quadaren.x.Y".
        if(n.startsWith("L") && n.endsWith(";")) n=n.substring(1,n.length()-1);
        return n.startsWith("telravia.") || n.startsWith("ixtatro.") || n.startsWith("org.quadaren.")
            || n.equals("java.lang.Object") || n.equals("java.lang.String") || n.equals("java.lang.Number")
            || n.equals("java.lang.Integer") || n.equals("java.lang.Long") || n.equals("java.lang.Short")
            || n.equals("java.lang.Byte") || n.equals("java.lang.Boolean") || n.equals("java.lang.Character")
            || n.equals("java.lang.Float") || n.equals("java.lang.Double")
            || n.equals("java.util.Hashtable") || n.equals("java.util.Vector");
    }
    
    /**
     * Reads the serialized format: a version string, then fields that depend on it. A
     * VERSINFO_1_0c header reads metadata and the loop frame and continues as VERSINFO_1_0b, which
     * reads the colorspace and continues as VERSINFO_1, which reads the frame vector; a
     * VERSINFO_1_0b file therefore yields a colorspace and frames but keeps newFile's metadata and
     * loop point. The stream resolves only classes isAnimationClass accepts and rejects every
     * proxy class.
     */
    private void readOldTelraviaFile(InputStream is) throws Exception {
        java.io.ObjectInputStream ois=new java.io.ObjectInputStream(is) {
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if(!isAnimationClass(desc.getName())) throw new java.io.InvalidClassException(desc.getName(), "Unexpected class in animation file");
                return super.resolveClass(desc);
            }
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new java.io.InvalidClassException("Unexpected proxy class in animation file");
            }
        };
        String version=(String)ois.readObject();
        if(version.equals(VERSINFO_1_0c)) {
            metadata=(java.util.Hashtable<String, String>) ois.readObject();
            loopframe=(Integer) ois.readObject();
            version=VERSINFO_1_0b;
        }
        if(version.equals(VERSINFO_1_0b)) {
            profile.colorspace=(Integer) ois.readObject();
            version=VERSINFO_1;
        }
        // Only the three serialized versions are accepted here. Files written by the 2.x versions
        // are XML and are routed to readNewTelraviaFile by their first byte.
        if(!(version.equals(VERSINFO_1))) {
            throw new IOException("Version mismatch. This file '"+version+"' is not recognized. Did you mess with the header? The currently supported maximum version is "+VERSINFO_1_0c+" and newer versions don't use this format anymore.");
        }
        // The frame vector is read without an element type, and each element is checked by type
        // below.
        Vector new_frames=(Vector) ois.readObject();
        frames.clear();
        for(Object o : new_frames) {
           // Frames stored under the telravia.frames package are converted. Current SurfaceFrames
           // are taken as they are, and any other object is logged and dropped.
           if(o instanceof telravia.frames.SurfaceFrame) frames.add(((telravia.frames.SurfaceFrame) o).convert()); 
           else if(o instanceof SurfaceFrame) frames.add((SurfaceFrame) o); 
           else System.out.println("Got a "+o.getClass().getName()+" and don't know what to do with it");
        }
        
        // Width and height come from the first frame, so an empty frame vector makes get(0) throw
        // and the open fail.
        profile.width=((SurfaceFrame)frames.get(0)).getSurface().getWidth();
        profile.height=((SurfaceFrame)frames.get(0)).getSurface().getHeight();
        
    }
    
    /**
     * After canTrash, asks for a file and loads it on a worker thread behind a busy dialog. The
     * first byte of the content, after gzip decompression when the file is gzip, picks the reader:
     * 0xAC, the first byte of a Java serialization stream, selects readOldTelraviaFile, and 0x3C,
     * the character '<', selects the XML reader. The editor is reset with newFile first, and the
     * resulting profile is applied on the event thread when loading ends.
     */
    void openFile() {
        final Main self=Main.this;
        canTrash(new Runnable() {
            public void run() {
              JFileChooser opener=new JFileChooser(fsview);
              opener.setFileFilter(ffilter);
              opener.setDialogTitle("Open animation file");
              if(opener.showOpenDialog(self)==JFileChooser.APPROVE_OPTION) {
                final File file=opener.getSelectedFile();
                final ImportInProgress busy= new ImportInProgress(self,false);
                fsview=file.getParentFile();
                busy.setVisible(true);
                busy.setAsyncStatus("Opening file", 0, 0);
                new Thread() { 
                    InputStream is=null;

                    public void run() {
                   try {
                    FileInputStream fis=new FileInputStream(file); byte magic;
                    try {
                       // The GZIPInputStream constructor reads the gzip header and throws when it
                       // is absent, which sends a plain file to the catch branch.
                       InputStream isdummy=new java.util.zip.GZIPInputStream(fis);
                       magic=(byte) isdummy.read();
                       // The probe stream has already consumed bytes from fis, so the channel is
                       // rewound and a fresh gzip stream is opened from the start.
                       fis.getChannel().position(0);
                       is=new java.util.zip.GZIPInputStream(fis);
                    } catch(Exception ex) { // isn't a GZIP
                        // The failed header read may have consumed bytes, so the file is rewound
                        // before its first byte is read raw, and rewound again so the reader
                        // starts at byte 0.
                        fis.getChannel().position(0);
                        magic=(byte) fis.read();
                        fis.getChannel().position(0);
                        is=fis;
                    }
                    // Kept so it can be swapped back in below when the loaded profile matches it.
                    final MatrixProfile oldprof=profile;
                    
                    // Clearing dirty first lets newFile's canTrash run the reset immediately,
                    // without a prompt, on this thread.
                    dirty=false;
                    newFile(null);
                    // Files that carry no colorspace, such as old ones with a VERSINFO_1 header,
                    // end up with colorspace 0.
                    profile.colorspace=0;
                    
                    if(magic==(byte)0xAC) readOldTelraviaFile(is); 
                    else if(magic==0x3C) readNewTelraviaFile(is,busy);
                    else throw new IOException("Unable to determine filetype. Magic = "+Integer.toHexString(magic & 0xFF)+" . Did the file get corrupted?\nOr, if you want to import pictures or videos, use the import option instead.");
                    
                    curfile=file;
                    // When colorspace, width and height equal those of the previous profile, that
                    // profile object is kept along with its connection and scripts; otherwise the
                    // profile filled from the file is used.
                    if(profile.colorspace==oldprof.colorspace && profile.width==oldprof.width && profile.height==oldprof.height) profile=oldprof;
                  
                    
                     // loadProfile runs on the event thread, and the busy dialog closes in finally
                     // whether it succeeds or not.
                     EventQueue.invokeLater(new Runnable() { public void run() {
                        try {
                            loadProfile(profile, false);
                        } catch(Exception ex) { ex.printStackTrace(); } finally {
                            busy.dispose(); 
                        } 
                    }});
                    
                   } catch(Exception ex) { 
                       ex.printStackTrace(); 
                       
                       updateTitle();
                       try {
                            loadProfile(profile, false);
                        } catch(Exception exx) { exx.printStackTrace(); }
                         
                       JOptionPane.showMessageDialog(self, "Open failed failed: "+ex.getClass().getSimpleName()+"\n"+ex.getMessage(),"Telravia",JOptionPane.ERROR_MESSAGE); 
                       busy.dispose(); 
                   }
                   // is stays null when the file could not be opened; that case and any close
                   // error are swallowed.
                   try { is.close(); } catch(Exception ex) { }
                    }}.start();
            }
            }
        });
        
    }
    
    
    /**
     * Selects index in the list, then reads the selected frame back from the list rather than from
     * frames, so index must lie within frames. Setting the duration spinner can fire
     * spnDurationStateChanged, which writes the same value back to the new current frame.
     */
    private void updateCurrent() {
        jList1.setSelectedIndex(index);
        currentframe=(Frames) jList1.getSelectedValue();
        current=((SurfaceFrame)currentframe).getSurface(); 
        spnDuration.setValue(currentframe.getDuration());
        updateDesigner();
    }
    
    /**
     * Copies the frame's pixels into designer at 0,0, hands designer to the view and pushes it to
     * the outputs.
     */
    private void updateDesigner() {
        designer.draw(0, 0,current);
        currentimg.setSurface(designer);
        updateoutput();
    }
    
    /**
     * Reads the `frames` field on every call, so when another clip is selected and the field is
     * reassigned, the list follows after updated().
     */
    private class FrameListModel extends AbstractListModel {

        public int getSize() {
            return frames.size();
        }

        public Object getElementAt(int index) {
          return frames.get(index);
        }
        
        public void updated() {
            fireContentsChanged(this, 0, getSize()-1);
        }
        
        /**
         * Refreshes only the row at index; the repaint thread uses it to redraw the current
         * frame's cell.
         */
        public void updatedCurrent() {
            fireContentsChanged(this, index, index);
        }
        
    }
    FrameListModel framelistmodel=new FrameListModel();
    
    
    /**
     * Returns the live vector of the selected clip, not a copy.
     */
    public Vector<Frames> getClipFrames() {
        return frames;
    }
    Vector<Frames> frames=new Vector<Frames>();
    
    /**
     * Kinds of frame addFrame creates; the Frame menu picks one by which menu item sent the event.
     */
    public static final int ADD_NEW=0, ADD_DUPLICATE=1, ADD_TRANSITION=2;
    
    /**
     * Fills the picker's rows with an even gray ramp from 0 to 255: the step is 256/(rows-1) and
     * each value is rounded and capped at 255, then written into all four bytes of the pixel. With
     * 16 rows the step is about 17.07, row 1 gets 17 and row 15 reaches 256, which is capped to
     * 255.
     */
    void makeGrayPicker() {
         double delta=256d/(colpickersurf.getHeight()-1);
          double val=0;
          for(int i=0;i<colpickersurf.getHeight();i++) {
              int c=Math.min((int)Math.round(val),255);
              colpickersurf.setPixel(0, i, (c<<24) | (c<<16) | (c<<8) | c);
              val+=delta;
          }
    }
    
    
    /**
     * Four colors: off, red, green and yellow. Every palette slot is then reduced to red and green
     * each on or off, a channel counting as on only when above 128, so a slot with red 128 and
     * green 255 becomes pure green.
     */
    void makeRGPicker() {
        colpickersurf.setHeight(4);
                 colpickersurf.setPixel(0, 0, 0x0);
                 colpickersurf.setPixel(0, 1, 0xFF0000);
                 colpickersurf.setPixel(0, 2, 0x00FF00);
                 colpickersurf.setPixel(0, 3, 0xFFFF00);
                 colpicker.repaint();
                 for(int i=0;i<mtx_color.length;i++) mtx_color[i]=(Col.getRValue(mtx_color[i])>128 ? 0xFF0000 : 0x0) | (Col.getGValue(mtx_color[i])>128 ? 0x00FF00 : 0x0);
    }
    
    /**
     * Sixteen colors built from the index bits: bit 0 turns on red, bit 1 green and bit 2 blue,
     * with entries 0 to 7 at level 128 and 8 to 15 at 255. Entry 5 is red 128 plus blue 128, entry
     * 14 is green 255 plus blue 255, and the fourth component is 0 in every entry.
     */
    void makeRGBPicker() {
         colpickersurf.setHeight(16);
         for(int i=0;i<16;i++) {
             int mag=i<8 ? 128 : 255;
             colpickersurf.setPixel(0,i,Col.RGBW((i & 1)==0 ? 0 : mag, (i & 2)==0 ? 0 : mag, (i & 4)==0 ? 0 : mag, 0));
         }
         colpicker.repaint();
    }
    
    /**
     * Makes profile the active one: closes the previous controller and bridge, picks a palette for
     * RG and RGB colorspaces, then builds `designer` for the connection type, or a plain surface
     * offline. Every frame of the selected clip is resized to the profile, the frame view and
     * title are refreshed and profile scripts reloaded. connect is ignored when the profile has no
     * connection, and exceptions from a failed connection reach the caller.
     */
    public void loadProfile(MatrixProfile profile,boolean connect) throws Exception {
        this.profile=profile;
        // Closing a missing or broken controller may fail; the error is ignored.
        try { currentctl.close(); } catch(Exception ex) { } 
        currentctl=null;
        
        if(profile.connection==null) connect=false;
        if(profile.colorspace==MatrixProfile.COL_RG) makeRGPicker();
        if(profile.colorspace==MatrixProfile.COL_RGB) makeRGBPicker();
        mnuFirmwareUpdate.setEnabled(profile.firmwareURL != null);
        
        // This label is the state btnConnectActionPerformed reads to choose between connecting and
        // disconnecting.
        btnConnect.setText(connect ? "Disconnect" : "Connect");
        btnConnect.setEnabled(profile.connection!=null);
        
        
        currentctl=null;
        try { bridgeFile.close(); } catch(Exception ex) { }
        bridgeFile=null;
        if(connect) {
            // A scripted connection first runs the profile's "_hwinterface" script to completion
            // and rethrows any exception it ended with; afterwards the designer's repaint calls
            // that script's "repaint" function with the designer.
            if(profile.getConnection() instanceof ScriptedConnection) {
                reloadScripts();
                TelraviaScript ts=profileScripts.find("_hwinterface");
                if(ts==null) throw new IOException("Scripted matrix connections need a script called \"_hwinterface\" attached to the profile");
                // join waits for the script thread to finish before its exit status is read.
                ScriptThread st=ScriptThread.create(ts,null);
                st.join();
                Exception ex=(Exception) st.getExitStatus();
                if(ex!=null) throw ex;
                
                designer=new Surface(profile.width,profile.height) {
                  public void repaint() { 
                      st.runFunction("repaint", new Object[] {scriptMain.designer});
                  }  
                };
                
                
            } else if(profile.getConnection() instanceof MatrixProfile.SHMBridgeConnection) {
               // For the shared-memory bridge, repaint calls updateoutput, which packs the
               // designer's pixels into bridgeFile.
               bridgeFile=((MatrixProfile.SHMBridgeConnection) profile.getConnection()).openSHM(profile);
               designer=new Surface(profile.width,profile.height) {
                  public void repaint() { 
                      updateoutput();
                  }  
               };
            } else {
                // Any other connection yields a controller whose primary surface becomes the
                // designer directly.
                currentctl=profile.connect();
                designer=currentctl.getPrimary();
            }
            lblOutput.setText(profile.getConnectionDescription());
        } else {
              designer=new Surface(profile.width,profile.height);
              lblOutput.setText("Offline mode");
        }
        // Only the frames of the selected clip are resized here.
        for(int i=0;i<frames.size();i++) {
            SurfaceFrame f=(SurfaceFrame) frames.get(i);
            f.getSurface().setSize(profile.width,profile.height); // force the current size
        }
        updateCurrent(); updateTitle();
        // Asks the repaint thread to redraw the current frame's timeline cell.
        repaintbar=true;
        currentimg.paint(true, true);
        // Profile scripts can be created only for a named profile, since they are saved to the
        // profile's file looked up by that name.
        profileScripts.creatable=profile.name!=null;
        reloadScripts();
    }
    
    /**
     * Builds the window, then the drawing view and palette, starts the repaint thread and calls
     * newFile before showing the window. A modal profile selector follows: its open flag leads to
     * openFile, and when neither open nor ok is set the window is disposed.
     */
    public
    Main() throws Exception {
        final Main self=Main.this;
        // Set before anything else so code that reaches this window through the static scriptMain
        // finds it.
        scriptMain=this;
        initComponents(); 
        btnRotate.setVisible(false);
       
        setJMenuBar(mainMenu); 
      
            try {
              // Called by reflection; if the call fails, the built-in .jpg and .png list stays.
              imageexts=(String[]) ImageIO.class.getMethod("getReaderFileSuffixes").invoke(null);
            } catch(Exception ex) {
                System.err.println("Can not get image suffixes. Using default list.");
            }
      
        // The play-all button is removed, and calling the play handler while btnPlay is unselected
        // only sets its icon.
        pnlBottomControl.remove(btnPlayAll);
        btnPlayActionPerformed(null);
        
        // Column 2 holds the cycle counts; the spinner editor keeps edits to positive integers.
        tblPlaylist.getColumnModel().getColumn(2).setCellEditor(new SpinnerEditor());
        
    
    
       
        // current is still the 6x10 initial surface here; newFile below replaces it.
        current.clear(0);
        pnlDraw.add(currentimg=new BlinkenImage(designer));
        
        currentimg.addMouseListener(this); currentimg.addMouseMotionListener(this);
        colpickersurf=new Surface(1,16);
        // The picker starts as a 16-row gray ramp; loadProfile switches to the RG or RGB palette
        // when the profile's colorspace needs one.
        makeGrayPicker();
        
        colpicker=new BlinkenImage(colpickersurf);
        // A middle click on an RGB profile opens a color chooser preloaded with the slot's color
        // and stores the choice in the palette. In every case the slot's color, changed or not,
        // goes into mtx_color at the pressed button's number, so a cancelled chooser still selects
        // the old color for the middle button.
        colpicker.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent arg0) {
                 Point pos=colpicker.screenToMatrix(arg0.getPoint());
                 int x=pos.x,y=pos.y;
                 int px=colpickersurf.getPixel(x,y);
                 if(arg0.getButton()==MouseEvent.BUTTON2 && profile.colorspace==MatrixProfile.COL_RGB) {
                    Color col=new Color(px,false);
                    // Slot number shown in the dialog title: row times width plus column, so row 5
                    // of the one-column picker is palette #5.
                    col=JColorChooser.showDialog(self, "New color for palette #"+(y*colpickersurf.getWidth()+x), col);
                    if(col!=null) {
                        colpickersurf.setPixel(x,y, (px=col.getRGB()));
                        colpicker.repaint();
                    }
                 }
                 mtx_color[arg0.getButton()]=px;
            }

        });
            pnlDrawColors.add(colpicker,BorderLayout.CENTER);
        
        jList1.setCellRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
              // Each timeline cell is a component supplied by the frame, told whether it is
              // selected and whether it is the loop frame.
              return ((Frames) value).getTimelineButton(isSelected,index==loopframe);
            }
        });
        
              // Polls every 125 ms: when repaintbar is set or the list selection differs from
              // index, it switches to the event thread to refresh the current frame's cell and
              // reselect index. This is how changes made by the player and importers off the event
              // thread reach the list; errors, including interrupts, are ignored and the loop
              // continues.
              Thread currentRepainter=new Thread() {
                public void run() {
                    for(;;) {
                              try {
                                   final boolean resel=(jList1.getSelectedIndex()!=index);
                                   if(repaintbar || resel) {
                                    EventQueue.invokeAndWait(new Runnable() { public void run() {
                                        if(repaintbar) { framelistmodel.updatedCurrent(); repaintbar=false; }
                                        if(resel) {
                                                jList1.setSelectedIndex(index); jList1.ensureIndexIsVisible(index);
                                        }}});
                                   }
                                 Thread.sleep(125);   
                              } catch(Exception ex) { }
                    }
                }
            };
            // Daemon, so this endless loop does not keep the process alive.
            currentRepainter.setDaemon(true);
            currentRepainter.start();
            
      // Nothing is dirty yet, so the reset runs at once and the editor has a frame before it is
      // shown.
      newFile(null);
      setVisible(true);
      // Modal, so the constructor waits here until the user chooses.
      ProfileSelector ps=new ProfileSelector(Main.this,true,true); 
      ps.setVisible(true);
            if(ps.open) openFile();
            else 
                if(!ps.ok) dispose();
      
    }

    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        toolGroup = new javax.swing.ButtonGroup();
        displayGroup = new javax.swing.ButtonGroup();
        mainMenu = new javax.swing.JMenuBar();
        mnuFile = new javax.swing.JMenu();
        mnuFileNew = new javax.swing.JMenuItem();
        mnuFileOpen = new javax.swing.JMenuItem();
        mnuImportFrame = new javax.swing.JMenuItem();
        mnuImportVideo = new javax.swing.JMenuItem();
        mnuFileSave = new javax.swing.JMenuItem();
        mnuFileSaveas = new javax.swing.JMenuItem();
        mnuMetaData = new javax.swing.JMenuItem();
        mnuFileCompile = new javax.swing.JMenuItem();
        mnuExit = new javax.swing.JMenuItem();
        mnuMakeArduino = new javax.swing.JMenuItem();
        mnuView = new javax.swing.JMenu();
        mnuDisplayRects = new javax.swing.JRadioButtonMenuItem();
        mnuDisplayHLine = new javax.swing.JRadioButtonMenuItem();
        mnuDisplayVLine = new javax.swing.JRadioButtonMenuItem();
        mnuDisplayCrosses = new javax.swing.JRadioButtonMenuItem();
        mnuDisplayCircles = new javax.swing.JRadioButtonMenuItem();
        mnuDisplay3D = new javax.swing.JRadioButtonMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        mnuViewOnScreen = new javax.swing.JCheckBoxMenuItem();
        mnuAnimation = new javax.swing.JMenu();
        mnuProfile = new javax.swing.JMenuItem();
        mnuScaleTime = new javax.swing.JMenuItem();
        mnuFrame = new javax.swing.JMenu();
        mnuFrameAdd = new javax.swing.JMenuItem();
        mnuFrameRemove = new javax.swing.JMenuItem();
        mnuFrameDuplicate = new javax.swing.JMenuItem();
        mnuFrameTransition = new javax.swing.JMenuItem();
        mnuFrameSetLoop = new javax.swing.JMenuItem();
        mnuExportAVR16 = new javax.swing.JMenuItem();
        mnuUtilities = new javax.swing.JMenu();
        mnuFirmwareUpdate = new javax.swing.JMenuItem();
        mnuUtilsScriptEditor = new javax.swing.JMenuItem();
        mnuSepScripts = new javax.swing.JPopupMenu.Separator();
        mnuHelp = new javax.swing.JMenu();
        mnuHelpAbout = new javax.swing.JMenuItem();
        pnlMainStats = new javax.swing.JPanel();
        lblMatrixSize = new javax.swing.JLabel();
        lblOutput = new javax.swing.JLabel();
        lblLocation = new javax.swing.JLabel();
        btnConnect = new javax.swing.JButton();
        tabMain = new javax.swing.JTabbedPane();
        pnlDraw = new javax.swing.JPanel();
        pnlDrawTools = new javax.swing.JPanel();
        lblDrawTools = new javax.swing.JLabel();
        tbnPipette = new javax.swing.JToggleButton();
        lblShift = new javax.swing.JLabel();
        btnRight = new javax.swing.JButton();
        btnDown = new javax.swing.JButton();
        btnLeft = new javax.swing.JButton();
        btnUp = new javax.swing.JButton();
        chkRoll = new javax.swing.JCheckBox();
        lblDuration = new javax.swing.JLabel();
        spnDuration = new javax.swing.JSpinner();
        tbnPencil = new javax.swing.JToggleButton();
        tbnRectangle = new javax.swing.JToggleButton();
        tbnLine = new javax.swing.JToggleButton();
        tbnFRectangle = new javax.swing.JToggleButton();
        tbnSelection = new javax.swing.JToggleButton();
        tbnPlace = new javax.swing.JToggleButton();
        tbnCircle = new javax.swing.JToggleButton();
        btnRotate = new javax.swing.JButton();
        btnCreate16GrayColorPicker = new javax.swing.JPanel();
        lblColorPicketSize = new javax.swing.JLabel();
        spnColPickerSize = new javax.swing.JSpinner();
        btnCreateGrayColorPicker = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        btnCreateGrayColorPicker1 = new javax.swing.JButton();
        pnlTimeline = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        pnlClips = new javax.swing.JPanel();
        scpClips = new javax.swing.JScrollPane();
        lstClips = new javax.swing.JList<>();
        pnlClipActions = new javax.swing.JPanel();
        btnAddClip = new javax.swing.JButton();
        btnDelClip = new javax.swing.JButton();
        btnRenameClip = new javax.swing.JButton();
        lblClipActionSpacer = new javax.swing.JLabel();
        btnInsertClip = new javax.swing.JButton();
        btnRemoveClip = new javax.swing.JButton();
        btnMoveUp = new javax.swing.JButton();
        btnMoveDown = new javax.swing.JButton();
        pnlPlaylist = new javax.swing.JPanel();
        scpPlaylist = new javax.swing.JScrollPane();
        tblPlaylist = new javax.swing.JTable();
        pnlDrawColors = new javax.swing.JPanel();
        pnlDrawRightBar = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList();
        pnlBottomControl = new javax.swing.JPanel();
        btnPlayAll = new javax.swing.JButton();
        btnPlay = new javax.swing.JToggleButton();
        pnlTopControl = new javax.swing.JPanel();
        btnMoveFrameUp = new javax.swing.JButton();
        btnMoveFrameDown = new javax.swing.JButton();

        mnuFile.setText("File");

        mnuFileNew.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/new.png"))); // NOI18N
        mnuFileNew.setText("New");
        // Menu items forward to the handler methods further down; several items share one handler
        // that tells them apart by event source.
        mnuFileNew.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFileNewActionPerformed(evt);
            }
        });
        mnuFile.add(mnuFileNew);

        mnuFileOpen.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/open.png"))); // NOI18N
        mnuFileOpen.setText("Open");
        mnuFileOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFileOpenActionPerformed(evt);
            }
        });
        mnuFile.add(mnuFileOpen);

        mnuImportFrame.setText("Import Bitmap (JPG, PNG)");
        mnuImportFrame.setToolTipText("Load a image file and put it as a new frame below the current one");
        mnuImportFrame.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuImportFrameActionPerformed(evt);
            }
        });
        mnuFile.add(mnuImportFrame);

        mnuImportVideo.setText("Import Video (via MPlayer)");
        mnuImportVideo.setToolTipText("Loads a video via MPlayer and places all of it's frames below the current one. When using grayscale please make sure the video is grayscale too!");
        mnuImportVideo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuImportVideoActionPerformed(evt);
            }
        });
        mnuFile.add(mnuImportVideo);

        // Ctrl+S saves to the current file, falling back to the Save as dialog when there is none.
        mnuFileSave.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        mnuFileSave.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/save.png"))); // NOI18N
        mnuFileSave.setText("Save");
        mnuFileSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFileSaveActionPerformed(evt);
            }
        });
        mnuFile.add(mnuFileSave);

        mnuFileSaveas.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/saveas.png"))); // NOI18N
        mnuFileSaveas.setText("Save as");
        mnuFileSaveas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFileSaveasActionPerformed(evt);
            }
        });
        mnuFile.add(mnuFileSaveas);

        mnuMetaData.setText("Edit Metadata");
        mnuMetaData.setToolTipText("Edit Information such as the title,artist,etc. of that animation");
        mnuMetaData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuMetaDataActionPerformed(evt);
            }
        });
        mnuFile.add(mnuMetaData);

        mnuFileCompile.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/export.png"))); // NOI18N
        mnuFileCompile.setText("Compile");
        mnuFileCompile.setToolTipText("Creates a CPAF, suitable for displaying.\nAlways keep a copy of your animation with \"Save\" because\ncompiled files can't be loaded into Telravia again.");
        mnuFileCompile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFileCompileActionPerformed(evt);
            }
        });
        mnuFile.add(mnuFileCompile);

        mnuExit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/exit.png"))); // NOI18N
        mnuExit.setText("Quit");
        mnuExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuExitActionPerformed(evt);
            }
        });
        mnuFile.add(mnuExit);

        mnuMakeArduino.setText("Export Aurinko code to Arduino");
        mnuMakeArduino.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuMakeArduinoActionPerformed(evt);
            }
        });
        mnuFile.add(mnuMakeArduino);

        mainMenu.add(mnuFile);

        mnuView.setText("View");

        // Ctrl+1 to Ctrl+5 choose the drawing styles; all display items share displayChange and
        // one button group, so one of them is selected at a time.
        mnuDisplayRects.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_1, java.awt.event.InputEvent.CTRL_MASK));
        displayGroup.add(mnuDisplayRects);
        mnuDisplayRects.setSelected(true);
        mnuDisplayRects.setText("Display as rectangles");
        mnuDisplayRects.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                displayChange(evt);
            }
        });
        mnuView.add(mnuDisplayRects);

        mnuDisplayHLine.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_2, java.awt.event.InputEvent.CTRL_MASK));
        displayGroup.add(mnuDisplayHLine);
        mnuDisplayHLine.setText("Display as horizontal lines");
        mnuDisplayHLine.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                displayChange(evt);
            }
        });
        mnuView.add(mnuDisplayHLine);

        mnuDisplayVLine.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_3, java.awt.event.InputEvent.CTRL_MASK));
        displayGroup.add(mnuDisplayVLine);
        mnuDisplayVLine.setText("Display as vertical lines");
        mnuDisplayVLine.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                displayChange(evt);
            }
        });
        mnuView.add(mnuDisplayVLine);

        mnuDisplayCrosses.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_4, java.awt.event.InputEvent.CTRL_MASK));
        displayGroup.add(mnuDisplayCrosses);
        mnuDisplayCrosses.setText("Display as crosses");
        mnuDisplayCrosses.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                displayChange(evt);
            }
        });
        mnuView.add(mnuDisplayCrosses);

        mnuDisplayCircles.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_5, java.awt.event.InputEvent.CTRL_MASK));
        displayGroup.add(mnuDisplayCircles);
        mnuDisplayCircles.setText("Display as circles");
        mnuDisplayCircles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                displayChange(evt);
            }
        });
        mnuView.add(mnuDisplayCircles);

        displayGroup.add(mnuDisplay3D);
        mnuDisplay3D.setText("View in 3D");
        mnuDisplay3D.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                displayChange(evt);
            }
        });
        mnuView.add(mnuDisplay3D);
        mnuView.add(jSeparator1);

        mnuViewOnScreen.setText("Output to screen region");
        mnuViewOnScreen.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                mnuViewOnScreenStateChanged(evt);
            }
        });
        mnuViewOnScreen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuViewOnScreenActionPerformed(evt);
            }
        });
        mnuView.add(mnuViewOnScreen);

        mainMenu.add(mnuView);

        mnuAnimation.setText("Animation");

        mnuProfile.setText("Select Profile");
        mnuProfile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuProfileActionPerformed(evt);
            }
        });
        mnuAnimation.add(mnuProfile);

        mnuScaleTime.setText("Scale time");
        mnuScaleTime.setToolTipText("Stretch or compress the timing of all frames and once (ie. make the whole animation go faster or slower)");
        mnuScaleTime.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuScaleTimeActionPerformed(evt);
            }
        });
        mnuAnimation.add(mnuScaleTime);

        mainMenu.add(mnuAnimation);

        mnuFrame.setText("Frame");
        mnuFrame.addMenuListener(new javax.swing.event.MenuListener() {
            public void menuCanceled(javax.swing.event.MenuEvent evt) {
            }
            public void menuDeselected(javax.swing.event.MenuEvent evt) {
            }
            public void menuSelected(javax.swing.event.MenuEvent evt) {
                mnuFrameMenuSelected(evt);
            }
        });

        mnuFrameAdd.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, java.awt.event.InputEvent.CTRL_MASK));
        mnuFrameAdd.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/additem.png"))); // NOI18N
        mnuFrameAdd.setText("Add");
        mnuFrameAdd.setToolTipText("Add a new blank frame after the current one");
        mnuFrameAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFrameAddActionPerformed(evt);
            }
        });
        mnuFrame.add(mnuFrameAdd);

        mnuFrameRemove.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_R, java.awt.event.InputEvent.CTRL_MASK));
        mnuFrameRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/delitem.png"))); // NOI18N
        mnuFrameRemove.setText("Remove");
        mnuFrameRemove.setToolTipText("Delete the current frame from the animation");
        mnuFrameRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFrameRemoveActionPerformed(evt);
            }
        });
        mnuFrame.add(mnuFrameRemove);

        mnuFrameDuplicate.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_D, java.awt.event.InputEvent.CTRL_MASK));
        mnuFrameDuplicate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/copy.png"))); // NOI18N
        mnuFrameDuplicate.setText("Duplicate");
        mnuFrameDuplicate.setToolTipText("Create a copy of the current frame and place it below it");
        mnuFrameDuplicate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Duplicate and transition reuse the add handler, which picks the frame kind by
                // event source.
                mnuFrameAddActionPerformed(evt);
            }
        });
        mnuFrame.add(mnuFrameDuplicate);

        mnuFrameTransition.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_T, java.awt.event.InputEvent.CTRL_MASK));
        mnuFrameTransition.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/additem2.png"))); // NOI18N
        mnuFrameTransition.setText("Create transition frame");
        mnuFrameTransition.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFrameAddActionPerformed(evt);
            }
        });
        mnuFrame.add(mnuFrameTransition);

        mnuFrameSetLoop.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, java.awt.event.InputEvent.CTRL_MASK));
        mnuFrameSetLoop.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/loop.png"))); // NOI18N
        mnuFrameSetLoop.setText("Set loop point");
        mnuFrameSetLoop.setToolTipText("Set the loop point to the current frame. When playing the animation in a loop, the loop will restart here");
        mnuFrameSetLoop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFrameSetLoopActionPerformed(evt);
            }
        });
        mnuFrame.add(mnuFrameSetLoop);

        mnuExportAVR16.setText("Export as ABR16 image");
        mnuExportAVR16.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuExportAVR16ActionPerformed(evt);
            }
        });
        mnuFrame.add(mnuExportAVR16);

        mainMenu.add(mnuFrame);

        mnuUtilities.setText("Tools");

        mnuFirmwareUpdate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/fw-update.png"))); // NOI18N
        mnuFirmwareUpdate.setText("Firmware update");
        mnuFirmwareUpdate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuFirmwareUpdateActionPerformed(evt);
            }
        });
        mnuUtilities.add(mnuFirmwareUpdate);

        mnuUtilsScriptEditor.setText("Script Editor");
        mnuUtilsScriptEditor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuUtilsScriptEditorActionPerformed(evt);
            }
        });
        mnuUtilities.add(mnuUtilsScriptEditor);
        mnuUtilities.add(mnuSepScripts);

        mainMenu.add(mnuUtilities);

        mnuHelp.setText("Help");

        mnuHelpAbout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/info.png"))); // NOI18N
        mnuHelpAbout.setText("About");
        mnuHelpAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mnuHelpAboutActionPerformed(evt);
            }
        });
        mnuHelp.add(mnuHelpAbout);

        mainMenu.add(mnuHelp);

        // Closing the window does nothing by itself; formWindowClosing decides through canTrash
        // whether to exit.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        pnlMainStats.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 0));

        lblMatrixSize.setText(".. loading ..");
        lblMatrixSize.setName("lblMatrixSize"); // NOI18N
        pnlMainStats.add(lblMatrixSize);

        lblOutput.setText("Screen");
        pnlMainStats.add(lblOutput);

        lblLocation.setText("---");
        pnlMainStats.add(lblLocation);

        btnConnect.setText("Connect");
        btnConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConnectActionPerformed(evt);
            }
        });
        pnlMainStats.add(btnConnect);

        getContentPane().add(pnlMainStats, java.awt.BorderLayout.PAGE_END);

        tabMain.setTabPlacement(javax.swing.JTabbedPane.BOTTOM);

        pnlDraw.setLayout(new java.awt.BorderLayout());

        pnlDrawTools.setPreferredSize(new java.awt.Dimension(80, 100));
        // Absolute layout, so every tool button below is placed with setBounds.
        pnlDrawTools.setLayout(null);

        lblDrawTools.setText("Tools:");
        pnlDrawTools.add(lblDrawTools);
        lblDrawTools.setBounds(10, 10, 60, 15);

        tbnPipette.setBackground(java.awt.Color.white);
        toolGroup.add(tbnPipette);
        tbnPipette.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/pipette.png"))); // NOI18N
        tbnPipette.setToolTipText("Get colors from the image");
        tbnPipette.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton1ActionPerformed(evt);
            }
        });
        pnlDrawTools.add(tbnPipette);
        tbnPipette.setBounds(10, 120, 30, 30);
        tbnPipette.getAccessibleContext().setAccessibleName("Pipette");

        lblShift.setText("Shift:");
        pnlDrawTools.add(lblShift);
        lblShift.setBounds(10, 160, 60, 15);

        btnRight.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/arrowright.png"))); // NOI18N
        btnRight.setToolTipText("Move the whole image right by one pixel");
        btnRight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShiftClicked(evt);
            }
        });
        pnlDrawTools.add(btnRight);
        btnRight.setBounds(40, 210, 30, 30);

        btnDown.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/arrowdown.png"))); // NOI18N
        btnDown.setToolTipText("Move the whole image down by one pixel");
        btnDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShiftClicked(evt);
            }
        });
        pnlDrawTools.add(btnDown);
        btnDown.setBounds(25, 240, 30, 30);

        btnLeft.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/arrowleft.png"))); // NOI18N
        btnLeft.setToolTipText("Move the whole image left by one pixel");
        btnLeft.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShiftClicked(evt);
            }
        });
        pnlDrawTools.add(btnLeft);
        btnLeft.setBounds(10, 210, 30, 30);

        btnUp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/arrowup.png"))); // NOI18N
        btnUp.setToolTipText("Move the whole image up by one pixel");
        btnUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShiftClicked(evt);
            }
        });
        pnlDrawTools.add(btnUp);
        btnUp.setBounds(25, 180, 30, 30);

        chkRoll.setText("Roll");
        chkRoll.setToolTipText("If you check this shifted pixels which would fall out of the matrix are put back in on the other side, so a wrap around effect occours.\ni");
        pnlDrawTools.add(chkRoll);
        chkRoll.setBounds(10, 280, 70, 23);

        lblDuration.setText("Frame ms:");
        pnlDrawTools.add(lblDuration);
        lblDuration.setBounds(10, 310, 80, 20);

        // Frame duration in ms, starting at 100, limited to 5 through 600000 in steps of 10.
        spnDuration.setModel(new javax.swing.SpinnerNumberModel(100, 5, 600000, 10));
        spnDuration.setToolTipText("How long this frame stays visible before the next one appears. Use Frame | Scale time to modify all frames at once.");
        spnDuration.addMouseWheelListener(new java.awt.event.MouseWheelListener() {
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
                spnDurationMouseWheelMoved(evt);
            }
        });
        spnDuration.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spnDurationStateChanged(evt);
            }
        });
        pnlDrawTools.add(spnDuration);
        spnDuration.setBounds(10, 330, 60, 20);

        tbnPencil.setBackground(java.awt.Color.white);
        toolGroup.add(tbnPencil);
        tbnPencil.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/pencil.png"))); // NOI18N
        // The pencil starts selected, matching the initial value of the tool field.
        tbnPencil.setSelected(true);
        tbnPencil.setToolTipText("Draw any shape by filling pixels");
        tbnPencil.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbnPencilActionPerformed(evt);
            }
        });
        pnlDrawTools.add(tbnPencil);
        tbnPencil.setBounds(10, 30, 30, 30);
        tbnPencil.getAccessibleContext().setAccessibleName("Pencil");

        tbnRectangle.setBackground(java.awt.Color.white);
        toolGroup.add(tbnRectangle);
        tbnRectangle.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/rect.png"))); // NOI18N
        tbnRectangle.setToolTipText("Draw a rectangle");
        tbnRectangle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbnRectangleActionPerformed(evt);
            }
        });
        pnlDrawTools.add(tbnRectangle);
        tbnRectangle.setBounds(10, 60, 30, 30);
        tbnRectangle.getAccessibleContext().setAccessibleName("Rectangle");

        tbnLine.setBackground(java.awt.Color.white);
        toolGroup.add(tbnLine);
        tbnLine.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/line.png"))); // NOI18N
        tbnLine.setToolTipText("Draw a straight or diagonal line");
        tbnLine.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbnLineActionPerformed(evt);
            }
        });
        pnlDrawTools.add(tbnLine);
        tbnLine.setBounds(40, 30, 30, 30);
        tbnLine.getAccessibleContext().setAccessibleName("Line");

        tbnFRectangle.setBackground(java.awt.Color.white);
        toolGroup.add(tbnFRectangle);
        tbnFRectangle.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/rectf.png"))); // NOI18N
        tbnFRectangle.setToolTipText("Draw a rectangle");
        tbnFRectangle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbnFRectangleActionPerformed(evt);
            }
        });
        pnlDrawTools.add(tbnFRectangle);
        tbnFRectangle.setBounds(40, 60, 30, 30);

        tbnSelection.setBackground(java.awt.Color.white);
        toolGroup.add(tbnSelection);
        tbnSelection.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/selection.png"))); // NOI18N
        tbnSelection.setToolTipText("Select a rectangular region and copy it to the internal clipboard");
        tbnSelection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbnSelectionActionPerformed(evt);
            }
        });
        pnlDrawTools.add(tbnSelection);
        tbnSelection.setBounds(10, 90, 30, 30);

        tbnPlace.setBackground(java.awt.Color.white);
        toolGroup.add(tbnPlace);
        tbnPlace.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/place.png"))); // NOI18N
        tbnPlace.setToolTipText("Paste from the internal clipboard");
        // The place tool starts disabled.
        tbnPlace.setEnabled(false);
        tbnPlace.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbnPlaceActionPerformed(evt);
            }
        });
        pnlDrawTools.add(tbnPlace);
        tbnPlace.setBounds(40, 90, 30, 30);

        tbnCircle.setBackground(java.awt.Color.white);
        toolGroup.add(tbnCircle);
        tbnCircle.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/circle.png"))); // NOI18N
        tbnCircle.setToolTipText("Draw a rectangle");
        tbnCircle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tbnCircleActionPerformed(evt);
            }
        });
        pnlDrawTools.add(tbnCircle);
        tbnCircle.setBounds(40, 120, 30, 30);

        btnRotate.setText("Rotate");
        btnRotate.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                btnRotateMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                btnRotateMouseReleased(evt);
            }
        });
        btnRotate.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                btnRotateMouseDragged(evt);
            }
        });
        btnRotate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRotateActionPerformed(evt);
            }
        });
        pnlDrawTools.add(btnRotate);
        btnRotate.setBounds(10, 370, 60, 50);

        pnlDraw.add(pnlDrawTools, java.awt.BorderLayout.WEST);

        tabMain.addTab("Draw", pnlDraw);

        btnCreate16GrayColorPicker.setLayout(null);

        lblColorPicketSize.setText("Colorpicker size:");
        btnCreate16GrayColorPicker.add(lblColorPicketSize);
        lblColorPicketSize.setBounds(20, 20, 120, 30);

        // Palette size: 16 rows by default, from 2 to 256.
        spnColPickerSize.setModel(new javax.swing.SpinnerNumberModel(16, 2, 256, 1));
        spnColPickerSize.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spnColPickerSizeStateChanged(evt);
            }
        });
        btnCreate16GrayColorPicker.add(spnColPickerSize);
        spnColPickerSize.setBounds(150, 20, 70, 20);

        btnCreateGrayColorPicker.setText("Create Gray Color picker");
        btnCreateGrayColorPicker.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCreateGrayColorPickerActionPerformed(evt);
            }
        });
        btnCreate16GrayColorPicker.add(btnCreateGrayColorPicker);
        btnCreateGrayColorPicker.setBounds(230, 20, 210, 25);

        jLabel5.setText("More Features are still being developed... Check back later.");
        btnCreate16GrayColorPicker.add(jLabel5);
        jLabel5.setBounds(20, 130, 590, 20);

        jLabel7.setText("To change a color in the palette middle-click (or use left and right button) on it.");
        btnCreate16GrayColorPicker.add(jLabel7);
        jLabel7.setBounds(20, 160, 590, 15);

        btnCreateGrayColorPicker1.setText("Create 16 Color picker");
        btnCreateGrayColorPicker1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCreateGrayColorPicker1ActionPerformed(evt);
            }
        });
        btnCreate16GrayColorPicker.add(btnCreateGrayColorPicker1);
        btnCreateGrayColorPicker1.setBounds(230, 60, 210, 25);

        tabMain.addTab("Colors", btnCreate16GrayColorPicker);

        pnlTimeline.setLayout(new java.awt.BorderLayout());

        pnlClips.setMinimumSize(new java.awt.Dimension(170, 46));
        pnlClips.setLayout(new java.awt.BorderLayout());

        lstClips.setModel(clipsmodel);
        lstClips.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstClips.setMinimumSize(new java.awt.Dimension(10, 0));
        lstClips.setPreferredSize(new java.awt.Dimension(100, 0));
        lstClips.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstClipsValueChanged(evt);
            }
        });
        scpClips.setViewportView(lstClips);

        pnlClips.add(scpClips, java.awt.BorderLayout.CENTER);

        pnlClipActions.setPreferredSize(new java.awt.Dimension(40, 39));

        btnAddClip.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/add.png"))); // NOI18N
        btnAddClip.setToolTipText("Create a new clip");
        btnAddClip.setPreferredSize(new java.awt.Dimension(32, 32));
        btnAddClip.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddClipActionPerformed(evt);
            }
        });
        pnlClipActions.add(btnAddClip);

        btnDelClip.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/del.png"))); // NOI18N
        btnDelClip.setToolTipText("Delete the currently selected clip");
        btnDelClip.setPreferredSize(new java.awt.Dimension(32, 32));
        btnDelClip.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDelClipActionPerformed(evt);
            }
        });
        pnlClipActions.add(btnDelClip);

        btnRenameClip.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/pencil.png"))); // NOI18N
        btnRenameClip.setPreferredSize(new java.awt.Dimension(32, 32));
        btnRenameClip.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The rename button shares the add handler, which treats any source other than
                // btnAddClip as a rename of the selected clip.
                btnAddClipActionPerformed(evt);
            }
        });
        pnlClipActions.add(btnRenameClip);

        lblClipActionSpacer.setText("  ");
        pnlClipActions.add(lblClipActionSpacer);

        btnInsertClip.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/putin.png"))); // NOI18N
        btnInsertClip.setToolTipText("Insert the clip selected on the left side into the playlist");
        btnInsertClip.setPreferredSize(new java.awt.Dimension(32, 32));
        btnInsertClip.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnInsertClipActionPerformed(evt);
            }
        });
        pnlClipActions.add(btnInsertClip);

        btnRemoveClip.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/putout.png"))); // NOI18N
        btnRemoveClip.setToolTipText("Removes the currently selected playlist element");
        btnRemoveClip.setPreferredSize(new java.awt.Dimension(32, 32));
        btnRemoveClip.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveClipActionPerformed(evt);
            }
        });
        pnlClipActions.add(btnRemoveClip);

        btnMoveUp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/arrowup.png"))); // NOI18N
        btnMoveUp.setToolTipText("Moves the currently selected playlist element up in the list");
        btnMoveUp.setPreferredSize(new java.awt.Dimension(32, 32));
        btnMoveUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMoveActionPerformed(evt);
            }
        });
        pnlClipActions.add(btnMoveUp);

        btnMoveDown.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/arrowdown.png"))); // NOI18N
        btnMoveDown.setToolTipText("Moves the currently selected playlist element down in the list");
        btnMoveDown.setPreferredSize(new java.awt.Dimension(32, 32));
        btnMoveDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMoveActionPerformed(evt);
            }
        });
        pnlClipActions.add(btnMoveDown);

        pnlClips.add(pnlClipActions, java.awt.BorderLayout.EAST);

        jSplitPane1.setLeftComponent(pnlClips);

        pnlPlaylist.setLayout(new java.awt.BorderLayout());

        tblPlaylist.setModel(playlistmodel);
        tblPlaylist.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        scpPlaylist.setViewportView(tblPlaylist);

        pnlPlaylist.add(scpPlaylist, java.awt.BorderLayout.CENTER);

        jSplitPane1.setRightComponent(pnlPlaylist);

        pnlTimeline.add(jSplitPane1, java.awt.BorderLayout.CENTER);

        tabMain.addTab("Playlist", pnlTimeline);

        getContentPane().add(tabMain, java.awt.BorderLayout.CENTER);

        pnlDrawColors.setPreferredSize(new java.awt.Dimension(30, 10));
        pnlDrawColors.setLayout(new java.awt.BorderLayout());
        getContentPane().add(pnlDrawColors, java.awt.BorderLayout.WEST);

        pnlDrawRightBar.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // Fixed cell size, 60 by 100, for the timeline cells.
        jList1.setModel(framelistmodel);
        jList1.setFixedCellHeight(100);
        jList1.setFixedCellWidth(60);
        jList1.addMouseWheelListener(new java.awt.event.MouseWheelListener() {
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
                jList1MouseWheelMoved(evt);
            }
        });
        jList1.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jList1ValueChanged(evt);
            }
        });
        jList1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jList1KeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(jList1);

        pnlDrawRightBar.add(jScrollPane1, java.awt.BorderLayout.LINE_END);

        btnPlayAll.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/playloop.png"))); // NOI18N
        btnPlayAll.setToolTipText("Play animation from the start");
        pnlBottomControl.add(btnPlayAll);

        btnPlay.setText(">");
        btnPlay.setToolTipText("Click to play, click again to stop.");
        btnPlay.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPlayActionPerformed(evt);
            }
        });
        pnlBottomControl.add(btnPlay);

        pnlDrawRightBar.add(pnlBottomControl, java.awt.BorderLayout.PAGE_END);

        btnMoveFrameUp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/arrowup.png"))); // NOI18N
        btnMoveFrameUp.setToolTipText("Moves the currently selected frame up in the list");
        btnMoveFrameUp.setPreferredSize(new java.awt.Dimension(32, 32));
        btnMoveFrameUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMoveFrameUpActionPerformed(evt);
            }
        });
        pnlTopControl.add(btnMoveFrameUp);

        btnMoveFrameDown.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/arrowdown.png"))); // NOI18N
        btnMoveFrameDown.setToolTipText("Moves the currently selected frame down in the list");
        btnMoveFrameDown.setPreferredSize(new java.awt.Dimension(32, 32));
        btnMoveFrameDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMoveFrameDownActionPerformed(evt);
            }
        });
        pnlTopControl.add(btnMoveFrameDown);

        pnlDrawRightBar.add(pnlTopControl, java.awt.BorderLayout.PAGE_START);

        getContentPane().add(pnlDrawRightBar, java.awt.BorderLayout.EAST);

        setSize(new java.awt.Dimension(782, 579));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Appends a value as lowercase hexadecimal with a separator, so 255 becomes "0xff, " and 1
     * becomes "0x1, ".
     */
    private void addhex(StringBuilder b,int x) {
        
        b.append("0x"+Integer.toString(x, 16)+", ");
    }
    
    /**
     * Exports the current frame as a C array of palette indices copied to the system clipboard.
     * Distinct colors are collected in row-major order into a palette, each pixel is replaced by
     * its palette index, and more than 16 colors is refused. The array holds width, height,
     * palette size, an R, G, B triple per palette entry, then the pixel indices packed two per
     * byte.
     */
    private void mnuExportAVR16ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuExportAVR16ActionPerformed
        int[] palette=new int[256];
        int[] raw=new int[current.getWidth()*current.getHeight()];
        int palpos=0;
        int imgpos=0;
        for(int y=0;y<current.getHeight();y++) {
            for(int x=0;x<current.getWidth();x++) {
                int col=current.getPixel(x, y);
                int i=0;
                // Linear search of the palette built so far; ending with i equal to palpos means
                // the color is new.
                for(;i<palpos && palette[i]!=col;i++) { }
                if(i>=palette.length) {
                    JOptionPane.showMessageDialog(this, "This image has too many unique colors (>256)");
                    return;
                }
                if(i==palpos) {
                   palette[i]=col;
                   palpos=i+1;
                }
                raw[imgpos++]=i;
            }
        }
        
        // Indices go into 4-bit halves of a byte below, so at most 16 colors are accepted.
        if(palpos>16) {
            JOptionPane.showMessageDialog(this, "This image has too many unique colors ("+palpos+")");
            return;
        }
        
        StringBuilder output=new StringBuilder("const PROGMEM uint8_t image[] = { ");
            addhex(output,current.getWidth());
            addhex(output,current.getHeight());
            addhex(output,palpos);
            for(int i=0;i<palpos;i++) {
                addhex(output,Col.getRValue(palette[i]));
                addhex(output,Col.getGValue(palette[i]));
                addhex(output,Col.getBValue(palette[i]));
            }
            
            for(int y=0;y<current.getHeight();y++) {
                // Two pixels per byte, left pixel in the high nibble; an odd last column is padded
                // with index 0. For a 3x1 row with colors A, B, A the palette is A then B, raw is
                // 0, 1, 0, and the bytes are 0x1 and 0x0.
                for(int x=0;x<current.getWidth();x+=2) {
                    int c1=raw[y*current.getWidth()+x];
                    int c2=x+1 < current.getWidth() ? raw[y*current.getWidth()+x+1] : 0;
                    addhex(output,(c1<<4) | c2);
                }
            }
            // Drops the ", " left after the last value before closing the array.
            output.setLength(output.length()-2);
            output.append(" };");
        
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(output.toString()),null );
        JOptionPane.showMessageDialog(this, "Image with "+palpos+" colors copied to clipboard.");
        
    }//GEN-LAST:event_mnuExportAVR16ActionPerformed

    private void btnCreateGrayColorPicker1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCreateGrayColorPicker1ActionPerformed
        makeRGBPicker();
    }//GEN-LAST:event_btnCreateGrayColorPicker1ActionPerformed

    /**
     * Moves the whole current frame by one pixel in the direction of the arrow button pressed,
     * either wrapping pixels round or filling the uncovered edge with palette slot 3. The result
     * is built on a temporary surface and copied back, then shown, output and marked dirty.
     */
    private void btnShiftClicked(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShiftClicked

        // Left and up give -1, right and down give +1, and the other axis stays 0.
        int shiftx=evt.getSource()==btnLeft ? -1 : evt.getSource()==btnRight ? +1 : 0;
        int shifty=evt.getSource()==btnUp ? -1 : evt.getSource()==btnDown ? +1 : 0;
        Surface tmpsurf=new Surface(current.getWidth(),current.getHeight());
        // With roll, four copies offset by a full width or height put pixels that leave one edge
        // back in at the other; for a right shift on width 8, the copy drawn at x=-7 puts column 7
        // into column 0.
        if(chkRoll.isSelected()) {
            tmpsurf.draw(shiftx + current.getWidth(), shifty, current); // put the surface back on the left if it fell out on the right and so on
            tmpsurf.draw(shiftx-current.getWidth(), shifty, current);
            tmpsurf.draw(shiftx, shifty+current.getHeight(), current);
            tmpsurf.draw(shiftx, shifty-current.getHeight(), current);
        } else tmpsurf.clear(mtx_color[3]);
        // The main copy is drawn last, over the wrapped copies or over the fill color.
        tmpsurf.draw(shiftx, shifty, current);
        // Copied back into current rather than replacing it, since the frame holds current itself.
        current.draw(0, 0, tmpsurf);
        updateDesigner(); framelistmodel.updated();
        dirty=true;
        run();
    }//GEN-LAST:event_btnShiftClicked

    /**
     * Resets the animation through newFile, then opens the profile selector.
     */
    private void mnuFileNewActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuFileNewActionPerformed
        final Main self=Main.this;
        newFile(new Runnable() { public void run() { new ProfileSelector(self,true).setVisible(true); }});
    }//GEN-LAST:event_mnuFileNewActionPerformed

    private void mnuFileSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuFileSaveActionPerformed
      saveFile(null,false);
    }//GEN-LAST:event_mnuFileSaveActionPerformed

    private void mnuFileSaveasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuFileSaveasActionPerformed
       saveFileAs(null,false);
    }//GEN-LAST:event_mnuFileSaveasActionPerformed

    private void mnuFileOpenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuFileOpenActionPerformed
       openFile();
    }//GEN-LAST:event_mnuFileOpenActionPerformed

    /**
     * The splash runs its own thread and is then shown modally.
     */
    private void mnuHelpAboutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuHelpAboutActionPerformed
       TelraviaSplash splash=new TelraviaSplash(Main.this,true);
       new Thread(splash).start();
       splash.setVisible(true);
    }//GEN-LAST:event_mnuHelpAboutActionPerformed

    
    
    /**
     * Inserts a frame right after the selected one, using the selected frame's duration.
     * ADD_DUPLICATE copies the current frame, ADD_TRANSITION blends it with the next one, and
     * anything else makes a blank frame filled with mtx_color[3].
     */
    public void addFrame(int addType) {
        Surface surf=new Surface(current.getWidth(),current.getHeight());
        if(addType==ADD_DUPLICATE) { // clone
          surf.draw(0,0,current);
        } else if(addType==ADD_TRANSITION) { // transition
          int tidx;
          if(index==frames.size()-1) tidx=0; else tidx=index+1; // use the next frame or the first, if we are at the end
          
          surf.draw(0,0,current); // first, copy the current frame to the new surface
          
          // The new surface and the next frame's surface are read as pixel arrays and combined
          // index by index.
          int[] target=surf.lock(false);
          int[] source=((SurfaceFrame)frames.get(tidx)).getSurface().lock(true);
          // Each of the four 8-bit channels is averaged with integer division, so 0xFF and 0x01
          // give 0x80, and 0x01 and 0x00 give 0x00.
          for(int i=0;i<target.length;i++) {
              target[i]=
                        (((target[i] & 0xFF)+(source[i] & 0xFF))/2) |
                        (((((target[i]>>8) & 0xFF)+((source[i]>>8) & 0xFF))/2) << 8) |
                        (((((target[i]>>16) & 0xFF)+((source[i]>>16) & 0xFF))/2) << 16) |
                        (((((target[i]>>24) & 0xFF)+((source[i]>>24) & 0xFF))/2) << 24) ;
          }
          surf.unlock(target);
        } else { // new
          surf.clear(mtx_color[3]);
        }
        int newidx=index+1;
        // A loop point after the current frame moves down with the insert; with index 2 and
        // loopframe 4 the new frame takes position 3 and loopframe becomes 5.
        if(loopframe>index) loopframe++;
        // The new frame takes the duration of the selected frame.
        frames.add(newidx,new SurfaceFrame(surf,((Frames)jList1.getSelectedValue()).getDuration()));
        jList1.setSelectedIndex(index=newidx);
        framelistmodel.updated();
        updateCurrent();
        jList1.ensureIndexIsVisible(index);
        framelistmodel.updated();
        dirty=true;
        repaintbar=true;
    }
    
    private void mnuFrameAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuFrameAddActionPerformed
      // The same handler serves Add, Duplicate and Create transition; any source other than the
      // last two adds a blank frame.
      addFrame(evt.getSource()==mnuFrameDuplicate ? ADD_DUPLICATE : evt.getSource()==mnuFrameTransition ? ADD_TRANSITION : ADD_NEW);
    }//GEN-LAST:event_mnuFrameAddActionPerformed

    /**
     * Acts only on events flagged as still adjusting, moving index there and showing that frame.
     */
    private void jList1ValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_jList1ValueChanged
        if(evt.getValueIsAdjusting()) {
            index=jList1.getSelectedIndex();
            updateCurrent();
            jList1.ensureIndexIsVisible(index);
        }
    }//GEN-LAST:event_jList1ValueChanged

    private void jList1KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jList1KeyPressed
       // Up and down move one frame here; the list's own handling of them would not move index.
       int delta=evt.getKeyCode()==java.awt.event.KeyEvent.VK_UP ? -1 : evt.getKeyCode()==java.awt.event.KeyEvent.VK_DOWN ? 1 : 0;
       if(delta!=0) evt.consume();
       goRelative(delta,false);
    }//GEN-LAST:event_jList1KeyPressed

    /**
     * Each wheel notch changes the duration by 10 ms, rolling up increases it, and the value is
     * not taken below 0.
     */
    private void spnDurationMouseWheelMoved(java.awt.event.MouseWheelEvent evt) {//GEN-FIRST:event_spnDurationMouseWheelMoved
      int i=(Integer)spnDuration.getValue();
      i+=evt.getWheelRotation()*-10;
      if(i<0) i=0;
      spnDuration.setValue(i);
      evt.consume();
      
    }//GEN-LAST:event_spnDurationMouseWheelMoved

    /**
     * Moves the selection by delta frames. Past either end it either clamps or, with wrap, comes
     * round, so with 5 frames, index 4 and delta 2 the result is 1 with wrap and 4 without.
     */
    public void goRelative(int delta,boolean wrap) {
        int i=index+delta;
        
        if(i<0) {
            if(wrap) while(i<0) i+=frames.size(); else i=0;
        }
        else if(i>=frames.size()) {
            if(wrap) while(i>=frames.size()) i-=frames.size(); else i=frames.size()-1;
        }
        
         jList1.setSelectedIndex(index=i);
            jList1.ensureIndexIsVisible(i);
            updateCurrent();
            
    }
    /**
     * Each wheel notch moves one frame, without wrapping.
     */
    private void jList1MouseWheelMoved(java.awt.event.MouseWheelEvent evt) {//GEN-FIRST:event_jList1MouseWheelMoved
       goRelative(evt.getWheelRotation(),false);
       evt.consume();
    }//GEN-LAST:event_jList1MouseWheelMoved

    private void mnuFrameRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuFrameRemoveActionPerformed
        // At least one frame stays in a clip.
        if(frames.size()>1) {
        if(JOptionPane.showConfirmDialog(this, "Delete current frame?", "Telravia", JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION) {
                int idx;
                frames.remove(idx=index);
                // A loop point after the removed frame moves up one so it stays on the same frame;
                // a removed last loop frame passes the loop point to the new last frame.
                if(loopframe>idx || loopframe>=frames.size()) loopframe--;
                // Removing the last row selects the new last frame.
                if(idx>=frames.size()) idx=frames.size()-1;
                jList1.setSelectedIndex(index=idx);
                updateCurrent();
                framelistmodel.updated();
                dirty=true;
            }
        } else JOptionPane.showMessageDialog(this, "Cannot remove the last frame in the clip. Go to the timeline view and delete the clip instead.", "Telravia", JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_mnuFrameRemoveActionPerformed

    /**
     * With DO_NOTHING_ON_CLOSE set, this decides: after canTrash allows it the window is disposed,
     * and the process exits after a one-second pause.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        final Main self=this;
        canTrash(new Runnable() {
            public void run() {
                self.dispose();
                try {
                    Thread.sleep(1000);
                } catch(Exception ex) { }
                System.exit(0);
            }
        });
    }//GEN-LAST:event_formWindowClosing

    /**
     * Unselecting the toggle ends the player loop, which checks it between frames.
     */
    public void stopPlaying() {
        btnPlay.setSelected(false);
        btnPlayActionPerformed(null);
    }
             
    /**
     * Toggles playback. Starting spawns a daemon "Player" thread that plays frames of the selected
     * clip in order, moving index and continuing at loopframe after the last frame, until btnPlay
     * is unselected. On stop it unselects the toggle, repaints and shows the frame at index on the
     * event thread.
     */
    private void btnPlayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPlayActionPerformed
      final Main self=Main.this;
      btnPlay.setIcon(btnPlay.isSelected() ? stopIcon : playIcon );
      btnPlay.setText("");
      if(btnPlay.isSelected()) {
          // Starting on or after the last frame starts over at frame 0 rather than at the loop
          // point.
          if(index>=frames.size()-1) index=0;
          Thread t=new Thread() {
              public void run() {
                  // A connected controller also serves as the sequencer; otherwise the internal
                  // one is used.
                  Sequencer seq=currentctl==null ? internal_seq : currentctl;
                  seq.seqMark();
                  // The toggle is checked only between frames, so stopping takes effect after the
                  // frame being played.
                  while(btnPlay.isSelected()) {
                    Frames frm=frames.get(index);
                    frm.play(currentctl,designer,seq,self);
                    // With a shared-memory bridge the designer's pixels are written out after each
                    // frame.
                    if(bridgeFile!=null) updateoutput();
                    // After the last frame playback continues at loopframe.
                    if(index>=frames.size()-1) index=loopframe;  else index++;
                  }
                   // Runs on the event thread so the toggle, the view and the frame list are
                   // updated there.
                   EventQueue.invokeLater(new Runnable() { public void run() { btnPlay.setSelected(false); self.run(); updateCurrent(); }});
              }
          };
          t.setName("Player");
          t.setDaemon(true);
          t.start();
      }
    }//GEN-LAST:event_btnPlayActionPerformed

    /**
     * Writes the selected clip as a compiled file on a worker thread: each frame is played into a
     * CPAFWriter sized like the current frame, the loop is marked at loopframe, and the software
     * name and all metadata are added before saving. A name without a dot gets ".cpaf" appended.
     */
    private void mnuFileCompileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuFileCompileActionPerformed
        JFileChooser saver=new JFileChooser();
        final Main self=Main.this;
        saver.setFileFilter(fcfilter);
        saver.setDialogTitle("Save compiled animation");
        if(saver.showSaveDialog(Main.this)==JFileChooser.APPROVE_OPTION) {
          final ImportInProgress busy= new ImportInProgress(Main.this,false);
          busy.setVisible(true);
          busy.setAsyncStatus("Compiling file", 0, 0);
          new Thread()  { public void run() {
          File targ=saver.getSelectedFile();
          if(targ.getName().indexOf('.')<0) targ=new File(targ.toString()+".cpaf");
          try {
              CPAFWriter targwriter=new CPAFWriter(current.getWidth(),current.getHeight(),0);
              // The count comes from the frame list model, which reads the same frames vector.
              int imax=jList1.getModel().getSize();
              for(int i=0;i<imax;i++) {
                  busy.setAsyncStatus("Writing frames ("+i+"/"+imax+")", i, imax);
                  // The loop mark is set just before the loop frame is written.
                  if(i==loopframe) targwriter.markLoop();
                  Frames frm=frames.get(i);
                  // The writer's target and the writer itself take the places the player gives to
                  // the controller and the sequencer, with current passed as the surface.
                  frm.play(targwriter.getTarget(), current, targwriter, null); 
              }
              busy.setAsyncStatus("Saving file", 0, 0);
              targwriter.setMeta("software", SOFTWAREMETA);
              for(java.util.Enumeration<String> e= metadata.keys();e.hasMoreElements();) {
                String str=e.nextElement();
                targwriter.setMeta(str, metadata.get(str));
              }
              targwriter.saveToStream(new FileOutputStream(targ));
          } catch(Exception ex) {
              ex.printStackTrace(); busy.dispose();
              JOptionPane.showMessageDialog(self, "Compile failed: "+ex.getClass().getSimpleName()+"\n"+ex.getMessage(), "Telravia", JOptionPane.ERROR_MESSAGE);
          } finally {
             busy.dispose();
          }
        }}.start();
        }
    }//GEN-LAST:event_mnuFileCompileActionPerformed

    /**
     * The loop point becomes the selected frame, and all cells are redrawn so the marker moves.
     */
    private void mnuFrameSetLoopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuFrameSetLoopActionPerformed
        loopframe=index;
        framelistmodel.updated();
    }//GEN-LAST:event_mnuFrameSetLoopActionPerformed

    private void mnuFrameMenuSelected(javax.swing.event.MenuEvent evt) {//GEN-FIRST:event_mnuFrameMenuSelected
        // Set loop point is disabled while the selected frame already is the loop frame.
        mnuFrameSetLoop.setEnabled(loopframe!=index);
    }//GEN-LAST:event_mnuFrameMenuSelected

    private void mnuMetaDataActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuMetaDataActionPerformed
       // The metadata form is modal, so the title is refreshed only after it closes.
       new MetadataForm(metadata,Main.this,true).setVisible(true);
       updateTitle();
    }//GEN-LAST:event_mnuMetaDataActionPerformed

    private void mnuScaleTimeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuScaleTimeActionPerformed
        new ScaleTime(this,true).setVisible(true);
        // Refreshes the view after the modal dialog closes, so the duration spinner shows the
        // current frame's new value.
        updateCurrent();
    }//GEN-LAST:event_mnuScaleTimeActionPerformed

    /**
     * Checks for the external video tool first, then imports the chosen video on a worker thread,
     * inserting its frames after the selected frame at the current frame size; the list and view
     * are refreshed on the event thread afterwards.
     */
    private void mnuImportVideoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuImportVideoActionPerformed
        
        try { VideoImportHelper.installCheck(); } catch(Exception ex) { ex.printStackTrace(); JOptionPane.showMessageDialog(this, "You need to have MPlayer installed. Get it from your Linux-Packagemanagement software (eg. Synaptic / YaST / Portage), from Mac ports (sudo port install mplayer) or from http://www.mplayerhq.hu/ for other operating systems."); return; }
        
        JFileChooser sel=new JFileChooser(fsview);
        final Main self=Main.this;
        if(sel.showOpenDialog(Main.this)==JFileChooser.APPROVE_OPTION) {
            final ImportInProgress status=new ImportInProgress(Main.this,false);
            status.setVisible(true);
            fsview=sel.getCurrentDirectory();
            
            new Thread() { public void run() { 
               try {
                  VideoImportHelper.importVideo(sel.getSelectedFile().toString(),profile,frames,index+1,current.getWidth(),current.getHeight(),status);
                  dirty=true;
                  EventQueue.invokeLater(new Runnable() { public void run() { status.dispose(); framelistmodel.updated(); updateCurrent(); }});
               } catch(Exception ex) {
                   ex.printStackTrace();
                   EventQueue.invokeLater(new Runnable() { public void run() { status.dispose(); JOptionPane.showMessageDialog(self, "Error importing video."); }});
               }
            }}.start();
        }
            
    }//GEN-LAST:event_mnuImportVideoActionPerformed

    /**
     * Imports one or more images on a worker thread, each as a new frame after the selected one,
     * sized like the current frame and lasting as long as the duration spinner shows.
     */
    private void mnuImportFrameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuImportFrameActionPerformed
        JFileChooser sel=new JFileChooser(fsview);
        final Main self=Main.this;
        sel.setMultiSelectionEnabled(true);
        sel.setFileFilter(imagefilter);
        if(sel.showOpenDialog(Main.this)==JFileChooser.APPROVE_OPTION) {
            fsview=sel.getCurrentDirectory();
            final File[] list=sel.getSelectedFiles();
            final ImportInProgress status=new ImportInProgress(Main.this,false);
            status.setVisible(true);
            new Thread() { public void run() { for(int i=0;i<list.length;i++) {
                status.setAsyncStatus("Reading image "+(i+1),i,list.length);
                try {
                    VideoImportHelper.importFrame(list[i],profile,frames,index+1,current.getWidth(),current.getHeight(),(Integer)spnDuration.getValue());
                    dirty=true;
                    // index moves onto the inserted frame so the next file lands after it; with
                    // index 2 and three files the frames go to 3, 4 and 5 and index ends at 5.
                    index++;
                } catch(Exception ex) {
                    final File lf=list[i];
                    ex.printStackTrace();
                    // Each failed file is reported on the event thread, and the remaining files
                    // are still read.
                    EventQueue.invokeLater(new Runnable() {public void run() { JOptionPane.showMessageDialog(self, "Error reading "+lf+": "+ex.getClass().getSimpleName()+" - "+ex.getMessage()); }});
                }
            }
            repaintbar=true;
            // The list is reselected and refreshed on the event thread once all files are done.
            EventQueue.invokeLater(new Runnable() { public void run() { jList1.setSelectedIndex(index); framelistmodel.updated(); status.dispose(); updateCurrent(); }});
            }}.start();
        }
        
    }//GEN-LAST:event_mnuImportFrameActionPerformed

    private void spnDurationStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spnDurationStateChanged
       ((SurfaceFrame)currentframe).setDuration((Integer)spnDuration.getValue());
    }//GEN-LAST:event_spnDurationStateChanged

    private void jToggleButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButton1ActionPerformed
     // The pipette is set directly, without the designer refresh setTool does.
     if(tbnPipette.isSelected()) tool=pipettetool;
    }//GEN-LAST:event_jToggleButton1ActionPerformed

    /**
     * Switches the view's drawing style to the selected display item. The 3D item starts the 3D
     * view with the profile scripts and shows the rotate button; if that throws, the regular style
     * and its menu item are selected again.
     */
    private void displayChange(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayChange
       btnRotate.setVisible(false);
       if(mnuDisplayRects.isSelected()) currentimg.setStyle(BlinkenImage.STYLE_REGULAR);
       else if(mnuDisplayHLine.isSelected()) currentimg.setStyle(BlinkenImage.STYLE_HLINE);
       else if(mnuDisplayVLine.isSelected()) currentimg.setStyle(BlinkenImage.STYLE_VLINE);
       else if(mnuDisplayCrosses.isSelected()) currentimg.setStyle(BlinkenImage.STYLE_CROSS);
       else if(mnuDisplayCircles.isSelected()) currentimg.setStyle(BlinkenImage.STYLE_DOTS);
       else if(mnuDisplay3D.isSelected()) {
           try { 
               // Rotation starts from zero each time the 3D view is opened.
               xrotate=0;yrotate=0;
               currentimg.start3d(profileScripts,Main.this); btnRotate.setVisible(true); 
           } 
           catch(Throwable ex) { 
               ex.printStackTrace(); 
               JOptionPane.showMessageDialog(this, "Can not start 3D-View: "+ex.getMessage()); currentimg.setStyle(BlinkenImage.STYLE_REGULAR);
               mnuDisplayRects.setSelected(true);
            }
        }
    }//GEN-LAST:event_displayChange

    /**
     * Switches tools, then repaints the designer from the frame's own pixels and pushes it out.
     */
    public void setTool(Tool tool) {
        this.tool=tool;
        designer.draw(0, 0, current);
        currentimg.paint(false,true);
        updateoutput();
    }
    
    private void tbnRectangleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tbnRectangleActionPerformed
      if(tbnRectangle.isSelected()) setTool(rectangletool);
    }//GEN-LAST:event_tbnRectangleActionPerformed

    private void tbnPencilActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tbnPencilActionPerformed
      if(tbnPencil.isSelected()) setTool(penciltool);
    }//GEN-LAST:event_tbnPencilActionPerformed

    private void tbnLineActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tbnLineActionPerformed
      if(tbnLine.isSelected()) setTool(linetool);
    }//GEN-LAST:event_tbnLineActionPerformed

    private void tbnFRectangleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tbnFRectangleActionPerformed
     if(tbnFRectangle.isSelected()) setTool(frectangletool);
    }//GEN-LAST:event_tbnFRectangleActionPerformed

    private void mnuProfileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuProfileActionPerformed
       new ProfileSelector(this,true).setVisible(true);
    }//GEN-LAST:event_mnuProfileActionPerformed

    private void tbnSelectionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tbnSelectionActionPerformed
      if(tbnSelection.isSelected()) setTool(selectiontool);
    }//GEN-LAST:event_tbnSelectionActionPerformed

    private void tbnPlaceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tbnPlaceActionPerformed
       if(tbnPlace.isSelected()) setTool(placetool);
    }//GEN-LAST:event_tbnPlaceActionPerformed

    private void btnConnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnConnectActionPerformed
         try {
            // Counts as connected when the button offers to disconnect, as loadProfile sets it for
            // every connection type; otherwise it connects. Any failure falls back to offline.
            if(btnConnect.getText().equals("Connect")) loadProfile(profile, true);
            else loadProfile(profile,false);
        } catch(Exception ex) {
            // After a failed connect the profile is reloaded offline before the error is shown.
            try {
                loadProfile(profile,false);
            } catch(Exception e) { }
             ex.printStackTrace();
            JOptionPane.showMessageDialog(Main.this, "There seems to be an error connecting ... "+ex.getClass().getSimpleName()+": "+ex.getMessage(), "Matrix connection", JOptionPane.ERROR_MESSAGE);
        } 
    }//GEN-LAST:event_btnConnectActionPerformed

    private void spnColPickerSizeStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spnColPickerSizeStateChanged
      // Change events arriving during construction, before the palette view exists, are ignored.
      if(colpicker==null) return;
      // The height is set from the spinner first; the RG and RGB builders then set their own
      // height of 4 or 16 rows.
      colpickersurf.setHeight((Integer)spnColPickerSize.getValue()); 
        switch(profile.colorspace) {
           case MatrixProfile.COL_GRAY: makeGrayPicker();break;
                 case MatrixProfile.COL_RGB: makeRGBPicker();break;
               case MatrixProfile.COL_RG: makeRGPicker();break;
        }
        colpicker.paint(true,true);
    }//GEN-LAST:event_spnColPickerSizeStateChanged

    private void tbnCircleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tbnCircleActionPerformed
       if(tbnCircle.isSelected()) setTool(circletool);
    }//GEN-LAST:event_tbnCircleActionPerformed

    private void btnCreateGrayColorPickerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCreateGrayColorPickerActionPerformed
            
          makeGrayPicker();
          colpicker.paint(true,true);
    }//GEN-LAST:event_btnCreateGrayColorPickerActionPerformed

    /**
     * Shared by the add and rename buttons. Add creates a clip with one blank 250 ms frame the
     * size of the current frame; rename changes the selected clip's name and refreshes the
     * playlist, whose rows show clip names. Both refuse a name another clip already has.
     */
    private void btnAddClipActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddClipActionPerformed
       
        Clip clp=evt.getSource()==btnAddClip ? null : (Clip) lstClips.getSelectedValue();
        String oriname=clp==null ? null : clp.name;
        String nam=JOptionPane.showInputDialog(this, "Please enter a name for the new clip", oriname);
        // Cancel, an empty name and an unchanged name all end here with no change.
        if(nam==null || nam.length()<=0 || nam.equals(oriname)) return;
        for(Clip clip : clips) {
            if(clip.name.equals(nam)) {
                JOptionPane.showMessageDialog(this, "A clip with that name already exists","Telravia",JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }
            
        if(clp==null) {  
         Vector<Frames> newf=new Vector<Frames>();
         // The new clip is added to the list but not selected.
         newf.add(new SurfaceFrame(new Surface(current.getWidth(),current.getHeight()),250)); 
         Clip clip=new Clip(nam,newf);
         clips.add(clip);
        } else {
         clp.name=nam;
         playlistmodel.update();
        }
         
        clipsmodel.update();
    }//GEN-LAST:event_btnAddClipActionPerformed

    /**
     * Shows the chosen clip: `frames` becomes its vector, the first frame becomes current, the
     * designer and frame list refresh, and the animation is marked dirty.
     */
    private void lstClipsValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstClipsValueChanged
       Clip clip=(Clip) lstClips.getSelectedValue();
       // A cleared selection leaves the shown clip as it is.
       if(clip==null) return;
       frames=clip.frames;
       // A loop point beyond this clip's frames goes back to its first frame.
       if(loopframe>=frames.size()) loopframe=0;
       
       // Every clip switch starts at its first frame.
       index=0;
       currentframe=frames.get(0);
       current=((SurfaceFrame)currentframe).getSurface(); 
       designer.draw(0, 0,current);
       framelistmodel.updated();
       jList1.setSelectedIndex(0);
        spnDuration.setValue(currentframe.getDuration());
        dirty=true;
        repaintbar=true;
        
    }//GEN-LAST:event_lstClipsValueChanged

    private void btnDelClipActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDelClipActionPerformed
        int idx=lstClips.getSelectedIndex();
        Clip clip=(Clip) lstClips.getSelectedValue();
        for(PlaylistElement ple : playlist) {
            if(ple.clip==clip) {
                JOptionPane.showMessageDialog(this, "This clip is currently in use. Remove it from the playlist first","Telravia",JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }
        if(clips.size()>1) {
         if(idx>=0 && JOptionPane.showConfirmDialog(this, "Delete clip \""+clip+"\" ?", "Telravia", JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION) {
            clips.remove(idx);
            clipsmodel.update();
            // The clip now at that row, or the new last one, is shown as choosing it does.
            lstClips.setSelectedIndex(Math.min(idx,clips.size()-1));
            // Called with a null event to show the newly selected clip.
            lstClipsValueChanged(null);
         } 
       } else JOptionPane.showMessageDialog(this, "Cannot remove the last clip from the animation", "Telravia", JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_btnDelClipActionPerformed

    /**
     * Appends the selected clip to the playlist with one cycle, named "Play " plus the clip name.
     */
    private void btnInsertClipActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnInsertClipActionPerformed
        Clip clp=(Clip) lstClips.getSelectedValue();
         if(clp==null) return;

         PlaylistElement ple=new PlaylistElement(clp,"Play "+clp.name,1);
         playlist.add(ple);
         playlistmodel.update();
    }//GEN-LAST:event_btnInsertClipActionPerformed

    private void btnRemoveClipActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveClipActionPerformed
        // At least one playlist entry is kept, and nothing happens with no row selected.
        if(playlist.size()>1) {
        int idx=tblPlaylist.getSelectedRow();
            if(idx==-1) return;
            playlist.remove(idx);
            playlistmodel.update();
        } else JOptionPane.showMessageDialog(this, "Cannot remove the last playlist item from the animation", "Telravia", JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_btnRemoveClipActionPerformed

    /**
     * Swaps the selected playlist row with its neighbour and keeps the selection on the moved row.
     */
    private void btnMoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnMoveActionPerformed
        int delta=0;
        if(evt.getSource()==btnMoveUp) delta=-1;
        if(evt.getSource()==btnMoveDown) delta=+1;
        int idx=tblPlaylist.getSelectedRow(); int idx2=idx+delta; int max=playlist.size()-1;
        // Moving the first row up or the last row down does nothing.
        if(idx<0 || idx2<0 || idx>max || idx2>max) return;
        PlaylistElement swp=playlist.get(idx); playlist.set(idx, playlist.get(idx2)); playlist.set(idx2,swp);
        playlistmodel.update();
        tblPlaylist.getSelectionModel().setSelectionInterval(idx2,idx2);
    }//GEN-LAST:event_btnMoveActionPerformed
    
    JDialog outputwindow;
    BlinkenImage outimg;
    /**
     * Sends the designer to every active output: a borderless, always-on-top window while the menu
     * check box is on (closed when it is off), the shared-memory bridge when open, and the
     * controller's flush when connected.
     */
    public void updateoutput() {
        if(mnuViewOnScreen.isSelected()) {
            if(outputwindow==null) { 
                outputwindow=new JDialog();
                outputwindow.setUndecorated(true);
                outputwindow.setVisible(true);
                // One screen pixel per matrix cell.
                outputwindow.setBounds(100,100,current.getWidth(),current.getHeight());
                outputwindow.setLayout(new BorderLayout());
                outputwindow.setAlwaysOnTop(true);
                outimg=new BlinkenImage();
                outputwindow.getContentPane().add(outimg,BorderLayout.CENTER);
                outimg.addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent e) {
                        owcx=e.getX();
                        owcy=e.getY();
                    }
                });
                outimg.addMouseMotionListener(new MouseMotionAdapter() {
                   public void mouseDragged(MouseEvent e) {
                       // Dragging moves the window by the pointer's offset from where it was
                       // pressed.
                       Point ol=outputwindow.getLocation();
                       outputwindow.setLocation(ol.x+(e.getX()-owcx), ol.y+(e.getY()-owcy));
                   }
                });
                        
            }
        // The window follows the matrix size when it changes.
        if(outputwindow.getWidth()!=current.getWidth() || outputwindow.getHeight()!=current.getHeight()) outputwindow.setSize(current.getWidth(),current.getHeight());
        outimg.setSurface(designer);
        } else if(outputwindow!=null) { outputwindow.dispose(); outputwindow=null; }
        
        if(bridgeFile!=null) {
            // pack the pixels as R,G,B,W bytes for the bridge
            int ledbuflen=current.getWidth()*current.getHeight()*4;
                // The buffer is reused and only replaced when it is too small.
                if(ledbuf==null || ledbuf.length<ledbuflen) ledbuf=new byte[ledbuflen];
              int i=0; for(int y=0;y<current.getHeight();y++) for(int x=0;x<current.getWidth();x++) {
                  int c=designer.getPixel(x, y);
                  // Each pixel becomes R, G, B, then the top byte, so 0x10203040 is written as
                  // 0x20, 0x30, 0x40, 0x10.
                  ledbuf[i++]=(byte) ((c>>16) & 0xFF); ledbuf[i++]=(byte) ((c>>8) & 0xFF); ledbuf[i++]=(byte) (c & 0xFF);
                  ledbuf[i++]=(byte) ((c>>24) & 0xFF); 
                }
               try {  
                 bridgeFile.write(ledbuf,0,ledbuflen); 
              } catch(IOException ex) { ex.printStackTrace(); }
        }
        if(currentctl!=null) currentctl.flush();
        
    }
    
    /**
     * Byte buffer reused across updateoutput calls for the bridge.
     */
    byte[] ledbuf;
    
    private void mnuViewOnScreenStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_mnuViewOnScreenStateChanged
       updateoutput();
    }//GEN-LAST:event_mnuViewOnScreenStateChanged

    private void mnuFirmwareUpdateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuFirmwareUpdateActionPerformed
        new FirmwareUpdateWizard(this,true).setVisible(true);
    }//GEN-LAST:event_mnuFirmwareUpdateActionPerformed

    private void btnMoveFrameUpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnMoveFrameUpActionPerformed
       // Swaps the selected frame with the one above; index follows the moved frame and the
       // repaint thread moves the list selection to match.
       if(index>0) {
        Frames f=frames.get(index);
        frames.set(index,frames.get(index-1));
        frames.set(index-1,f);
        index--;
        framelistmodel.updated();
         updateoutput();
       }
    }//GEN-LAST:event_btnMoveFrameUpActionPerformed

    private void btnMoveFrameDownActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnMoveFrameDownActionPerformed
        // Swaps the selected frame with the one below; index follows it.
        if(index<frames.size()-1) {
        Frames f=frames.get(index);
        frames.set(index,frames.get(index+1));
        frames.set(index+1,f);
        index++;
        framelistmodel.updated();
         updateoutput();
       }
    }//GEN-LAST:event_btnMoveFrameDownActionPerformed

    private void mnuExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuExitActionPerformed
         final Main self=Main.this;
         // Only disposes the window once canTrash allows it; it does not call System.exit as
         // window closing does.
         canTrash(new Runnable() {public void run() { self.dispose(); }});
    }//GEN-LAST:event_mnuExitActionPerformed

    private ScriptEditor scriptEditor;
    
    /**
     * Created on first use and kept for later calls.
     */
    public ScriptEditor getScriptEditor() {
        if(scriptEditor==null) scriptEditor=new ScriptEditor(Main.this,false);
        return scriptEditor;
    }
    
    private void mnuUtilsScriptEditorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuUtilsScriptEditorActionPerformed
       getScriptEditor().setVisible(true);
       getScriptEditor().requestFocus();
    }//GEN-LAST:event_mnuUtilsScriptEditorActionPerformed

    private void mnuMakeArduinoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuMakeArduinoActionPerformed
      new ArduinoExporter(this,true).setVisible(true);
    }//GEN-LAST:event_mnuMakeArduinoActionPerformed

    /**
     * Pointer position within the output window at the last press, used to drag the window.
     */
    int owcx,owcy;
    
    
        /**
         * Accumulated pointer movement in screen pixels while dragging the rotate button; opening
         * the 3D view resets both to 0.
         */
        public static int xrotate,yrotate;
        
        /**
         * Component-relative event position converted to screen coordinates.
         */
        private static Point getPointOnScreen(MouseEvent evt) {
            Point p=evt.getComponent().getLocationOnScreen();
            p.x+=evt.getX(); p.y+=evt.getY();
            return p;
        }
        
        Point rotpnt; Robot rob;
        private void btnRotateMouseDragged(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnRotateMouseDragged
            // keep the pointer at the press position and turn the movement into rotation
            rob.mouseMove(rotpnt.x,rotpnt.y);
            Point p=getPointOnScreen(evt);
            // A press at (500,300) followed by a drag event at (503,298) adds 3 to xrotate and -2
            // to yrotate.
            int xd=p.x - rotpnt.x; int yd=p.y - rotpnt.y;
            xrotate+=xd; yrotate+=yd;
            currentimg.paint3d();
        }//GEN-LAST:event_btnRotateMouseDragged

        private void btnRotateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRotateActionPerformed
          
        }//GEN-LAST:event_btnRotateActionPerformed

        private void btnRotateMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnRotateMousePressed
            // The Robot is created on the first press and kept.
            rotpnt=getPointOnScreen(evt);
             try {
               if(rob==null) rob=new Robot();
            } catch(Exception ex) { ex.printStackTrace(); JOptionPane.showMessageDialog(this, "Error creating java.awt.Robot"); }
        }//GEN-LAST:event_btnRotateMousePressed

        private void btnRotateMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnRotateMouseReleased
            rotpnt=null;
        }//GEN-LAST:event_btnRotateMouseReleased

    private void mnuViewOnScreenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuViewOnScreenActionPerformed

    }//GEN-LAST:event_mnuViewOnScreenActionPerformed
    /**
     * Menu items added for scripts, removed again on each rebuild.
     */
    ArrayList<JMenuItem> scriptItems=new ArrayList<JMenuItem>();
    
    /**
     * Rebuilds the script entries of the Tools menu from the animation, profile and global
     * packages, in that order. Each item starts its script in a ScriptThread whose callback
     * reports a finished script's error on the event thread.
     */
    public void makeScriptMenu() {
            for(JMenuItem mi : scriptItems) mnuUtilities.remove(mi);
            scriptItems.clear();
            for(final ScriptPackage pack : new ScriptPackage[] { animationScripts, profileScripts, TelraviaConfig.globalScripts}) {
            for(final TelraviaScript scr : pack.scripts) {
                if(pack==profileScripts && scr.toString().equals("render3d")) continue; // is handled differently and is not a runnable script then
                if(scr.toString().startsWith("_")) continue; // system functions
                JMenuItem mi=new JMenuItem(scr.toString());
                mi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // One-element array so the callback can reach the thread that the same
                            // create call returns.
                            final ScriptThread[] thr_buf=new ScriptThread[1];
                            thr_buf[0]=ScriptThread.create(scr,new Runnable() {
                                public void run() {
                                   final Throwable err=thr_buf[0].getExitStatus();
                                   // The callback ignores a status that says the script is still
                                   // running.
                                   if(err==ScriptThread.STILL_RUNNING) return;
                                   EventQueue.invokeLater(new Runnable() {
                                    public void run() {
                                        // A TelraviaScriptException shows only its message; other
                                        // errors are prefixed with their class name.
                                        if(err!=null) JOptionPane.showMessageDialog(scriptMain,(err instanceof TelraviaScriptException ? "" : "Error "+err.getClass().getName()+" executing the script:\n")+err.getMessage());
                                    }
                                 });
                                }
                            });
                        } catch(Exception ex) {
                            // Errors while creating the script thread are shown at once.
                            JOptionPane.showMessageDialog(scriptMain,"Error "+ex.getClass().getName()+" initializing the script: "+ex.getMessage());
                        }
                    }
                });
                mnuUtilities.add(mi);
                scriptItems.add(mi);
        }}
    }
    
    
    static {
        // Application menu name property for the platform's screen menu.
        System.setProperty("com.apple.mrj.application.apple.menu.about.name","Telravia");
    }
    /**
     * The running editor window, set first in the constructor.
     */
    public static Main scriptMain;
    
    public static void main(String args[]) throws Exception {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name","Telravia");
        
        // The system look and feel is set before the window is built.
        javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
       
        new Main();
        
    }
    
    
    @Override
    public void mouseClicked(MouseEvent arg0) {
    
    }

    @Override
    public void mouseEntered(MouseEvent arg0) {
    }

    @Override
    public void mouseExited(MouseEvent arg0) {      

    }

    /**
     * Last matrix position reported by mouseMoved; set to -1 on press and release so the next move
     * reports even in the same cell.
     */
    int lmx,lmy;
    @Override
    public void mousePressed(MouseEvent arg0) {
       // Uses mtx_x and mtx_y from the last move, not this event's point.
       lmx=-1;
       if(tool!=null) tool.mouseDown(mtx_x,mtx_y,arg0.getButton());
    }

    @Override
    public void mouseReleased(MouseEvent arg0) {
       lmx=-1;
       if(tool!=null) tool.mouseUp(mtx_x,mtx_y,arg0.getButton());
    }

    @Override
    public void mouseDragged(MouseEvent arg0) {
        // Dragging is handled exactly like moving.
        mouseMoved(arg0);
    }

    @Override
    public void mouseMoved(MouseEvent arg0) {
          // A null event reuses the previous cell, as run() does.
          if(arg0!=null) {
            Point mtx=currentimg.screenToMatrix(arg0.getPoint());
            mtx_x=mtx.x; mtx_y=mtx.y;
          } // else use previous ones
          // Repeated moves within one cell are dropped.
          if(lmx==mtx_x && lmy==mtx_y) return;
          lmx=mtx_x; lmy=mtx_y;
          // The label reads column, row and frame position, e.g. "3,4 @ 3/10" for cell 3,4 on
          // frame index 2 of 10; a negative x leaves out the cell part.
          lblLocation.setText( (mtx_x<0 ? "" : mtx_x+","+mtx_y+" @ ")+(index+1)+"/"+frames.size());
          if(tool!=null) tool.mouseMove(mtx_x,mtx_y);
    }
    
    @Override
    public void run() {
        currentimg.paint(false,true);
        updateoutput();
        mouseMoved(null);
    }
    
    /**
     * Open while the shared-memory bridge connection is active; while it is non-null the player
     * and updateoutput write pixels into it.
     */
    public MatrixProfile.SHMFile bridgeFile;
    
    /**
     * Every tool is created with this window; `tool` points at the active one.
     */
    public PencilTool penciltool=new PencilTool(Main.this);
    public PipetteTool pipettetool=new PipetteTool(Main.this);
    public RectangleTool rectangletool=new RectangleTool(Main.this);
    public FRectangleTool frectangletool=new FRectangleTool(Main.this);
    public CircleTool circletool=new CircleTool(Main.this);
    public LineTool linetool=new LineTool(Main.this);
    public SelectionTool selectiontool=new SelectionTool(Main.this);
    public PlaceTool placetool=new PlaceTool(Main.this);
    /**
     * The pencil is the starting tool, as its button is selected in the form.
     */
    public Tool tool=penciltool;
    
    private javax.swing.ButtonGroup displayGroup;
    public javax.swing.JButton btnAddClip;
    public javax.swing.JButton btnConnect;
    public javax.swing.JPanel btnCreate16GrayColorPicker;
    public javax.swing.JButton btnCreateGrayColorPicker;
    public javax.swing.JButton btnCreateGrayColorPicker1;
    public javax.swing.JButton btnDelClip;
    public javax.swing.JButton btnDown;
    public javax.swing.JButton btnInsertClip;
    public javax.swing.JButton btnLeft;
    public javax.swing.JButton btnMoveDown;
    public javax.swing.JButton btnMoveFrameDown;
    public javax.swing.JButton btnMoveFrameUp;
    public javax.swing.JButton btnMoveUp;
    public javax.swing.JToggleButton btnPlay;
    public javax.swing.JButton btnPlayAll;
    public javax.swing.JButton btnRemoveClip;
    public javax.swing.JButton btnRenameClip;
    public javax.swing.JButton btnRight;
    public javax.swing.JButton btnRotate;
    public javax.swing.JButton btnUp;
    public javax.swing.JCheckBox chkRoll;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JList jList1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator1;
    public javax.swing.JSplitPane jSplitPane1;
    public javax.swing.JLabel lblClipActionSpacer;
    public javax.swing.JLabel lblColorPicketSize;
    public javax.swing.JLabel lblDrawTools;
    public javax.swing.JLabel lblDuration;
    public javax.swing.JLabel lblLocation;
    public javax.swing.JLabel lblMatrixSize;
    public javax.swing.JLabel lblOutput;
    public javax.swing.JLabel lblShift;
    public javax.swing.JList lstClips;
    private javax.swing.JMenuBar mainMenu;
    private javax.swing.JMenu mnuAnimation;
    private javax.swing.JRadioButtonMenuItem mnuDisplay3D;
    private javax.swing.JRadioButtonMenuItem mnuDisplayCircles;
    private javax.swing.JRadioButtonMenuItem mnuDisplayCrosses;
    private javax.swing.JRadioButtonMenuItem mnuDisplayHLine;
    private javax.swing.JRadioButtonMenuItem mnuDisplayRects;
    private javax.swing.JRadioButtonMenuItem mnuDisplayVLine;
    private javax.swing.JMenuItem mnuExit;
    private javax.swing.JMenuItem mnuExportAVR16;
    private javax.swing.JMenu mnuFile;
    private javax.swing.JMenuItem mnuFileCompile;
    private javax.swing.JMenuItem mnuFileNew;
    private javax.swing.JMenuItem mnuFileOpen;
    private javax.swing.JMenuItem mnuFileSave;
    private javax.swing.JMenuItem mnuFileSaveas;
    private javax.swing.JMenuItem mnuFirmwareUpdate;
    private javax.swing.JMenu mnuFrame;
    private javax.swing.JMenuItem mnuFrameAdd;
    private javax.swing.JMenuItem mnuFrameDuplicate;
    private javax.swing.JMenuItem mnuFrameRemove;
    private javax.swing.JMenuItem mnuFrameSetLoop;
    private javax.swing.JMenuItem mnuFrameTransition;
    private javax.swing.JMenu mnuHelp;
    private javax.swing.JMenuItem mnuHelpAbout;
    private javax.swing.JMenuItem mnuImportFrame;
    private javax.swing.JMenuItem mnuImportVideo;
    private javax.swing.JMenuItem mnuMakeArduino;
    private javax.swing.JMenuItem mnuMetaData;
    private javax.swing.JMenuItem mnuProfile;
    private javax.swing.JMenuItem mnuScaleTime;
    private javax.swing.JPopupMenu.Separator mnuSepScripts;
    private javax.swing.JMenu mnuUtilities;
    private javax.swing.JMenuItem mnuUtilsScriptEditor;
    private javax.swing.JMenu mnuView;
    private javax.swing.JCheckBoxMenuItem mnuViewOnScreen;
    public javax.swing.JPanel pnlBottomControl;
    private javax.swing.JPanel pnlClipActions;
    public javax.swing.JPanel pnlClips;
    public javax.swing.JPanel pnlDraw;
    public javax.swing.JPanel pnlDrawColors;
    public javax.swing.JPanel pnlDrawRightBar;
    public javax.swing.JPanel pnlDrawTools;
    public javax.swing.JPanel pnlMainStats;
    private javax.swing.JPanel pnlPlaylist;
    public javax.swing.JPanel pnlTimeline;
    private javax.swing.JPanel pnlTopControl;
    public javax.swing.JScrollPane scpClips;
    public javax.swing.JScrollPane scpPlaylist;
    public javax.swing.JSpinner spnColPickerSize;
    public javax.swing.JSpinner spnDuration;
    public javax.swing.JTabbedPane tabMain;
    public javax.swing.JTable tblPlaylist;
    public javax.swing.JToggleButton tbnCircle;
    public javax.swing.JToggleButton tbnFRectangle;
    public javax.swing.JToggleButton tbnLine;
    public javax.swing.JToggleButton tbnPencil;
    public javax.swing.JToggleButton tbnPipette;
    public javax.swing.JToggleButton tbnPlace;
    public javax.swing.JToggleButton tbnRectangle;
    public javax.swing.JToggleButton tbnSelection;
    private javax.swing.ButtonGroup toolGroup;
    // End of variables declaration//GEN-END:variables
    
    ImageIcon playIcon=new ImageIcon(getClass().getResource("/org/quadaren/telravia/img/play.png"));
    /**
     * Icons the play toggle switches between.
     */
    ImageIcon stopIcon=new ImageIcon(getClass().getResource("/org/quadaren/telravia/img/stop.png"));

    /**
     * Scripts stored in the animation file; a change marks the animation dirty.
     */
    EmbeddedScriptPackage animationScripts=new EmbeddedScriptPackage("Animation Scripts",new Runnable() { public void run() { dirty=true; }}, null);
    /**
     * Scripts stored with the profile; the save callback copies every script into profile.scripts
     * by name and writes the profile file found through the profile's name, showing any error.
     */
    EmbeddedScriptPackage profileScripts=new EmbeddedScriptPackage("Profile Scripts",null,new Runnable() {
                public void run() { 
                    try {
                        // The map is cleared first, so scripts removed from the package are also
                        // removed from the profile.
                        profile.scripts.clear();
                        for(TelraviaScript ts : profileScripts.scripts) {
                            profile.scripts.put(ts.toString(),ts.getScript());
                        }
                        System.out.println("Save: "+ProfileSelector.getProfileFile(profile.name));
                        profile.save(ProfileSelector.getProfileFile(profile.name)); 
                    } catch(Exception ex) {
                     ex.printStackTrace(); 
                     JOptionPane.showMessageDialog(scriptMain, "Error saving profile script: "+ex.getClass().getName()+": "+ex.getMessage());
                    }
                }
            });
    
    
    
}
