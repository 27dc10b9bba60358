/*
 * Tests DeletePropagationHelper on the generated garden model inside an Equinox host, with
 * deletion propagators registered as IDeletionPropagator services in the host context. The first
 * test builds a plot, bed and plant tree plus a gardener and labels linked into it, registers a
 * propagator that names a helper gardener for the bed, and checks which objects gathering returns
 * and which links remain after deleting them. The second wraps a propagator in a service factory
 * to check that its service is released only after every gathered object has been passed to it.
 */
package vellavex.mdf.deletion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GardenMetadata;
import test.garden.Bed;
import test.garden.Gardener;
import test.garden.Label;
import test.garden.Plant;
import test.garden.Plot;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;

/** Delete with propagation on the generated test model, in the running bundle. */
class DeletePropagationHelperTest {

	@Test
	void deletingAParentDeletesItsSubtreeItsLinksAndWhatAPropagatorNames(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository garden = new GardenRepository();
			Plot plot = garden.getPlot().createPlot();
			Bed bed = garden.getBed().createBed();
			Plant plant = garden.getPlant().createPlant();
			Gardener gardener = garden.getGardener().createGardener();
			Gardener helper = garden.getGardener().createGardener();
			Plant other = garden.getPlant().createPlant();
			Label label = garden.getLabel().createLabel();
			// The plant ends up with one label and the other plant with two, which decides at 244
			// which of them goes with the label.
			label.getLabelled().addAll(List.of(plant, other));
			garden.getLabel().createLabel().getLabelled().add(other);
			plot.getBeds().add(bed);
			bed.getPlants().add(plant);
			gardener.getTends().add(bed);
			gardener.setFavourite(plant);
			// a bundle of the product that deletes the helper with the bed
			host.context().registerService(IDeletionPropagator.class, new IDeletionPropagator() {
				@Override
				public Set<MDFObject> propagateDeletion(MDFObject current, MDFObject root, IProgressMonitor monitor) {
					// The helper is in no containment with the plot, so it can only enter the
					// result through this propagator, and only when the bed is visited.
					return current == bed ? Set.of(helper) : Set.of();
				}

				@Override
				public Collection<? extends RefObject> getAdditionalElementsToDelete(Collection<? extends RefObject> objects) {
					return Set.of();
				}
			}, null);

			// a plant carries at least one label: deleting its only label deletes it, not one with another label
			DeletePropagationHelper deletion = DeletePropagationHelper.getInstance();
			// Deleting the label takes the plant, whose only label it is, but not the other plant,
			// which keeps its second label; both entry points give the same set.
			assertEquals(Set.of(label, plant), deletion.gatherObjectsToDelete(label, new NullProgressMonitor()));
			assertEquals(Set.of(label, plant), deletion.getDeletePropagationResult(List.of(label), new NullProgressMonitor()).getDeletableElements());

			Set<MDFObject> toDelete = deletion.gatherObjectsToDelete(plot, new NullProgressMonitor());
			// The plot brings the bed and plant by containment and the helper by the propagator;
			// the gardener, only linked by tends and favourite, is not included.
			assertEquals(Set.of(plot, bed, plant, helper), toDelete);
			for (MDFObject object : toDelete) {
				// Set.of has no fixed order, so a component may come after its composite and may
				// already be removed by the composite's deletion.
				if (!object.refIsRemoved()) {
					object.refDelete();
				}
			}
			assertTrue(bed.refIsRemoved() && plant.refIsRemoved() && helper.refIsRemoved());
			// Labels are not counted here, so the Item extent after deletion holds just the
			// remaining gardener and plant.
			assertEquals(Set.of(gardener, other), Set.copyOf(garden.getItem().refAllOfType()));
			// Links to deleted objects are dropped from the surviving ends: the label keeps only
			// the other plant, tends empties and the favourite reference becomes null.
			assertEquals(List.of(other), List.copyOf(label.getLabelled()));
			assertEquals(List.of(), List.copyOf(gardener.getTends()));
			assertEquals(null, gardener.getFavourite());
		}
	}

	@Test
	void aPropagatorIsReleasedOnlyAfterTheLastObjectIsVisited(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository garden = new GardenRepository();
			Plot plot = garden.getPlot().createPlot();
			Bed bed = garden.getBed().createBed();
			plot.getBeds().add(bed);
			bed.getPlants().add(garden.getPlant().createPlant());
			AtomicBoolean released = new AtomicBoolean();
			// Latches to true the first time propagateDeletion runs while the service is marked
			// released; compareAndSet from false keeps it true afterwards.
			AtomicBoolean calledWhenReleased = new AtomicBoolean();
			IDeletionPropagator propagator = new IDeletionPropagator() {
				@Override
				public Set<MDFObject> propagateDeletion(MDFObject current, MDFObject root, IProgressMonitor monitor) {
					calledWhenReleased.compareAndSet(false, released.get());
					return Set.of();
				}

				@Override
				public Collection<? extends RefObject> getAdditionalElementsToDelete(Collection<? extends RefObject> objects) {
					return Set.of();
				}
			};
			// A service factory makes each getService and ungetService call observable, so the
			// test can see when the helper acquires and releases the propagator.
			host.context().registerService(IDeletionPropagator.class, new ServiceFactory<IDeletionPropagator>() {
				@Override
				public IDeletionPropagator getService(Bundle bundle, ServiceRegistration<IDeletionPropagator> registration) {
					// A new acquisition clears the released mark, so only a release after the last
					// use counts at 299.
					released.set(false);
					return propagator;
				}

				@Override
				public void ungetService(Bundle bundle, ServiceRegistration<IDeletionPropagator> registration, IDeletionPropagator service) {
					released.set(true);
				}
			}, null);

			// Plot, bed and plant give three objects, since this propagator adds none.
			assertEquals(3, DeletePropagationHelper.getInstance().gatherObjectsToDelete(plot, new NullProgressMonitor()).size());
			assertTrue(released.get());
			// No call to propagateDeletion happened after a release, so the service was held for
			// the whole walk.
			assertFalse(calledWhenReleased.get());
		}
	}
}
