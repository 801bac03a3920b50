package org.quadaren.telravia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/** Drives the Swing windows the way a user does: finds dialogs, fills them in, clicks buttons. */
final class Gui {
    static File home;

    /** A fresh user home for this JVM; call before anything loads TelraviaConfig. */
    static File home() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("telravia-home").toFile();
            System.setProperty("user.home", home.toString());
        }
        return home;
    }

    static File profiles() throws Exception {
        home();
        return TelraviaConfig.getConfigDir("profiles");
    }

    /** Starts the window as Main.main does and answers the welcome dialog with the profile. */
    static Main start(String profile, String button) throws Exception {
        home();
        // the windows of an earlier test go first
        edt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
        final Main[] main = new Main[1];
        final Exception[] failed = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                main[0] = new Main();
            } catch (Exception ex) {
                failed[0] = ex;
            }
        });
        t.start();
        until(() -> failed[0] != null || showing("Welcome / Select profile"));
        if (failed[0] != null) throw failed[0];
        Dialog welcome = dialog("Welcome / Select profile");
        select(welcome, profile);
        click(welcome, button);
        t.join(20000);
        if (failed[0] != null) throw failed[0];
        return main[0];
    }

    /** Types the profile name into a profile selector. */
    static void select(Dialog selector, String profile) throws Exception {
        edt(() -> find(selector, JTextField.class, f -> true).setText(profile));
    }

    static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    static boolean showing(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) return true;
        return false;
    }

    /** Waits for a visible window that passes the test. */
    static Window window(Predicate<Window> which) throws Exception {
        Window[] found = new Window[1];
        until(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && which.test(w)) {
                    found[0] = w;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** Waits for a visible dialog with this title. */
    static Dialog dialog(String title) throws Exception {
        return (Dialog) window(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()));
    }

    /** Waits for a visible frame with this title. */
    static java.awt.Frame frame(String title) throws Exception {
        return (java.awt.Frame) window(w -> w instanceof java.awt.Frame && title.equals(((java.awt.Frame) w).getTitle()));
    }

    /** Waits for a visible window of this class. */
    static <T extends Window> T window(Class<T> type) throws Exception {
        return type.cast(window(type::isInstance));
    }

    /** Waits for a component of this class in a visible dialog. */
    static <T> T inDialog(Class<T> type) throws Exception {
        return find((Container) window(w -> w instanceof Dialog && find((Container) w, type, c -> true) != null), type, c -> true);
    }

    /** Waits for a visible option pane (message, confirm or input dialog). */
    static JOptionPane option() throws Exception {
        return inDialog(JOptionPane.class);
    }

    /** Waits for an option pane and clicks one of its buttons; returns its message. */
    static String answer(String buttonText) throws Exception {
        JOptionPane pane = option();
        String message = String.valueOf(pane.getMessage());
        click(pane, buttonText);
        until(() -> !pane.isShowing());
        return message;
    }

    /** Waits for an input dialog, types the text and presses OK. */
    static void input(String text) throws Exception {
        JOptionPane pane = option();
        edt(() -> find(pane, JTextField.class, f -> true).setText(text));
        click(pane, "OK");
        until(() -> !pane.isShowing());
    }

    /** Waits for a file dialog and chooses the files in it. */
    static void choose(File... files) throws Exception {
        JFileChooser chooser = inDialog(JFileChooser.class);
        later(() -> {
            if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
            else chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
        });
    }

    /** Clicks the button with this text; later, so that a modal dialog it opens does not block. */
    static void click(Container c, String text) throws Exception {
        AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
        if (b == null) throw new AssertionError("no button " + text);
        later(b::doClick);
    }

    /** Chooses a menu item of the window, such as menu(main, "File", "Save"). */
    static void menu(javax.swing.JFrame window, String menu, String item) throws Exception {
        javax.swing.JMenuItem[] found = new javax.swing.JMenuItem[1];
        javax.swing.JMenuBar bar = window.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (menu.equals(bar.getMenu(i).getText()))
                for (Component c : bar.getMenu(i).getMenuComponents())
                    if (c instanceof javax.swing.JMenuItem && item.equals(((javax.swing.JMenuItem) c).getText())) found[0] = (javax.swing.JMenuItem) c;
        if (found[0] == null) throw new AssertionError("no menu item " + menu + " > " + item);
        later(found[0]::doClick);
    }

    /** Sends a mouse event to the middle of a matrix cell of the image and lets it be handled. */
    static void mouse(BlinkenImage img, int id, int x, int y, int button) throws Exception {
        mouseLater(img, id, x, y, button);
        settle();
    }

    /** Sends a mouse event to the middle of a matrix cell; returns before it is handled. */
    static void mouseLater(BlinkenImage img, int id, int x, int y, int button) throws Exception {
        int mods = button == 1 ? java.awt.event.InputEvent.BUTTON1_DOWN_MASK
                : button == 2 ? java.awt.event.InputEvent.BUTTON2_DOWN_MASK : java.awt.event.InputEvent.BUTTON3_DOWN_MASK;
        later(() -> img.dispatchEvent(new java.awt.event.MouseEvent(img, id, System.currentTimeMillis(),
                id == java.awt.event.MouseEvent.MOUSE_MOVED ? 0 : mods, img.matrixToScreenX(x), img.matrixToScreenY(y), 1, false,
                id == java.awt.event.MouseEvent.MOUSE_DRAGGED ? 0 : button)));
    }

    /** Drags with a mouse button from one cell of the drawing area to another. */
    static void drag(Main main, int button, int x1, int y1, int x2, int y2) throws Exception {
        mouse(main.currentimg, java.awt.event.MouseEvent.MOUSE_MOVED, x1, y1, button);
        mouse(main.currentimg, java.awt.event.MouseEvent.MOUSE_PRESSED, x1, y1, button);
        mouse(main.currentimg, java.awt.event.MouseEvent.MOUSE_DRAGGED, x2, y2, button);
        mouse(main.currentimg, java.awt.event.MouseEvent.MOUSE_RELEASED, x2, y2, button);
    }

    static <T> T find(Container c, Class<T> type, Predicate<T> which) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && which.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type, which);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Types into a text field of a window, named as in its generated form. */
    static void type(Object window, String textField, String text) throws Exception {
        javax.swing.text.JTextComponent c = field(window, textField);
        edt(() -> c.setText(text));
    }

    /** A private field of a window, such as a text field of a generated form. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    static void edt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    static void later(Runnable r) {
        EventQueue.invokeLater(r);
    }

    /** Lets the event queue run what was posted so far. */
    static void settle() throws Exception {
        edt(() -> {});
        Thread.sleep(100);
        edt(() -> {});
    }
}
