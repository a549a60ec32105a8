package relay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Test helper: the relay as Wwks2Main.main starts it, from a settings file written for the test,
 * with a robot peer on TCP and two POS sockets on UDP, all on loopback and on free ports. What the
 * tests write at fixed paths, the settings file first, is put back when the JVM ends.
 */
class Relais implements AutoCloseable {

	static final File SETTINGS = new File("/ipharma/winserver/WWKS2RELAY.ini");
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final List<File> kept = new ArrayList<File>();
	private static final List<Runnable> restores = new ArrayList<Runnable>();

	final ServerSocket robotServer;
	final int[] listen = new int[2];
	final DatagramSocket[] pos = new DatagramSocket[2];
	Socket robot;
	String helloToRobot;
	Wwks2Main main;
	Frame frame;

	/**
	 * With ACTIF=true the robot's connection is accepted and its HelloRequest read. Extra lines
	 * are added to the settings file, after the ones written here.
	 */
	Relais(boolean actif, String... extra) throws Exception {
		robotServer = new ServerSocket(0, 5, LOOPBACK);
		for (int i = 0; i < 2; i++) {
			listen[i] = freeUdpPort();
			pos[i] = new DatagramSocket(0, LOOPBACK);
			pos[i].setSoTimeout(5000);
		}
		String settings = "ACTIF=" + actif + "\nADDRESS=127.0.0.1\nPORT=" + robotServer.getLocalPort()
				+ "\nLISTEN=" + listen[0] + "," + listen[1]
				+ "\nWRITE=" + listen[0] + "-" + pos[0].getLocalPort() + "," + listen[1] + "-" + pos[1].getLocalPort()
				+ "\nTERMINAL=1000\nKeepAlive=true\nInput=true\nStockInfo=true\nOutput=true\nStatus=false\n" + String.join("\n", extra);
		writeSettings(settings);
		Wwks2Main.Instance = null;
		Wwks2Main.main(new String[0]);
		EventQueue.invokeAndWait(() -> {});
		main = (Wwks2Main) Wwks2Main.Instance;
		for (Frame shown : Frame.getFrames()) {
			if (shown.isDisplayable() && shown.getTitle().startsWith("Application de Relais")) {
				frame = shown;
			}
		}
		robotServer.setSoTimeout(5000);
		if (actif) {
			helloToRobot = acceptRobot();
		}
	}

	/**
	 * Takes the relay's next connection to the robot and returns the HelloRequest it sends.
	 */
	String acceptRobot() throws Exception {
		robot = robotServer.accept();
		robot.setSoTimeout(5000);
		return robotRead();
	}

	static void writeSettings(String settings) throws Exception {
		write(SETTINGS, settings);
	}

	/**
	 * What is at a fixed path, or its absence with the folders that are missing, is put back when
	 * the JVM ends.
	 */
	static synchronized void keep(File file) throws Exception {
		if (kept.contains(file)) {
			return;
		}
		if (kept.isEmpty()) {
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				for (int i = restores.size() - 1; i >= 0; i--) {
					restores.get(i).run();
				}
			}));
		}
		kept.add(file);
		byte[] before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
		List<File> created = new ArrayList<File>();
		for (File folder = file.getParentFile(); !folder.exists(); folder = folder.getParentFile()) {
			created.add(folder);
		}
		restores.add(() -> {
			try {
				if (before == null) {
					Files.deleteIfExists(file.toPath());
				} else {
					Files.write(file.toPath(), before);
				}
				for (File folder : created) {
					folder.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	static void write(File file, String text) throws Exception {
		keep(file);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
	}

	static int freeUdpPort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
			return socket.getLocalPort();
		}
	}

	static String wwks(String message) {
		return "<WWKS Version=\"2.0\" TimeStamp=\"2026-12-17T10:00:00Z\">" + message + "</WWKS>";
	}

	static String hello(String element, int id, int subscriber, String type, String... capabilities) {
		String xml = "<" + element + " Id=\"" + id + "\"><Subscriber Id=\"" + subscriber + "\" Type=\"" + type
				+ "\" Manufacturer=\"M\" ProductInfo=\"P\" VersionInfo=\"1.0\">";
		for (String capability : capabilities) {
			xml += "<Capability Name=\"" + capability + "\"/>";
		}
		return wwks(xml + "</Subscriber></" + element + ">");
	}

	void posSend(int i, String xml) throws Exception {
		byte[] bytes = xml.getBytes("UTF-8");
		pos[i].send(new DatagramPacket(bytes, bytes.length, LOOPBACK, listen[i]));
	}

	/**
	 * Gathers datagrams until a whole WWKS message is in.
	 */
	String posReceive(int i) throws Exception {
		String text = "";
		while (!text.contains("</WWKS>")) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			pos[i].receive(packet);
			text += new String(packet.getData(), 0, packet.getLength(), "UTF-8");
		}
		return text;
	}

	/**
	 * A POS says hello and takes its answer.
	 */
	String posHello(int i, int subscriber, String... capabilities) throws Exception {
		posSend(i, hello("HelloRequest", 1, subscriber, "IMS", capabilities));
		return posReceive(i);
	}

	void robotSend(String xml) throws Exception {
		OutputStream out = robot.getOutputStream();
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	String robotRead() throws Exception {
		InputStream in = robot.getInputStream();
		StringBuilder text = new StringBuilder();
		while (text.indexOf("</WWKS>") == -1) {
			int b = in.read();
			assertTrue(b != -1, "the relay closed the robot connection");
			text.append((char) b);
		}
		return text.toString();
	}

	/**
	 * The robot answers the relay's HelloRequest as robot 999, then sends a KeepAliveRequest:
	 * the relay's answer to it shows that the HelloResponse before it has been handled.
	 */
	String robotHello() throws Exception {
		robotSend(hello("HelloResponse", 1, 999, "RSC", "KeepAlive", "Output") + wwks("<KeepAliveRequest Id=\"3\" Source=\"999\" Destination=\"1000\"/>"));
		return robotRead();
	}

	/**
	 * The widgets of the window of a type, in the order they were added; a label, when given,
	 * picks the buttons and boxes of that text.
	 */
	<T extends Component> List<T> all(Class<T> type, String label) {
		List<T> found = new ArrayList<T>();
		collect(frame, type, label, found);
		return found;
	}

	private static <T extends Component> void collect(Container container, Class<T> type, String label, List<T> found) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (label == null || label.equals(((AbstractButton) component).getText()))) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				collect((Container) component, type, label, found);
			}
		}
	}

	<T extends Component> T find(Class<T> type, String label) {
		List<T> found = all(type, label);
		assertTrue(found.size() == 1, type.getSimpleName() + " " + label + ": " + found.size());
		return found.get(0);
	}

	/**
	 * The plain text fields: robot address, local port, distant port.
	 */
	JTextField field(int index) {
		List<JTextField> fields = all(JTextField.class, null);
		fields.removeAll(all(JPasswordField.class, null));
		return fields.get(index);
	}

	/**
	 * Types the administrator code, or any other, into its field.
	 */
	void code(String code) throws Exception {
		JPasswordField field = find(JPasswordField.class, null);
		EventQueue.invokeAndWait(() -> {
			field.setText(code);
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_E, 'e'));
		});
	}

	void type(JTextField field, String text) throws Exception {
		EventQueue.invokeAndWait(() -> field.setText(text));
	}

	/**
	 * Clicks on the event thread and waits until the click is handled or a dialog is up.
	 */
	void click(AbstractButton button) throws Exception {
		EventQueue.invokeLater(button::doClick);
		EventQueue.invokeAndWait(() -> {});
	}

	void click(String label) throws Exception {
		click(find(AbstractButton.class, label));
	}

	/**
	 * The message of the dialog that is up, which is then closed; null when none is up.
	 */
	String dialog() throws Exception {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
				EventQueue.invokeAndWait(window::dispose);
				EventQueue.invokeAndWait(() -> {});
				EventQueue.invokeAndWait(() -> {});
				return pane.getMessage().toString();
			}
		}
		return null;
	}

	String setting(String key) throws Exception {
		java.util.Properties properties = new java.util.Properties();
		try (InputStream in = Files.newInputStream(SETTINGS.toPath())) {
			properties.load(in);
		}
		return properties.getProperty(key);
	}

	/**
	 * Whether a listener holds a UDP port: then it cannot be bound on loopback.
	 */
	static boolean held(int port) {
		try (DatagramSocket socket = new DatagramSocket(port, LOOPBACK)) {
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Whether a port is let go within a second: a closed socket lets it go once its reading thread
	 * has left.
	 */
	static boolean released(int port) throws Exception {
		for (int i = 0; i < 50 && held(port); i++) {
			Thread.sleep(20);
		}
		return !held(port);
	}

	@Override
	public void close() throws Exception {
		if (robot != null) {
			robot.close();
		}
		robotServer.close();
		pos[0].close();
		pos[1].close();
		if (frame != null) {
			EventQueue.invokeAndWait(frame::dispose);
		}
	}
}
