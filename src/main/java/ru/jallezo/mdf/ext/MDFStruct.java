package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefStruct;

/**
 * A value of a structure type of a generated metamodel.
 */
public interface MDFStruct extends RefStruct
{
}
