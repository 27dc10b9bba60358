package vellavex.mdf.consistencychecks.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import vellavex.mdf.EquinoxHost;

/** Job 13: the service started in Equinox runs the checks that SCR binds to it on a MOF model. */
class ConsistencyCheckServiceTest {

	@Test
	void registeredChecksRunOnAMofModel(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage)) {
			Bundle mdf = host.mdf;
			BundleContext context = host.context();
			// All references: the test's class path holds the bundle's classes too, under another loader.
			Class<?> serviceType = mdf.loadClass("vellavex.mdf.consistencychecks.IConsistencyCheckService");
			Object service = context.getService(context.getAllServiceReferences(serviceType.getName(), null)[0]);
			int checks = context.getAllServiceReferences("vellavex.mdf.consistencychecks.IModelConsistencyCheck", null).length;
			assertEquals(9, checks);

			Object model = mdf.loadClass("ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl").getConstructor().newInstance();
			Class<?> outermost = mdf.loadClass("ru.jallezo.mdf.ext.MDFOutermostPackage");
			Object all = serviceType.getMethod("checkConsistency", outermost).invoke(service, model);
			assertTrue((Boolean) all.getClass().getMethod("isOK").invoke(all));
			assertEquals(checks, Array.getLength(all.getClass().getMethod("getChildren").invoke(all)));

			Object structure = mdf.loadClass("vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum").getField("STRUCTURE").get(null);
			Object some = serviceType.getMethod("checkConsistency", outermost, Collection.class, int.class)
					.invoke(service, model, List.of(structure), 0);
			assertEquals(checks - 1, Array.getLength(some.getClass().getMethod("getChildren").invoke(some)));
		}
	}
}
