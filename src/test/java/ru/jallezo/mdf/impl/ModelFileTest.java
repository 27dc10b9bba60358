/*
 * Checks binary model files of the garden model. In the first test, a model is built through the
 * object creator of an empty outermost package and written with writeModel. It is then read into a
 * second empty package with readModel, and its values, containment, associations, roots and UUIDs
 * must match. The second test puts a java.io.File into a string list and expects reading that file
 * to fail with InvalidClassException.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InvalidClassException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.generator.GardenMetadata;
import test.garden.Bed;
import test.garden.Gardener;
import test.garden.Plant;
import test.garden.Plot;
import test.garden.SoilEnum;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mmregistry.MetamodelIdentifier;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

/** A model of the generated test model written to a binary file and read into a fresh repository. */
class ModelFileTest {

	/**
	 * MDFObjectUtil finds the registered garden metamodel by this name and version, so
	 * GardenMetadata.register must run first.
	 */
	private static final MetamodelIdentifier GARDEN = new MetamodelIdentifier("Garden", "1.0");

	@Test
	void modelWrittenToFileIsReadBack(@TempDir Path dir) throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());
			GardenRepository model = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(GARDEN);
			IMDFObjectCreator creator = model.getMDFObjectCreator();
			Plot plot = creator.createMDFObject(Plot.class);
			Bed bed = creator.createMDFObject(Bed.class);
			Plant plant = creator.createMDFObject(Plant.class);
			Gardener gardener = creator.createMDFObject(Gardener.class);
			plot.setName("north");
			plot.setArea(12);
			bed.setSoil(SoilEnum.LOAM);
			bed.setRaised(true);
			plant.getTags().add("red");
			plant.getTags().add("tall");
			plot.getBeds().add(bed);
			bed.getPlants().add(plant);
			gardener.getTends().add(bed);
			// favourite is a single-valued reference from the gardener to the plant, written
			// alongside the tends links.
			gardener.setFavourite(plant);
			File file = dir.resolve("model.bin").toFile();
			model.writeModel(file, new SerializationConfiguration());

			GardenRepository read = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(GARDEN);
			// readModel is called with a null second argument and reports success as true.
			assertTrue(read.readModel(file, null));
			// Only the plot and the gardener are fetched by type; the bed and plant are reached
			// through links, so a lost link fails at get(0).
			Plot readPlot = read.getPlot().refAllOfType().iterator().next();
			Bed readBed = readPlot.getBeds().get(0);
			Plant readPlant = readBed.getPlants().get(0);
			Gardener readGardener = read.getGardener().refAllOfType().iterator().next();
			assertEquals(List.of("north", 12, SoilEnum.LOAM, true, List.of("red", "tall")),
					List.of(readPlot.getName(), readPlot.getArea(), readBed.getSoil(), readBed.getRaised(), readPlant.getTags()));
			assertEquals(List.of(readPlot, readBed, Set.of(readGardener), readPlant),
					List.of(readBed.refImmediateComposite(), readPlant.refImmediateComposite(), Set.copyOf(readBed.getGardeners()), readGardener.getFavourite()));
			// The roots hold only the plot, since the bed and the plant are inside it.
			assertEquals(List.of(readPlot), List.copyOf(read.getRoots()));
			// The UUID survives the round trip, so the read bed keeps the identity of the written
			// one.
			assertEquals(bed.mdfGetUUID(), readBed.mdfGetUUID());
		}
	}

	/** A model file that holds an object of a class outside those a model holds is refused. */
	@Test
	@SuppressWarnings("unchecked")
	void modelFileWithForeignClassIsRefused(@TempDir Path dir) throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());
			GardenRepository model = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(GARDEN);
			// Only one plant is needed, since the refusal comes from the content of its tag list.
			Plant plant = model.getMDFObjectCreator().createMDFObject(Plant.class);
			((List<Object>) (List<?>) plant.getTags()).add(new File("red.txt"));
			File file = dir.resolve("model.bin").toFile();
			model.writeModel(file, new SerializationConfiguration());

			GardenRepository read = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(GARDEN);
			// Reading throws InvalidClassException instead of returning false.
			assertThrows(InvalidClassException.class, () -> read.readModel(file, null));
		}
	}
}
