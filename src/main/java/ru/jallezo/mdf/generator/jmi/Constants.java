package ru.jallezo.mdf.generator.jmi;

/**
 * Names of types that the generated code refers to.
 */
public interface Constants
{
	String REF_OBJECT = "javax.jmi.reflect.RefObject";

	String REF_CLASS = "javax.jmi.reflect.RefClass";

	String REF_ENUM = "javax.jmi.reflect.RefEnum";

	String REF_STRUCT = "javax.jmi.reflect.RefStruct";

	String MDF_CLASS = "ru.jallezo.mdf.ext.MDFClass";

	String MDF_BASE_OBJECT_IMPL = "ru.jallezo.mdf.impl.MDFBaseObjectImpl";

	String MDF_STRUCT_IMPL = "ru.jallezo.mdf.impl.MDFStructImpl";

	/**
	 * Written verbatim into generated instanceof tests and casts, so it must stay a fully
	 * qualified class name.
	 */
	String ABSTRACT_MDFOBJECT_PROXY = "vellavex.mdf.AbstractMDFObjectProxy";

	/** Number of boolean attributes stored in one flag block (a byte) of a generated class. */
	int FLAG_BLOCK_SIZE = 8;

	/** Throws clause of the generated link methods. */
	String THROWS_NOT_FOUND = "throws javax.jmi.reflect.NotFoundException";
}
