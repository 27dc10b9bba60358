/*
 * Tests that objects of the MOF model package can be made either through a DefaultMDFObjectCreator
 * bound to the model or through the model's class proxies, and that both routes land in the same
 * per-class extents. The first test sets values through typed setters and reflectively, links
 * containment and supertypes, and reads them back both ways. The second checks that a proxy lists
 * only its own class's instances. The third checks that the primitive types package, reached from
 * the model, maps associations named Exposes and DependsOn to those association types.
 */
package ru.jallezo.mdf.mof.impl.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.Attribute;
import javax.jmi.model.DependsOn;
import javax.jmi.model.Exposes;
import javax.jmi.model.FileExtension;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.primitivetypes.PrimitiveTypesPackage;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.mdf.creation.DefaultMDFObjectCreator;

/** Objects in the MOF model package, made by the creator and by the class proxies. */
class MOFModelPackageObjectsTest {

	@Test
	void createSetLinkAndListObjects() {
		MOFModelPackageImpl model = new MOFModelPackageImpl();
		DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(model);
		MofPackage pkg = creator.createMDFObject(MofPackage.class);
		MofClass a = creator.createMDFObject(MofClass.class);
		a.setName("A");
		a.setAbstract(true);
		a.setContainer(pkg);
		// An empty argument list makes an attribute with no initial values; its name is then set
		// reflectively under "name", the same key read back at 43.
		Attribute x = (Attribute) model.getAttribute().refCreateInstance(List.of());
		x.refSetValue("name", "x");
		// Only the container is set, yet the test expects a Contains link from a to x at 47.
		x.setContainer(a);
		MofClass b = model.getMofClass().createMofClass();
		b.getSupertypes().add(a);

		assertEquals("A", a.refGetValue("name"));
		assertTrue(a.isAbstract());
		assertEquals(List.of(a), pkg.getContents());
		assertSame(a, x.getContainer());
		assertTrue(model.getContains().exists(a, x));
		assertEquals(List.of(a), b.getSupertypes());
		// The count is two, a from the creator and b from the proxy, so creator-made objects also
		// appear in the proxy's extent.
		assertEquals(2, model.getMofClass().refAllOfType().size());
		assertEquals(1, model.getMofPackage().refAllOfType().size());
	}

	@Test
	void fileExtensionProxyListsAndNamesFileExtensions() {
		MOFModelPackageImpl model = new MOFModelPackageImpl();
		FileExtension pdf = model.getFileExtension().createFileExtension("pdf", null, "pdf", "application/pdf");
		// A MofClass is made only to show that the file extension extent at 59 does not include
		// instances of other classes.
		model.getMofClass().createMofClass();

		assertEquals(List.of(pdf), new ArrayList<>(model.getFileExtension().refAllOfType()));
		assertEquals("FileExtension", pdf.refGetType());
	}

	@Test
	void primitiveTypesPackageResolvesExposesAndDependsOn() {
		MOFModelPackageImpl model = new MOFModelPackageImpl();
		DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(model);
		MofPackage pkg = creator.createMDFObject(MofPackage.class);
		pkg.setName("Model");
		Association exposes = creator.createMDFObject(Association.class);
		exposes.setName("Exposes");
		exposes.setContainer(pkg);
		Association dependsOn = creator.createMDFObject(Association.class);
		dependsOn.setName("DependsOn");
		dependsOn.setContainer(pkg);
		// The cast gives access to a getMetaObject that takes a model element, used at 77 and 78.
		MDFOutermostPackageImpl primitiveTypes = (MDFOutermostPackageImpl) model.getMetaObject(PrimitiveTypesPackage.class);

		// The associations carry the names Exposes and DependsOn inside a package named Model, and
		// the test expects each to resolve to the matching association type.
		assertTrue(primitiveTypes.getMetaObject(exposes) instanceof Exposes);
		assertTrue(primitiveTypes.getMetaObject(dependsOn) instanceof DependsOn);
	}
}
