/*
 * Combines the MDFClass contract with IInternalAccessRestricted into one type and declares no
 * members of its own.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.authority.IInternalAccessRestricted;

@ReferencedByCodeGenerator(since = "10.6.0")
public interface IMDFInternalClass<T extends MDFObject> extends MDFClass<T>, IInternalAccessRestricted {

}
