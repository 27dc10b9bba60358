package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFTagClassImpl;
import ru.jallezo.mdf.mof.impl.model.MOFTagImpl;
import vellavex.mdf.EquinoxHost;

/** Model changes in the host with change documentation on: the registered setter fills the tagged attributes. */
class MDFAutoValueSetterTest {

	@Test
	void aChangeFillsTheAttributeTaggedForTheLastModification(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			MOFModelPackageImpl mof = new MOFModelPackageImpl();
			assertTrue(mof.isChangeDocumentationEnabled());
			// the MOF metamodel tags no attribute: its annotation is tagged here, as a generated class proxy tags it
			MDFAttributeInfo annotation = new MDFAttributeInfo(MDFAttributeInfo.AUTO_VALUE_ATTRIBUTE, "annotation", "Tag", null,
					String.class, EnumSet.of(MDFTag.AUTO_VALUE_LAST_MODIFICATION));
			MOFTagClassImpl tagged = new MOFTagClassImpl(mof) {
				@Override
				public MDFAttributeInfo mdfGetAttributeInfo(String name) {
					return "annotation".equals(name) ? annotation : null;
				}
			};
			MOFTagImpl tag = new MOFTagImpl(mof) {
				@Override
				public MDFClass<?> mdfGetClass() {
					return tagged;
				}
			};

			tag.setName("author");
			// what a generated setter does after the change
			tag.mdfSetAutoValueLastModification("annotation", "os.login");
			assertEquals(System.getProperty("user.name"), tag.getAnnotation());
		}
	}
}
