package relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The window's jobs, through the real window of Wwks2Main.
 */
class WindowTest {

	static final String CODE = "changeme";
	static final String REFUS = "Vous ne disposez pas des droits nécessaires pour réaliser cette opération.";

	@Test
	void actifBoxStoresAndStopsThenStartsTheRobotConnectionAndListeners() throws Exception {
		try (Relais relais = new Relais(true)) {
			relais.click("Actif");
			assertEquals(REFUS, relais.dialog());
			assertTrue(relais.find(javax.swing.JCheckBox.class, "Actif").isSelected());

			relais.code(CODE);
			relais.click("Actif");
			assertEquals("false", relais.setting("ACTIF"));
			assertEquals(-1, relais.robot.getInputStream().read());
			assertTrue(Relais.udpFree(relais.listen[0]));

			relais.click("Actif");
			assertEquals("true", relais.setting("ACTIF"));
			assertTrue(relais.acceptRobot().contains("<HelloRequest"));
			assertFalse(Relais.udpFree(relais.listen[1]));
		}
	}
}
