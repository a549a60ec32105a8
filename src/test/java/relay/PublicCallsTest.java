/*
 * Checks smaller public pieces through what they return or print. These are Fake's sample file and
 * DataMatrix codes, StockInfoResponseParser's getters and main, Dispatcher's main, and
 * LogElement's line layout. out captures what a main prints to System.out.
 */
package relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.bd.rowa.StockInfoResponseParser;

/**
 * The public calls and small mains.
 */
class PublicCallsTest {

	/**
	 * Puts System.out back in finally, so a throwing main leaves the console as it was;
	 * bytes.toString decodes with the default charset.
	 */
	static String out(Runnable main) {
		PrintStream before = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			main.run();
		} finally {
			System.setOut(before);
		}
		return bytes.toString();
	}

	@Test
	void fakeWritesItsSampleAndBuildsDataMatrixFromNumericKeysOnly() throws Exception {
		// With the file deleted, Fake(0) creates it with a commented sample line and starts with
		// no entries.
		File ini = new File("relay.Fake.ini");
		ini.delete();
		assertTrue(new Fake(0).isEmpty());
		assertTrue(new String(Files.readAllBytes(ini.toPath())).startsWith("#0447706=05415062303528\r\n"));

		// Of these three entries only the first yields a code; the other two give null.
		Files.write(ini.toPath(), "0447706=05415062303528\n0029025=0540057100033\nABC=05400571000334\n".getBytes());
		Fake fake = new Fake(0);
		String expiry = new SimpleDateFormat("yyMM").format(new Date()) + "00";
		// Expected: 01 with the 14-digit code, then 10BatchLot and a | separator, then 17 with
		// this month as yyMM and day 00, then 21SeR, digits and L.
		assertTrue(fake.getDataMatrix("0447706").matches("0105415062303528" + "10BatchLot\\|17" + expiry + "21SeR[0-9]+L"), fake.getDataMatrix("0447706"));
		assertNull(fake.getDataMatrix("0029025"));
		assertNull(fake.getDataMatrix("ABC"));
	}

	@Test
	void stockInfoResponseParserReadsArticlesAndPacksAndItsMainPrintsThem() throws Exception {
		String xml = "<WWKS><StockInfoResponse Id=\"7\" Source=\"999\" Destination=\"x\">"
				+ "<Article Id=\"0447706\" Name=\"Paracetamol 1g\" Quantity=\"2\"><Pack Id=\"11\" ExternalId=\"0447706\"/><Pack Id=\"12\" ExternalId=\"0447706\"/></Article>"
				+ "<Article Id=\"0029025\" Name=\"Ibuprofen\" Quantity=\"1\"><Pack Id=\"21\" ExternalId=\"0029025\"/></Article></StockInfoResponse></WWKS>";
		StockInfoResponseParser parser = new StockInfoResponseParser(xml);
		// getId returns a String here, and the non-numeric Destination x is read as 0.
		assertEquals("7", parser.getId());
		assertEquals(Integer.valueOf(999), parser.getSource());
		assertEquals(Integer.valueOf(0), parser.getDestination());
		assertEquals(2, parser.getArticles().size());
		assertEquals(2, parser.getArticles().get(0).getPacks().size());
		assertEquals("0029025", parser.getArticles().get(1).getPacks().get(0).getExternalId());

		// main reads this fixed file, echoes it, then prints one CNK line per article with its Id,
		// its Quantity and an ExternalId of its packs.
		Relais.write(new File("/temp/plusieurs.txt"), xml);
		assertTrue(out(() -> StockInfoResponseParser.main(new String[0])).endsWith(xml + "\nCNK 0447706 2 0447706\nCNK 0029025 1 0029025\n"));
	}

	@Test
	void dispatcherMainPrintsTheSourceRewriting() {
		// Both expected lines are the same, each carrying Source="1000".
		assertEquals("Machin Source=\"1000\" Caca=\"Pipi\" bazard\nMachin Source=\"1000\" Caca=\"Pipi\" bazard\n", out(() -> Dispatcher.main(new String[0])));
	}

	@Test
	void logElementLaysOutThreadTimeAndLevel() {
		// The thread name is restored in finally because later tests on this thread would show it.
		String name = Thread.currentThread().getName();
		try {
			Thread.currentThread().setName("court");
			String line = new LogElement(IWwksLogger.LOG_LEVEL_WARN, "message", null, "", 0).toString();
			// The bracketed name is right-aligned in 32 characters. A longer name is cut to 26
			// characters plus "...". The level is right-aligned in 5 characters.
			assertTrue(line.matches(" {25}\\[court\\] [0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}  WARN message"), line);
			Thread.currentThread().setName("un nom de thread bien trop long pour la colonne");
			// Level 7 is unknown: it prints as WHAT, and getLevel returns LOG_LEVEL_UNKN.
			line = new LogElement(7, "message", null, "", 0).toString();
			assertTrue(line.startsWith(" [un nom de thread bien trop...] ") && line.endsWith(" WHAT message"), line);
		} finally {
			Thread.currentThread().setName(name);
		}
		assertEquals(IWwksLogger.LOG_LEVEL_UNKN, new LogElement(7, "", null, "", 0).getLevel());
		assertTrue(new LogElement(IWwksLogger.LOG_LEVEL_INFO, "", null, "", 0).toString().endsWith(" INFO "));
		assertTrue(new LogElement(IWwksLogger.LOG_LEVEL_ERROR, "", null, "", 0).toString().endsWith("ERROR "));
		assertTrue(new LogElement(IWwksLogger.LOG_LEVEL_FATAL, "", null, "", 0).toString().endsWith("FATAL "));
	}
}
