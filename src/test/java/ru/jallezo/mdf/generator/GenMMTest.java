package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/** Job 16: the generator writes interfaces and implementation classes for a tiny metamodel. */
class GenMMTest {

	@Test
	void generatesSourcesForAClass(@TempDir Path out) throws Exception {
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		MofPackage shop = (MofPackage) mof.create(MofPackage.class);
		shop.setName("Shop");
		MofPackage primitives = (MofPackage) mof.create(MofPackage.class);
		primitives.setName("PrimitiveTypes");
		PrimitiveType string = (PrimitiveType) mof.create(PrimitiveType.class);
		string.setName("String");
		string.setContainer(primitives);
		MofClass box = (MofClass) mof.create(MofClass.class);
		box.setName("Box");
		box.setContainer(shop);
		Attribute label = (Attribute) mof.create(Attribute.class);
		label.setName("label");
		label.setType(string);
		label.setScope(ScopeKindEnum.INSTANCE_LEVEL);
		label.setVisibility(VisibilityKindEnum.PUBLIC_VIS);
		label.setMultiplicity(mof.createMultiplicityType(1, 1, false, false));
		label.setChangeable(true);
		label.setContainer(box);

		Properties properties = new Properties();
		properties.setProperty("impl.xmi.namespace.map.UML", "org.omg.xmi.namespace.UML");
		properties.setProperty("impl.prefix", "");
		properties.setProperty("impl.suffix", "Impl");
		properties.setProperty("interfaces.prefix", "");
		properties.setProperty("interfaces.suffix", "");
		properties.setProperty("impl.repository.package", "shop.impl");
		properties.setProperty("impl.repository.name", "ShopRepository");
		new GenMM(mof, properties, out.toFile()).generate();

		List<String> files;
		try (Stream<Path> walk = Files.walk(out)) {
			files = walk.filter(Files::isRegularFile).map(p -> out.relativize(p).toString()).sorted().collect(Collectors.toList());
		}
		String boxInterface = Files.readString(out.resolve(files.stream().filter(f -> f.endsWith("/Box.java")).findFirst().orElseThrow()));
		assertTrue(boxInterface.contains("getLabel()"), boxInterface);
		assertTrue(files.stream().anyMatch(f -> f.endsWith("BoxImpl.java")), files.toString());
	}
}
