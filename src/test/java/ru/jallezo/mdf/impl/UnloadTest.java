package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.generator.GardenMetadata;
import ru.jallezo.mdf.impl.modelcache.ModelCacheTest;
import test.garden.Bed;
import test.garden.Gardener;
import test.garden.Plant;
import test.garden.Plot;
import test.garden.SoilEnum;
import test.garden.impl.GardenRepository;
import test.garden.impl.GardenerImpl;
import test.garden.impl.PlotImpl;
import vellavex.mdf.EquinoxHost;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.creation.IMDFObjectCreator;
import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

/** Subtrees of a model loaded from its model cache are unloaded and loaded back on access. */
class UnloadTest {

	@Test
	void unloadedSubtreesAreLoadedBackFromTheCache(@TempDir Path dir) throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());
			GardenRepository model = ModelCacheTest.newModel();
			IMDFObjectCreator creator = model.getMDFObjectCreator();
			Plot plot = creator.createMDFObject(Plot.class);
			Bed bed = creator.createMDFObject(Bed.class);
			Bed other = creator.createMDFObject(Bed.class);
			Plant plant = creator.createMDFObject(Plant.class);
			Gardener gardener = creator.createMDFObject(Gardener.class);
			bed.setSoil(SoilEnum.LOAM);
			other.setSoil(SoilEnum.CLAY);
			plant.getTags().add("red");
			plot.getBeds().addAll(List.of(bed, other));
			bed.getPlants().add(plant);
			// A second link to the gardener, so the gardener is reachable from plot in two ways.
			model.getPlotStaff().add(plot, gardener);
			gardener.setFavourite(plant);
			gardener.getTends().addAll(List.of(bed, other));
			Path folder = dir.resolve("cache");
			model.initModelCacheAccess(ModelCacheConfiguration.client(folder)).writeFullModel(new SerializationConfiguration());
			// Access is switched off once the cache is written; the models below open the folder
			// themselves.
			model.disableModelCacheAccess();

			// the outermost package unloads a subtree: its objects leave, the references to them become proxies.
			GardenRepository read = open(folder);
			GardenerImpl readGardener = (GardenerImpl) read.getElementByXmiId(gardener.getXMIID());
			PlotImpl readPlot = (PlotImpl) read.getRoot();
			Bed readBed = readPlot.getBeds().get(0);
			// 5 loaded objects minus bed and its plant leaves 3: plot, other and gardener.
			read.unload(List.of(readBed, readBed.getPlants().get(0)), true);
			// References to unloaded objects are held as proxies, seen through the internal
			// getters that do not load.
			assertEquals(List.of(3L, MDFObjectProxy.class, MDFObjectProxy.class),
					List.of(read.getLoadedObjectsCount(), readGardener.getInternalFavourite670255168().getClass(),
							((MDFListImpl) readPlot.getBeds381973424()).internalGetList().iterator().next().getClass()));
			// a further unload loads nothing back, though it walks the list that holds the proxy
			read.unload(List.of(read.getElementByXmiId(other.getXMIID())), true);
			assertEquals(2L, read.getLoadedObjectsCount());
			// reading a reference loads the object back with its attributes
			assertEquals(List.of("red"), readGardener.getFavourite().getTags());
			assertEquals(List.of(SoilEnum.LOAM, SoilEnum.CLAY), readPlot.getBeds().stream().map(Bed::getSoil).toList());
			assertEquals(List.of(readGardener.getFavourite()), readPlot.getBeds().get(0).getPlants());
			// a bed that two lists reach is read once, and the objects read back are in their class extents
			List<Bed> beds = readPlot.getBeds();
			// Beds reached through tends and through plot are the same instances, and lookup by
			// UUID finds them too.
			assertEquals(List.of(beds, beds, Set.copyOf(beds), List.of(readGardener.getFavourite())), List.of(List.copyOf(readGardener.getTends()),
					beds.stream().map(b -> read.getElementByUUID(b.getUUID())).toList(), Set.copyOf(read.getBed().refAllOfType()), List.copyOf(read.getPlant().refAllOfType())));

			// the unloader unloads several subtrees
			GardenRepository again = open(folder);
			Plot againPlot = (Plot) again.getRoot();
			// Both beds with their subtrees: 5 minus bed, other and plant leaves 2.
			new MDFObjectUnloader(again).unloadSubtrees(List.copyOf(againPlot.getBeds()), Set.of(), null, MDFObjectProxyKind.PROXY, null);
			GardenerImpl againGardener = (GardenerImpl) again.getElementByXmiId(gardener.getXMIID());
			assertEquals(List.of(2L, MDFObjectProxy.class), List.of(again.getLoadedObjectsCount(), againGardener.getInternalFavourite670255168().getClass()));
			// Sorted, so the check does not depend on the order in which tends are loaded back.
			assertEquals(List.of(SoilEnum.CLAY, SoilEnum.LOAM), againGardener.getTends().stream().map(Bed::getSoil).sorted().toList());
			assertEquals(List.of("red"), againGardener.getFavourite().getTags());
		}
	}

	/** A new model with everything in the model cache in the folder loaded. */
	private static GardenRepository open(Path folder) throws Exception {
		GardenRepository model = ModelCacheTest.open(folder);
		// Loads the whole model, so every object starts loaded before the unloads.
		model.getModelCacheAccess().loadModelFromFile(null, null);
		return model;
	}
}
