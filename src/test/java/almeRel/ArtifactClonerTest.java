/*
 * Tests cloning, cross-repository copying and move-by-paste on a generated garden model. The clone
 * tests start an EquinoxHost over a temporary directory and register the generated metadata with
 * its context before building a repository, because the clone services are found in the running
 * bundle. The paste tests only set the metamodel on the repository. Each test builds a small
 * containment tree (plot, bed, plants), adds a companion link inside it and a gardener link into
 * it from outside, then checks which objects, attribute values and links the operation reproduces.
 */
package almeRel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.transfer.IGModelTransferConstrains;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GardenMetadata;
import ru.jallezo.mdf.impl.CloneEnvironment;
import test.garden.Bed;
import test.garden.Gardener;
import test.garden.Plant;
import test.garden.Plot;
import test.garden.SoilEnum;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.utilities.caching.TempCacheRegistry;

/** Clone, copy and move on the generated test model. */
class ArtifactClonerTest {

	/** In the running bundle, where the runtime looks up its clone services. */
	@Test
	void cloneCopiesTheTreeAndTheLinksAsTheEnvironmentSays(@TempDir Path storage) throws Exception {
		// Try-with-resources keeps the host running across every clone call in the block and
		// closes it at the end.
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository garden = new GardenRepository();
			Plot plot = garden.getPlot().createPlot();
			Bed bed = garden.getBed().createBed();
			Plant rose = garden.getPlant().createPlant();
			Plant mint = garden.getPlant().createPlant();
			Gardener gardener = garden.getGardener().createGardener();
			plot.setName("north");
			plot.setArea(12);
			bed.setSoil(SoilEnum.LOAM);
			bed.setRaised(true);
			rose.getTags().add("red");
			plot.getBeds().add(bed);
			bed.getPlants().addAll(List.of(rose, mint));
			// Both ends of this companion link lie inside the plot's tree, so a copy of the plot
			// should get its own link between the two plant copies.
			garden.getCompanions().add(rose, mint);
			// The gardener sits outside the plot's tree, so this tends link is the external
			// relation checked further down.
			gardener.getTends().add(bed);

			// The default copy environment clones inside the same repository, and getClone returns
			// the copy of the root.
			Plot copy = plot.mdfClone(CloneEnvironment.generateDefaultCopyCloneEnvironment(garden)).getClone();
			Bed bedCopy = copy.getBeds().get(0);
			List<Plant> plantCopies = bedCopy.getPlants();
			// Plant order is kept: index 0 is the copy of rose and carries "red", and the copy of
			// mint has no tags.
			assertEquals(List.of("north", 12, SoilEnum.LOAM, true, List.of("red"), List.of()),
					List.of(copy.getName(), copy.getArea(), bedCopy.getSoil(), bedCopy.getRaised(), plantCopies.get(0).getTags(), plantCopies.get(1).getTags()));
			// the original keeps its multi-valued attribute values beside the copy's
			assertEquals(List.of("red"), List.copyOf(rose.getTags()));
			// The plant copies are new objects, not the originals, and there are still two of
			// them.
			assertTrue(copy != plot && bedCopy != bed && !plantCopies.contains(rose) && plantCopies.size() == 2);
			// After the copy, the companion association holds both the original pair and the
			// copied pair.
			assertTrue(garden.getCompanions().exists(plantCopies.get(0), plantCopies.get(1)) && garden.getCompanions().exists(rose, mint));
			// The copy has no composite parent, and the original plot still holds only its own
			// bed.
			assertTrue(copy.refImmediateComposite() == null && List.of(bed).equals(plot.getBeds()));
			// a link out of the tree: not copied by default (linking changes the target, which would need a lock), else copied
			assertEquals(List.of(bed), List.copyOf(gardener.getTends()));
			CloneEnvironment withOutside = CloneEnvironment.generateDefaultCopyCloneEnvironment(garden);
			// Setting this public field makes the clone link its copy to the same gardener that
			// the source bed is linked to.
			withOutside._copyExternalRelations = true;
			// The bed copy's gardeners list holds the original gardener, which is linked to the
			// copy and not cloned.
			assertEquals(List.of(gardener), List.copyOf(bed.mdfClone(withOutside).getClone().getGardeners()));

			// into a second, empty repository: the tree and the links within it, with the xmi ids
			String xmiId = rose.getXMIID();
			GardenRepository second = new GardenRepository();
			// getValue1 of the result gives the cloned root in the second repository.
			Plot foreign = (Plot) ArtifactCloner.cloneToForeignFull(plot, second, null, null, new NullProgressMonitor()).getResult().getValue1();
			Bed foreignBed = foreign.getBeds().get(0);
			// The count is 4: plot, bed and two plants. The gardener is not brought over.
			assertEquals(4, second.getItem().refAllOfType().size());
			assertEquals(List.of(second, "north", xmiId, List.of("red"), List.of("red")), List.of(foreignBed.getPlants().get(0).mdfGetOutermostPackage(), foreign.getName(),
					foreignBed.getPlants().get(0).getXMIID(), List.copyOf(foreignBed.getPlants().get(0).getTags()), List.copyOf(rose.getTags())));
			assertTrue(second.getCompanions().exists(foreignBed.getPlants().get(0), foreignBed.getPlants().get(1)));
			// The link from the gardener is not reproduced, so the foreign bed has no gardeners.
			assertEquals(List.of(), List.copyOf(foreignBed.getGardeners()));
			// cloneArtifact clones the objects that the tree links to as well (without their children), and links them
			GardenRepository third = new GardenRepository();
			Bed other = (Bed) ArtifactCloner.cloneArtifact(bed, third, null).getResult().getValue1();
			// Unlike cloneToForeignFull, the gardener linked to the bed is cloned into the third
			// repository.
			Gardener gardenerThere = List.copyOf(other.getGardeners()).get(0);
			// The bed clone and the gardener clone both belong to the third repository, and the
			// gardener clone tends only the bed clone.
			assertEquals(List.of(third, third, List.of(other)), List.of(other.mdfGetOutermostPackage(), gardenerThere.mdfGetOutermostPackage(), List.copyOf(gardenerThere.getTends())));
			assertEquals(List.of(List.of("red"), List.of("red")), List.of(List.copyOf(other.getPlants().get(0).getTags()), List.copyOf(rose.getTags())));
		}
	}

	/** Into a foreign outermost the links within the tree are cloned, the objects that it links to outside are not. */
	@Test
	void aCloneToAForeignOutermostLeavesOutTheObjectsLinkedOutside(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository garden = new GardenRepository();
			Bed bed = garden.getBed().createBed();
			bed.getPlants().add(garden.getPlant().createPlant());
			// The gardener is reachable only through its tends link to the bed.
			garden.getGardener().createGardener().getTends().add(bed);

			GardenRepository second = new GardenRepository();
			Bed foreign = (Bed) ArtifactCloner.cloneToForeignOutermost(bed, second, null).getResult().getValue1();
			// The count is 2, the bed and its plant, and the foreign bed has no gardeners.
			assertEquals(List.of(List.of(), 2), List.of(List.copyOf(foreign.getGardeners()), second.getItem().refAllOfType().size()));
		}
	}

	@Test
	void aPasteMovesUnderAParentThatCanHoldTheObject() {
		GardenRepository garden = new GardenRepository();
		// No host is started here, so the metamodel is set on the repository directly.
		garden.setMetaModel(new GardenMetadata().getMetamodel());
		Plot plot = garden.getPlot().createPlot();
		Plot other = garden.getPlot().createPlot();
		Bed bed = garden.getBed().createBed();
		Plant plant = garden.getPlant().createPlant();
		plot.getBeds().add(bed);
		bed.getPlants().add(plant);

		MdfObjectTransfer transfer = (MdfObjectTransfer) MoveSupport.createTransfer(List.of(bed));
		// no role of a gardener holds beds; no object goes under its own child
		assertFalse(transfer.canBePasted(garden.getGardener().createGardener()) || transfer.canBePasted(plant));
		// Because of short-circuit evaluation, paste runs only after canBePasted has returned
		// true.
		assertTrue(transfer.canBePasted(other) && transfer.paste(other));
		assertSame(other, bed.refImmediateComposite());
		// The move takes the bed out of its old plot's beds.
		assertEquals(List.of(List.of(), List.of(bed)), List.of(List.copyOf(plot.getBeds()), List.copyOf(other.getBeds())));
		// The bed's children go with it: the plant's parent is still the bed.
		assertSame(bed, plant.refImmediateComposite());
	}

	/** With the role-name cache registered, a role that the constraints exclude under one parent stays open under another. */
	@Test
	void aRoleExcludedUnderOneParentStaysOpenUnderTheNext() {
		GardenRepository garden = new GardenRepository();
		garden.setMetaModel(new GardenMetadata().getMetamodel());
		Plot plot = garden.getPlot().createPlot();
		Plot closed = garden.getPlot().createPlot();
		Plot open = garden.getPlot().createPlot();
		Bed bed = garden.getBed().createBed();
		plot.getBeds().add(bed);

		// The cache is registered before the transfer is created and removed in finally, so no
		// later test sees it.
		TempCacheRegistry.getInstance().registerCache("AVAILABLE_CHILDREN_ROLE_NAMES", HashMap.class);
		try {
			MdfObjectTransfer transfer = (MdfObjectTransfer) MoveSupport.createTransfer(List.of(bed));
			transfer.setConfig(new IGModelTransferConstrains() {
				@Override
				public boolean isAllowedToMove(MDFObject object, MDFObject newParent) {
					return true;
				}

				@Override
				public Collection<String> getRolenamesToExclude(MDFObject object, MDFObject newParent) {
					// Only the closed plot loses the beds role. That role is how a plot holds a
					// bed, so the bed has no place under the closed plot.
					return newParent == closed ? List.of("beds") : List.of();
				}

				@Override
				public MDFObject getParentForPropagatedElement(MDFObject object, MDFObject oldParent, MDFObject newParent) {
					return null;
				}
			});
			// Pasting is refused under the closed plot.
			assertFalse(transfer.canBePasted(closed));
			// The exclusion for the closed plot does not carry over to the next parent: the open
			// plot still accepts the bed.
			assertTrue(transfer.canBePasted(open) && transfer.paste(open));
			assertSame(open, bed.refImmediateComposite());
		} finally {
			TempCacheRegistry.getInstance().removeCache("AVAILABLE_CHILDREN_ROLE_NAMES");
		}
	}
}
