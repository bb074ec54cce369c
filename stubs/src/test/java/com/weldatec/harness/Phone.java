/*
 * Test harness: runs a MIDlet inside MicroEmulator 2.0.4 with no window, in the test's own JVM, and lets a
 * test work it as a user of the phone would.
 *
 * Usage:
 *   Phone phone = new Phone(tmp.newFolder())            // work folder: rms/ = record stores, fs/ = JSR-75 root
 *       .property("some.system.property", "x")           // what the MIDlet's System.getProperty returns
 *       .appProperty("MIDlet-Jar-Size", "1234")          // JAD attribute, what getAppProperty returns
 *       .start("com.weldatec.picomail.PicoMail");        // returns once the MIDlet shows its first screen
 *   new File(phone.fileRoot(), "c").mkdirs();            // file:///c/... is fileRoot()/c/...
 *   phone.waitFor("Inbox");                              // until the screen's text() holds "Inbox"
 *   phone.title(); phone.lines(); phone.text();          // what the current screen shows
 *   phone.select("Settings");                            // List element (IMPLICIT list: also fires its select command)
 *   phone.set("Name", "bob");                            // TextField/TextBox text, or ChoiceGroup element(s) ("a|b")
 *   phone.command("OK");                                 // fires the Command with that label, on the event thread
 *   phone.waitUntil(d -> d instanceof Alert, 5000);      // or any condition on the current Displayable
 *   phone.destroyed();                                   // true once the MIDlet called notifyDestroyed
 *   phone.close();                                       // destroyApp(true); call in @After
 * One phone at a time per JVM (MicroEmulator keeps its state in statics); each start() is a fresh emulator
 * with an empty record store folder unless the same work folder is reused (then its record stores persist).
 * Commands, selections and set() run on the emulator's event thread and wait until the listener returns
 * (an exception thrown by the MIDlet fails the test). Default timeout: 10 s (timeout(ms) changes it).
 */
package com.weldatec.harness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystemRegistryImpl;
import org.microemu.device.DeviceFactory;

import com.weldatec.stub.device.PhoneDevice;

public class Phone {

	private final File dir;
	private final Map<String, String> props = new LinkedHashMap<String, String>();
	/**
	 * Both maps keep insertion order, so the JAD lines are written in the order the test gave
	 * them.
	 */
	private final Map<String, String> appProps = new LinkedHashMap<String, String>();
	/**
	 * Default in milliseconds for start(), waitFor() and onEventThread().
	 */
	private long timeout = 10000;
	private MIDlet midlet;

	public Phone() throws IOException {
		this(Files.createTempDirectory("phone").toFile());
	}

	/**
	 * mkdirs() just returns false when a folder already exists, so a reused work folder keeps its
	 * record stores.
	 */
	public Phone(File dir) {
		this.dir = dir;
		fileRoot().mkdirs();
		new File(dir, "rms").mkdirs();
	}

	public Phone property(String key, String value) { props.put(key, value); return this; }

	public Phone appProperty(String key, String value) { appProps.put(key, value); return this; }

	public Phone timeout(long ms) { timeout = ms; return this; }

	/** JSR-75 file system root: each folder in it is a root ("c" is file:///c/). */
	public File fileRoot() { return new File(dir, "fs"); }

	public File recordStores() { return new File(dir, "rms"); }

	public MIDlet midlet() { return midlet; }

	public Phone start(String midletClass) throws Exception {
		Headless headless = new Headless();
		// Headless keeps its Common in a private field named "emulator", reached by reflection.
		// Renaming that field in the emulator breaks start().
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common common = (Common) f.get(headless);
		final File rms = recordStores();
		// Points record stores at this phone's rms folder.
		common.setRecordStoreManager(new FileRecordStoreManager() {
			protected File getSuiteFolder() { return rms; }
		});
		java.util.List<String> args = new ArrayList<String>();
		// A JAD is written only when app properties were given, as "Key: value" lines in UTF-8.
		if (!appProps.isEmpty()) {
			File jad = new File(dir, "app.jad");
			Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
			for (Map.Entry<String, String> e : appProps.entrySet()) {
				w.write(e.getKey() + ": " + e.getValue() + "\n");
			}
			w.close();
			args.add("--propertiesjad");
			args.add(jad.getAbsolutePath());
		}
		// The MIDlet class name goes after the options.
		args.add(midletClass);
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), PhoneDevice.class);
		Map<String, String> fs = new HashMap<String, String>();
		fs.put("fsRoot", fileRoot().getAbsolutePath());
		common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
		// FileSystemRegistry takes its roots once per JVM (static, set when the class loads): point them at this phone's
		field(FileSystemRegistry.class, "impl").set(null, new FileSystemRegistryImpl(fileRoot().getAbsolutePath(), null));
		// Set before initMIDlet, so the MIDlet already sees them when it starts.
		for (Map.Entry<String, String> e : props.entrySet()) {
			MIDletSystemProperties.setProperty(e.getKey(), e.getValue());
		}
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Guards against a start that failed, or that left some other MIDlet current.
		if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
			throw new AssertionError("MIDlet did not start: " + midletClass);
		}
		// Any condition that is always true returns as soon as a screen is current. No screen
		// within the timeout fails the test.
		waitUntil(d -> true, timeout);
		return this;
	}

	public void close() {
		// Skipped when notifyDestroyed already ran or close() already ran.
		if (!destroyed()) {
			final MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
			try {
				onEventThread(() -> access.destroyApp(true));
			} catch (Throwable t) {
				// the MIDlet refused or failed to stop: the emulator goes down anyway
			}
			if (access.getDisplayAccess() != null) {
				access.getDisplayAccess().clean();
			}
			MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
		}
		// A null midlet means start() never got this far, or close() already ran.
		if (midlet != null) {
			DeviceFactory.getDevice().getInputMethod().dispose();
		}
		// Cleared so a later phone in the same JVM does not inherit these properties.
		for (String key : props.keySet()) {
			MIDletSystemProperties.clearProperty(key);
		}
		// Makes destroyed() true, so a second close() only clears the properties again.
		midlet = null;
	}

	// ---- reading the screen ----

	public Displayable current() {
		DisplayAccess da = display();
		return da == null ? null : da.getCurrent();
	}

	/** True once the MIDlet has called notifyDestroyed (or close() ran). */
	public boolean destroyed() {
		return midlet == null || MIDletBridge.getMIDletContext(midlet) == null;
	}

	private DisplayAccess display() {
		// Null once destroyed, so current() gives null instead of failing.
		return destroyed() ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public String title() {
		Displayable d = current();
		return d == null ? null : d.getTitle();
	}

	/** The current screen as lines: List elements ("> " when selected), Form items ("label: value"), Alert/TextBox text. */
	public java.util.List<String> lines() {
		java.util.List<String> out = new ArrayList<String>();
		Displayable d = current();
		// Screens of other types (a Canvas, for example) give no lines.
		if (d instanceof List) {
			List l = (List) d;
			for (int i = 0; i < l.size(); i++) {
				out.add((l.isSelected(i) ? "> " : "") + l.getString(i));
			}
		} else if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				String label = item.getLabel();
				// An item without a label shows only its value.
				out.add((label == null ? "" : label + ": ") + value(item));
			}
		} else if (d instanceof Alert) {
			out.add(((Alert) d).getString());
		} else if (d instanceof TextBox) {
			out.add(((TextBox) d).getString());
		}
		return out;
	}

	/** Title, lines and command labels of the current screen, one per line. */
	public String text() {
		StringBuilder sb = new StringBuilder();
		Displayable d = current();
		// First line, for example "List Inbox". A screen without a title reads "List null".
		sb.append(d == null ? "(no screen)" : d.getClass().getSimpleName() + " " + d.getTitle()).append('\n');
		for (String line : lines()) {
			sb.append(line).append('\n');
		}
		if (d != null) {
			sb.append("[");
			// Commands end in ';', for example "[OK;Back;]". So waitFor() also matches command
			// labels.
			for (Command c : commands(d)) {
				sb.append(c.getLabel()).append(';');
			}
			sb.append("]\n");
		}
		return sb.toString();
	}

	/** The first Form item with this label (or TextBox/List itself when the label is its title). */
	public Item item(String label) {
		Displayable d = current();
		// Only Form screens are searched. Any other screen fails. A null label throws
		// NullPointerException.
		if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				if (label.equals(form.get(i).getLabel())) {
					return form.get(i);
				}
			}
		}
		throw new AssertionError("no item '" + label + "' on\n" + text());
	}

	private static String value(Item item) {
		if (item instanceof TextField) return ((TextField) item).getString();
		if (item instanceof StringItem) return ((StringItem) item).getText();
		if (item instanceof ImageItem) return ((ImageItem) item).getAltText();
		if (item instanceof Gauge) return String.valueOf(((Gauge) item).getValue());
		if (item instanceof ChoiceGroup) {
			ChoiceGroup cg = (ChoiceGroup) item;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < cg.size(); i++) {
				// For example "> a | b" when only "a" is selected.
				sb.append(i == 0 ? "" : " | ").append(cg.isSelected(i) ? "> " : "").append(cg.getString(i));
			}
			return sb.toString();
		}
		// Other item types show as "".
		return "";
	}

	// ---- waiting ----

	public Displayable waitFor(String fragment) {
		// Matches the whole text(): title, lines and command labels.
		return waitUntil(d -> text().contains(fragment), timeout);
	}

	public Displayable waitUntil(Predicate<Displayable> condition, long ms) {
		// The deadline is checked only after a test, so a timeout of 0 still tests once.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			Displayable d = current();
			try {
				// The condition is never called while no screen is current.
				if (d != null && condition.test(d)) {
					return d;
				}
			} catch (IndexOutOfBoundsException e) {
				// the event thread changed the screen while it was read: read it again
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + ms + " ms; screen is\n" + text());
			}
			try {
				// Polls every 50 ms.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// ---- acting ----

	/** Selects the first List element equal to (else containing) the text; an IMPLICIT List also fires its select command. */
	public void select(String element) {
		Displayable d = current();
		if (!(d instanceof List)) {
			throw new AssertionError("not a List:\n" + text());
		}
		final List list = (List) d;
		// The index is looked up on the test thread, before the hop to the event thread.
		final int index = indexOf(list, element);
		onEventThread(() -> {
			list.setSelectedIndex(index, true);
			// List keeps its select command in a private field named "selCommand".
			Command select = (Command) field(List.class, "selCommand").get(list);
			// A non-IMPLICIT List only changes its selection, and no listener is told.
			if (type(list) == Choice.IMPLICIT && select != null) {
				display().commandAction(select, list);
			}
		});
	}

	/** Sets a TextField (by label) or TextBox (any label) text, or selects ChoiceGroup elements ("a" or "a|b"), and tells the Form's ItemStateListener. */
	public void set(String label, final String value) {
		final Displayable d = current();
		// A TextBox ignores the label.
		if (d instanceof TextBox) {
			onEventThread(() -> ((TextBox) d).setString(value));
			return;
		}
		final Item item = item(label);
		onEventThread(() -> {
			if (item instanceof TextField) {
				((TextField) item).setString(value);
			} else if (item instanceof ChoiceGroup) {
				ChoiceGroup cg = (ChoiceGroup) item;
				// '|' is escaped because split() takes a regex: "a|b" gives {"a", "b"}.
				String[] wanted = value.split("\\|");
				// A MULTIPLE group is cleared first, so only the named elements end up selected.
				// In an EXCLUSIVE group each selection replaces the last, so the last name wins.
				if (type(cg) == Choice.MULTIPLE) {
					for (int i = 0; i < cg.size(); i++) {
						cg.setSelectedIndex(i, false);
					}
				}
				for (String w : wanted) {
					cg.setSelectedIndex(indexOf(cg, w), true);
				}
			} else if (item instanceof Gauge) {
				((Gauge) item).setValue(Integer.parseInt(value));
			} else {
				throw new AssertionError("cannot set " + item.getClass().getSimpleName() + " '" + item.getLabel() + "'");
			}
			// Needed because lcdui does not call the ItemStateListener when the application itself
			// changes an item. The cast to Form holds, since item() only returns Form items.
			Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
			fire.setAccessible(true);
			fire.invoke(d, item);
		});
	}

	/** Fires the command with this label: one of the screen's, else one of its Form items' (to the ItemCommandListener). */
	public void command(String label) {
		final Displayable d = current();
		// Screen commands are searched first, so one hides an item command with the same label.
		for (final Command c : commands(d)) {
			if (label.equals(c.getLabel())) {
				onEventThread(() -> display().commandAction(c, d));
				return;
			}
		}
		if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				final Item item = form.get(i);
				// Item keeps its listener and commands in private fields, reached by reflection.
				final ItemCommandListener listener = (ItemCommandListener) get(Item.class, "commandListener", item);
				for (Object o : (Vector<?>) get(Item.class, "commands", item)) {
					final Command c = (Command) o;
					// An item command without a listener is passed over, and the search goes on.
					if (label.equals(c.getLabel()) && listener != null) {
						onEventThread(() -> listener.commandAction(c, item));
						return;
					}
				}
			}
		}
		throw new AssertionError("no command '" + label + "' on\n" + text());
	}

	/** Runs the action on the emulator's event thread (as the emulator runs listeners) and waits for it. */
	public void onEventThread(final Action action) {
		// One-element array so the lambda can hand the failure back to the test thread.
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Display display = Display.getDisplay(midlet);
		// callSerially runs the action on the event thread, after the events already queued.
		display.callSerially(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				done.countDown();
			}
		});
		try {
			// On timeout the action may still run later. The test just stops waiting for it.
			if (!done.await(timeout, TimeUnit.MILLISECONDS)) {
				throw new AssertionError("event thread busy for " + timeout + " ms; screen is\n" + text());
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw new AssertionError("MIDlet failed: " + failure[0], failure[0]);
		}
	}

	/**
	 * Unlike Runnable, run() may throw checked exceptions, which the reflective calls in set()
	 * need.
	 */
	public interface Action {
		void run() throws Exception;
	}

	// ---- emulator internals ----

	@SuppressWarnings("unchecked")
	private static java.util.List<Command> commands(Displayable d) {
		while (true) {
			try {
				Method m = Displayable.class.getDeclaredMethod("getCommands");
				m.setAccessible(true);
				// The copy lets callers iterate without being affected by later changes on the
				// event thread.
				return new ArrayList<Command>((Vector<Command>) m.invoke(d));
			} catch (InvocationTargetException e) {
				// the event thread changed the commands while they were read (an index past the end): read again
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	private static int type(Object choice) throws Exception {
		// A List holds its choices in an inner ChoiceGroup, in the private field "choiceGroup".
		// The type is read from that group's "choiceType".
		Object cg = choice instanceof List ? field(List.class, "choiceGroup").get(choice) : choice;
		return field(ChoiceGroup.class, "choiceType").getInt(cg);
	}

	private static int indexOf(Choice choice, String text) {
		// An exact match wins over an earlier partial one. With elements "Inbox (3)" and "Inbox",
		// the text "Inbox" gives 1.
		for (int i = 0; i < choice.size(); i++) {
			if (text.equals(choice.getString(i))) return i;
		}
		for (int i = 0; i < choice.size(); i++) {
			// Null element strings are skipped in the partial pass.
			if (choice.getString(i) != null && choice.getString(i).contains(text)) return i;
		}
		throw new AssertionError("no element '" + text + "'");
	}

	/**
	 * Throws NoSuchFieldException when the emulator has no field of that name.
	 */
	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Wraps the checked reflection exceptions in AssertionError, for use in callers that cannot
	 * throw them.
	 */
	private static Object get(Class<?> type, String name, Object target) {
		try {
			return field(type, name).get(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
