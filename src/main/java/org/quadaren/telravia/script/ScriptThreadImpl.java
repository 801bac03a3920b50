package org.quadaren.telravia.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.quadaren.telravia.Main;
import org.quadaren.telravia.TelraviaConfig;

/**
 * Implementation of {@link ScriptThread}.
 * This is separated into a different classname so that a ClassNotFoundException will
 * be thrown if Rhino isn't installed.
 */
public class ScriptThreadImpl extends ScriptThread {
    /** Include a script into the current allocated scope */
    public void include(TelraviaScript script) throws Exception {        
        // Evaluates in the shared scope, so top-level definitions from earlier includes stay
        // visible. Errors report the script's name, counting lines from 1.
        ctx.evaluateString(scope, script.getScript(), script.toString(), 1, null);                
    }
      
    Context ctx;
    Scriptable scope;
    /**
     * Stays STILL_RUNNING until notifyDead records the outcome.
     */
    Throwable exitStatus = STILL_RUNNING;
        
    public Throwable getExitStatus() {
    	return exitStatus;
    }
    
    /**
     * start() is called from the constructor, so script and callback must be assigned before it.
     */
    public ScriptThreadImpl(TelraviaScript script, Runnable callback) {   
    	this.script = script;
    	this.callback = callback;
        start();
    }
    
    TelraviaScript script;
    Runnable callback;
    
    /** Notify the parent that we are dead */
    private void notifyDead(Throwable status) {
    	// The status is stored before the callback runs, so the callback can read it.
    	exitStatus = status;
    	if (callback != null)
    		callback.run();
    }

    public void run() {
        try {
            // Rhino binds the context to the current thread, so it is entered inside run.
            ctx = Context.enter();
            scope = ctx.initStandardObjects();
            ScriptableObject.putConstProperty(scope, "_thread", this);
            ScriptableObject.putConstProperty(scope, "_mainWindow", Main.scriptMain);
            ScriptableObject.putConstProperty(scope, "_config", TelraviaConfig.instance);
            // Always include the system library
            TelraviaScript system = TelraviaConfig.systemLibs.find("system");            
            include(system);
        } catch (Throwable th) {
        	th.printStackTrace();
            notifyDead(new TelraviaScriptException(script, th, "Error during initialization"));
            return;
        }
        
        try {
            include(script);            
        } catch (Throwable th) {
        	th.printStackTrace();        	
            notifyDead(th);     
            return;
        }
        
        // null reports a clean exit.
        notifyDead(null);
    }
    
    /** Run a function with the given parameters */
    public void runFunction(String name, Object[] params) {
    	// Requires run() to have set up scope. Otherwise scope is null and this throws
    	// NullPointerException.
    	Function function = (Function)scope.get(name, scope);
    	
    	// Runs on the caller's thread, which needs its own entered context until the call ends.
    	ctx = Context.enter();
    	try {
    		function.call(ctx, scope, scope, params);
    	} finally {
    		Context.exit();
    	}
    }
}
