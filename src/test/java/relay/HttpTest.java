/*
 * Checks the relay's HTTP server as a client sees it. The stock-info page sends a StockInfoRequest
 * to the robot and then reports its progress. Without a robot, the request fails while the version
 * page and the update files are still served.
 */
package relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

/**
 * The HTTP server as Wwks2Main starts it with JETTY=true.
 */
class HttpTest {

	/**
	 * The \A delimiter matches only at the start of input, so next() returns the whole body; an
	 * empty body gives an empty string.
	 */
	static String get(int port, String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	@Test
	void stockInfoPageAsksTheRobotAndReturnsItsAnswer() throws Exception {
		int port = Relais.freeUdpPort();
		try (Relais relais = new Relais(true, "JETTY=true", "JETTY_PORT=" + port)) {
			relais.robotHello();
			String stockInfo = "/STOCKINFO/?function=";
			// get answers sended at once, and status stays wait until the robot's
			// StockInfoResponse arrives.
			assertEquals("sended", get(port, stockInfo + "get"));
			String request = relais.robotRead();
			// The relay sends the request with a fresh Id, as terminal 1000 to robot 999, which
			// robotHello made known.
			assertTrue(request.matches("<WWKS><StockInfoRequest Id=\"[0-9]+\" Source=\"1000\" Destination=\"999\" /></WWKS>"), request);
			assertEquals("wait", get(port, stockInfo + "status"));

			// The answer reuses the request's Id, pulled out by the regex group.
			String answer = Relais.wwks("<StockInfoResponse Id=\"" + request.replaceAll(".*Id=\"([0-9]+)\".*", "$1") + "\" Source=\"999\" Destination=\"1000\">"
					+ "<Article Id=\"0447706\" Name=\"Paracetamol 1g\" Quantity=\"1\"><Pack Id=\"11\" ExternalId=\"0447706\"/></Article></StockInfoResponse>");
			relais.robotSend(answer);
			// Polls up to 50 times 100 ms, five seconds in all, because the answer is handled on
			// another thread.
			for (int i = 0; i < 50 && get(port, stockInfo + "status").equals("wait"); i++) {
				Thread.sleep(100);
			}
			assertEquals("ready", get(port, stockInfo + "status"));
			assertEquals(answer, get(port, stockInfo + "response"));
		}
	}

	@Test
	void withoutRobotGetFailsWhileVersionAndFilesAreServed() throws Exception {
		int port = Relais.freeUdpPort();
		// Written at a fixed path and put back at JVM exit by Relais.keep; both URLs below serve
		// the same file.
		Relais.write(new java.io.File("/ipharma/maj/applicatif/relais-test.txt"), "fichier de mise a jour");
		try (Relais relais = new Relais(false, "JETTY=true", "JETTY_PORT=" + port)) {
			assertEquals("failed", get(port, "/STOCKINFO/?function=get"));
			assertEquals(Version.HTML_VERSION, get(port, "/BASE/"));
			assertEquals("fichier de mise a jour", get(port, "/relais-test.txt"));
			assertEquals("fichier de mise a jour", get(port, "/telechargement/maj/applicatif/archive/relais-test.txt"));
		}
	}
}
