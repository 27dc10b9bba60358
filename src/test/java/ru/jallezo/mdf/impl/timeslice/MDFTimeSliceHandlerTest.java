package ru.jallezo.mdf.impl.timeslice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;

import ru.jallezo.mdf.impl.TimeSliceModeBuilder;
import ru.jallezo.mdf.mof.impl.model.MOFMofClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.mdf.TimeSliceReservation;

/** Job 9: read and write transactions on model sequences of a MOF model, commit and cleanup. */
class MDFTimeSliceHandlerTest {

	@Test
	void readerKeepsItsSequenceWhileWriterCommits() throws Exception {
		MOFModelPackageImpl model = new MOFModelPackageImpl();
		MOFMofClassImpl cls = (MOFMofClassImpl) model.getMofClass().createMofClass();
		// the MOF model has no time slice support of its own, so the builder refuses it
		assertThrows(MDFInvalidTimeSliceException.class, () -> new TimeSliceModeBuilder(model, 0).enable());
		MDFTimeSliceHandler handler = new MDFTimeSliceHandler(0, new SyncMDFTimesliceCleanupHandler());
		model.setTimeSliceHandler(handler);

		handler.reserveExistingModelSequence(0, "reader");
		try (var write = handler.execWithTimeSliceWrite(new TimeSliceReservation(-1, null))) {
			cls.handleFlagSetAndNotifyListener(GMDObject.FLAG_CHECKED_OUT, true);
			assertTrue(checkedOut(cls));
			handler.commit();
		}
		try (var read = handler.execWithTimeSliceRead(0)) {
			assertFalse(checkedOut(cls));
		}
		try (var read = handler.execWithTimeSliceRead(1)) {
			assertEquals(1, handler.getExistingModelSequenceNumber());
			assertTrue(checkedOut(cls));
		}
		handler.removeReservationOwnerId("reader");
		handler.disposeNoLongerUsedModelSequences();
		assertEquals(0, handler.getReservedModelSequences().size());
	}

	private static boolean checkedOut(MOFMofClassImpl cls) {
		return (cls.getObjectStatusFlags() & GMDObject.FLAG_CHECKED_OUT) != 0;
	}
}
