/*
 * Checks XMI 1.1 round trips of the garden model and the reading of model archives. A model is
 * built, written by the generated XMI writer and read back by the generated reader. Both models
 * are compared through describe, which renders a model as one line of text, and an element renamed
 * to Pond must fail with NotFoundException. The archive tests zip a hand-written garden.xmi,
 * sometimes next to a garden.cache written by writeModel, and read it with MDFXMIFileReader inside
 * an Equinox host. They check whether the cache or the XMI was used and that an empty reference
 * list is read.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jmi.reflect.NotFoundException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GardenMetadata;
import test.garden.Bed;
import test.garden.Gardener;
import test.garden.Item;
import test.garden.Plant;
import test.garden.Plot;
import test.garden.SoilEnum;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.mdf.xmisynchronize.MDFXMIFileReader;
import vellavex.mmregistry.MetamodelIdentifier;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

/**
 * A generated model (garden.xmi) written as XMI 1.1 by the generated writer and read back by
 * the generated reader, and read from a model archive through MDFXMIFileReader.
 */
class XMI11ModelFileTest {

	/**
	 * In order: plot north with area 12, then bed b1 (loam, raised) holding rose with tags red,
	 * red and sweet, and bed b2 (clay, not raised) with no plants. Then comes ann, whose favourite
	 * is rose and who tends b1 and b2, and finally 5 items: the plot, two beds, the plant and the
	 * gardener.
	 */
	private static final String GARDEN = "north 12 [b1 loam true [rose [red, red, sweet]], b2 clay false []] [ann rose [b1, b2]] 5";

	/**
	 * JUnit injects a temporary directory into this field, which cachedArchive also uses for its
	 * archives.
	 */
	@TempDir
	Path dir;

	@Test
	void writtenModelIsReadBack() throws Exception {
		// This test uses dir itself as host storage, while the archive tests use dir/host so that
		// their zip files sit apart.
		try (EquinoxHost host = new EquinoxHost(dir, true)) {
			GardenMetadata.register(host.context());
			GardenRepository source = new GardenRepository();
			Plot plot = source.getPlot().createPlot();
			plot.setName("north");
			plot.setArea(12);
			Bed b1 = bed(source, plot, "b1", SoilEnum.LOAM, true);
			Bed b2 = bed(source, plot, "b2", SoilEnum.CLAY, false);
			Plant rose = source.getPlant().createPlant();
			rose.setName("rose");
			rose.getTags().addAll(List.of("red", "red", "sweet"));
			b1.getPlants().add(rose);
			Gardener ann = source.getGardener().createGardener();
			ann.setName("ann");
			ann.setFavourite(rose);
			// The beds are added as b2, b1, but names sorts them, so the description still reads
			// [b1, b2].
			ann.getTends().addAll(List.of(b2, b1));
			// describe finds gardeners only through the PlotStaff association, so ann must be
			// added there.
			source.getPlotStaff().add(plot, ann);
			assertEquals(GARDEN, describe(source));

			ByteArrayOutputStream xmi = new ByteArrayOutputStream();
			source.getXMIWriter("1.1").write(source, xmi);
			GardenRepository read = new GardenRepository();
			read.getXMIReader("1.1").read(read, new ByteArrayInputStream(xmi.toByteArray()));
			// The supplier prints the written XMI only when the comparison fails.
			assertEquals(GARDEN, describe(read), xmi::toString);
			// Depth is never set on b1, and after reading it is null rather than 0.
			assertNull(((Plot) read.getRoot()).getBeds().get(0).getDepth()); // an unset optional number stays unset

			// an element that names no class of the metamodel
			String pond = xmi.toString().replace("UML:Bed ", "UML:Pond ");
			NotFoundException unknown = assertThrows(NotFoundException.class, () -> read.getXMIReader("1.1")
					.read(new GardenRepository(), new ByteArrayInputStream(pond.getBytes(StandardCharsets.UTF_8))));
			// The message names the element that was not found.
			assertEquals("element with name:Pond not found", unknown.getMessage());
		}
	}

	/** A model archive, a zip holding the model file, read in the host into the bridge of the metamodel. */
	@Test
	void modelArchiveIsRead() throws Exception {
		// The archive is written before the host starts, in dir beside the host's own dir/host
		// folder.
		File archive = dir.resolve("garden.zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			zip.putNextEntry(new ZipEntry("garden.xmi"));
			// The references are lists of ids separated by spaces (beds, plants, staff, tended),
			// and tags are values separated by spaces, so this XMI describes the same model as
			// GARDEN, 5 items included.
			zip.write(("<XMI xmi.version=\"1.1\" xmlns:UML=\"org.omg.xmi.namespace.UML\"><XMI.header>"
					+ "<XMI.metamodel xmi.name=\"Garden\" xmi.version=\"1.0\"/></XMI.header><XMI.content>"
					+ "<UML:Plot xmi.id=\"gsid:p\" name=\"north\" area=\"12\" beds=\"gsid:b1 gsid:b2\" staff=\"gsid:g\"/>"
					+ "<UML:Bed xmi.id=\"gsid:b1\" name=\"b1\" soil=\"loam\" raised=\"true\" plants=\"gsid:r\"/>"
					+ "<UML:Bed xmi.id=\"gsid:b2\" name=\"b2\" soil=\"clay\" raised=\"false\"/>"
					+ "<UML:Plant xmi.id=\"gsid:r\" name=\"rose\" tags=\"red red sweet\"/>"
					+ "<UML:Gardener xmi.id=\"gsid:g\" name=\"ann\" favourite=\"gsid:r\" tended=\"gsid:b1 gsid:b2\"/>"
					+ "</XMI.content></XMI>").getBytes(StandardCharsets.UTF_8));
		}
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());

			// The result is an MDFObject whose outermost package is the garden repository that
			// holds the read model.
			MDFObject root = new MDFXMIFileReader().read(archive, new NullProgressMonitor()).getResult();
			assertEquals(GARDEN, describe((GardenRepository) root.mdfGetOutermostPackage()));
		}
	}

	/**
	 * A model archive with a serialized cache of the model is read from the cache; a cache that holds an object
	 * of a class no model value has is refused, and the model file of the archive is read instead.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void modelArchiveCacheIsRead() throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());
			GardenRepository model = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier("Garden", "1.0"));
			Plot plot = model.getMDFObjectCreator().createMDFObject(Plot.class);
			plot.setName("south");
			Bed bed = model.getMDFObjectCreator().createMDFObject(Bed.class);
			bed.setSoil(SoilEnum.SAND);
			plot.getBeds().add(bed);
			Plant rose = model.getMDFObjectCreator().createMDFObject(Plant.class);
			rose.getTags().add("red");
			bed.getPlants().add(rose);

			MDFXMIFileReader reader = new MDFXMIFileReader();
			// The XMI in the archive holds the plot north, while the cache holds south; south
			// together with modelReadFromCache being true shows the cache was used.
			Plot read = (Plot) reader.read(cachedArchive("cached.zip", model), new NullProgressMonitor()).getResult();
			assertEquals("true south sand [red]", reader.modelReadFromCache() + " " + read.getName() + " "
					+ read.getBeds().get(0).getSoil() + " " + List.copyOf(read.getBeds().get(0).getPlants().get(0).getTags()));

			// a tag that is no string, of a class outside those a model holds
			((List<Object>) (List<?>) rose.getTags()).add(new File("red.txt"));
			read = (Plot) reader.read(cachedArchive("file.zip", model), new NullProgressMonitor()).getResult();
			// The cache of file.zip is refused, so the plot north comes from garden.xmi, and the
			// same reader now reports false.
			assertEquals("false north", reader.modelReadFromCache() + " " + read.getName());
		}
	}

	/** A model archive whose model file holds the plot north and whose cache holds the given model. */
	private File cachedArchive(String name, GardenRepository model) throws Exception {
		ByteArrayOutputStream cache = new ByteArrayOutputStream();
		// The object stream is closed before the bytes are taken, so all its data reaches the byte
		// array.
		try (ObjectOutputStream out = new ObjectOutputStream(cache)) {
			model.writeModel(out, new SerializationConfiguration());
		}
		File archive = dir.resolve(name).toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			zip.putNextEntry(new ZipEntry("garden.xmi"));
			zip.write(("<XMI xmi.version=\"1.1\" xmlns:UML=\"org.omg.xmi.namespace.UML\"><XMI.header>"
					+ "<XMI.metamodel xmi.name=\"Garden\" xmi.version=\"1.0\"/></XMI.header><XMI.content>"
					+ "<UML:Plot xmi.id=\"gsid:p\" name=\"north\"/></XMI.content></XMI>").getBytes(StandardCharsets.UTF_8));
			// The cache goes into the archive as garden.cache, next to garden.xmi.
			zip.putNextEntry(new ZipEntry("garden.cache"));
			zip.write(cache.toByteArray());
		}
		return archive;
	}

	/** A multi-valued reference attribute that is present but empty links nothing, and the element is read. */
	@Test
	void emptyReferenceListIsRead() throws Exception {
		File archive = dir.resolve("staff.zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			zip.putNextEntry(new ZipEntry("garden.xmi"));
			// tended is present but empty, so it gives an empty list of ids.
			zip.write(("<XMI xmi.version=\"1.1\" xmlns:UML=\"org.omg.xmi.namespace.UML\"><XMI.header>"
					+ "<XMI.metamodel xmi.name=\"Garden\" xmi.version=\"1.0\"/></XMI.header><XMI.content>"
					+ "<UML:Plot xmi.id=\"gsid:p\" name=\"north\" staff=\"gsid:g\"/>"
					+ "<UML:Gardener xmi.id=\"gsid:g\" name=\"ann\" tended=\"\"/>"
					+ "</XMI.content></XMI>").getBytes(StandardCharsets.UTF_8));
		}
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());

			MDFObject root = new MDFXMIFileReader().read(archive, new NullProgressMonitor()).getResult();
			GardenRepository garden = (GardenRepository) root.mdfGetOutermostPackage();
			// The root is the plot, and ann is reached through the PlotStaff association.
			Gardener ann = (Gardener) ((List<?>) garden.getPlotStaff().getStaff((Plot) root)).get(0);
			// names returns a TreeSet, so an empty set of tended beds prints as [].
			assertEquals("ann []", ann.getName() + " " + names(ann.getTends()));
		}
	}

	/**
	 * Creates a named bed and appends it to the plot's beds, so the order of calls sets the order
	 * in describe.
	 */
	private static Bed bed(GardenRepository garden, Plot plot, String name, SoilEnum soil, boolean raised) {
		Bed bed = garden.getBed().createBed();
		bed.setName(name);
		bed.setSoil(soil);
		bed.setRaised(raised);
		plot.getBeds().add(bed);
		return bed;
	}

	/** The model as text: the plot, its beds with their plants, its gardeners, and the count of items. */
	private static String describe(GardenRepository garden) {
		// Assumes that the model's root is the plot.
		Plot plot = (Plot) garden.getRoot();
		// Beds and plants keep list order, and each plant's tags are copied into a List so that
		// they print the same way for any list type.
		String beds = plot.getBeds().stream().map(b -> b.getName() + " " + b.getSoil() + " " + b.getRaised() + " "
				+ b.getPlants().stream().map(p -> p.getName() + " " + List.copyOf(p.getTags())).collect(Collectors.toList()))
				.collect(Collectors.toList()).toString();
		String staff = ((List<?>) garden.getPlotStaff().getStaff(plot)).stream().map(Gardener.class::cast)
				.map(g -> g.getName() + " " + g.getFavourite().getName() + " " + names(g.getTends()))
				.collect(Collectors.toList()).toString();
		// The final number counts every item through the Item proxy.
		return plot.getName() + " " + plot.getArea() + " " + beds + " " + staff + " " + garden.getItem().refAllOfType().size();
	}

	/**
	 * The TreeSet sorts the names and drops duplicates, so the order in which beds were added does
	 * not show.
	 */
	private static TreeSet<String> names(Collection<? extends Item> items) {
		return items.stream().map(Item::getName).collect(Collectors.toCollection(TreeSet::new));
	}
}
