package vellavex.mdf.consistencychecks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GardenMetadata;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import test.garden.Shed;
import test.garden.Tool;
import test.garden.impl.GardenRepository;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.mdf.EquinoxHost;
import vellavex.mdf.consistencychecks.impl.ReuseConsistencyCheck;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.UUIDFactory;

/** The consistency check service runs its registered checks (but ignored types) on a model with reuse containers. */
class ConsistencyCheckServiceTest {

	@Test
	void findsTheCheckinStateAndReuseFaultsOfAModel(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			IConsistencyCheckService service = host.context()
					.getService(host.context().getServiceReference(IConsistencyCheckService.class));
			GardenRepository garden = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier("Garden", "1.0"));
			garden.setResuableContainerSupport(true);
			// The shed comes from the class proxy; the tool below comes from the creator.
			Shed shed = garden.getShed().createShed();
			// a version object in its context, as a model database gives it
			shed.setUUID(ComposedUUIDParser.composeUUID(UUIDFactory.createUUID(), true, UUIDFactory.createUUID(), null, null, -1));
			Tool rake = garden.getMDFObjectCreator().createMDFObject(Tool.class);
			shed.getTools().add(rake);
			rake.setName("rake");
			Tool rakeReuse = shed.mdfClone(MDFObjectImpl.generateDefaultReusageCloneEnvironment(garden)).getClone().getTools().get(0);

			IStatus clean = service.checkConsistency(garden);
			assertTrue(clean.isOK(), clean.toString());
			// There is one child per check that runs: five on the whole model, and one when only
			// MODEL checks are chosen.
			assertEquals(5, clean.getChildren().length);
			assertEquals(1, service.checkConsistency(garden, List.of(ConsistencyCheckTypeEnum.MODEL), 0).getChildren().length);

			// a checked-out tool in a checked-in shed (one finding); a reuse changed without synchronization (several, grouped)
			rake.setCheckoutStatus(true);
			((MContainerImpl<?>) rakeReuse.mdfGetMDFContainer()).runWithoutSynchronization(() -> rakeReuse.setName("spade"));
			List<IStatus> faults = Arrays.stream(service.checkConsistency(garden).getChildren()).filter(status -> !status.isOK())
					.sorted(Comparator.comparing(IStatus::isMultiStatus)).toList();
			assertEquals(2, faults.size(), faults.toString());
			assertEquals(rake.getUUID(), ((ConsistencyCheckStatus) faults.get(0)).getUuidOfAffectedArtifact());
			ConsistencyCheckStatus reuseFault = (ConsistencyCheckStatus) faults.get(1).getChildren()[0];
			assertEquals(1, faults.get(1).getChildren().length);
			// The finding names the rake and its reuse in either role, hence the comparison as
			// sets.
			assertEquals(Set.of(rake.getUUID(), rakeReuse.getUUID()),
					Set.of(reuseFault.getUuidOfAffectedArtifact(), reuseFault.getRelatedArtifacts().get(0).getUuid()));
		}
	}

	/** The reuse check of chosen objects on two reuses of a shed, which lie in no parent container. */
	@Test
	void theReuseCheckOfChosenObjectsPassesTwoReusesWithoutAParent(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository garden = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier("Garden", "1.0"));
			garden.setResuableContainerSupport(true);
			Shed shed = garden.getShed().createShed();
			Shed reuse = shed.mdfClone(MDFObjectImpl.generateDefaultReusageCloneEnvironment(garden)).getClone();
			// A second reuse is made only so that the shed has two; the result is dropped.
			shed.mdfClone(MDFObjectImpl.generateDefaultReusageCloneEnvironment(garden));

			// Only the first reuse is checked.
			IStatus status = new ReuseConsistencyCheck().checkConsistency(List.<MDFObject>of(reuse));
			assertTrue(status.isOK(), status.toString());
		}
	}
}
