package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.generator.GardenMetadata;
import test.garden.Gardener;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;

/** Model changes in the host with change documentation on: the registered setter fills the tagged attributes. */
class MDFAutoValueSetterTest {

	@Test
	void aChangeFillsTheAttributeTaggedForTheLastModification(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository garden = new GardenRepository();
			// The setter only fills values when change documentation is on, so the test checks
			// that first.
			assertTrue(garden.isChangeDocumentationEnabled());
			// Gardener.modifiedBy is tagged autoValueLastModification (os.login)
			Gardener ann = garden.getGardener().createGardener();
			// Setting a favourite is just a change to ann; any change fills modifiedBy.
			ann.setFavourite(garden.getPlant().createPlant());
			// os.login resolves to the user.name system property.
			assertEquals(System.getProperty("user.name"), ann.getModifiedBy());
		}
	}
}
