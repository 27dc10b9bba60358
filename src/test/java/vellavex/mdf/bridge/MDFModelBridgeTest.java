package vellavex.mdf.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.GModelBridgeException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GardenMetadata;
import test.garden.Bed;
import test.garden.Plot;
import test.garden.SoilEnum;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;

/** The bridge of a generated model, as the runtime gets it from the bridge factory that the metamodel's bundle registers. */
class MDFModelBridgeTest {

	@Test
	void theFactoryGivesAConfiguredModelWhoseBridgeAnswersFromTheMetamodel(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			assertNull(BridgeFactoryHelper.createBridge(host.context(), new MetamodelIdentifier("Orchard", "1.0"), false));
			IMDFModelBridge<?, ?, ?> bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(host.context(),
					new MetamodelIdentifier("garden", "1.0"), false);
			GardenRepository garden = (GardenRepository) bridge.getGenericExtend();
			assertSame(bridge, garden.getBridge());

			// the configured model's object creator gives uuid and xmi id
			Plot plot = garden.getMDFObjectCreator().createMDFObject(Plot.class);
			assertNotNull(plot.mdfGetUUID());
			assertSame(plot, bridge.getModelElementByXMIID(plot.getXMIID()));

			// a reader's object: made bare by its element name, attributes written from text
			MDFObject bed = bridge.createMDFObjectByName("Bed", null);
			assertNull(bed.mdfGetXMIID());
			bridge.writeAttributeOnObject("soil", "loam", bed, Bed.SOIL_ATTRIBUTE_INFO, false);
			bridge.writeAttributeOnObject("area", "12", plot, Plot.AREA_ATTRIBUTE_INFO, false);
			assertEquals(List.of(SoilEnum.LOAM, 12), List.of(((Bed) bed).getSoil(), plot.getArea()));
			assertThrows(IllegalArgumentException.class, () -> bridge.writeAttributeOnObject("soil", "rock", bed, Bed.SOIL_ATTRIBUTE_INFO, false));
			assertThrows(GModelBridgeException.class, () -> bridge.createMDFObjectByName("Tree", null));

			// metamodel questions
			assertEquals(Plot.class, bridge.getClassForName("test.garden.Plot"));
			assertTrue(bridge.getAllMofClasses().contains(garden.getPlot().refMetaObject()));
			assertEquals("test.garden.PlotBeds.plot", bridge.getMetamodelDependantStorage().getOppositeRelationName(plot, "beds"));
		}
	}
}
