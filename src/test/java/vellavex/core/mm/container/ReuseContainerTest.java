package vellavex.core.mm.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.generator.GardenMetadata;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import test.garden.Shed;
import test.garden.Tool;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.uuid.UUIDFactory;

/** Job 14: reuse containers on the generated test model. */
class ReuseContainerTest {

	@Test
	void aReuseIsADerivativeCopyThatFollowsTheOriginal(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository garden = new GardenRepository();
			garden.setResuableContainerSupport(true);
			Shed shed = garden.getShed().createShed();
			shed.setUUID(UUIDFactory.createUUID());
			Tool rake = garden.getTool().createTool();
			shed.getTools().add(rake);
			rake.setUUID(UUIDFactory.createUUID());
			rake.setName("rake");
			assertSame(shed.mdfGetMDFContainer(), rake.mdfGetMDFContainer());
			assertSame(shed, shed.mdfGetMDFContainer().mdfGetRoot());
			System.out.println(shed.getUUID() + " " + rake.getUUID());

			Shed reuse = shed.mdfClone(MDFObjectImpl.generateDefaultReusageCloneEnvironment(garden)).getClone();
			Tool rakeReuse = reuse.getTools().get(0);
			System.out.println(reuse.getUUID() + " " + rakeReuse.getUUID());
			assertNotSame(shed.mdfGetMDFContainer(), reuse.mdfGetMDFContainer());
			assertSame(reuse.mdfGetMDFContainer(), rakeReuse.mdfGetMDFContainer());
			assertSame(shed.mdfGetMDFContainer().mdfGetContainerType(), reuse.mdfGetMDFContainer().mdfGetContainerType());
			assertEquals("rake", rakeReuse.getName());
			assertTrue(rakeReuse.isReuseOf(rake));

			rake.setName("hoe");
			assertEquals("hoe", rakeReuse.getName());
		}
	}
}
