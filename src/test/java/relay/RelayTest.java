/*
 * Drives the relay end to end through Relais, as its main starts it. A fake robot on TCP and two
 * fake POS sockets on UDP exchange WWKS messages with it. The tests cover the hello handshake,
 * keep-alives, sending requests to the robot and answers back to the POS that asked, UDP framing,
 * the datagram stream and ending the program.
 */
package relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The relay jobs, through Wwks2Main as its main starts it.
 */
class RelayTest {

	@Test
	void posHelloIsAnsweredWithCourtesyThenRobotIdentityAndTickedCapabilities() throws Exception {
		try (Relais relais = new Relais(true)) {
			// Before robotHello the relay answers with its own courtesy Subscriber 1000 of Type
			// Type; afterwards it passes on robot 999's identity.
			String courtesy = relais.posHello(0, 100, "Input");
			assertTrue(courtesy.contains("<HelloResponse Id=\"1\"><Subscriber Id=\"1000\" Type=\"Type\""), courtesy);

			relais.robotHello();
			String answer = relais.posHello(0, 100, "Input");
			// The capabilities are the relay's own true functions from the settings, with
			// Status=false left out, not the robot's KeepAlive and Output.
			assertTrue(answer.contains("<Subscriber Id=\"999\" Type=\"RSC\" Manufacturer=\"M\" ProductInfo=\"P\" VersionInfo=\"1.0\">"
					+ "<Capability Name=\"KeepAlive\"/><Capability Name=\"Input\"/><Capability Name=\"StockInfo\"/><Capability Name=\"Output\"/></Subscriber>"), answer);
		}
	}

	@Test
	void posKeepAliveIsAnsweredByTheRelay() throws Exception {
		try (Relais relais = new Relais(true)) {
			// The relay answers this itself, keeping Id 5, with Source 1000 and the POS's Source
			// 100 as Destination.
			relais.posSend(0, Relais.wwks("<KeepAliveRequest Id=\"5\" Source=\"100\" Destination=\"999\"/>"));
			assertTrue(relais.posReceive(0).contains("<KeepAliveResponse Id=\"5\" Source=\"1000\" Destination=\"100\"/>"));
		}
	}

	@Test
	void outputAndStockInfoGoToTheRobotAndTheAnswersWithTheSameIdBackToThatPos() throws Exception {
		try (Relais relais = new Relais(true)) {
			String output = Relais.wwks("<OutputRequest Id=\"8\" Source=\"100\" Destination=\"999\"><Criteria ArticleId=\"0447706\" Quantity=\"1\"/></OutputRequest>");
			relais.posSend(1, output);
			// Requests reach the robot byte for byte.
			assertEquals(output, relais.robotRead());
			String stock = Relais.wwks("<StockInfoRequest Id=\"7\" Source=\"100\" Destination=\"999\"/>");
			relais.posSend(1, stock);
			assertEquals(stock, relais.robotRead());

			// an answer whose Id no POS asked for goes nowhere
			relais.robotSend(Relais.wwks("<OutputMessage Id=\"77\" Source=\"999\" Destination=\"100\"/>"));
			// Answers that carry the Id of a POS's request go back over UDP to that POS, here
			// socket 1.
			for (String answer : new String[] { "OutputResponse Id=\"8\"", "OutputMessage Id=\"8\"", "StockInfoResponse Id=\"7\"", "StockInfoMessage Id=\"7\"" }) {
				relais.robotSend(Relais.wwks("<" + answer + " Source=\"999\" Destination=\"100\"/>"));
				assertTrue(relais.posReceive(1).contains(answer));
			}
		}
	}

	@Test
	void inputResponseGoesToTheRobotWithSource1000() throws Exception {
		try (Relais relais = new Relais(true)) {
			relais.posSend(0, Relais.wwks("<InputResponse Id=\"20\" Source=\"100\" Destination=\"999\"><Article Id=\"0447706\"/></InputResponse>"));
			// The relay rewrites the POS's Source 100 to its terminal 1000 before passing the
			// InputResponse on.
			assertTrue(relais.robotRead().contains("<InputResponse Id=\"20\" Source=\"1000\" Destination=\"999\">"));
		}
	}

	@Test
	void inputRequestAndMessageGoOnlyToThePosThatAnnouncedInput() throws Exception {
		try (Relais relais = new Relais(true)) {
			// Only POS 0 announces Input, so the robot's InputRequest and InputMessage go to it
			// alone; POS 1 receives nothing within 300 ms.
			relais.posHello(0, 100, "KeepAlive", "Input");
			relais.posHello(1, 200, "KeepAlive");
			relais.robotSend(Relais.wwks("<InputRequest Id=\"20\" Source=\"999\" Destination=\"100\"><Article><Pack ScanCode=\"0105415062303528\"/></Article></InputRequest>"));
			relais.robotSend(Relais.wwks("<InputMessage Id=\"21\" Source=\"999\" Destination=\"100\"/>"));
			assertTrue(relais.posReceive(0).contains("<InputRequest Id=\"20\""));
			assertTrue(relais.posReceive(0).contains("<InputMessage Id=\"21\""));
			relais.pos[1].setSoTimeout(300);
			assertThrows(SocketTimeoutException.class, () -> relais.posReceive(1));
		}
	}

	@Test
	void robotConnectionSaysHelloAndAnswersKeepAlive() throws Exception {
		try (Relais relais = new Relais(true)) {
			// The HelloRequest carries terminal 1000, Type IMS and the functions set true in the
			// settings, in the order given there.
			assertTrue(relais.helloToRobot.matches("<WWKS Version=\"2.0\" TimeStamp=\"[-0-9T:]+Z\"><HelloRequest Id=\"[0-9]+\">"
					+ "<Subscriber Id=\"1000\" Type=\"IMS\" [^>]*><Capability Name=\"KeepAlive\"/><Capability Name=\"Input\"/>"
					+ "<Capability Name=\"StockInfo\"/><Capability Name=\"Output\"/></Subscriber></HelloRequest></WWKS>"), relais.helloToRobot);
			// The answer to the KeepAliveRequest keeps Id 3 and swaps Source and Destination, with
			// the relay as 1000.
			assertTrue(relais.robotHello().contains("<KeepAliveResponse Id=\"3\" Source=\"1000\" Destination=\"999\"/>"));
		}
	}

	@Test
	void udpFramingJoinsSplitMessagesCutsJoinedOnesAndAnswersInBlocksOf768() throws Exception {
		try (Relais relais = new Relais(true)) {
			String keepAlive = Relais.wwks("<KeepAliveRequest Id=\"5\" Source=\"100\" Destination=\"999\"/>");
			// A message split over two datagrams sent 200 ms apart is joined, and two messages in
			// one datagram are answered separately.
			relais.posSend(0, keepAlive.substring(0, 40));
			Thread.sleep(200);
			relais.posSend(0, keepAlive.substring(40));
			assertTrue(relais.posReceive(0).contains("<KeepAliveResponse Id=\"5\""));
			relais.posSend(0, keepAlive + keepAlive.replace("\"5\"", "\"6\""));
			assertTrue(relais.posReceive(0).contains("<KeepAliveResponse Id=\"5\""));
			assertTrue(relais.posReceive(0).contains("<KeepAliveResponse Id=\"6\""));

			relais.posSend(1, Relais.wwks("<StockInfoRequest Id=\"7\" Source=\"100\" Destination=\"999\"/>"));
			relais.robotRead();
			String answer = "<StockInfoResponse Id=\"7\" Source=\"999\" Destination=\"100\">";
			// Twenty articles make the answer longer than 768 bytes. The first datagram is exactly
			// 768 bytes, and the rest completes the text unchanged.
			for (int i = 0; i < 20; i++) {
				answer += "<Article Id=\"" + i + "\" Name=\"Article " + i + "\" Quantity=\"0\"/>";
			}
			answer = Relais.wwks(answer + "</StockInfoResponse>");
			relais.robotSend(answer);
			java.net.DatagramPacket first = new java.net.DatagramPacket(new byte[2048], 2048);
			relais.pos[1].receive(first);
			assertEquals(768, first.getLength());
			assertEquals(answer, new String(first.getData(), 0, 768, "UTF-8") + relais.posReceive(1));

			// Three unparsable datagrams in a row are stored together in EchecFoisTrois.xml in the
			// working folder. A valid message sent afterwards is still answered.
			File echec = new File("EchecFoisTrois.xml");
			echec.delete();
			for (int i = 1; i <= 3; i++) {
				relais.posSend(0, "pas du XML " + i);
				Thread.sleep(200);
			}
			assertEquals("pas du XML 1pas du XML 2pas du XML 3", new String(java.nio.file.Files.readAllBytes(echec.toPath()), "UTF-8"));
			relais.posSend(0, keepAlive);
			assertTrue(relais.posReceive(0).contains("<KeepAliveResponse Id=\"5\""));
		}
	}

	@Test
	void datagramStreamWaitsForItsNextByteFillsFromTheOffsetAndEnds() throws Exception {
		int port = Relais.freeUdpPort();
		// Listens on the port and serves the bytes of incoming datagrams as one stream.
		com.bd.rowa.WwksDatagramInputStream in = new com.bd.rowa.WwksDatagramInputStream(port);
		byte[] sent = "éabc".getBytes("UTF-8");
		try (java.net.DatagramSocket pos = new java.net.DatagramSocket(0, Relais.LOOPBACK)) {
			new Thread(() -> {
				try {
					Thread.sleep(200);
					pos.send(new java.net.DatagramPacket(sent, sent.length, Relais.LOOPBACK, port));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			// read blocks until the datagram sent 200 ms later arrives; é comes as its two UTF-8
			// bytes 0xC3 and 0xA9.
			assertEquals(0xC3, in.read());
			assertEquals(0xA9, in.read());
			// Waits up to half a second for the three remaining bytes to be available.
			for (int i = 0; i < 50 && in.available() < 3; i++) {
				Thread.sleep(10);
			}
			byte[] b = new byte[5];
			// read(b, 2, 3) fills from offset 2, so b[0] and b[1] stay zero.
			assertEquals(3, in.read(b, 2, 3));
			assertEquals("\0\0abc", new String(b, "UTF-8"));
		}
		in.close();
		// After close, read returns -1 for the end of the stream.
		assertEquals(-1, in.read());
	}

	@Test
	void posRequestWhileNoRobotIsConnectedLeavesTheNextMessageAnswered() throws Exception {
		// The extra lines come after the written ones and make the relay active toward a free port
		// where no robot listens. The StockInfoRequest then goes nowhere, yet the KeepAliveRequest
		// after it is still answered.
		try (Relais relais = new Relais(false, "ACTIF=true", "PORT=" + Relais.freeUdpPort())) {
			relais.posSend(0, Relais.wwks("<StockInfoRequest Id=\"7\" Source=\"100\" Destination=\"999\"/>"));
			relais.posSend(0, Relais.wwks("<KeepAliveRequest Id=\"5\" Source=\"100\" Destination=\"999\"/>"));
			assertTrue(relais.posReceive(0).contains("<KeepAliveResponse Id=\"5\""));
		}
	}

	@Test
	void meursChienFromAPosEndsTheProgram() throws Exception {
		int port = Relais.freeUdpPort();
		Relais.writeSettings("ACTIF=true\nADDRESS=127.0.0.1\nPORT=" + Relais.freeUdpPort() + "\nLISTEN=" + port + "\nWRITE=" + port + "-" + port);
		// Wwks2Main runs in a separate JVM, so its exit does not end the test run.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "relay.Wwks2Main").inheritIO().start();
		try (java.net.DatagramSocket pos = new java.net.DatagramSocket(0, Relais.LOOPBACK)) {
			byte[] meurs = "<WWKS><MeursChien Id=\"1\"/></WWKS>".getBytes();
			// The message is resent every 500 ms, up to 60 times, about 30 seconds, in case the
			// relay is not yet listening.
			for (int i = 0; i < 60 && process.isAlive(); i++) {
				pos.send(new java.net.DatagramPacket(meurs, meurs.length, Relais.LOOPBACK, port));
				process.waitFor(500, TimeUnit.MILLISECONDS);
			}
		} finally {
			process.destroyForcibly();
		}
		// If the process were still alive, exitValue would throw and the test would fail;
		// destroyForcibly in finally leaves no process behind.
		assertEquals(0, process.exitValue());
	}
}
