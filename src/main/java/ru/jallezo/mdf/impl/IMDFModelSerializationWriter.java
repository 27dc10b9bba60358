package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.SimpleDate;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.datatypes.CommitUUID;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReference;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;

/**
 * The interface of a serialization writer. It provides a fixed set of typed write operations
 * for the supported JMI attribute and relation types.
 */
@ReferencedByCodeGenerator(since = "?")
public interface IMDFModelSerializationWriter
{
  /**
   * Written first so that a reader can check the format of the data that follows before decoding
   * it.
   */
  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeSerialVersionID(long serialVersionID) throws IOException;

  /**
   * Writes the instance artifacts of the given class; the order of calls must match the order the
   * reader expects.
   */
  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeInstanceArtifactsOfMDFClass(MDFClass mdfClass) throws IOException;

  /**
   * Writes the relations of the artifacts held by the given class proxy, separately from the
   * artifacts themselves.
   */
  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeRelationsOfArtifactsOfProxyClass(MDFClass mdfClass) throws IOException;

  /**
   * Writes the id by which an object artifact is referenced.
   */
  public abstract void writeObjectID(Object objectId) throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeStringAttribute(String stringValue) throws IOException;

  /**
   * Takes Object because the value may be a localized wrapper or a plain string.
   */
  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeLocalizedStringAttribute(Object stringValue) throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeByteAttribute(byte byteValue) throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeIntAttribute(int intValue) throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeLongAttribute(long longValue) throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeShortAttribute(short shortValue) throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeFloatAttribute(float floatValue) throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeDoubleAttribute(double doubleValue) throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeEnumAttribute(RefEnum enumValue) throws IOException;

  /**
   * The argument order starts with minute, not year; callers must pass the fields in exactly this
   * order.
   */
  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeMDFDateAttribute(byte minute, byte year, byte month, byte day, byte hour)
      throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeLazyDateAttribute(Date date) throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeSimpleDateAttribute(SimpleDate date) throws IOException;

  /**
   * Annotated as referenced by generated code since 10.5, so the signature must stay stable for
   * that code.
   */
  @SuppressWarnings("javadoc")
  @ReferencedByCodeGenerator(since = "10.5")
  public abstract void writeRichTextAttribute(MDFRichText richText) throws IOException;
  
  @SuppressWarnings("javadoc")
  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeLocalizedRichTextAttribute(Object richText) throws IOException;
  
  @SuppressWarnings("javadoc")
  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeBigIntegerAttribute(BigInteger bigIntegerValue) throws IOException;

  /**
   * Writes the locale.
   * 
   * @param localeValue : the locale to serialize
   * @throws IOException
   */
  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeLocaleAttribute(Locale localeValue) throws IOException;

  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeBigDecimalAttribute(BigDecimal bigDecimalValue) throws IOException;

  /**
   * Is used to persist a value which is weakly typed.
   * 
   * @param valueObject: the object to persist
   * @throws IOException
   */
  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeBoxedValueAttribute(Object valueObject) throws IOException;

  /**
   * The client artifact is passed along with the related artifact, so an implementation can
   * resolve the related one relative to its owner.
   */
  @ReferencedByCodeGenerator(since = "?")
  public void writeSingleRelation(MDFObjectImpl clientArtifact, Object relatedArtifact) throws IOException;

  /**
   * Writes every element of the collection as one multi-valued relation; the iteration order of
   * the collection is the order written.
   */
  @ReferencedByCodeGenerator(since = "?")
  public abstract void writeMultiRelation(Collection<?> relatedArtifacts) throws IOException;

  /**
   * Writes the given container.
   * 
   * @param containerToWrite
   * @param isPackageCallerRequesting : true if this call was initiated by saving a package
   * @throws IOException
   */
  public abstract void writeMDFContainer(MContainer<?> containerToWrite, boolean isPackageCallerRequesting)
      throws IOException;

  /**
   * Writes the internal state flags of the given object.
   * 
   * @param artifactToWriteInfo
   * @param stateFlags
   * @throws IOException
   */
  public abstract void writeObjectStatusFlags(MDFObject artifactToWriteInfo, int stateFlags) throws IOException;

  /**
   * Writes the parent relation of a given artifact.
   * 
   * @param artifactToWriteInfo
   * @param parentFeature
   * @throws IOException
   */
  public abstract void writeParentRelation(Object artifactToWriteInfo, MDFRelationInfo parentFeature) throws IOException;

  /**
   * Writes information about the origin of the source data, i.e. where and how it was written.
   * 
   * @throws IOException
   */
  public abstract void writeWriterConfiguration() throws IOException;

  /**
   * Writes a {@link CommitUUID}.
   * 
   * @param valueObject
   * @throws IOException
   */
  @ReferencedByCodeGenerator(since = "?")
  public void writeCommitUUIDAttribute(CommitUUID valueObject) throws IOException;

  /**
   * Writes a {@link ModelArtefactReferenceID}.
   * 
   * @param valueObject : to be written
   * @throws IOException
   */
  @ReferencedByCodeGenerator(since = "?")
  public void writeModelArtefactReferenceIDAttribute(ModelArtefactReferenceID valueObject) throws IOException;

  /**
   * Writes a {@link ModelArtefactReference}.
   * 
   * @param valueObject : A {@link ModelArtefactReference} to be serialized.
   * @throws IOException
   */
  @ReferencedByCodeGenerator(since = "?")
  public void writeModelArtefactReferenceAttribute(ModelArtefactReference valueObject) throws IOException;
}
