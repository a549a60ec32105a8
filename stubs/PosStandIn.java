/*
 * Stand-in for a POS terminal, not a POS program: run java stubs/PosStandIn.java <relay port> <reply port>.
 * Each line typed on its standard input goes as one datagram to the relay's UDP port on this machine;
 * each datagram that comes in on the reply port (the distant port of the relay's WRITE pair) is printed.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PosStandIn {

	public static void main(String[] args) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int relayPort = Integer.parseInt(args[0]);
		DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[1]), loopback);
		Thread printer = new Thread(() -> {
			byte[] buffer = new byte[65536];
			while (true) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					System.out.println("<< " + new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		});
		printer.setDaemon(true);
		printer.start();
		System.out.println("POS stand-in: sending to 127.0.0.1:" + relayPort + ", listening on 127.0.0.1:" + args[1]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.trim().isEmpty()) {
				byte[] bytes = line.getBytes("UTF-8");
				socket.send(new DatagramPacket(bytes, bytes.length, loopback, relayPort));
			}
		}
		// lets the answers to the last lines come in before the stand-in ends
		Thread.sleep(1500);
	}
}
