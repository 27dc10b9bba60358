package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

/** Job 5: a model of the MOF metamodel written to a binary file and read back. */
class ModelFileTest {

	@Test
	void modelWrittenToFileIsReadBack(@TempDir Path dir) throws Exception {
		MOFModelPackageImpl model = new MOFModelPackageImpl();
		MofClass person = model.getMofClass().createMofClass();
		person.setName("Person");
		person.mdfSetUUID("uuid-person");
		person.mdfSetXmiId("person");
		person.setAnnotation("a person");
		Attribute name = model.getAttribute().createAttribute();
		name.setName("name");
		name.mdfSetUUID("uuid-name");
		name.mdfSetXmiId("name");
		File file = dir.resolve("model.bin").toFile();
		model.writeModel(file, new SerializationConfiguration());

		MOFModelPackageImpl read = new MOFModelPackageImpl();
		assertTrue(read.readModel(file, null));
		MofClass readPerson = (MofClass) read.getMofClass().refAllOfType().iterator().next();
		assertEquals("Person", readPerson.getName());
		assertEquals("a person", readPerson.getAnnotation());
		assertEquals("name", ((Attribute) read.getAttribute().refAllOfType().iterator().next()).getName());
		assertEquals("uuid-person", readPerson.mdfGetUUID());
	}
}
