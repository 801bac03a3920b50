/*
 * Groups scripts as a Swing tree node under the ScriptRoot singleton, and each instance adds
 * itself to ScriptRoot.packages when constructed. The base version is read-only: it refuses new
 * scripts, ignores dirty and save notices and does nothing on reload, while subclasses fill the
 * scripts vector and override these hooks.
 */
package org.quadaren.telravia.script;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class ScriptPackage implements TreeNode {
    /**
     * Stays null until a subclass sets it, and find and the tree methods use it directly.
     */
    public Vector<TelraviaScript> scripts;
    private String packageName;

    public String toString() {
        return packageName;
    }

    public ScriptPackage(String packageName) {
        this.packageName = packageName;
        ScriptRoot.packages.add(this);
    }

    public boolean canCreateScripts() {
        return false;
    }

    public void newScript(String name) throws IOException {
    	throw new IOException("Package is readonly");
    }
    
    public void reloadList() throws IOException {
    }

    /**
     * Compares names case-insensitively and returns the first match in list order, or null when
     * none match.
     */
    public TelraviaScript find(String name) {
        for (TelraviaScript s : scripts)
            if (s.toString().equalsIgnoreCase(name))
                return s;
        return null;
    }
    
    public void makeDirty(TelraviaScript script) {
    	return;
    }
    
    public void saveNotify(TelraviaScript script) {
    	return;
    }

    public TreeNode getChildAt(int childIndex) {
        return scripts.get(childIndex);
    }

    public int getChildCount() {
        return scripts.size();
    }

    public TreeNode getParent() {
        return ScriptRoot.getInstance();
    }

    public int getIndex(TreeNode node) {
        return scripts.indexOf(node);
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public boolean isLeaf() {
        return false;
    }

    public Enumeration children() {
        return scripts.elements();
    }
}
