package ru.jallezo.mdf.ext.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/** Job 4: undo and redo of changes of a model, to check points. */
class ModelUndoTest {

	@Test
	void undoesAndRedoesModelChangesToCheckPoints() throws Exception {
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		MofPackage library = mof.getMofPackage().createMofPackage();
		MofClass book = mof.getMofClass().createMofClass();
		book.setName("Book");
		MDFCheckPointUndoManager undo = new MDFCheckPointUndoManager();
		mof.addUndoManager(undo);
		MDFCheckPoint start = undo.setCheckPoint();

		undo.execute(() -> book.setName("Novel"));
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
}
