/*
 * These tests drive the relay's Swing window through a Relais fixture, which is opened and closed
 * per test by try-with-resources. They type the administrator code, click controls by their label
 * and read the text of the dialog that follows. They then check what a click changed: stored
 * settings read with setting(name), the robot TCP connection, and listener ports through
 * Relais.held and Relais.released. The Relais constructor flag decides whether the relay starts
 * active, which the first test shows by the robot side getting a HelloRequest or no connection at
 * all.
 */
package relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.sql.Timestamp;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

/**
 * The window's jobs, through the real window of Wwks2Main.
 */
class WindowTest {

	/**
	 * Administrator code accepted when no SESAME setting is given; the second test shows that a
	 * SESAME setting replaces it.
	 */
	static final String CODE = "changeme";
	/**
	 * Dialog text for a protected action tried without a valid administrator code.
	 */
	static final String REFUS = "Vous ne disposez pas des droits nécessaires pour réaliser cette opération.";

	@Test
	void startOpensBothTabsAndStartsTheRelayOnlyWhenActif() throws Exception {
		try (Relais relais = new Relais(true)) {
			JTabbedPane tabs = relais.find(JTabbedPane.class, null);
			assertEquals("Configuration", tabs.getTitleAt(0));
			assertEquals("Journaux", tabs.getTitleAt(1));
			assertTrue(relais.helloToRobot.contains("<HelloRequest"));
			assertTrue(Relais.held(relais.listen[0]) && Relais.held(relais.listen[1]));
		}
		try (Relais relais = new Relais(false)) {
			// With the relay inactive, no connection reaches the robot server, so accept gives up
			// after 500 ms instead of blocking the test.
			relais.robotServer.setSoTimeout(500);
			assertThrows(SocketTimeoutException.class, relais.robotServer::accept);
			assertFalse(Relais.held(relais.listen[0]));
		}
	}

	@Test
	void administratorCodeGivesAccessAsTypedAndTakesItAway() throws Exception {
		try (Relais relais = new Relais(false)) {
			relais.click("Ajouter local/distant");
			assertEquals(REFUS, relais.dialog());
			relais.code(CODE);
			relais.click("Ajouter local/distant");
			// Once the code is accepted the click gets past the access check to port validation;
			// both fields are empty, so the message quotes two empty ports around " et/ou ".
			assertEquals("' et/ou ' ne constitue pas un port valide.", relais.dialog());
			// One extra character makes the code wrong again, so access depends on the code as it
			// stands, not on having once matched.
			relais.code(CODE + "x");
			relais.click("Ajouter local/distant");
			assertEquals(REFUS, relais.dialog());
		}
		// The extra SESAME=autre setting makes "autre" the only code accepted, so the default CODE
		// is refused.
		try (Relais relais = new Relais(false, "SESAME=autre")) {
			relais.code(CODE);
			relais.click("Ajouter local/distant");
			assertEquals(REFUS, relais.dialog());
			relais.code("autre");
			relais.click("Ajouter local/distant");
			assertEquals("' et/ou ' ne constitue pas un port valide.", relais.dialog());
		}
	}

	@Test
	void actifBoxStoresAndStopsThenStartsTheRobotConnectionAndListeners() throws Exception {
		try (Relais relais = new Relais(true)) {
			relais.click("Actif");
			assertEquals(REFUS, relais.dialog());
			// A refused click leaves the box selected, so the relay stays active.
			assertTrue(relais.find(JCheckBox.class, "Actif").isSelected());

			relais.code(CODE);
			relais.click("Actif");
			assertEquals("false", relais.setting("ACTIF"));
			// A read of -1 means the relay closed its end of the robot connection.
			assertEquals(-1, relais.robot.getInputStream().read());
			assertTrue(Relais.released(relais.listen[0]) && Relais.released(relais.listen[1]));

			relais.click("Actif");
			assertEquals("true", relais.setting("ACTIF"));
			// Ticking the box again stores true and the relay connects anew, opening with a
			// HelloRequest.
			assertTrue(relais.acceptRobot().contains("<HelloRequest"));
			assertTrue(Relais.held(relais.listen[1]));
		}
	}

	@Test
	void functionBoxIsStoredAndAnnouncedToRobotAndPos() throws Exception {
		try (Relais relais = new Relais(true)) {
			relais.code(CODE);
			// The first robot socket is kept to check that it is closed once the relay reconnects
			// with the new capability list.
			java.net.Socket first = relais.robot;
			relais.click("Status");
			assertEquals("true", relais.setting("Status"));
			assertTrue(relais.acceptRobot().contains("<Capability Name=\"KeepAlive\"/><Capability Name=\"Status\"/>"));
			assertTrue(relais.posHello(0, 100).contains("<Capability Name=\"KeepAlive\"/><Capability Name=\"Status\"/>"));
			assertEquals(-1, first.getInputStream().read());
		}
	}

	@Test
	void robotAddressIsCheckedStoredAndReconnected() throws Exception {
		try (Relais relais = new Relais(true); ServerSocket other = new ServerSocket(0, 5, Relais.LOOPBACK)) {
			relais.code(CODE);
			relais.type(relais.field(0), "127.0.0.1");
			relais.click("Procéder");
			// An address without a ":port" part is rejected before any port check.
			assertEquals("'127.0.0.1' ne constitue pas un couple adresse:port valide.", relais.dialog());
			relais.type(relais.field(0), "127.0.0.1:65536");
			relais.click("Procéder");
			// 65536 is above the highest TCP port, 65535, so it is rejected and PORT keeps the
			// fixture's robot server port.
			assertEquals("'65536' ne constitue pas un port valide.", relais.dialog());
			assertEquals("" + relais.robotServer.getLocalPort(), relais.setting("PORT"));

			relais.type(relais.field(0), "localhost:" + other.getLocalPort());
			relais.click("Procéder");
			// The host is stored as typed, "localhost", not resolved to an address.
			assertEquals("localhost", relais.setting("ADDRESS"));
			assertEquals("" + other.getLocalPort(), relais.setting("PORT"));
			assertEquals(-1, relais.robot.getInputStream().read());
			other.setSoTimeout(5000);
			// The relay must connect to the second server within five seconds, or accept times out
			// and the test fails.
			other.accept().close();
		}
	}

	void add(Relais relais, String local, String distant) throws Exception {
		// Field 1 takes the local port and field 2 the distant port.
		relais.type(relais.field(1), local);
		relais.type(relais.field(2), distant);
		relais.click("Ajouter local/distant");
	}

	@Test
	void portPairIsCheckedAndAddedWithItsListener() throws Exception {
		try (Relais relais = new Relais(true)) {
			relais.code(CODE);
			add(relais, "65536", "");
			// An empty distant port takes the local value, so 65536 appears on both sides of the
			// message.
			assertEquals("'65536 et/ou 65536' ne constitue pas un port valide.", relais.dialog());
			int port = Relais.freeUdpPort();
			add(relais, "" + port, "");
			assertNull(relais.dialog());
			// The pattern matches the port only as a whole comma-separated item: for port 5000 it
			// matches "4000,5000" but not "45000" or "50001".
			assertTrue(relais.setting("LISTEN").matches("(.*,)?" + port + "(,.*)?"), relais.setting("LISTEN"));
			// With no distant port the new pair is written as "port-port".
			assertTrue(relais.setting("WRITE").endsWith("," + port + "-" + port));
			assertTrue(Relais.held(port));

			String listen = relais.setting("LISTEN");
			add(relais, "" + port, "7000");
			// A second pair with the same local port adds no listener, so LISTEN is unchanged
			// while WRITE gains the new pair.
			assertEquals(listen, relais.setting("LISTEN"));
			assertTrue(relais.setting("WRITE").endsWith("," + port + "-" + port + "," + port + "-7000"));
			add(relais, "" + port, "7000");
			assertEquals("Ce port est déjà dans la liste.", relais.dialog());
		}
	}

	/**
	 * Selects the listener of a port in the Configuration list.
	 */
	void select(Relais relais, int port) throws Exception {
		@SuppressWarnings("unchecked")
		JList<String> list = relais.all(JList.class, null).get(0);
		ListModel<String> model = list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			// The space after the number keeps port 70 from matching an entry for port 7000.
			if (model.getElementAt(i).startsWith("Port " + port + " ")) {
				int index = i;
				// Selection is made on the event thread and waited for, so the next click sees it.
				EventQueue.invokeAndWait(() -> list.setSelectedIndex(index));
			}
		}
	}

	@Test
	void listenerIsDisabledAndEnabledAgain() throws Exception {
		try (Relais relais = new Relais(true)) {
			relais.code(CODE);
			select(relais, relais.listen[0]);
			relais.click("Désactiver");
			// A disabled listener stays in LISTEN, written with a leading minus, and its port is
			// released.
			assertTrue(relais.setting("LISTEN").contains("-" + relais.listen[0]));
			assertTrue(Relais.released(relais.listen[0]));
			select(relais, relais.listen[0]);
			relais.click("Activer");
			assertFalse(relais.setting("LISTEN").contains("-"));
			assertTrue(Relais.held(relais.listen[0]));
		}
	}

	@Test
	void listenerIsRemovedAndTheLastLeavesZero() throws Exception {
		try (Relais relais = new Relais(true)) {
			relais.code(CODE);
			select(relais, relais.listen[1]);
			relais.click("Supprimer");
			assertEquals("" + relais.listen[0], relais.setting("LISTEN"));
			assertTrue(Relais.released(relais.listen[1]));
			select(relais, relais.listen[0]);
			relais.click("Supprimer");
			// Removing the last listener stores "0" rather than an empty list.
			assertEquals("0", relais.setting("LISTEN"));
			assertTrue(Relais.released(relais.listen[0]));
		}
	}

	@Test
	void journauxKeepsBoundedEntriesShowsXmlSavesSkipsAndColours() throws Exception {
		File saved = new File("/temp/robolog.txt");
		Relais.keep(saved);
		try (Relais relais = new Relais(false)) {
			@SuppressWarnings("unchecked")
			JList<LogElement> log = relais.all(JList.class, null).get(1);
			JComboBox<?> lines = relais.find(JComboBox.class, null);
			// The first line-count choice is selected before logging, and the 64 entries checked
			// below come from it.
			EventQueue.invokeAndWait(() -> lines.setSelectedIndex(0));
			for (int i = 0; i < 70; i++) {
				relais.main.log(0, "ligne " + i, "");
			}
			relais.main.log(2, "avec XML", "<Xml/>");
			// This entry does not come out after the XML entry below, so skipping hellos is on
			// from the start.
			relais.main.log(0, "HelloRequest sautée", "<Hello/>");
			relais.click("Skip keepAlive");
			relais.main.log(0, "KeepAlive sauté", "<Keep/>");
			relais.click("Rafraîchir");
			// 70 lines plus the XML entry are kept, and only the latest 64 are shown, the newest
			// last.
			assertEquals(64, log.getModel().getSize());
			LogElement last = log.getModel().getElementAt(63);
			// Level 2 is written as ERROR in the entry text.
			assertTrue(last.toString().endsWith("ERROR avec XML"));
			EventQueue.invokeAndWait(() -> log.setSelectedIndex(63));
			assertEquals("<Xml/>", relais.find(JTextPane.class, null).getText());

			relais.click("Sauver");
			String file = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
			// The saved file puts the entry's XML between "XML [" and "] LMX" lines, each line
			// ending in CRLF.
			assertTrue(file.endsWith("ERROR avec XML\r\nXML [\r\n<Xml/>\r\n] LMX\r\n"), file);
			// The daily log is named after the date part of Timestamp.toString, the text before
			// its space, as in "log-wwks2relay-yyyy-mm-dd.log".
			String day = new String(Files.readAllBytes(new File("log-wwks2relay-" + new Timestamp(System.currentTimeMillis()).toString().split(" ")[0] + ".log").toPath()), "UTF-8");
			// The daily log holds the XML entry tab-separated with its XML, but neither plain
			// level 0 lines nor skipped entries.
			assertTrue(day.contains("\tavec XML\r\n<Xml/>\r\n") && !day.contains("ligne 1\r\n") && !day.contains("sauté"), day);

			// This click turns hello skipping off, so the next HelloRequest entry is kept.
			relais.click("Skip Hello");
			relais.main.log(0, "HelloRequest gardée", "");
			assertTrue(relais.main._LogElements().stream().anyMatch(element -> element.toString().endsWith("HelloRequest gardée")));

			Color[] colours = new Color[3];
			int[] levels = { 0, 3, 9 };
			EventQueue.invokeAndWait(() -> {
				for (int i = 0; i < 3; i++) {
					// Renderer components are asked for on the event thread, one per level, to
					// read their background.
					colours[i] = log.getCellRenderer().getListCellRendererComponent(log, new LogElement(levels[i], "", null, "", 0), 0, false, false).getBackground();
				}
			});
			assertEquals(log.getBackground(), colours[0]);
			// Level 3 is drawn red and level 9 magenta, while level 0 keeps the list's own
			// background.
			assertEquals(Color.RED, colours[1]);
			assertEquals(Color.MAGENTA, colours[2]);
		}
	}
}
