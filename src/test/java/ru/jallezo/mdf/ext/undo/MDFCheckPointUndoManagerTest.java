/*
 * Runs MDFCheckPointUndoManager against an MDFUndoableHashSet whose provider always returns that
 * manager. Each add or remove inside execute is therefore enlisted as an undo action. The tests
 * check that a new step after undoing invalidates later check points and empties redo. They also
 * check that a step that throws is rolled back and leaves no undo record.
 */
package ru.jallezo.mdf.ext.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.undo.MDFUndoableHashSet;

/** The rules of the check point undo manager, on a collection that records its changes for undo. */
class MDFCheckPointUndoManagerTest {

	private final MDFCheckPointUndoManager manager = new MDFCheckPointUndoManager();
	/**
	 * The lambda serves as the IMDFUndoManagerProvider; the set enlists changes only while the
	 * manager is executing.
	 */
	private final Set<String> set = MDFUndoableHashSet.build(() -> manager);

	@Test
	void newStepAfterUndoInvalidatesLaterCheckPoints() {
		MDFCheckPoint start = manager.setCheckPoint();
		manager.execute(() -> set.add("a"));
		MDFCheckPoint afterA = manager.setCheckPoint();
		manager.undoToCheckPoint(start);
		manager.execute(() -> set.add("b"));

		assertFalse(afterA.isValid());
		assertThrows(IllegalArgumentException.class, () -> manager.redoToCheckPoint(afterA));
		assertFalse(manager.canRedo());
		assertEquals(Set.of("b"), set);
	}

	@Test
	void failedStepIsRolledBackAndNotRecorded() {
		manager.execute(() -> set.add("a"));
		// Both changes are enlisted before the throw, and the manager reverts them, so the set
		// holds only a afterwards.
		assertThrows(IllegalStateException.class, () -> manager.execute(() -> {
			set.add("b");
			set.remove("a");
			throw new IllegalStateException("change fails");
		}));
		assertEquals(Set.of("a"), set);
		// Only the first step is recorded, so one undo empties the set, nothing is left to undo,
		// and that step can be redone.
		manager.undo();
		assertEquals(Set.of(), set);
		assertFalse(manager.canUndo());
		assertTrue(manager.canRedo());
	}
}
