package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/** Job 16: the Java interfaces and implementation classes generated for a metamodel. */
class GenMMTest {

	@Test
	void generatesInterfacesAndImplementationsOfMetamodel(@TempDir Path dir) throws Exception {
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		new XMI11MOF13ReaderDOM().read(mof, getClass().getResource("/ru/jallezo/mdf/mof/library.xmi"));
		Properties properties = new Properties();
		properties.setProperty(GenMM.PROPERTY_PACKAGE_PREFIX, "test");
		properties.setProperty("interfaces.prefix", "");
		properties.setProperty("interfaces.suffix", "");
		properties.setProperty("impl.prefix", "");
		properties.setProperty("impl.suffix", "Impl");
		properties.setProperty("impl.repository.package", "test.library.impl");
		properties.setProperty("impl.repository.name", "LibraryRepository");
		properties.setProperty("gen.name.impl.outermost", "ru.jallezo.mdf.impl.MDFOutermostPackageImpl");
		properties.setProperty("gen.name.interface.object", "ru.jallezo.mdf.ext.MDFObject");
		// the XMI namespace of the metamodel's elements, which carry no namespace tag
		properties.setProperty("impl.xmi.namespace.map.UML", "org.omg.xmi.namespace.UML");
		new GenMM(mof, properties, dir.toFile()).generate();

		Path api = dir.resolve("test/library");
		String item = Files.readString(api.resolve("Item.java"));
		assertTrue(item.contains("public String getTitle();") && item.contains("public void setTitle(String newValue);"), item);
		String book = Files.readString(api.resolve("Book.java"));
		assertTrue(book.contains("interface Book extends test.library.Item"), book);
		assertTrue(book.contains("java.util.List<test.library.Author> getAuthors();"), book);
		assertTrue(Files.readString(api.resolve("BookClass.java")).contains("test.library.Book createBook();"));
		for (String name : new String[] {"Author.java", "impl/AuthorImpl.java", "impl/WritesImpl.java", "impl/LibraryRepository.java"}) {
			assertTrue(Files.exists(api.resolve(name)), name);
		}
		// each line printed from a reused buffer stands alone, and each reflective method once
		String proxy = Files.readString(api.resolve("impl/BookClassImpl.java"));
		assertTrue(Pattern.compile("createBook\\(\\)\\s*\\{\\s*return new test.library.impl.BookImpl\\(repository\\);").matcher(proxy).find(), proxy);
		for (String source : new String[] {proxy, Files.readString(api.resolve("impl/ItemImpl.java"))}) {
			Matcher getter = Pattern.compile("public Object refGetValue\\(String feature\\)").matcher(source);
			assertEquals(1, getter.results().count(), source);
		}
	}
}
