/*
 * Checks localized attribute values on the Garden test model. The first test builds the structure
 * that the localization support reads: a plot root, its administration, the localization package,
 * and two languages with German first. It then stores a title per language and checks that the
 * plain getter and setter act on the primary, first language. It also checks that all values
 * survive writing and reading XMI 1.1. The second test names the title through a class proxy and
 * an attribute proxy in the localization package. It checks that the title counts as localizable
 * only after initializeLocalizableInModelCache. setLocalizationSupport is called once the
 * structure exists, and again for a model read back.
 */
package ru.jallezo.mdf.impl.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFLocale;
import ru.jallezo.mdf.generator.GardenMetadata;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import test.garden.Administration;
import test.garden.AttributeProxy;
import test.garden.ClassProxy;
import test.garden.Item;
import test.garden.Language;
import test.garden.Localization;
import test.garden.Plot;
import test.garden.PlotClass;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.mmregistry.MetamodelIdentifier;

/** Localized values of the generated test model, whose Plot.title the metamodel tags as localizable. */
class LocalizedValuesTest {

	@Test
	void valuesPerLocale(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			GardenRepository repository = new GardenRepository();
			// the model root holds the administration, its localization package and the languages (the first is the primary one)
			Plot plot = repository.getPlot().createPlot();
			Administration administration = repository.getAdministration().createAdministration();
			Localization localization = repository.getLocalization().createLocalization();
			// Links are set through mdfSetValue with the generated name constants: plot to
			// administration, then administration to localization.
			plot.mdfSetValue(Plot.ADMINISTRATION, administration);
			administration.mdfSetValue(Administration.LOCALIZATION, localization);
			Language german = repository.getLanguage().createLanguage();
			Language english = repository.getLanguage().createLanguage();
			german.setName("de");
			english.setName("en");
			// The order of adding fixes the order of the languages. German goes first and so
			// becomes the primary language, and the assert below shows getAvailableLocales keeps
			// that order.
			repository.getLocalizationLanguages().add(localization, german);
			repository.getLocalizationLanguages().add(localization, english);
			setLocalizationSupport(repository);
			assertEquals(List.of(german, english), repository.getLocalizationSupport().getAvailableLocales());

			MDFObjectImpl object = (MDFObjectImpl) plot;
			// The Language objects themselves are passed as the locale argument, one value per
			// language.
			object.mdfSetValue(Plot.TITLE_ATTRIBUTE_INFO, "Nordbeet", german);
			object.mdfSetValue(Plot.TITLE_ATTRIBUTE_INFO, "North bed", english);
			// A lambda MDFLocale that gives Locale.FRENCH, which matches neither language.
			MDFLocale french = () -> Locale.FRENCH;
			assertEquals(List.of("Nordbeet", "North bed"), List.of(object.mdfGetValue(Plot.TITLE_ATTRIBUTE_INFO, german),
					object.mdfGetValue(Plot.TITLE_ATTRIBUTE_INFO, english)));
			// the plain getter answers the primary locale; a locale without a value the initial value (none here)
			assertEquals("Nordbeet", plot.getTitle());
			// French has no stored value and the title has no initial value, so the lookup gives
			// null.
			assertNull(object.mdfGetValue(Plot.TITLE_ATTRIBUTE_INFO, french));
			// the plain setter sets the primary locale's value
			plot.setTitle("Nordgarten");
			// Lookups by java.util.Locale reach the same values as lookups by Language. GERMAN
			// finds the language named de and ENGLISH finds en, so the setter changed only the
			// German value.
			assertEquals(List.of("Nordgarten", "North bed"), List.of(object.mdfGetValue(Plot.TITLE, Locale.GERMAN),
					object.mdfGetValue(Plot.TITLE, Locale.ENGLISH)));

			// the values of all locales survive an XMI file
			ByteArrayOutputStream xmi = new ByteArrayOutputStream();
			// Writes the whole repository as XMI 1.1 into memory, and a fresh repository then
			// reads it back.
			repository.getXMIWriter("1.1").write(repository, xmi);
			GardenRepository read = new GardenRepository();
			read.getXMIReader("1.1").read(read, new ByteArrayInputStream(xmi.toByteArray()));
			// The model read back needs its own localization support before its values can be read
			// per locale.
			setLocalizationSupport(read);
			MDFObjectImpl readPlot = (MDFObjectImpl) read.getRoot();
			// xmi::toString is the failure message supplier, so a failing assert prints the XMI
			// that was written.
			assertEquals(List.of("Nordgarten", "North bed"), List.of(((Plot) readPlot).getTitle(), readPlot.mdfGetValue(Plot.TITLE, Locale.ENGLISH)),
					xmi::toString);
		}
	}

	@Test
	void attributeNamedInTheLocalizationPackageIsLocalizableInTheModel(@TempDir Path storage) throws Exception {
		try (EquinoxHost host = new EquinoxHost(storage, true)) {
			GardenMetadata.register(host.context());
			// a model with its bridge, which finds the class that a class proxy names
			GardenRepository repository = (GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier("Garden", "1.0"));
			Plot plot = repository.getPlot().createPlot();
			Administration administration = repository.getAdministration().createAdministration();
			Localization localization = repository.getLocalization().createLocalization();
			plot.mdfSetValue(Plot.ADMINISTRATION, administration);
			administration.mdfSetValue(Administration.LOCALIZATION, localization);
			// the class proxy of Plot holds the attribute proxy of its title, which the localization package names
			ClassProxy plotProxy = repository.getClassProxy().createClassProxy();
			// The class proxy names the class by its fully qualified Java name, and the attribute
			// proxy names the attribute by Plot.TITLE.
			plotProxy.setName(Plot.class.getName());
			AttributeProxy titleProxy = repository.getAttributeProxy().createAttributeProxy();
			titleProxy.setName(Plot.TITLE);
			repository.getClassProxyAttributes().add(plotProxy, titleProxy);
			// Lists the title's attribute proxy as a localized attribute of the localization
			// package.
			repository.getLocalizedAttributes().add(localization, titleProxy);
			setLocalizationSupport(repository);
			LocalizationSupportTemporaryCopy support = (LocalizationSupportTemporaryCopy) repository.getLocalizationSupport();
			// Before the cache is initialized the title is not localizable, even though the
			// proxies already name it; after initializeLocalizableInModelCache it is.
			assertFalse(support.isLocalizable(Plot.class, Plot.TITLE_ATTRIBUTE_INFO));
			support.initializeLocalizableInModelCache();
			assertTrue(support.isLocalizable(Plot.class, Plot.TITLE_ATTRIBUTE_INFO));
		}
	}

	/** The localization support as the metamodel's bundle sets it. */
	private static void setLocalizationSupport(GardenRepository repository) {
		// Builds the support from the model's localization classes and relation infos. The last
		// three relation infos form the path from the PlotClass root through administration and
		// localization to the languages, the same links the tests build.
		repository.setLocalizationSupport(new LocalizationSupportTemporaryCopy(
				new ModelLocalizationInformationOverviewTemporaryCopy(Language.class, AttributeProxy.class, ClassProxy.class,
						Language.LOCALIZATION_RELATION_INFO, Localization.LOCALIZED_RELATION_INFO, AttributeProxy.CLASS_PROXY_RELATION_INFO,
						ClassProxy.CONSIDER_SUBTYPES_ATTRIBUTE_INFO),
				new LocalizationSupportCacheUpdaterTemporaryCopy(new MetaAttributeLocalizedAttributesUpdaterTemporaryCopy(ClassProxy.class,
						Item.NAME_ATTRIBUTE_INFO, ClassProxy.CONSIDER_SUBTYPES_ATTRIBUTE_INFO), Localization.LOCALIZED_RELATION_INFO),
				repository, PlotClass.class, Plot.ADMINISTRATION_RELATION_INFO, Administration.LOCALIZATION_RELATION_INFO,
				Localization.LANGUAGES_RELATION_INFO));
	}
}
