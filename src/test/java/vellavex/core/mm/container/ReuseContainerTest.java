/*
 * Tests reuse containers and reuse units in the generated garden model, inside an Equinox host
 * whose storage is a temporary directory. Each test registers the garden metadata with the host
 * context, then creates the outermost package from its metamodel identifier. The first test clones
 * a shed as a reuse, checks that the reuse gets its own container of the same type and follows
 * later changes of the original, then clones the shed as a reuse unit into a yard and checks the
 * links both ways. The second checks that sorting an artifact to the nearest common parent core
 * integration leaves a clone where it is when that parent has none.
 */
package vellavex.core.mm.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.generator.GardenMetadata;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import test.garden.CoreIntegration;
import test.garden.Shed;
import test.garden.Tool;
import test.garden.Trace;
import test.garden.Yard;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.mdf.reuseunit.MDFReuseUnitIntegrationFinder;
import vellavex.mmregistry.MetamodelIdentifier;

/** Reuse containers and reuse units on the generated test model (a shed is the root of a container and a reuse unit). */
class ReuseContainerTest {

	@Test
	void aReuseIsADerivativeCopyThatFollowsTheOriginal(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository garden = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier("Garden", "1.0"));
			// With reusable container support on, the shed becomes the root of its own container
			// and the rake, added as its tool, shares that container, as 124 and 125 check.
			garden.setResuableContainerSupport(true);
			Shed shed = garden.getMDFObjectCreator().createMDFObject(Shed.class);
			Tool rake = garden.getMDFObjectCreator().createMDFObject(Tool.class);
			shed.getTools().add(rake);
			rake.setName("rake");
			assertSame(shed, shed.mdfGetMDFContainer().mdfGetRoot());
			assertSame(shed.mdfGetMDFContainer(), rake.mdfGetMDFContainer());

			// The reusage clone environment copies the tools along with the shed, so index 0 of
			// the reuse's tools is the reuse of the rake.
			Shed reuse = shed.mdfClone(MDFObjectImpl.generateDefaultReusageCloneEnvironment(garden)).getClone();
			Tool rakeReuse = reuse.getTools().get(0);
			assertTrue(reuse.isDerivative() && !shed.isDerivative() && rakeReuse.isReuseOf(rake));
			// The reuse gets a new container rather than sharing the original's, but 132 expects
			// both to have the same container type.
			assertNotSame(shed.mdfGetMDFContainer(), reuse.mdfGetMDFContainer());
			assertSame(reuse.mdfGetMDFContainer(), rakeReuse.mdfGetMDFContainer());
			assertSame(shed.mdfGetMDFContainer().mdfGetContainerType(), reuse.mdfGetMDFContainer().mdfGetContainerType());

			// changes of the original reach the reuse: an attribute, a new child
			rake.setName("hoe");
			Tool spade = garden.getMDFObjectCreator().createMDFObject(Tool.class);
			shed.getTools().add(spade);
			spade.setName("spade");
			// The rename to hoe and the added spade both show up in the reuse, in the original's
			// order.
			assertEquals(List.of("hoe", "spade"), reuse.getTools().stream().map(Tool::getName).toList());
			// The reuse holds its own copy of the spade, not the spade object itself.
			assertFalse(reuse.getTools().contains(spade));

			// a shed is a reuse unit: its clone is integrated by a yard and traces the shed as its origin
			Yard yard = garden.getMDFObjectCreator().createMDFObject(Yard.class);
			garden.getShedTrace().add(shed, garden.getMDFObjectCreator().createMDFObject(Trace.class));
			// The yard is passed in both of the first two positions; the result is expected to be
			// a reuse of the shed with both tools copied, listed among the shed's derived units,
			// and carrying a core integration that the yard lists and that points back to it.
			Shed derived = (Shed) shed.mdfCloneReuseUnit(yard, yard, true);
			assertTrue(derived.isReuseOf(shed) && derived.mdfGetOriginReuseUnit() == shed && derived.getTools().size() == 2);
			assertEquals(List.of(derived), List.copyOf(shed.mdfGetDerivedReuseUnits()));
			assertEquals(List.of(derived.getCoreIntegration()), List.copyOf(yard.mdfGetCoreIntegrations()));
			assertSame(derived, derived.getCoreIntegration().mdfGetAssignedReuseUnit());
		}
	}

	/** A clone in a core integration stays there when the nearest common parent unit has no core integration to take it. */
	@Test
	void aCloneStaysInItsIntegrationWhenTheCommonParentUnitHasNone(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository garden = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier("Garden", "1.0"));
			Shed outer = garden.getMDFObjectCreator().createMDFObject(Shed.class);
			Shed inner = garden.getMDFObjectCreator().createMDFObject(Shed.class);
			// Only the inner shed gets a core integration below, so the outer shed, the common
			// parent passed at 170, has none.
			garden.getNestedSheds().add(outer, inner);
			CoreIntegration integration = garden.getMDFObjectCreator().createMDFObject(CoreIntegration.class);
			inner.setCoreIntegration(integration);
			Tool rake = garden.getMDFObjectCreator().createMDFObject(Tool.class);
			garden.getIntegratedTools().add(integration, rake);

			// A plain copy environment is used, and the clone is added to the inner integration by
			// hand at 169 so that sorting has something to move.
			CloneEnvironment cloneEnvironment = CloneEnvironment.generateDefaultCopyCloneEnvironment(garden);
			Tool clone = rake.mdfClone(cloneEnvironment).getClone();
			garden.getIntegratedTools().add(integration, clone);
			MDFReuseUnitIntegrationFinder.sortArtifactToNearestCommonParentCoreIntegration(rake, outer, cloneEnvironment);
			// Since the outer shed has no core integration to take it, the clone is expected to
			// stay in the inner one.
			assertSame(integration, clone.refImmediateComposite());
		}
	}
}
