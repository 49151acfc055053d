/*
 * Tests for messagerb behind its registration check. Each test hosts the applet as a browser
 * would: a Host gives the parameters and a code base in a temporary folder, the applet sits in a
 * Frame at a set size, and init runs on a daemon thread. No test passes the check, so every init
 * stops in showError; the tests wait for its status and then read what loadSettings computed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class messagerbTest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The test's own applet host: parameters from a table, the temporary folder as code and
	 * document base, and the last status the applet showed.
	 */
	class Host implements AppletStub, AppletContext {
		Hashtable params = new Hashtable();
		String status = "";

		public String getParameter(String name) { return (String) params.get(name); }
		public URL getCodeBase() {
			try { return folder.getRoot().toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); }
		}
		public URL getDocumentBase() { return getCodeBase(); }
		public AppletContext getAppletContext() { return this; }
		public boolean isActive() { return true; }
		public void appletResize(int width, int height) { }

		public synchronized void showStatus(String status) {
			this.status = status;
			notifyAll();
		}
		/** Waits up to 10 s for the applet to show the given status. */
		synchronized boolean waitForStatus(String wanted) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (!wanted.equals(status) && System.currentTimeMillis() < end)
				wait(100);
			return wanted.equals(status);
		}
		public void showDocument(URL url) { }
		public void showDocument(URL url, String target) { }
		public AudioClip getAudioClip(URL url) { return null; }
		public Image getImage(URL url) { return null; }
		public Applet getApplet(String name) { return null; }
		public Enumeration getApplets() { return null; }
		public void setStream(String key, InputStream stream) { }
		public InputStream getStream(String key) { return null; }
		public Iterator getStreamKeys() { return null; }
	}

	/**
	 * Puts a messagerb in a 300x100 Frame, runs its init on a daemon thread and checks that init
	 * shows the wanted status and does not return.
	 */
	private messagerb startApplet(Host host, String wanted) throws Exception {
		final messagerb applet = new messagerb();
		applet.setStub(host);
		Frame frame = new Frame("messagerb");
		frame.setLayout(null);
		applet.setBounds(0, 0, 300, 100);
		frame.add(applet);
		frame.setSize(300, 100);
		frame.setVisible(true);
		Thread t = new Thread(new Runnable() { public void run() { applet.init(); } });
		t.setDaemon(true);
		t.start();
		boolean seen = host.waitForStatus(wanted);
		assertTrue("status \"" + wanted + "\", got \"" + host.status + "\"", seen);
		Thread.sleep(300);
		assertTrue("init returned", t.isAlive());
		return applet;
	}

	/**
	 * Enciphers text for loadVacFile with the key 0x21: each character becomes the byte that
	 * decipher turns into it from the same generator state, through the applet's public calls.
	 */
	private void writeVacFile(String name, String text) throws Exception {
		messagerb cipher = new messagerb();
		cipher.initCipher(0x21);
		int seed = 0x21; //loadVacFile resets the generator to the key after the shuffle
		byte[] data = new byte[text.length()];
		for (int n = 0; n < text.length(); n++) {
			for (int b = 0; b < 256; b++) {
				cipher.setSeed(seed);
				if (cipher.decipher(String.valueOf((char) b)).charAt(0) == text.charAt(n)) {
					data[n] = (byte) b;
					break;
				}
			}
			cipher.setSeed(seed);
			seed = cipher.nextRand(); //decipher takes one value per character
		}
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name));
		out.write(data);
		out.close();
	}

	@Test
	public void testRegistrationCheck() throws Exception {
		startApplet(new Host(), "ERROR! The demicron parameter must be specified!");
		Host host = new Host();
		host.params.put("demicron", "unregistered");
		startApplet(host, "ERROR! The demicron parameter is incorrect!");
	}

	@Test
	public void testSettingsFromVacFile() throws Exception {
		writeVacFile("test.vac", "item0=First\r\nurl0=http://localhost/a\r\nforeground=FF8000\n\n"
				+ "item1=a=b\nno equals sign\nfont=Dialog\n");
		Host host = new Host();
		host.params.put("vacfile", "test.vac");
		host.params.put("font", "Serif");
		messagerb applet = startApplet(host, "ERROR! The demicron parameter must be specified!");
		assertEquals("First", applet.getSetting("item0"));
		assertEquals("http://localhost/a", applet.getSetting("url0"));
		assertEquals("a=b", applet.getSetting("item1"));
		assertEquals("Serif", applet.getSetting("font")); //the parameter wins over the file
		assertNull(applet.getSetting("no equals sign"));
		assertEquals(0xFF8000, applet.getIntParameter("foreground", 16));
		assertEquals(0, applet.getIntParameter("maxfontsize", 10));
	}

	@Test
	public void testVacFileErrors() throws Exception {
		Host host = new Host();
		host.params.put("vacfile", "missing.vac");
		startApplet(host, "ERROR! VAC file not found in server!");
		writeVacFile("empty.vac", "no key here\nnor here\n");
		host = new Host();
		host.params.put("vacfile", "empty.vac");
		startApplet(host, "ERROR! VAC contains no parameters. May be corrupted.");
	}
}
