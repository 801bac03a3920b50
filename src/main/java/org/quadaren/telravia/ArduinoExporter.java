package org.quadaren.telravia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JDialog;

import org.quadaren.aurinko.MatrixController;
import org.quadaren.aurinko.Surface;
import org.quadaren.telravia.frames.Frames;
import org.quadaren.telravia.frames.SurfaceFrame;

/**
 * Dialog showing Arduino code which plays the playlist over the serial line
 */
public class ArduinoExporter extends JDialog {

	Main main;

	/**
	 * Maps a clip name to C identifier characters of the same length. Letters become lower case,
	 * and everything except digits becomes '_'.
	 */
	static String sanitize(String name) {
		char[] out = new char[name.length()];
		for (int i = 0; i < out.length; i++) {
			char c = name.charAt(i);
			if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9')
				out[i] = c;
			else if (c >= 'A' && c <= 'Z')
				out[i] = (char) (c + 0x20);
			else
				out[i] = '_';
		}
		return new String(out);
	}

	static String makeCode(Vector<Main.PlaylistElement> playlist) throws IOException {

		StringBuffer sb = new StringBuffer();
		sb.append("#include <avr/pgmspace.h>\n\n\n");
		sb.append("void setup() {\n");
		sb.append("  Serial.begin(9600);\n");
		sb.append("}\n\n");
		sb.append("void sendBuffer(const unsigned char *buf, unsigned short len) {\n");
		sb.append("    unsigned short i;\n");
		sb.append("    for(i=0;i<len;i++) {\n");
		sb.append("      Serial.write(pgm_read_byte(&buf[i]));\n");
		sb.append("    }\n");
		sb.append("}\n");
		sb.append("unsigned long seq=0;\n");
		sb.append("inline void seqSleep(unsigned short amt) {\n");
		// Waits only for the part of amt left since the previous call, so the time spent sending a
		// frame counts toward its duration; a frame that took longer is not waited for at all.
		sb.append("  unsigned long spent = millis() - seq;\n");
		sb.append("  if (spent < amt) delay(amt - spent);\n");
		sb.append("  seq = millis();\n");
		sb.append("}\n\n");

		HashMap<String, Main.Clip> clips = new HashMap<String, Main.Clip>();

		for (Main.PlaylistElement ele : playlist) {
			Main.Clip c = ele.clip;
			String cname = sanitize(c.name);
			// Clips are keyed by sanitized name. A later clip whose name sanitizes to the same
			// string as another clip's gets underscores appended until its name is free.
			while (clips.get(cname) != null && clips.get(cname) != c)
				cname += "_";
			if (clips.get(cname) == null) {
				clips.put(cname, c);
				int framecounter = 0;
				// The first frame sets the matrix size for the whole clip.
				Surface first = ((SurfaceFrame) ele.clip.frames.get(0)).getSurface();
				MatrixController mtx = new MatrixController(new OutputStream() {

					boolean justcreated = true;

					@Override
					public void write(int b) throws IOException {
						// Zero bytes are dropped until the first nonzero byte arrives. After that,
						// every byte is appended as a hex array entry.
						if (b != 0 || !justcreated) {
							justcreated = false;
							sb.append("0x" + Integer.toHexString(b & 0xFF) + ", ");
						}
					}

				}, first.getWidth(), first.getHeight(), 0);
				for (Frames item : ele.clip.frames) {
					SurfaceFrame f = (SurfaceFrame) item;
					sb.append("const unsigned char frm_" + cname + "_" + framecounter + "[] PROGMEM = { ");
					mtx.getPrimary().draw(0, 0, f.getSurface());
					// Removes the ", " after the last entry before the array is closed.
					sb.setLength(sb.length() - 2);
					sb.append(" };\n");
					framecounter++;
				}
				mtx.close();
				framecounter = 0;
				sb.append("\nvoid clip_" + cname + "() {\n");
				for (Frames item : ele.clip.frames) {
					SurfaceFrame f = (SurfaceFrame) item;
					sb.append("  sendBuffer(frm_" + cname + "_" + framecounter + ", sizeof(frm_" + cname + "_" + framecounter + "));\n");
					sb.append("  seqSleep(" + f.getDuration() + ");\n");
					framecounter++;
				}
				sb.append("}\n\n");
			}
		}
		sb.append("void loop() {\n");
		sb.append("  static short i;\n");
		sb.append("  seqSleep(100);\n");
		// Each pass through loop first sends 128 zero bytes, then plays the clips in playlist
		// order.
		sb.append("  for(i=0;i<128;i++)\n");
		sb.append("    Serial.write((unsigned char) 0);\n\n");
		for (Main.PlaylistElement ele : playlist) {
			// A clip with cycles 1 is called once, one with more than 1 runs in a counted loop,
			// and one with 0 or less is left out.
			if (ele.cycles > 1)
				sb.append("  for(i=0;i<" + ele.cycles + ";i++)\n  ");
			String cname = sanitize(ele.clip.name);
			while (clips.get(cname) != ele.clip)
				cname += "_";
			if (ele.cycles > 0)
				sb.append("  clip_" + cname + "();\n");
		}
		sb.append("}\n\n");
		return new String(sb);
	}

	/**
	 * Creates new form ArduinoExporter
	 */
	public ArduinoExporter(Main parent, boolean modal) {
		super(parent, modal);
		main = parent;
		initComponents();

		try {
			jTextPane1.setText(makeCode(main.playlist));
		}
		catch (IOException ex) {
			ex.printStackTrace();
			jTextPane1.setText("Unexplainable error: " + ex.getClass().getName());
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		jScrollPane1 = new javax.swing.JScrollPane();
		jTextPane1 = new javax.swing.JTextPane();
		jLabel1 = new javax.swing.JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jScrollPane1.setViewportView(jTextPane1);

		getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

		jLabel1.setText("Copy this code into the Arduino IDE");
		getContentPane().add(jLabel1, java.awt.BorderLayout.PAGE_START);

		setBounds(0, 0, 528, 481);
	}// </editor-fold>//GEN-END:initComponents
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel jLabel1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextPane jTextPane1;
	// End of variables declaration//GEN-END:variables

}
