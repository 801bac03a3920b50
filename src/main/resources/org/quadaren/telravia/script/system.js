/** System library, included before every script. */

/** Shows a message over the main window. */
function alert(text) {
	Packages.javax.swing.JOptionPane.showMessageDialog(_mainWindow, text);
}

/** Pauses the script for the given number of milliseconds. */
function sleep(ms) {
	java.lang.Thread.sleep(ms);
}

/** Returns the connected MatrixController, or null when none is connected. */
function getController() {
	return _mainWindow == null ? null : _mainWindow.currentctl;
}
