/*
 * Runs MDFCheckPointUndoManager on a MOF model package that it is attached to with addUndoManager.
 * Attribute changes and container changes made inside execute can then be undone and redone. The
 * first test undoes two steps back to a start check point and redoes them to an end check point.
 * It checks the name, the container and the container's contents in both directions. The second
 * test inserts through a ListIterator on a package's contents and checks that undo removes the
 * element and clears its container.
 */
package ru.jallezo.mdf.ext.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.ListIterator;

import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/** Undo and redo of changes of a model, to check points. */
class ModelUndoTest {

	@Test
	void undoesAndRedoesModelChangesToCheckPoints() throws Exception {
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		MofPackage library = mof.getMofPackage().createMofPackage();
		MofClass book = mof.getMofClass().createMofClass();
		book.setName("Book");
		MDFCheckPointUndoManager undo = new MDFCheckPointUndoManager();
		mof.addUndoManager(undo);
		// The start check point is taken on the state after setup, so undoing to it restores Book
		// and no container.
		MDFCheckPoint start = undo.setCheckPoint();

		undo.execute(() -> book.setName("Novel"));
		// Setting the container also puts book into library's contents, and the asserts below show
		// that undo and redo restore both sides.
		undo.execute(() -> book.setContainer(library));
		MDFCheckPoint end = undo.setCheckPoint();

		undo.undoToCheckPoint(start);
		assertEquals("Book", book.getName());
		assertNull(book.getContainer());
		assertEquals(List.of(), library.getContents());

		undo.redoToCheckPoint(end);
		assertEquals("Novel", book.getName());
		assertSame(library, book.getContainer());
		assertEquals(List.of(book), library.getContents());
	}

	@Test
	void undoesAnInsertThroughAListIterator() throws Exception {
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		MofPackage library = mof.getMofPackage().createMofPackage();
		MofClass book = mof.getMofClass().createMofClass();
		MofClass film = mof.getMofClass().createMofClass();
		MofClass map = mof.getMofClass().createMofClass();
		book.setContainer(library);
		map.setContainer(library);
		MDFCheckPointUndoManager undo = new MDFCheckPointUndoManager();
		mof.addUndoManager(undo);

		undo.execute(() -> {
			ListIterator<Object> contents = library.getContents().listIterator();
			// After one next() the cursor is between book and map, so add inserts film at index 1.
			contents.next();
			contents.add(film);
		});
		assertEquals(List.of(book, film, map), library.getContents());

		undo.undo();
		assertEquals(List.of(book, map), library.getContents());
		// Undoing the insert also clears film's container, not just the list entry.
		assertNull(film.getContainer());
	}
}
