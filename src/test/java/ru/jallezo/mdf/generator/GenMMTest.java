package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jmi.model.ModelElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import test.garden.Bed;
import test.garden.GardenPackage;
import test.garden.Gardener;
import test.garden.Plant;
import test.garden.Plot;
import test.garden.SoilEnum;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;

/** The model that GenMM generated from the test metamodel (garden.xmi) runs. */
class GenMMTest {

	@Test
	void generatedModelRuns(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository repository = new GardenRepository();
			GardenPackage garden = repository;
			Plot plot = garden.getPlot().createPlot();
			// Creation through create(Class) must give the same kind of object as the generated
			// factory.
			Bed bed = (Bed) repository.create(Bed.class);
			Plant plant = garden.getPlant().createPlant();
			Gardener gardener = garden.getGardener().createGardener();

			plot.setName("north");
			plot.setArea(12);
			bed.setRaised(true);
			bed.setSoil(SoilEnum.LOAM);
			plant.getTags().add("red");
			// Tags is a list, not a set: the second "red" is kept.
			plant.getTags().add("red");
			assertEquals(List.of("north", 12, true, SoilEnum.LOAM, List.of("red", "red")),
					List.of(plot.getName(), plot.getArea(), bed.getRaised(), bed.getSoil(), plant.getTags()));

			// composite links, from the parent and from the child (a plant reaches its bed by no reference)
			assertTrue(repository.getRoots().containsAll(List.of(bed, plant)));
			plot.getBeds().add(bed);
			bed.getPlants().add(plant);
			// A plant has no reference to its bed, so the bed is read through the association.
			assertEquals(List.of(plot, bed, bed), List.of(bed.refImmediateComposite(), plant.refImmediateComposite(), garden.getBedPlants().getBed(plant)));
			assertFalse(repository.getRoots().contains(bed) || repository.getRoots().contains(plant));
			assertEquals(Set.of(bed), plot.mdfGetElementContents());
			// Unlinking from the child's end empties the parent's list and makes bed a root again.
			bed.setPlot(null);
			assertEquals(List.of(), plot.getBeds());
			assertTrue(bed.refImmediateComposite() == null && repository.getRoots().contains(bed));

			// a plain link, seen from both ends
			gardener.getTends().add(bed);
			assertEquals(List.of(gardener), new ArrayList<>(bed.getGardeners()));
			assertTrue(garden.getTends().exists(gardener, bed));

			assertEquals(Set.of(plot, bed, plant, gardener), Set.copyOf(garden.getItem().refAllOfType()));
			List<String> relations = new ArrayList<>();
			for (MDFRelationInfo info : bed.mdfGetClass().mdfGetRelationInfos()) {
				relations.add(info.getName() + "/" + info.getOppositeRoleName());
			}
			// Each entry is role name then opposite role name, one for each relation of Bed.
			assertEquals(Set.of("plot/beds", "plants/bed", "gardeners/tended"), Set.copyOf(relations));
			List<Object> references = new ArrayList<>();
			for (MDFReference reference : bed.mdfReferences(MDFReferenceIteratorKind.ALL, false)) {
				references.add(reference.getRoleName());
				reference.forEach(references::add);
			}
			// Each reference yields its role name then its targets; the reference to plot is not
			// listed.
			assertEquals(List.of("plants", plant, "gardeners", gardener), references);
			assertEquals("Plot", ((ModelElement) plot.refMetaObject()).getName());
		}
	}
}
