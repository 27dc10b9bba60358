package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jmi.model.MofClass;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/** Job 7: a model written as XMI 1.1 by the package's XMI writer and read back by its XMI reader. */
class XMI11ModelFileTest {

	@Test
	void writeAndReadBack() {
		MOFModelPackageImpl model = new MOFModelPackageImpl();
		MofClass base = model.getMofClass().createMofClass();
		base.setName("Base");
		base.setAbstract(true);
		MofClass derived = model.getMofClass().createMofClass();
		derived.setName("Derived");
		derived.getSupertypes().add(base);
		ByteArrayOutputStream xmi = new ByteArrayOutputStream();
		model.getXMIWriter("1.1").write(model, xmi);

		MOFModelPackageImpl read = new MOFModelPackageImpl();
		read.getXMIReader("1.1").read(read, new ByteArrayInputStream(xmi.toByteArray()));
		Map<String, MofClass> classes = ((java.util.Collection<?>) read.getMofClass().refAllOfType()).stream()
				.map(MofClass.class::cast).collect(Collectors.toMap(MofClass::getName, c -> c));
		assertEquals(2, classes.size(), xmi::toString);
		assertEquals(true, classes.get("Base").isAbstract());
		assertEquals(List.of(classes.get("Base")), classes.get("Derived").getSupertypes());
	}
}
