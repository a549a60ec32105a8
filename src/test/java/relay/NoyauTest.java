/*
 * Checks the settings kernel. It writes defaults when no settings file exists, changeProperty
 * saves only some keys, and the capability list is built from the functions set to true.
 */
package relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class NoyauTest {

	@Test
	void defaultsAreWrittenUnderTheKeysThatAreRead() throws Exception {
		// writeSettings first records the file so it is restored at exit; deleting it then makes
		// Noyau start from nothing.
		Relais.writeSettings("");
		Files.delete(Relais.SETTINGS.toPath());
		Noyau noyau = new Noyau();
		assertEquals("6051,6052,6053", noyau.getProperty(Noyau.PROPERTY_LISTEN));
		assertEquals("6051-6151,6052-6052,6053-6053", noyau.getProperty(Noyau.PROPERTY_WRITE));
		assertEquals("[KeepAlive, Status, Input, StockInfo, Output]", noyau.getCapabilities().toString());
		String file = new String(Files.readAllBytes(Relais.SETTINGS.toPath()), "ISO-8859-1");
		assertEquals(true, file.contains("LISTEN=6051,6052,6053") && file.contains("WRITE=6051-6151,6052-6052,6053-6053") && file.contains("ACTIF=false"), file);
	}

	@Test
	void onlyKnownKeysChangeAndCapabilitiesAreTheTrueFunctions() throws Exception {
		// Case is ignored: KeepAlive=TRUE and Output=true count, while Status=oui and Input=false
		// do not.
		Relais.writeSettings("TAG_CUTTER=false\nKeepAlive=TRUE\nStatus=oui\nOutput=true\nInput=false\n");
		Noyau noyau = new Noyau();
		// A fresh Noyau reading the file shows that TAG_CUTTER and the unknown key were not saved,
		// while TaskInfo was.
		noyau.changeProperty("TAG_CUTTER", "true");
		noyau.changeProperty("INCONNUE", "x");
		noyau.changeProperty("TaskInfo", "true");
		Noyau relu = new Noyau();
		assertEquals("false", relu.getProperty("TAG_CUTTER"));
		assertNull(relu.getProperty("INCONNUE"));
		assertEquals("[KeepAlive, Output, TaskInfo]", relu.getCapabilities().toString());
	}
}
