package org.quadaren.telravia;

/**
 * Connection entry labelled "TelraviaScript" that cannot be opened: connect always throws, and save
 * stores nothing.
 */
public class ScriptedConnection implements org.quadaren.aurinko.MatrixProfile.MatrixConnection {
    public java.io.OutputStream connect(org.quadaren.aurinko.MatrixProfile info) throws java.io.IOException {
        throw new java.io.IOException("Can not directly connect to a ScriptedConnection");
    }
    
    public void save(java.util.HashMap<String, String> config) {}
    
    public ScriptedConnection() {}
    public ScriptedConnection(java.util.HashMap<String, String> data) {}

    public String getDescription() {
        return "TelraviaScript";
    }
}
