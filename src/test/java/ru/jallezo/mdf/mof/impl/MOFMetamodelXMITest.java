/*
 * Reads MOF 1.3 metamodels written in XMI 1.1 into a MOFModelPackageImpl with XMI11MOF13ReaderDOM,
 * then checks the elements, references, multiplicities and enum values that result. The first test
 * loads Shop.xmi twice. The read-only copy from the metadata's getMetamodel is used to inspect
 * names and types. A fresh writable copy is written by MOFRepositoryImplXMIWriter to a temporary
 * file, which is read again and compared by element names. The other two tests write small XMI
 * documents into the temporary directory and read them, so they need no resource file.
 */
package ru.jallezo.mdf.mof.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Constraint;
import javax.jmi.model.EvaluationKindEnum;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IRelationCloneCallback;
import vellavex.mdf.mmregistry.MDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;

/** A MOF 1.3 metamodel in XMI 1.1 read into the MOF model package and written back. */
class MOFMetamodelXMITest {

	@Test
	void readMetamodelAndWriteIt(@TempDir Path dir) throws Exception {
		// The stub metadata hands getMetamodel the Shop.xmi resource, which getResource resolves
		// relative to this class's package on the class path.
		MofModelPackage mm = new Metadata(getClass().getResource("Shop.xmi")).getMetamodel();

		// Takes the first MofPackage found anywhere in the model, so Shop.xmi is expected to hold
		// the Shop package alone.
		MofPackage shop = (MofPackage) mm.getMofPackage().refAllOfType().iterator().next();
		assertEquals("Shop", shop.getName());
		// The contents keep the file's order, which lets the indexes 0 to 3 below address String,
		// Customer, Order and Places.
		assertEquals(List.of("String", "Customer", "Order", "Places"), names(shop.getContents()));
		MofClass customer = (MofClass) shop.getContents().get(1);
		Attribute name = (Attribute) customer.getContents().get(0);
		assertEquals("name", name.getName());
		// The attribute's type must be the String element of the same package, so the reader has
		// resolved the type reference to that object.
		assertEquals(shop.getContents().get(0), name.getType());
		assertEquals(1, name.getMultiplicity().getLower());
		// Places is an association, and its second end, at index 1, is the one typed by Order.
		List<?> ends = ((Association) shop.getContents().get(3)).getContents();
		AssociationEnd orders = (AssociationEnd) ends.get(1);
		assertEquals(shop.getContents().get(2), orders.getType());
		// An upper bound of -1 is MOF's unbounded multiplicity, written "*" in models.
		assertEquals(-1, orders.getMultiplicity().getUpper());

		// getMetamodel leaves the metamodel read-only, so the writer, which gives the elements their
		// xmi ids, writes one that the same reader filled
		MOFModelPackageImpl writable = new MOFModelPackageImpl();
		// Both this copy and the metamodel above are read from the same resource, so they hold the
		// same elements.
		new XMI11MOF13ReaderDOM().read(writable, getClass().getResource("Shop.xmi"));
		Path file = dir.resolve("out.xmi");
		new MOFRepositoryImplXMIWriter().write(writable, file.toString());
		String xmi = Files.readString(file);
		// Order is picked by name from all MofClass instances of the writable copy; get fails the
		// test if it is absent.
		MofClass order = (MofClass) writable.getMofClass().refAllOfType().stream()
				.filter(c -> "Order".equals(((MofClass) c).getName())).findFirst().get();
		// Ids made by the writer start with "a", and the pattern at the end of this test expects
		// "a" followed by digits.
		assertTrue(xmi.contains("<Model:Package xmi.id=\"a"), xmi);
		MofPackage top = (MofPackage) writable.getMofPackage().refAllOfType().iterator().next();
		// Writing must leave containment intact: the single top package stays the only root and
		// still contains Order.
		assertEquals(List.of(top), List.copyOf(writable.getRoots()));
		assertEquals(top, order.refImmediateComposite());
		// Splitting yields one more piece than there are matches, so nine ids means nine "xmi.id="
		// occurrences. For example, "x xmi.id= y xmi.id= z" splits into three pieces for two ids.
		assertEquals(9, xmi.split("xmi.id=").length - 1, xmi);
		MOFModelPackageImpl reread = new MOFModelPackageImpl();
		new XMI11MOF13ReaderDOM().read(reread, file.toUri().toURL());
		// Sorted name sets compare the round trip without depending on element order; duplicate
		// names collapse into one entry.
		assertEquals(new TreeSet<>(names(writable.getModelElement().refAllOfType())),
				new TreeSet<>(names(reread.getModelElement().refAllOfType())));
		// The (?s) flag lets .* cross line breaks. The orders end must have a generated id and
		// refer to Order by the xmi id the writer gave it.
		assertTrue(xmi.matches("(?s).*<Model:AssociationEnd xmi.id=\"a\\d+\" name=\"orders\"[^>]* type=\""
				+ ((MDFObject) order).getXMIID() + "\".*"), xmi);
	}

	/** A MofFile class with its file extension, as MOFRepositoryImplXMIWriter writes them, is read back. */
	@Test
	void readMofFileClass(@TempDir Path dir) throws Exception {
		// The MofFile's fileExtensions attribute names x1 before the FileExtension with that id
		// appears nested inside it, so the reader has to resolve a forward reference.
		Path file = Files.writeString(dir.resolve("Docs.xmi"), "<XMI xmi.version=\"1.1\" xmlns:Model=\"omg.org.mof.Model\"><XMI.content>"
				+ "<Model:Package xmi.id=\"p1\" name=\"Docs\"><Model:Namespace.contents>"
				+ "<Model:MofFile xmi.id=\"f1\" name=\"Report\" isSingleton=\"false\" fileExtensions=\"x1\"><Model:Namespace.contents>"
				+ "<Model:FileExtension xmi.id=\"x1\" name=\"pdf\" extension=\"pdf\" mimeType=\"application/pdf\"/>"
				+ "</Model:Namespace.contents></Model:MofFile></Model:Namespace.contents></Model:Package></XMI.content></XMI>");
		MOFModelPackageImpl mm = new MOFModelPackageImpl();
		new XMI11MOF13ReaderDOM().read(mm, file.toUri().toURL());

		// Only one MofFile exists, so the first element of refAllOfType is Report.
		MofFile report = (MofFile) mm.getMofFile().refAllOfType().iterator().next();
		assertEquals("Report", report.getName());
		assertEquals("application/pdf", report.getFileExtensions().get(0).getMimeType());
		assertEquals("pdf", report.getFileExtensions().get(0).getExtension());
	}

	/** The evaluation policy of a constraint, given as an attribute or as a property element, is read. */
	@Test
	void readConstraintEvaluationPolicy(@TempDir Path dir) throws Exception {
		// Constraint a gives the policy as an XML attribute, and constraint b gives it as a
		// property element with xmi.value; both forms must yield DEFERRED.
		Path file = Files.writeString(dir.resolve("Rules.xmi"), "<XMI xmi.version=\"1.1\" xmlns:Model=\"omg.org.mof.Model\"><XMI.content>"
				+ "<Model:Package xmi.id=\"p1\" name=\"Rules\"><Model:Namespace.contents>"
				+ "<Model:Constraint xmi.id=\"c1\" name=\"a\" evaluationPolicy=\"deferred\"/>"
				+ "<Model:Constraint xmi.id=\"c2\" name=\"b\"><Model:Constraint.evaluationPolicy xmi.value=\"deferred\"/></Model:Constraint>"
				+ "</Model:Namespace.contents></Model:Package></XMI.content></XMI>");
		MOFModelPackageImpl mm = new MOFModelPackageImpl();
		new XMI11MOF13ReaderDOM().read(mm, file.toUri().toURL());

		for (Object constraint : mm.getConstraint().refAllOfType()) {
			// The constraint's name is the failure message, so it shows which of the two forms was
			// misread.
			assertEquals(EvaluationKindEnum.DEFERRED, ((Constraint) constraint).getEvaluationPolicy(), ((Constraint) constraint).getName());
		}
		// Counting after the loop keeps the test from passing when no constraint was read at all.
		assertEquals(2, mm.getConstraint().refAllOfType().size());
	}

	/**
	 * Keeps iteration order; any element that is not a ModelElement ends the test with a
	 * ClassCastException.
	 */
	private static List<String> names(Collection<?> elements) {
		return elements.stream().map(e -> ((ModelElement) e).getName()).collect(Collectors.toList());
	}

	/** The metadata of a metamodel that a bundle of the product would register. */
	private static final class Metadata extends MDFMetamodelMetadata {
		private final URL url;
		Metadata(URL url) { this.url = url; }
		@Override public URL getMetaModelURL() { return url; }
		/**
		 * The remaining overrides return null, false or an empty list, because reading this
		 * metamodel needs no properties, dependencies, default root or handlers.
		 */
		@Override protected String getPluginID() { return "test"; }
		@Override public DefaultModelElement getDefaultModelRoot() { return null; }
		@Override public String getProperty(String key, boolean inherited) { return null; }
		@Override public String getProperty(String key) { return null; }
		@Override public Collection<String> getDependentMetamodelIdentifiersInclusive() { return List.of(); }
		@Override public String getMetaModelName() { return "Shop"; }
		@Override public boolean isDependentMetamodel(IMetamodelIdentifier id) { return false; }
		@Override public boolean supportsArtifactAsWorkingCopyArtifact(MDFObject artifact, String id) { return false; }
		@Override public IDefaultValueHandler getDefaultValueHanlder(MDFOutermostPackage p) { return null; }
		@Override public String getMetaModelFileName() { return "Shop.xmi"; }
		@Override public IRelationCloneCallback getReuseUnitRelationCloneCallback(MDFReuseUnit unit) { return null; }
	}
}
