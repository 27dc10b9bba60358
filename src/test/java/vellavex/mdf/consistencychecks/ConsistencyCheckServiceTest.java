package vellavex.mdf.consistencychecks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.mdf.EquinoxHost;

/** Job 13: the consistency check service runs its registered checks, skipping ignored types. */
class ConsistencyCheckServiceTest {

	@Test
	void runsTheRegisteredChecksExceptIgnoredTypes(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			IConsistencyCheckService service = host.context()
					.getService(host.context().getServiceReference(IConsistencyCheckService.class));
			MOFModelPackageImpl mof = new MOFModelPackageImpl();
			mof.getMofPackage().createMofPackage().setName("Library");
			mof.getMofClass().createMofClass().setName("Book");

			IStatus all = service.checkConsistency(mof);
			assertTrue(all.isOK(), all.toString());
			assertEquals(5, all.getChildren().length);
			IStatus structureOnly = service.checkConsistency(mof, List.of(ConsistencyCheckTypeEnum.MODEL), 0);
			assertEquals(1, structureOnly.getChildren().length);
		}
	}
}
