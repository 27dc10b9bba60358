package ru.jallezo.mdf.impl.modelcache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.generator.GardenMetadata;
import ru.jallezo.mdf.impl.MDFModelCacheAccess;
import test.garden.Bed;
import test.garden.Plant;
import test.garden.Plot;
import test.garden.SoilEnum;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;
import vi.mdf.nodsl.modeling.internal.serialization.DefaultSerializedModelInfoChecker;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

/** Job 6: a model of the generated test model in the random-access model cache. */
class ModelCacheTest {

	@Test
	void modelAndItsChangesAreLoadedFromTheCache(@TempDir Path dir) throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());
			GardenRepository model = new GardenRepository();
			// the model cache keeps objects by numeric xmi ids from 1, which a master repository hands out
			AtomicInteger ids = new AtomicInteger();
			model.setIdMasterRepository(() -> String.valueOf(ids.incrementAndGet()));
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(model);
			Plot plot = creator.createMDFObject(Plot.class);
			Bed bed = creator.createMDFObject(Bed.class);
			Plant plant = creator.createMDFObject(Plant.class);
			plot.setName("north");
			bed.setSoil(SoilEnum.LOAM);
			plant.getTags().add("red");
			plot.getBeds().add(bed);
			bed.getPlants().add(plant);
			Path folder = dir.resolve("cache");
			MDFModelCacheAccess cache = model.initModelCacheAccess(ModelCacheConfiguration.client(folder));
			cache.writeFullModel(new SerializationConfiguration());

			plot.setName("south");
			Bed added = creator.createMDFObject(Bed.class);
			plot.getBeds().add(added);
			ModelChanges changes = new ModelChanges();
			changes.addChangedArtifact(plot.getXMIID());
			changes.addChangedArtifact(added.getXMIID());
			cache.writeModelChanges(changes, new SerializationConfiguration());
			cache.writeAdditionalInformation();
			model.disableModelCacheAccess();

			GardenRepository read = new GardenRepository();
			MDFModelCacheAccess readCache = read.initModelCacheAccess(ModelCacheConfiguration.client(folder));
			readCache.loadModelCache(new DefaultSerializedModelInfoChecker());
			readCache.loadModelFromFile(null, null);
			Plot readPlot = (Plot) read.getRoot();
			assertEquals("south", readPlot.getName());
			assertEquals(List.of(bed.getXMIID(), added.getXMIID()), readPlot.getBeds().stream().map(Bed::getXMIID).toList());
			Bed readBed = readPlot.getBeds().get(0);
			Plant readPlant = readBed.getPlants().get(0);
			assertEquals(List.of(SoilEnum.LOAM, List.of("red"), readBed, readPlot), List.of(readBed.getSoil(), readPlant.getTags(), readPlant.refImmediateComposite(), readBed.refImmediateComposite()));
			assertEquals(readPlot, readBed.getPlot());

			GardenRepository partial = new GardenRepository();
			MDFModelCacheAccess partialCache = partial.initModelCacheAccess(ModelCacheConfiguration.client(folder));
			partialCache.loadModelCache(new DefaultSerializedModelInfoChecker());
			partialCache.getArtifactCacheAccess().readArtifacts(new java.util.ArrayList<>(List.of(bed.getXMIID(), plant.getXMIID())));
			Bed partialBed = (Bed) partial.getElementByXmiId(bed.getXMIID());
			assertEquals(List.of(SoilEnum.LOAM, partialBed), List.of(partialBed.getSoil(), partial.getElementByXmiId(plant.getXMIID()).refImmediateComposite()));
		}
	}
}
