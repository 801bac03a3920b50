package org.quadaren.telravia.script;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FolderScriptPackage extends ScriptPackage {
	public File folder;
	public FolderScriptPackage(File folder, String packageName) throws IOException {
		super(packageName);
		this.folder = folder;
		// Creates the folder so that reloadList has a directory to list.
		folder.mkdirs();
		reloadList();
	}
	
    /**
     * Saves every loaded script first, because the old TelraviaScript objects, with any unsaved
     * edits, are dropped when the list is replaced.
     */
    public synchronized void reloadList() throws IOException {
    	// First, save all existing
    	if (scripts != null) {
    		for (TelraviaScript scr : scripts) scr.save();
    	}
    	
    	// Then make a new list
    	Vector<TelraviaScript> newlist = new Vector<TelraviaScript>();    	
    	for (File f : folder.listFiles()) {
    		// The suffix match ignores case, so X.JS is listed too.
    		if (f.toString().toLowerCase().endsWith(".js"))
    			newlist.add(new TelraviaScript(this, f, false));
    	}
    	
    	// And set it as the list
    	scripts = newlist;
    }

	public boolean canCreateScripts() {
		return true;
	}
	
	@Override
	public void newScript(String name) throws IOException {
		File f = new File(folder, name+".js");
		// Never overwrites an existing file. The reload then picks up the new one.
		if (f.exists()) throw new IOException("A script with that name already exists");
		FileOutputStream fos = new FileOutputStream(f);
		fos.write("// New script".getBytes());
		fos.close();
		reloadList();
	}
}
