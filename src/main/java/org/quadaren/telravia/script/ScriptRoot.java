/*
 * Acts as the root node of a Swing tree over a single static list of script packages. Every child
 * query reads that shared list, so a package added to it shows up under the root without touching
 * the root itself. The root has no parent and is never a leaf, so it stays expandable even while
 * the list is empty.
 */
package org.quadaren.telravia.script;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Root node of the script tree. Its children are all script packages, in the order they were
 * created.
 */
public class ScriptRoot implements TreeNode {
    /**
     * Static and package-private: the one list that every child method of the root reads, and that
     * other classes in this package can add to.
     */
    static final Vector<ScriptPackage> packages = new Vector<ScriptPackage>();
    private static final ScriptRoot instance = new ScriptRoot();

    private ScriptRoot() {
    }

    public static ScriptRoot getInstance() {
        return instance;
    }

    public String toString() {
        return "Scripts";
    }

    public TreeNode getChildAt(int childIndex) {
        return packages.get(childIndex);
    }

    public int getChildCount() {
        return packages.size();
    }

    public TreeNode getParent() {
        return null;
    }

    public int getIndex(TreeNode node) {
        return packages.indexOf(node);
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public boolean isLeaf() {
        return false;
    }

    public Enumeration children() {
        return packages.elements();
    }
}
