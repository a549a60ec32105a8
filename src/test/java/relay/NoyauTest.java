package relay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class NoyauTest {

	@Test
	void defaultsAreWrittenUnderTheKeysThatAreRead() throws Exception {
		Relais.writeSettings("");
		Files.delete(Relais.SETTINGS.toPath());
		Noyau noyau = new Noyau();
		assertEquals("6051,6052,6053", noyau.getProperty(Noyau.PROPERTY_LISTEN));
		assertEquals("6051-6151,6052-6052,6053-6053", noyau.getProperty(Noyau.PROPERTY_WRITE));
		assertEquals("[KeepAlive, Status, Input, StockInfo, Output]", noyau.getCapabilities().toString());
		String file = new String(Files.readAllBytes(Relais.SETTINGS.toPath()), "ISO-8859-1");
		assertEquals(true, file.contains("LISTEN=6051,6052,6053") && file.contains("WRITE=6051-6151,6052-6052,6053-6053") && file.contains("ACTIF=false"), file);
	}
}
