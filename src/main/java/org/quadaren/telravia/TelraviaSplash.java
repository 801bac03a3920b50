/*
 * Shows an About dialog with a logo, a version line and a long HTML credits text inside a scroll
 * pane. The `run` method, started on a separate thread, scrolls the credits down and up until the
 * dialog is hidden. Clicking the logo, pressing a key on it or releasing a key in the dialog
 * disposes it, which ends that animation loop.
 */
package org.quadaren.telravia;

/**
 * The dialog is also the `Runnable` for its own animation thread. `run` must stay off the event
 * thread because it sleeps and blocks in `invokeAndWait`.
 */
public class TelraviaSplash extends javax.swing.JDialog implements Runnable {
	public TelraviaSplash(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}
	private void initComponents() {
		jLabel2 = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		jPanel1 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();

		// Disposing hides the window, which makes `isVisible()` false and lets `run` finish.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("About Telravia");
		setBackground(java.awt.Color.white);
		addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent evt) {
				formKeyPressed(evt);
			}

			public void keyReleased(java.awt.event.KeyEvent evt) {
				formKeyReleased(evt);
			}
		});

		jLabel2.setFont(new java.awt.Font("DejaVu Sans", 0, 18)); // NOI18N
		jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabel2.setText("Telravia 2.31 built on 2019-06-24");
		jLabel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 1, 10, 1));
		getContentPane().add(jLabel2, java.awt.BorderLayout.SOUTH);

		jPanel1.setLayout(new java.awt.BorderLayout());

		jLabel1.setBackground(new java.awt.Color(255, 255, 255));
		jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/quadaren/telravia/img/logo.png"))); // NOI18N
		jLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jLabel1MouseClicked(evt);
			}
		});
		jLabel1.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent evt) {
				jLabel1KeyPressed(evt);
			}
		});
		jPanel1.add(jLabel1, java.awt.BorderLayout.NORTH);

		jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		// The `<html>` prefix makes the label render the `<br>` breaks and headings as layout
		// rather than as raw text.
		jLabel3.setText("<html><br><br>Telravia is free software: you can redistribute it and/or modify<br>"
				+ " it under the terms of the GNU General Public License as published by<br>"
				+ " the Free Software Foundation, either version 3 of the License, or<br>"
				+ " (at your option) any later version.<br> <br>"
				+ " This program is distributed in the hope that it will be useful,<br>"
				+ " but WITHOUT ANY WARRANTY; without even the implied warranty of<br>"
				+ " MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the<br>"
				+ " GNU General Public License for more details.<br> <br>"
				+ " You should have received a copy of the GNU General Public License<br>"
				+ " along with this program.  If not, see <a href=\"http://www.gnu.org/licenses/\">http://www.gnu.org/licenses/</a>.<br> <br> <br>"
				+ " <h2>The LED-Matrix Core Team</h2> Anna Muster<br>"
				+ " Ben Beispiel<br> <h2>Other team-members</h2> Clara Sample<br>"
				+ " David Placeholder<br> <h2>Other contributors</h2> Eva Demo - Helped us to get the project running<br>"
				+ " Frank Fictive - Took the software to the limits, he "
				+ "made a very professional Salgonom-Animation<br>"
				+ " Greta Probe - Reverse engineered the T9 interface and did some Telravia development<br>"
				+ " Hugo Testmann - Fixed bugs on the bobogadgetto<br>"
				+ " <h2>Special thanks to</h2> The whole open-source community for making free software possible<br > ..."
				+ " and of course to anyone I left out (tell me who you are! I want to add you to one of the lists above ;) ) <br>"
				+ " <br>"
				+ " Have fun ... <br>"
				+ " .. and if you place a LED-Matrix outdoors make sure<br>"
				+ " that you don't bother your neightbors with it ;) <br>"
				+ "<br><br><br><br>");
		jPanel1.add(jLabel3, java.awt.BorderLayout.CENTER);

		jScrollPane1.setViewportView(jPanel1);

		getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// Centers a 691x480 window. Example: on a 1920x1080 screen it is placed at
		// x=(1920-691)/2=614, y=(1080-480)/2=300.
		setBounds((screenSize.width - 691) / 2, (screenSize.height - 480) / 2, 691, 480);
	}
	private void jLabel1MouseClicked(java.awt.event.MouseEvent evt) {
		dispose();
	}

	private void jLabel1KeyPressed(java.awt.event.KeyEvent evt) {
		dispose();
	}

	/**
	 * Pressing a key does nothing; the dialog closes only when the key is released.
	 */
	private void formKeyPressed(java.awt.event.KeyEvent evt) {
	}

	private void formKeyReleased(java.awt.event.KeyEvent evt) {
		dispose();
	}
	/**
	 * Runs the dialog on its own, and closing the window exits the JVM.
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				TelraviaSplash dialog = new TelraviaSplash(new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				// The thread starts before `setVisible`, so `run` first spins on `Thread.yield()`
				// until the dialog appears.
				new Thread(dialog).start();
				dialog.setVisible(true);
			}
		});
	}
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JScrollPane jScrollPane1;

	/**
	 * Holds the largest useful scroll offset, panel height minus viewport height, recomputed on
	 * every step by the animation thread.
	 */
	int max;

	public void run() {
		// Example: the first value, -1000, is applied and clamped to the top by the scrollbar's
		// range model. `y` then becomes -995, the `y <= 0` branch sets it to 0, and the animation
		// pauses three seconds at the top.
		int y = -1000, ydelt = 1;
		System.out.println("Wait...");
		while (!isVisible())
			Thread.yield();

		System.out.println("About Animation playing");
		while (isVisible()) {
			try {
				// A 125 ms step moving 5 pixels gives 40 pixels per second.
				Thread.sleep(125);
				final int scrollPos = y;
				// The scrollbar is changed on the event thread, and the wait keeps each step in
				// order with the next sleep.
				java.awt.EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						jScrollPane1.getVerticalScrollBar().setValue(scrollPos);
					}});
				y += 5 * ydelt;
				max = jPanel1.getHeight() - jScrollPane1.getHeight();
				// A negative `max` means the content fits in the viewport, so there is nothing to
				// scroll; the extra second slows this idle loop down.
				if (max < 0) Thread.sleep(1000);
				// At either end the direction flips and the animation pauses three seconds.
				if (y >= max) {
					ydelt = -1;
					y = max;
					Thread.sleep(3000);
				} else if (y <= 0) {
					ydelt = 1;
					y = 0;
					Thread.sleep(3000);
				}
			} catch (Exception ex) {
			}
		}
		System.out.println("Animation done");
	}

}
