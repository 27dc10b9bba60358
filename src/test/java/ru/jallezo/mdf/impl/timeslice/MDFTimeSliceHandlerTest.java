package ru.jallezo.mdf.impl.timeslice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;

import ru.jallezo.mdf.ext.MDFVolatileMap;

import ru.jallezo.mdf.generator.GardenMetadata;
import ru.jallezo.mdf.impl.TimeSliceModeBuilder;
import ru.jallezo.mdf.mof.impl.model.MOFMofClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import test.garden.Bed;
import test.garden.Gardener;
import test.garden.Plant;
import test.garden.Plot;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.mdf.TimeSliceReservation;

/** Read and write transactions on model sequences of a MOF model and of the generated test model, commit and cleanup. */
class MDFTimeSliceHandlerTest {

	@Test
	void readerKeepsItsSequenceWhileWriterCommits() throws Exception {
		MOFModelPackageImpl model = new MOFModelPackageImpl();
		MOFMofClassImpl cls = (MOFMofClassImpl) model.getMofClass().createMofClass();
		// the MOF model has no time slice support of its own, so the builder refuses it
		assertThrows(MDFInvalidTimeSliceException.class, () -> new TimeSliceModeBuilder(model, 0).enable());
		MDFTimeSliceHandler handler = new MDFTimeSliceHandler(0, new SyncMDFTimesliceCleanupHandler());
		model.setTimeSliceHandler(handler);

		// The reservation keeps sequence 0 alive while the writer commits sequence 1.
		handler.reserveExistingModelSequence(0, "reader");
		try (var write = handler.execWithTimeSliceWrite(new TimeSliceReservation(-1, null))) {
			cls.handleFlagSetAndNotifyListener(GMDObject.FLAG_CHECKED_OUT, true);
			assertTrue(checkedOut(cls));
			handler.commit();
		}
		try (var read = handler.execWithTimeSliceRead(0)) {
			// Sequence 0 still shows the flag as it was before the write.
			assertFalse(checkedOut(cls));
		}
		try (var read = handler.execWithTimeSliceRead(1)) {
			assertEquals(1, handler.getExistingModelSequenceNumber());
			assertTrue(checkedOut(cls));
		}
		handler.removeReservationOwnerId("reader");
		// Sequences are disposed only once their reserving owner is removed.
		handler.disposeNoLongerUsedModelSequences();
		assertEquals(0, handler.getReservedModelSequences().size());
	}

	/**
	 * On the generated test model: a reader on sequence 0 keeps the old attribute values and the old
	 * single-valued link while a writer commits new ones; a new read on the head sees the new ones.
	 */
	@Test
	void onTheGeneratedModelTheCommitCarriesTheWritersChanges(@TempDir Path storage) throws Exception {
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
			bed.setName("roses");
			gardener.setFavourite(rose);

			// Unlike the MOF model, the generated model is accepted by the builder.
			new TimeSliceModeBuilder(garden, 0).enable();
			// The reservation is made before the write, so sequence 0 still exists for the read
			// below.
			garden.reserveExistingModelSequence(0, "reader");
			try (var write = garden.execWithTimeSliceWrite()) {
				plot.setName("south");
				plot.setArea(20);
				bed.setName("herbs");
				bed.setRaised(true);
				gardener.setFavourite(mint);
				// the writer sees its own changes before the commit
				assertEquals(List.of("south", 20, "herbs", true, mint), state(plot, bed, gardener));
				garden.commitTimeSlice();
			}
			try (var read = garden.execWithTimeSliceRead(0)) {
				assertEquals(0, garden.getExistingModelSequenceNumber());
				assertEquals(List.of("north", 12, "roses", false, rose), state(plot, bed, gardener));
			}
			// Without a number, the read uses the newest sequence, which is 1 after the commit.
			try (var read = garden.execWithTimeSliceRead()) {
				assertEquals(1, garden.getExistingModelSequenceNumber());
				assertEquals(List.of("south", 20, "herbs", true, mint), state(plot, bed, gardener));
				// The link points to the same mint object the writer set.
				assertSame(mint, gardener.getFavourite());
			}
			garden.removeReservationOwnerId("reader");
		}
	}

	/** In a write transaction, removing a volatile value that the writer replaced gives the writer's value, once. */
	@Test
	void removeInTheWriteSliceReturnsTheWritersValue(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository garden = new GardenRepository();
			Plot plot = garden.getPlot().createPlot();
			MDFVolatileMap notes = garden.getVolatileAttributeMap("notes");
			// "dry" is put before time slices are enabled, so it is the value outside the write.
			notes.put(plot, "dry");

			new TimeSliceModeBuilder(garden, 0).enable();
			try (var write = garden.execWithTimeSliceWrite()) {
				notes.put(plot, "wet");
				// remove answers the writer's "wet", not the earlier "dry".
				assertEquals("wet", notes.remove(plot));
				// After the remove, the earlier "dry" is not answered either.
				assertNull(notes.remove(plot));
			}
		}
	}

	private static List<Object> state(Plot plot, Bed bed, Gardener gardener) {
		return List.of(plot.getName(), plot.getArea(), bed.getName(), bed.getRaised(), gardener.getFavourite());
	}

	private static boolean checkedOut(MOFMofClassImpl cls) {
		// The flag is one bit in the status flags, so other set flags do not matter.
		return (cls.getObjectStatusFlags() & GMDObject.FLAG_CHECKED_OUT) != 0;
	}
}
