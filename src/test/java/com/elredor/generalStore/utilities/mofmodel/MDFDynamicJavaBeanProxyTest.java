/*
 * Checks that a Java bean wrapped by MDFDynamicJavaBeanProxy.create acts as a model object below a
 * parent. The tests check that property values pass through to the bean, that the proxy can be
 * cast to the bean's interfaces, and that the proxy's class is derived from the bean class.
 * Further cases nest one proxy under another and check that a new connector reports isSelected as
 * true.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;


import javax.jmi.model.MofClass;

import org.junit.jupiter.api.Test;

import almeRel.ConnectorFactory;
import vellavex.uuid.UUIDFactory;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/** Java beans (and connectors) as model objects below an object of the MOF model package. */
class MDFDynamicJavaBeanProxyTest {

	public interface Sized {
		int getSize();
	}

	public static class Box extends MDFDynamicJavaBeanProxy.AbstractMDFBean implements Sized {
		private int size;
		public int getSize() { return size; }
		public void setSize(int size) { int old = this.size; this.size = size; firePropertyChanged("size", old, size); }
		/**
		 * A getter with no setter, so the proxy refuses to write label and throws
		 * UnsupportedOperationException.
		 */
		public String getLabel() { return "box"; }
	}

	/**
	 * JUnit's default lifecycle creates a new test instance per test method, so each test gets its
	 * own parent.
	 */
	private final MDFObject parent = newMofClass();

	private static MDFObject newMofClass() {
		MofClass mofClass = (MofClass) new MOFModelPackageImpl().create(MofClass.class);
		mofClass.setUUID(UUIDFactory.createUUID());
		return (MDFObject) mofClass;
	}

	@Test
	void beanPropertiesAreAttributes() {
		Box bean = new Box();
		MDFDynamicJavaBeanProxy.IDynamicMDFObject<Box> object = MDFDynamicJavaBeanProxy.create(parent, bean);
		object.mdfSetValue("size", 7);
		assertEquals(7, bean.getSize());
		assertEquals(7, object.mdfGetValue("size"));
		// The proxy also implements Sized, and the cast call reads the bean's size.
		assertEquals(7, ((Sized) object).getSize());
		assertSame(bean, object.getBean());
		assertSame(parent, object.refImmediateComposite());
		// The class is named after the bean class, so Box gives BoxClass, and it has two
		// attributes, matching the size and label properties that Box declares.
		assertEquals("BoxClass", object.mdfGetClass().refNLSName());
		assertEquals(2, object.mdfGetClass().mdfGetAttributeInfos().length);

		assertThrows(UnsupportedOperationException.class, () -> object.mdfSetValue("label", "x"));
		// A name that matches no bean property gives IllegalArgumentException rather than null.
		assertThrows(IllegalArgumentException.class, () -> object.mdfGetValue("colour"));
	}

	@Test
	void beanUnderBean() {
		MDFDynamicJavaBeanProxy.IDynamicMDFObject<Box> outer = MDFDynamicJavaBeanProxy.create(parent, new Box());
		MDFDynamicJavaBeanProxy.IDynamicMDFObject<Box> inner = MDFDynamicJavaBeanProxy.create(outer, new Box());
		// A proxy can itself be the parent: the inner proxy's composite is the outer proxy, not
		// the outer bean.
		assertSame(outer, inner.refImmediateComposite());
	}

	@Test
	void connectorStartsSelected() {
		MDFObject target = newMofClass();
		MDFObject connector = ConnectorFactory.createConnector(parent, parent, "contents", target);
		assertEquals(true, connector.mdfGetValue("isSelected"));
	}
}
