/*
 * Starts Equinox with shared classes, so the test's classes are those of the running bundle. It
 * then registers the garden test metamodel's metadata in the framework and asks
 * BridgeFactoryHelper for bridges by metamodel identifier. An unregistered identifier yields no
 * bridge. The garden bridge rejects an unknown class name and the soil value "rock", and names the
 * opposite end of the beds relation with its qualified name.
 */
package vellavex.mdf.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.GModelBridgeException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GardenMetadata;
import test.garden.Bed;
import vellavex.mdf.EquinoxHost;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;

/** The bridge of a generated model, as the runtime gets it from the bridge factory that the metamodel's bundle registers. */
class MDFModelBridgeTest {

	@Test
	void theBridgeRefusesWhatTheMetamodelLacksAndNamesTheOppositeEnd(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			// Orchard was never registered, so the helper returns null instead of throwing.
			assertNull(BridgeFactoryHelper.createBridge(host.context(), new MetamodelIdentifier("Orchard", "1.0"), false));
			IMDFModelBridge<?, ?, ?> bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(host.context(),
					new MetamodelIdentifier("garden", "1.0"), false);
			assertThrows(GModelBridgeException.class, () -> bridge.createMDFObjectByName("Tree", null));
			MDFObject bed = bridge.createMDFObjectByName("Bed", null);
			// This write is expected to fail with IllegalArgumentException, not with
			// GModelBridgeException.
			assertThrows(IllegalArgumentException.class, () -> bridge.writeAttributeOnObject("soil", "rock", bed, Bed.SOIL_ATTRIBUTE_INFO, false));
			MDFObject plot = bridge.createMDFObjectByName("Plot", null);
			assertEquals("test.garden.PlotBeds.plot", bridge.getMetamodelDependantStorage().getOppositeRelationName(plot, "beds"));
		}
	}
}
