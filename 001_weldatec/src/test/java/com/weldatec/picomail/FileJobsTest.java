/*
 * Covers the app's file and media features: attaching a phone file, saving an attachment into the
 * phone's files, denied file system access, the image viewer and the media player. The phone's
 * file system is the folder returned by fileRoot() on the started Phone. Tests write files there
 * before use and read results back from it. Pictures and sounds are generated in memory and served
 * over HTTP. The key and topLeftPixel helpers reach the Canvas by reflection and run on the
 * emulator's event thread. This lets panning be checked by painting the screen into an off-screen
 * image.
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.microemu.cldc.file.FileSystemRegistryImpl;

/** Build 1.9's file and media jobs (issue 9): the phone's files are the harness's file root. */
public class FileJobsTest extends PhoneTest {

	@Test
	public void phoneFileIsAttachedAndSent() throws Exception {
		// mainMenu() must come first, because the Phone, and with it fileRoot(), exists only once
		// the app has been started.
		File c = new File(mainMenu().fileRoot(), "c");
		c.mkdirs();
		Files.write(new File(c, "notes.txt").toPath(), "hello file".getBytes(StandardCharsets.US_ASCII));
		account();
		select("Send", "Subject");
		phone.set("Subject", "With file");
		command("Attachments", "Attach file");
		// The file browser's first screen lists the roots with a trailing slash; c/ appears
		// because of the folder made above.
		command("Attach file", "\nc/\n");
		select("c/", "notes.txt");
		highlight("notes.txt");
		command("Attach", "Attachments");
		assertEquals(Arrays.asList("c/notes.txt"), phone.lines());
		command("Done", "With file");
		addRecipient("bob@example.com");
		command("Ok", "With file");
		command("Text", "TextBox Text");
		phone.set("Text", "See the file.");
		command("Preview", "c/notes.txt");
		command("Send", "Message sent successfully");
		String got = read(new File(store, "bob@example.com/INBOX/1.eml"));
		// The sent mail must carry the file under its own name with a base64 body, the same
		// encoded string that writeMessageWithFile stores.
		assertTrue(got, got.contains("filename=\"notes.txt\"") && got.contains("aGVsbG8gZmlsZQ=="));
	}

	@Test
	public void deniedFileAccessIsExplained() throws Exception {
		mainMenu();
		// Replaces FileSystemRegistry's static impl, after the app has started, with one whose
		// listRoots throws SecurityException.
		Field registry = FileSystemRegistry.class.getDeclaredField("impl");
		registry.setAccessible(true);
		registry.set(null, new FileSystemRegistryImpl() {
			public Enumeration listRoots() {
				throw new SecurityException();
			}
		});
		select("My Files", "PicoMail cannot access the filesystem");
		// Checking again after a second makes an alert that closed by itself fail the test.
		Thread.sleep(1000);	// the explanation stays until it is dismissed
		assertTrue(phone.text(), phone.text().contains("PicoMail cannot access the filesystem"));
	}

	@Test
	public void attachmentIsSavedIntoThePhonesFiles() throws Exception {
		writeMessageWithFile();
		File c = new File(mainMenu().fileRoot(), "c");
		c.mkdirs();
		// c already holds a notes.txt with other content, so the test saves the attachment under a
		// new name with Save As and reads that file back.
		Files.write(new File(c, "notes.txt").toPath(), "old".getBytes(StandardCharsets.US_ASCII));
		account();
		select("Receive", USER);
		command("Next", "With file");
		select("With file", "notes.txt");
		command("Save", "\nc/\n");
		select("c/", "List c/");
		command("Save As", "Filename");
		phone.set("Filename:", "saved.txt");
		command("Ok", "successfully written");
		assertEquals("hello file", read(new File(c, "saved.txt")));
	}

	@Test
	public void pictureIsOpenedInTheImageViewerAndPanned() throws Exception {
		// A 400x300 picture that is red in its first three columns and blue elsewhere; its
		// top-left pixel on screen tells which column sits at the left edge.
		BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 400; x++) {
				picture.setRGB(x, y, x < 3 ? 0xff0000 : 0x0000ff);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		serve("/pic.png", "image/png", png.toByteArray());
		String page = serve("/", "<html><head><title>Pics</title></head><body>A picture<img src=\"/pic.png\"></body></html>");
		mainMenu();
		goTo(page, "A picture");
		phone.command("Fullsize");
		// Fullsize opens the viewer as a Canvas, so this waits for up to 10 s for the current
		// Displayable to become one.
		phone.waitUntil(d -> d instanceof Canvas, 10000);
		// Before panning, the left edge is red. One press of 6 moves the view right past the three
		// red columns, so the corner turns blue, and 4 brings the red back.
		assertEquals(0xff0000, topLeftPixel());
		key(Canvas.KEY_NUM6);
		assertEquals(0x0000ff, topLeftPixel());
		key(Canvas.KEY_NUM4);
		assertEquals(0xff0000, topLeftPixel());
		command("Back", "A picture");
	}

	@Test
	public void mediaLinkPlaysInTheMediaPlayer() throws Exception {
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		// Builds one second of silence as WAV: 16000 zero bytes at 16-bit mono are 8000 frames of
		// 2 bytes each, played at 8000 Hz.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000),
				AudioFileFormat.Type.WAVE, wav);
		serve("/tone.wav", "audio/x-wav", wav.toByteArray());
		// 2048 zero bytes served as video/mpeg; only the player's screens and commands are
		// checked.
		serve("/clip.mpg", "video/mpeg", new byte[2048]);
		String page = serve("/", "<html><head><title>Media</title></head><body>Listen<audio src=\"/tone.wav\"></audio>"
				+ "<video src=\"/clip.mpg\"></video></body></html>");
		mainMenu();
		goTo(page, "Listen");
		click("audio: ");
		phone.waitFor("Volume;");
		assertEquals("Acme Media player", phone.title());
		command("Volume", "Form Volume");
		// Setting a Gauge from code does not notify the form's ItemStateListener, so
		// fireItemStateListener is called by reflection, as it would be for a user's change.
		final Form volume = (Form) phone.current();
		phone.onEventThread(() -> {
			((Gauge) volume.get(0)).setValue(3);
			Method changed = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
			changed.setAccessible(true);
			changed.invoke(volume, volume.get(0));
		});
		command("Back", "Stop;");
		command("Volume", "Form Volume");
		// Reopening the form shows 3, so the value outlived the form it was set on.
		assertEquals(Arrays.asList("3"), phone.lines());
		command("Back", "Stop;");
		// Back shuts the player down, and a further Back returns to the page.
		command("Back", "Media player shutdown");
		phone.command("Back");
		shows("Listen");
		click("video: ");
		phone.waitFor("Full Screen;");
		phone.command("Full Screen");
		phone.waitFor("Normal Screen;");
		phone.command("Normal Screen");
		phone.waitFor("Full Screen;");
	}

	/**
	 * Calls the protected keyPressed of the current Canvas on the event thread, the way a real key
	 * press reaches it.
	 */
	private void key(final int code) throws Exception {
		final Canvas canvas = (Canvas) phone.current();
		final Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		pressed.setAccessible(true);
		phone.onEventThread(() -> pressed.invoke(canvas, code));
	}

	/** Paints the current Canvas as the screen would and reads its top-left pixel (RGB). */
	private int topLeftPixel() throws Exception {
		final Canvas canvas = (Canvas) phone.current();
		final Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		// A one-element array carries the pixel out of the lambda, which can only capture
		// effectively final locals.
		final int[] rgb = new int[1];
		phone.onEventThread(() -> {
			// Paints into a mutable image of the canvas's size, then reads the single pixel at (0,
			// 0).
			Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
			paint.invoke(canvas, screen.getGraphics());
			screen.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		});
		// Masks off the alpha byte so that the result compares with plain RGB values such as
		// 0xff0000.
		return rgb[0] & 0xffffff;
	}
}
