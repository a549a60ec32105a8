package relay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Test helper: the relay as Wwks2Main.main starts it, from a settings file written for the test,
 * with a robot peer on TCP and two POS sockets on UDP, all on loopback and on free ports. The
 * settings file that was there is put back when the JVM ends.
 */
class Relais implements AutoCloseable {

	static final File SETTINGS = new File("/ipharma/winserver/WWKS2RELAY.ini");
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static byte[] saved;
	private static boolean backedUp;

	final ServerSocket robotServer;
	final int[] listen = new int[2];
	final DatagramSocket[] pos = new DatagramSocket[2];
	Socket robot;
	String helloToRobot;
	Wwks2Main main;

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
		if (actif) {
			robotServer.setSoTimeout(5000);
			robot = robotServer.accept();
			robot.setSoTimeout(5000);
			helloToRobot = robotRead();
		}
	}

	static synchronized void writeSettings(String settings) throws Exception {
		if (!backedUp) {
			backedUp = true;
			saved = SETTINGS.exists() ? Files.readAllBytes(SETTINGS.toPath()) : null;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					if (saved == null) {
						Files.deleteIfExists(SETTINGS.toPath());
					} else {
						Files.write(SETTINGS.toPath(), saved);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
		}
		SETTINGS.getParentFile().mkdirs();
		Files.write(SETTINGS.toPath(), settings.getBytes("ISO-8859-1"));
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

	@Override
	public void close() throws Exception {
		if (robot != null) {
			robot.close();
		}
		robotServer.close();
		pos[0].close();
		pos[1].close();
	}
}
