/*
 * Represents one script as a leaf tree node under its package, with text taken from an initial
 * string, a URL or a file. Text is loaded lazily on the first getScript, edits through setScript
 * mark it dirty and tell the package, and save writes the text back only when it came from a file
 * and is dirty.
 */
package org.quadaren.telravia.script;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class TelraviaScript  implements TreeNode {
	/**
	 * Set only by the File constructor; save writes here, so scripts built from a URL or a string
	 * are never written out.
	 */
	File target;
    URL source;
    String data;
    String name;
    ScriptPackage pkg;

    public String toString() {
        return name;
    }

    boolean dirty;
    boolean readonly;

    public TelraviaScript(ScriptPackage pkg, File src, boolean readonly) {
        try {
        	source = src.toURI().toURL();
            target = src;
            this.pkg = pkg;        
            // Removes the ".js" at the end of the name. For example, "a.js" becomes "a" and
            // "x.json.js" becomes "x.json".
            name = src.getName().replaceFirst("\\.js$", "");
            this.readonly = readonly;
        } catch (MalformedURLException mue) {
            // A malformed URL is rethrown unchecked, so callers of this constructor need no
            // checked exception.
            throw new IllegalArgumentException(mue);
        }
    }

    public TelraviaScript(ScriptPackage pkg, URL src, String name, boolean readonly) {
        source = src;
        this.readonly = readonly;
        this.name = name;
        this.pkg = pkg;
    }

    public TelraviaScript(ScriptPackage pkg, String data, String name, boolean readonly) {
        this.data = data;
        this.readonly = readonly;
        this.name = name;
        this.pkg = pkg;
    }

    /**
     * Reads only while data is null, copying the stream in 32K-char chunks with the platform
     * default charset; once data is set, later calls do nothing.
     */
    public synchronized void load() throws IOException {        
        if (data == null) {
            InputStreamReader is = new InputStreamReader(source.openStream());
            CharArrayWriter os = new CharArrayWriter();
            char[] buf = new char[32 * 1024];
            int i;
            while ((i = is.read(buf)) > 0)
                os.write(buf, 0, i);
            is.close();
            data = new String(os.toCharArray());
        }
    }

    /**
     * pkg.saveNotify runs on every call, even when nothing is written. The result is false only
     * when there is no target file and true otherwise; dirty is checked again inside the block
     * before writing and cleared only after the file is closed.
     */
    public synchronized boolean save() throws IOException {
    	System.out.println("save() "+this);
    	pkg.saveNotify(this);
    	if (target == null) return false;
        if (!dirty) return true;
        
        synchronized (this) {
            if (!dirty) return true;
        	OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(target));
            osw.write(data);
            osw.close();
            dirty = false;
            return true;
        }
    }

    public String getScript() throws IOException {        
        if (data == null)
            load();
        return data;
    }

    /**
     * Throws for read-only scripts before touching anything, so their text and dirty flag stay
     * unchanged.
     */
    public void setScript(String newdata) {
    	if (readonly)
    		throw new IllegalStateException("Script is readonly");
        data = newdata;
        dirty = true;
        pkg.makeDirty(this);
    }
    
    public boolean isReadOnly() {
    	return readonly;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public TreeNode getParent() {
        return pkg;
    }

    @Override
    public int getIndex(TreeNode node) {
        return -1;
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public Enumeration children() {
        return new Vector<TelraviaScript>().elements();
    }
}
