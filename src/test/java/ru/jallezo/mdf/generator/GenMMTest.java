/*
 * Checks that the code generated from the garden test metamodel works at run time, and that the
 * file API generator finds extensions inherited along several paths. The first test registers the
 * garden metadata in an Equinox host and creates objects through the generated package. It sets
 * attributes, links objects by containment and by a plain association, and checks both ends of
 * each link along with the reflective views. The second test writes a small XMI metamodel to a
 * temporary file and reads it eight times into fresh MOF packages. Each time it checks the code
 * that GenMdfFileAPI generates for the class Report.
 */
package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMdfFileAPI;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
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
		// The host lives for the whole test, and the garden metadata is registered in its context
		// before any garden object is created.
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository repository = new GardenRepository();
			// The repository is itself the GardenPackage, so objects come both from class proxies
			// such as getPlot().createPlot() and from the generic create(Class).
			GardenPackage garden = repository;
			Plot plot = garden.getPlot().createPlot();
			Bed bed = (Bed) repository.create(Bed.class);
			Plant plant = garden.getPlant().createPlant();
			Gardener gardener = garden.getGardener().createGardener();

			plot.setName("north");
			plot.setArea(12);
			bed.setRaised(true);
			bed.setSoil(SoilEnum.LOAM);
			plant.getTags().add("red");
			// Adding "red" twice keeps both entries, as the expected List.of("red", "red") shows,
			// so tags behave as a list that allows duplicates.
			plant.getTags().add("red");
			assertEquals(List.of("north", 12, true, SoilEnum.LOAM, List.of("red", "red")),
					List.of(plot.getName(), plot.getArea(), bed.getRaised(), bed.getSoil(), plant.getTags()));

			// composite links, from the parent and from the child (a plant reaches its bed by no reference)
			assertTrue(repository.getRoots().containsAll(List.of(bed, plant)));
			// Before these two adds, bed and plant are among the roots; adding them to a composite
			// end takes them out of the roots.
			plot.getBeds().add(bed);
			bed.getPlants().add(plant);
			// The association lookup getBedPlants().getBed(plant) finds the bed from the plant's
			// side, although Plant has no reference to its bed.
			assertEquals(List.of(plot, bed, bed), List.of(bed.refImmediateComposite(), plant.refImmediateComposite(), garden.getBedPlants().getBed(plant)));
			assertFalse(repository.getRoots().contains(bed) || repository.getRoots().contains(plant));
			// Element contents are only the direct children, so the set holds bed but not plant,
			// which sits one level deeper.
			assertEquals(Set.of(bed), plot.mdfGetElementContents());
			// Clearing the link from the child's end also empties plot.getBeds() and returns bed
			// to the roots.
			bed.setPlot(null);
			assertEquals(List.of(), plot.getBeds());
			assertTrue(bed.refImmediateComposite() == null && repository.getRoots().contains(bed));

			// a plain link, seen from both ends
			gardener.getTends().add(bed);
			// The gardeners are copied into an ArrayList so that equality is compared as a list.
			assertEquals(List.of(gardener), new ArrayList<>(bed.getGardeners()));
			assertTrue(garden.getTends().exists(gardener, bed));

			// refAllOfType on the Item proxy returns all four objects, so Plot, Bed, Plant and
			// Gardener all count as items.
			assertEquals(Set.of(plot, bed, plant, gardener), Set.copyOf(garden.getItem().refAllOfType()));
			List<String> relations = new ArrayList<>();
			// Each relation info pairs this end's name with the opposite role name, giving
			// plot/beds, plants/bed and gardeners/tended for Bed.
			for (MDFRelationInfo info : bed.mdfGetClass().mdfGetRelationInfos()) {
				relations.add(info.getName() + "/" + info.getOppositeRoleName());
			}
			assertEquals(Set.of("plot/beds", "plants/bed", "gardeners/tended"), Set.copyOf(relations));
			List<Object> references = new ArrayList<>();
			// Each reference's role name is followed by its targets; the expected list has no
			// plot, whose link was cleared above.
			for (MDFReference reference : bed.mdfReferences(MDFReferenceIteratorKind.ALL, false)) {
				references.add(reference.getRoleName());
				reference.forEach(references::add);
			}
			assertEquals(List.of("plants", plant, "gardeners", gardener), references);
			// refMetaObject is the metamodel class of the object, and its name is Plot.
			assertEquals("Plot", ((ModelElement) plot.refMetaObject()).getName());
		}
	}

	/**
	 * A file class inherits the extensions of a file ancestor that it reaches through a file class
	 * and also through plain classes. The walk takes the supertypes in identity-hash order, so several freshly
	 * read metamodels are tried.
	 */
	@Test
	void fileClassInheritsExtensionsReachedAlsoThroughPlainClasses(@TempDir Path dir) throws Exception {
		// Base is a file class with the extension txt, and Doc is a file class below it. Named,
		// Dated and Signed are plain classes below Base, and Report has all four as supertypes, so
		// Base is reached by four paths.
		Path file = Files.writeString(dir.resolve("Docs.xmi"), "<XMI xmi.version=\"1.1\" xmlns:Model=\"omg.org.mof.Model\"><XMI.content>"
				+ "<Model:Package xmi.id=\"p1\" name=\"Docs\"><Model:Namespace.contents>"
				+ "<Model:MofFile xmi.id=\"base\" name=\"Base\" fileExtensions=\"x1\"><Model:Namespace.contents>"
				+ "<Model:FileExtension xmi.id=\"x1\" name=\"txt\" extension=\"txt\" mimeType=\"text/plain\"/>"
				+ "</Model:Namespace.contents></Model:MofFile>"
				+ "<Model:MofFile xmi.id=\"doc\" name=\"Doc\" supertypes=\"base\"/>"
				+ "<Model:Class xmi.id=\"n1\" name=\"Named\" supertypes=\"base\"/>"
				+ "<Model:Class xmi.id=\"n2\" name=\"Dated\" supertypes=\"base\"/>"
				+ "<Model:Class xmi.id=\"n3\" name=\"Signed\" supertypes=\"base\"/>"
				+ "<Model:MofFile xmi.id=\"report\" name=\"Report\" supertypes=\"n1 n2 n3 doc\"/>"
				+ "</Model:Namespace.contents></Model:Package></XMI.content></XMI>");
		// Each pass reads a fresh metamodel, so new identity hashes give a new order in which the
		// supertypes are walked.
		for (int i = 0; i < 8; i++) {
			MOFModelPackageImpl mm = new MOFModelPackageImpl();
			new XMI11MOF13ReaderDOM().read(mm, file.toUri().toURL());
			MofClass report = (MofClass) mm.getMofFile().refAllOfType().stream()
					.filter(c -> "Report".equals(((MofClass) c).getName())).findFirst().get();
			// Guards that all four supertypes were read before the generated code is checked.
			assertEquals(4, report.getSupertypes().size());
			StringBuilder code = new StringBuilder();
			// The StringBuilder in CommonState collects the generated code, and the other
			// arguments are null or fresh counters.
			new GenMdfFileAPI(new CommonState(null, null, code, new AtomicInteger(), new AtomicInteger()), report).generate();
			// The generated code must carry the inherited extension with its MIME type; on
			// failure, the message shows the whole code.
			assertTrue(code.toString().contains("(\"txt\", \"text/plain\")"), code.toString());
		}
	}
}
