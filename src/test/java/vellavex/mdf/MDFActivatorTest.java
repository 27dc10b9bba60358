package vellavex.mdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

/**
 * Starts the bundles of the start command (run/configuration/config.ini) in Equinox, with the
 * project's bundle taken from target/classes.
 */
class MDFActivatorTest {

	@Test
	void bundleStartsInEquinoxAndItsActivatorRuns(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage)) {
			assertEquals(Bundle.ACTIVE, host.mdf.getState());
			assertNotNull(host.mdf.loadClass("vellavex.mdf.MDFActivator").getMethod("getDefault").invoke(null));
		}
	}
}
