package vellavex.mdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * Starts the bundles of the start command (run/configuration/config.ini) in Equinox, with the
 * project's bundle taken from target/classes.
 */
class MDFActivatorTest {

	@Test
	void bundleStartsInEquinoxAndItsActivatorRuns(@TempDir Path storage) throws Exception {
		// Without shared classes the bundle has its own copy of the classes, so they are reached
		// only by reflection through the bundle.
		try (EquinoxHost host = new EquinoxHost(storage)) {
			assertEquals(Bundle.ACTIVE, host.mdf.getState());
			// getDefault is static, so it is invoked with a null target.
			assertNotNull(host.mdf.loadClass("vellavex.mdf.MDFActivator").getMethod("getDefault").invoke(null));
		}
	}

	/** The fourteen components of the bundle (the auto value setter and the deletion service among them) and the stand-in file manager are satisfied or active in Felix SCR. */
	@Test
	void componentsAreRegisteredThroughScr(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage)) {
			// SCR's classes come from the framework, not from the test's class path: used by reflection
			ServiceReference<?> reference = host.context()
					.getAllServiceReferences("org.osgi.service.component.runtime.ServiceComponentRuntime", null)[0];
			Object scr = host.context().getService(reference);
			Class<?> scrType = reference.getBundle().loadClass("org.osgi.service.component.runtime.ServiceComponentRuntime");
			// The cast keeps the array as the single varargs argument instead of spreading it as
			// the arguments.
			Object descriptions = scrType.getMethod("getComponentDescriptionDTOs", Bundle[].class)
					.invoke(scr, (Object) new Bundle[] { host.mdf });
			Method configurationsOf = scrType.getMethod("getComponentConfigurationDTOs",
					scrType.getClassLoader().loadClass("org.osgi.service.component.runtime.dto.ComponentDescriptionDTO"));
			TreeMap<String, Set<Integer>> states = new TreeMap<>();
			for (Object description : (Iterable<?>) descriptions) {
				// The DTO fields are public and are read by reflection, because the DTO classes
				// come from SCR's loader.
				String implementation = (String) description.getClass().getField("implementationClass").get(description);
				Object configurations = configurationsOf.invoke(scr, description);
				// Results are keyed by implementation class, so descriptions that share a class
				// count as one.
				Set<Integer> state = states.computeIfAbsent(implementation, key -> new TreeSet<>());
				for (Object configuration : (Iterable<?>) configurations) {
					state.add(configuration.getClass().getField("state").getInt(configuration));
				}
			}
			assertEquals(15, states.size(), states.keySet().toString());
			// 4 SATISFIED (services registered, delayed), 8 ACTIVE
			states.forEach((implementation, state) -> assertEquals(true,
					!state.isEmpty() && Set.of(4, 8).containsAll(state), implementation + " " + state));
			// the file manager that MDFFileManagerRegistry looks up starts
			assertNotNull(host.context().getService(host.context().getAllServiceReferences("vellavex.mdf.filesupport.IMDFFileManager", null)[0]));
		}
	}
}
