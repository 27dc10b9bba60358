/*
 * Checks the random-access model cache of the garden model. A model whose ids come from newModel
 * is written in full into a cache folder, then changed, and the changes are written too. It is
 * reopened through open into fresh models, which load either the whole model or a subtree of
 * artifacts. Other tests cover long non-Latin text, moving one artifact without its siblings, a
 * sanity check that fails once the data file ramc.ser is cut short, and a data file overwritten
 * with 0xFF bytes that makes reading artifacts throw.
 */
package ru.jallezo.mdf.impl.modelcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.generator.GardenMetadata;
import ru.jallezo.mdf.impl.MDFModelCacheAccess;
import test.garden.Bed;
import test.garden.Plant;
import test.garden.Plot;
import test.garden.SoilEnum;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mmregistry.MetamodelIdentifier;
import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;
import vi.mdf.nodsl.modeling.internal.modelcache.IArtifactCacheAccess;
import vi.mdf.nodsl.modeling.internal.modelcache.ISanityCheckResultHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;
import vi.mdf.nodsl.modeling.internal.serialization.DefaultSerializedModelInfoChecker;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

/** A model of the generated test model in the random-access model cache. */
public class ModelCacheTest {

	@Test
	void modelAndItsChangesAreLoadedFromTheCache(@TempDir Path dir) throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());
			GardenRepository model = newModel();
			IMDFObjectCreator creator = model.getMDFObjectCreator();
			Plot plot = creator.createMDFObject(Plot.class);
			Bed bed = creator.createMDFObject(Bed.class);
			Plant plant = creator.createMDFObject(Plant.class);
			plot.setName("north");
			bed.setSoil(SoilEnum.LOAM);
			plant.getTags().add("red");
			plot.getBeds().add(bed);
			bed.getPlants().add(plant);
			Path folder = dir.resolve("cache");
			// The client configuration places the cache in folder, and writeFullModel then writes
			// every object of the model there.
			MDFModelCacheAccess cache = model.initModelCacheAccess(ModelCacheConfiguration.client(folder));
			cache.writeFullModel(new SerializationConfiguration());

			plot.setName("south");
			Bed added = creator.createMDFObject(Bed.class);
			plot.getBeds().add(added);
			ModelChanges changes = new ModelChanges();
			// The changes name the plot and the new bed by XMI id, and the reloaded model shows
			// both the new name and the new bed.
			changes.addChangedArtifact(plot.getXMIID());
			changes.addChangedArtifact(added.getXMIID());
			cache.writeModelChanges(changes, new SerializationConfiguration());
			// Cache access is given up on the writing model before open reads the same folder into
			// a fresh model.
			model.disableModelCacheAccess();

			GardenRepository read = open(folder);
			// Passing null for both arguments loads the whole model from the cache.
			read.getModelCacheAccess().loadModelFromFile(null, null);
			Plot readPlot = (Plot) read.getRoot();
			Bed readBed = readPlot.getBeds().get(0);
			Plant readPlant = readBed.getPlants().get(0);
			// The beds come back in their original order, the first bed and then the added one,
			// with the first bed's soil and tags intact.
			assertEquals(List.of("south", List.of(bed.getXMIID(), added.getXMIID()), SoilEnum.LOAM, List.of("red")),
					List.of(readPlot.getName(), readPlot.getBeds().stream().map(Bed::getXMIID).toList(), readBed.getSoil(), readPlant.getTags()));
			// Containment is restored from both sides: the plant's composite is the bed, and the
			// bed's plot is the plot.
			assertEquals(List.of(readBed, readPlot), List.of(readPlant.refImmediateComposite(), readBed.getPlot()));

			// artifacts of a subtree read into a model that loaded none
			GardenRepository partial = open(folder);
			IArtifactCacheAccess artifacts = partial.getModelCacheAccess().getArtifactCacheAccess();
			// The subtree of the plot lists all four ids, although this model has loaded nothing
			// yet.
			assertEquals(Set.of(plot.getXMIID(), bed.getXMIID(), plant.getXMIID(), added.getXMIID()), Set.copyOf(artifacts.getSubtree(plot.getXMIID())));
			// Reading only the bed's subtree loads the bed and its plant, so refAllOfType finds
			// one bed and one plant, and the added bed stays unread.
			artifacts.readArtifacts(new ArrayList<>(artifacts.getSubtree(bed.getXMIID())));
			Bed partialBed = (Bed) partial.getElementByXmiId(bed.getXMIID());
			Plant partialPlant = (Plant) partial.getElementByXmiId(plant.getXMIID());
			assertEquals(List.of(SoilEnum.LOAM, partialBed, List.of(partialBed), List.of(partialPlant)), List.of(partialBed.getSoil(), partialPlant.refImmediateComposite(),
					List.copyOf(partial.getBed().refAllOfType()), List.copyOf(partial.getPlant().refAllOfType())));

			// the sanity check passes on the cache; once its data file lost its end it fails, and the cache is given up
			List<Boolean> results = new ArrayList<>();
			// Each outcome is recorded, and handleCheckFailed answers false; after the failed
			// check, getModelCacheAccess is null, as the last assertion expects.
			ISanityCheckResultHandler handler = new ISanityCheckResultHandler() {
				@Override public boolean handleCheckFailed() { results.add(false); return false; }
				@Override public void handleCheckSuccessful() { results.add(true); }
				@Override public void revalidate(long successionNumber) { }
			};
			partial.getModelCacheAccess().executeSanityCheck(handler);
			try (RandomAccessFile data = new RandomAccessFile(folder.resolve("ramc.ser").toFile(), "rw")) {
				// Cutting the data file to half its length takes away its end, so the second check
				// fails.
				data.setLength(data.length() / 2);
			}
			partial.getModelCacheAccess().executeSanityCheck(handler);
			assertEquals(List.of(true, false), results);
			assertNull(partial.getModelCacheAccess());
		}
	}

	@Test
	void longTextOfNonLatinCharactersIsLoadedFromTheCache(@TempDir Path dir) throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());
			GardenRepository model = newModel();
			Plot plot = model.getMDFObjectCreator().createMDFObject(Plot.class);
			// 24000 chars, under writeUTF's char limit, but three bytes each when encoded
			String name = "\u5317\u82b1\u56ed".repeat(8000);
			plot.setName(name);
			Path folder = dir.resolve("cache");
			model.initModelCacheAccess(ModelCacheConfiguration.client(folder)).writeFullModel(new SerializationConfiguration());
			model.disableModelCacheAccess();

			GardenRepository read = open(folder);
			read.getModelCacheAccess().loadModelFromFile(null, null);
			// The whole string comes back unchanged after loading from the cache.
			assertEquals(name, ((Plot) read.getRoot()).getName());
		}
	}

	@Test
	void aMovedArtifactTakesNoSiblingsToItsNewParent(@TempDir Path dir) throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());
			GardenRepository model = newModel();
			IMDFObjectCreator creator = model.getMDFObjectCreator();
			Plot plot = creator.createMDFObject(Plot.class);
			Bed from = creator.createMDFObject(Bed.class);
			Bed to = creator.createMDFObject(Bed.class);
			Plant moved = creator.createMDFObject(Plant.class);
			Plant stays = creator.createMDFObject(Plant.class);
			plot.getBeds().add(from);
			plot.getBeds().add(to);
			from.getPlants().add(moved);
			from.getPlants().add(stays);
			MDFModelCacheAccess cache = model.initModelCacheAccess(ModelCacheConfiguration.client(dir.resolve("cache")));
			cache.writeFullModel(new SerializationConfiguration());

			// The plant moves from the bed from to the bed to, and only the moved plant is
			// recorded as changed.
			from.getPlants().remove(moved);
			to.getPlants().add(moved);
			ModelChanges changes = new ModelChanges();
			changes.addChangedArtifact(moved.getXMIID());
			cache.writeModelChanges(changes, new SerializationConfiguration());

			IArtifactCacheAccess artifacts = cache.getArtifactCacheAccess();
			// After the change, from keeps only stays as a direct child, and to has only moved, so
			// the sibling did not follow.
			assertEquals(List.of(List.of(stays.getXMIID()), List.of(moved.getXMIID())),
					List.of(List.copyOf(artifacts.getDirectChildren(from.getXMIID())), List.copyOf(artifacts.getDirectChildren(to.getXMIID()))));
		}
	}

	@Test
	void artifactsOfACorruptedDataFileAreNotReadAsLoaded(@TempDir Path dir) throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());
			GardenRepository model = newModel();
			Plot plot = model.getMDFObjectCreator().createMDFObject(Plot.class);
			plot.setName("north");
			Path folder = dir.resolve("cache");
			model.initModelCacheAccess(ModelCacheConfiguration.client(folder)).writeFullModel(new SerializationConfiguration());
			model.disableModelCacheAccess();

			GardenRepository partial = open(folder);
			Path data = folder.resolve("ramc.ser");
			// The file keeps its size, but every byte becomes 0xFF.
			byte[] corrupted = new byte[(int) Files.size(data)];
			Arrays.fill(corrupted, (byte) 0xFF);
			Files.write(data, corrupted);
			IArtifactCacheAccess artifacts = partial.getModelCacheAccess().getArtifactCacheAccess();
			// Reading the plot's artifact from the corrupted file throws a RuntimeException
			// instead of loading anything.
			assertThrows(RuntimeException.class, () -> artifacts.readArtifacts(List.of(plot.getXMIID())));
		}
	}

	/** A new model whose objects get numeric xmi ids from 1, as the model cache keeps them (a master repository hands them out). */
	public static GardenRepository newModel() {
		// Creates an empty outermost package from the registered garden metamodel, so the host
		// must have registered it first.
		GardenRepository model = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier("Garden", "1.0"));
		AtomicInteger ids = new AtomicInteger();
		// Each call returns the next number as a string (1, 2, 3 and so on), and each model has
		// its own counter.
		model.setIdMasterRepository(() -> String.valueOf(ids.incrementAndGet()));
		return model;
	}

	/** A new model with the model cache in the folder opened. */
	public static GardenRepository open(Path folder) throws Exception {
		GardenRepository model = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier("Garden", "1.0"));
		// Opening only loads the model cache, and objects appear once loadModelFromFile or
		// readArtifacts is called, as the partial model in the first test shows.
		model.initModelCacheAccess(ModelCacheConfiguration.client(folder)).loadModelCache(new DefaultSerializedModelInfoChecker());
		return model;
	}
}
