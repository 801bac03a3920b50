/*
 * Keeps scripts only in memory, with no backing files, and passes each dirty or save event from
 * its scripts to the two callbacks given at construction, either of which may be null.
 */
package org.quadaren.telravia.script;

import java.io.IOException;
import java.util.Vector;

public class EmbeddedScriptPackage extends ScriptPackage {
	Runnable onDirty;
	Runnable onSave;
	
	/**
	 * Public flag read by canCreateScripts; setting it false makes the package report that it
	 * cannot create scripts.
	 */
	public boolean creatable = true;
	
	public boolean canCreateScripts() {
		return creatable;
	}
	
	public EmbeddedScriptPackage(String packageName, Runnable onDirty, Runnable onSave) {
		super(packageName);
		scripts = new Vector<TelraviaScript>();
		this.onDirty = onDirty;
		this.onSave = onSave;
	}
	
	public void newScript(String name) throws IOException {
		scripts.add(new TelraviaScript(this, "// New Script", name, false));
	}
	
	public void makeDirty(TelraviaScript script) {
		if (onDirty != null) onDirty.run();
	}
	
	public void saveNotify(TelraviaScript script) {
		if (onSave != null) onSave.run();
	}
}
