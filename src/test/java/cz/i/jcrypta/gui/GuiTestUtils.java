package cz.i.jcrypta.gui;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.gui.main.dir.DirEntry;
import cz.i.jcrypta.gui.profile.PasswordD;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

/**
 * Helpers for GUI tests through the real windows (plain Swing, no test library):
 * find components, click on the EDT, wait for windows and answer modal dialogs.
 */
public final class GuiTestUtils {

	/** Default wait for windows and conditions. */
	public static final long TIMEOUT_MS = 20000;

	private GuiTestUtils() {
	}

	public static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}

	public static String i18n(String key, Object... args) {
		return String.format(i18n(key), args);
	}

	/** Starts the GUI as the program does (GUI.init with the command line) and waits for the main window. */
	public static MainF startGui(String... args) {
		GUI.init(args);
		// Waits for the frame instead of assuming GUI.init has already shown it.
		return (MainF) waitForWindow("main window", w -> w instanceof MainF, TIMEOUT_MS);
	}

	/** Runs the call on the EDT and returns its result (rethrows its exception as RuntimeException). */
	public static <T> T onEdt(final Callable<T> c) {
		// invokeAndWait throws when called on the EDT itself, so the call runs directly there.
		if (EventQueue.isDispatchThread()) {
			try {
				return c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		final AtomicReference<T> res = new AtomicReference<T>();
		// Whatever the call throws, Errors such as AssertionError included, is caught on the EDT
		// and rethrown here, wrapped.
		final AtomicReference<Throwable> err = new AtomicReference<Throwable>();
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					try {
						res.set(c.call());
					} catch (Throwable t) {
						err.set(t);
					}
				}
			});
		} catch (Exception e) {
			// Failures of invokeAndWait itself, such as an interrupt while waiting.
			throw new RuntimeException(e);
		}
		if (err.get() != null) {
			throw new RuntimeException(err.get());
		}
		return res.get();
	}

	/** Runs the code on the EDT and waits for it. */
	public static void onEdt(final Runnable r) {
		onEdt(new Callable<Object>() {
			public Object call() {
				r.run();
				return null;
			}
		});
	}

	/** All components under root (menus included: a JMenu's items are walked too), root first. */
	public static List<Component> allComponents(final Component root) {
		// The Swing tree is walked on the EDT, since it is not meant to be read from other
		// threads.
		return onEdt(new Callable<List<Component>>() {
			public List<Component> call() {
				List<Component> out = new ArrayList<Component>();
				collect(root, out);
				return out;
			}
		});
	}

	private static void collect(Component c, List<Component> out) {
		out.add(c);
		// A JMenu's items sit in its popup, not in getComponents(), so they are walked separately.
		if (c instanceof JMenu) {
			for (Component x : ((JMenu) c).getMenuComponents()) {
				collect(x, out);
			}
		}
		if (c instanceof Container) {
			for (Component x : ((Container) c).getComponents()) {
				collect(x, out);
			}
		}
	}

	/** First component of the type under root that matches, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> p) {
		for (Component c : allComponents(root)) {
			// A null predicate accepts any component of the type.
			if (type.isInstance(c) && (p == null || p.test((T) c))) {
				return (T) c;
			}
		}
		return null;
	}

	/** First component of the type under root, or null. */
	public static <T extends Component> T find(Component root, Class<T> type) {
		return find(root, type, null);
	}

	/** Component by its name (Component.getName()), or null. */
	public static Component findByName(Component root, final String name) {
		// Components without a name never match, as name.equals(null) is false.
		return find(root, Component.class, c -> name.equals(c.getName()));
	}

	/** Button / menu item / check box with the text (trimmed), or null. */
	public static AbstractButton findButton(Component root, final String text) {
		return find(root, AbstractButton.class, b -> b.getText() != null && b.getText().trim().equals(text.trim()));
	}

	/** Like {@link #findButton} but fails when missing. */
	public static AbstractButton button(Component root, String text) {
		AbstractButton b = findButton(root, text);
		if (b == null) {
			throw new AssertionError("No button '" + text + "' in " + title(root));
		}
		return b;
	}

	/**
	 * Clicks the button later on the EDT and returns at once (the click may open a modal dialog,
	 * which the caller then answers from this thread).
	 */
	public static void click(final AbstractButton b) {
		// invokeLater, not invokeAndWait: a modal dialog opened by the click would keep the EDT
		// call from returning, and this thread could never answer it.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Clicks the button on the EDT and waits until the click has been handled. */
	public static void clickAndWait(final AbstractButton b) {
		// Use only for clicks that open no modal dialog, or this never returns.
		onEdt(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Title of a Frame/Dialog (else ""). */
	public static String title(Component w) {
		if (w instanceof Frame) {
			return ((Frame) w).getTitle();
		}
		if (w instanceof Dialog) {
			return ((Dialog) w).getTitle();
		}
		return "";
	}

	/** Waits until the condition holds (checked on the EDT); fails after the timeout. */
	public static void waitFor(String what, final Callable<Boolean> cond, long timeoutMs) {
		// The condition is tested every 100 ms and at least once, even with a zero timeout.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			if (Boolean.TRUE.equals(onEdt(cond))) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timeout waiting for: " + what);
			}
			sleep(100);
		}
	}

	/** Showing window that matches, or null. */
	public static Window findShowingWindow(final Predicate<Window> p) {
		return onEdt(new Callable<Window>() {
			public Window call() {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && p.test(w)) {
						return w;
					}
				}
				return null;
			}
		});
	}

	/** Waits for a showing window that matches. */
	public static Window waitForWindow(String what, final Predicate<Window> p, long timeoutMs) {
		final AtomicReference<Window> res = new AtomicReference<Window>();
		// The condition stores what it found, so the window seen in the last check is returned.
		waitFor(what, () -> {
			res.set(findShowingWindow(p));
			return res.get() != null;
		}, timeoutMs);
		return res.get();
	}

	/** Waits for a showing frame/dialog whose title (trimmed) equals the given one. */
	public static Window waitForWindow(final String title) {
		return waitForWindow("window '" + title + "'", w -> title.trim().equals(title(w).trim()), TIMEOUT_MS);
	}

	/** Waits for a showing dialog holding a JOptionPane. */
	public static Dialog waitForOptionPane() {
		return (Dialog) waitForWindow("option pane", w -> w instanceof Dialog && find(w, JOptionPane.class) != null,
				TIMEOUT_MS);
	}

	/** Text of the message of the option pane in the dialog. */
	public static String optionPaneMessage(Dialog d) {
		final JOptionPane op = find(d, JOptionPane.class);
		// String.valueOf turns a null message into "null" instead of throwing.
		return onEdt(() -> String.valueOf(op.getMessage()));
	}

	/**
	 * Waits for an option pane, clicks its button with the text and returns the pane's message.
	 */
	public static String answerOptionPane(String buttonText) {
		Dialog d = waitForOptionPane();
		String msg = optionPaneMessage(d);
		// The click is queued; waiting for the close keeps the next step from finding this same
		// pane.
		click(button(d, buttonText));
		waitFor("option pane closed", () -> !d.isShowing(), TIMEOUT_MS);
		return msg;
	}

	/** Waits for a showing file chooser dialog, sets the file and approves it. */
	public static void answerFileChooser(final File f) {
		Window w = waitForWindow("file chooser", x -> x instanceof Dialog && find(x, JFileChooser.class) != null,
				TIMEOUT_MS);
		final JFileChooser fc = find(w, JFileChooser.class);
		onEdt(new Runnable() {
			public void run() {
				fc.setSelectedFile(f);
				// approveSelection takes the file just set and closes the chooser.
				fc.approveSelection();
			}
		});
		waitFor("file chooser closed", () -> !w.isShowing(), TIMEOUT_MS);
	}

	/** Text component by its name; fails when missing. */
	public static JTextComponent field(Component root, String name) {
		Component c = findByName(root, name);
		if (c == null) {
			throw new AssertionError("No field " + name + " in " + title(root));
		}
		return (JTextComponent) c;
	}

	public static String text(final JTextComponent tc) {
		return onEdt(() -> tc.getText());
	}

	/** Text of the label or text component with the name. */
	public static String text(Component root, String name) {
		final Component c = findByName(root, name);
		// The name must denote a JLabel or a text component; any other type fails the cast.
		return onEdt(() -> c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText());
	}

	/** Names of the list's entries (a file entry by its file name). */
	public static List<String> listNames(final JList<?> l) {
		return onEdt(() -> {
			List<String> r = new ArrayList<String>();
			for (int i = 0; i < l.getModel().getSize(); i++) {
				Object o = l.getModel().getElementAt(i);
				r.add(o instanceof DirEntry ? ((DirEntry) o).getName() : o.toString());
			}
			return r;
		});
	}

	/** Selects the entry (profile name or file name) in the window's list whose model has the type. */
	public static void selectInList(Component w, final Class<?> modelType, final String name) {
		final JList<?> l = find(w, JList.class, x -> modelType.isInstance(x.getModel()));
		// Matched against the shown names, so a file entry is found by its file name.
		int i = listNames(l).indexOf(name);
		if (i == -1) {
			throw new AssertionError("Not in the list: " + name);
		}
		onEdt(() -> l.setSelectedIndex(i));
	}

	/** Answers the showing login dialog (PasswordD) with the password. */
	public static void answerPassword(String psw) {
		Window d = waitForWindow("password dialog", w -> w instanceof PasswordD, TIMEOUT_MS);
		setText(find(d, JPasswordField.class), psw);
		// The OK button is found by its bundle text, so it works in the GUI's locale.
		click(button(d, i18n("PasswordD.BT_ok")));
		waitFor("password dialog closed", () -> !d.isShowing(), TIMEOUT_MS);
	}

	public static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Sets the text of a text component on the EDT. */
	public static void setText(final JTextComponent tc, final String text) {
		onEdt(new Runnable() {
			public void run() {
				tc.setText(text);
			}
		});
	}

	/** Closes (hides and disposes) all showing windows, for test cleanup. */
	public static void disposeAll() {
		onEdt(new Runnable() {
			public void run() {
				// Every window the JVM knows of is disposed, hidden ones too.
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			}
		});
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
