/*
 * Stores the file attributes of a model object (checksum, original name, ID, size, inferred
 * identity, creation and last-modification time) on top of MDFFileImpl. Each attribute has a
 * getter and setter that, while a time slice is active, delegate to a shadow artifact; otherwise
 * they check access, run the attribute operation protocol and record undo, change-log,
 * container-sync and event data. Generic name-based and metamodel-based accessors dispatch into
 * these typed methods, and writeAttributes and readAttributes must use the same field order. When
 * a UUID change happens, mdfInternalSetUUID and mdfSwitchToMDFContainer move the physical files
 * that belong to the old UUIDs.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.ICallable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vellavex.mdf.filesupport.importexport.FileExportImportHelper;

/**
 * Abstract, so only subclasses are created. Every constructor only forwards to MDFFileImpl, and
 * all file attribute state lives in the private fields below, which start as null, 0 or five zero
 * bytes.
 */
abstract public class MDFFileImpl2
  extends MDFFileImpl
  implements MDFFile2
{
  /**
   * Mapping of the UUIDs of referenced objects (new to old), collected while the UUID of this file is changed.
   * It is reset to null once the affected files have been moved.
   */
  private Map<String, String> _refUuidNew2OldMapping;

/**
   * Contains all internal attributes of the File class
   * @see #getFileAttributeKind(String)
   */
  static public final Map<String,Class<?>> FILE_INTERNAL_ATTRIBUTES = 
      Collections.unmodifiableMap(new HashMap<String,Class<?>>() {{
          // The double-brace initializer builds an anonymous HashMap subclass, and the
          // unmodifiable wrapper makes any put on the public map throw
          // UnsupportedOperationException. The same seven names and types (fileSize as Long, not
          // long) are used by mdfGetValue, mdfSetValue and mdfGetFeatureType.
          this.put("checkSum",String.class);
          this.put("fileLastModificationTime",Date.class);
          this.put("fileCreationTime",Date.class);
          this.put("fileSize",Long.class);
          this.put("origFileName",String.class);
          this.put("fileID",String.class);
          this.put("inferredIdentity",String.class);
          }});

  /**
   * Each attribute pairs a private field with a static Method for its public setter, looked up
   * once at class load by mdfGetMethod1. When needUndo() holds, the setter passes that Method to
   * logPropertySet together with the old and new value.
   */
  private String _fileID=null;
  static private final Method _fileID_setMethod=
    mdfGetMethod1(MDFFileImpl2.class, "setFileID", String.class);
  private String _origFileName=null;
  static private final Method _origFileName_setMethod=
    mdfGetMethod1(MDFFileImpl2.class, "setOrigFileName", String.class);
  /**
   * Zero is the default size; cleanup and mdfGetInitialValue treat 0 as the unset value.
   */
  private long _fileSize=0L;
  static private final Method _fileSize_setMethod=
    mdfGetMethod1(MDFFileImpl2.class, "setFileSize", Long.TYPE);
  private String _checkSum=null;
  static private final Method _checkSum_setMethod=
    mdfGetMethod1(MDFFileImpl2.class, "setCheckSum", String.class);
  private String _inferredIdentity=null;
  static private final Method _inferredIdentity_setMethod=
    mdfGetMethod1(MDFFileImpl2.class, "setInferredIdentity", String.class);
  /**
   * The creation time is kept as five bytes rather than a Date; getDateFromByte and
   * getByteFromDate convert between the two forms. cleanup treats five zero bytes as the default
   * and calls the setter only when one of them is non-zero.
   */
  private byte _fileCreationTime_0=0;
  private byte _fileCreationTime_1=0;
  private byte _fileCreationTime_2=0;
  private byte _fileCreationTime_3=0;
  private byte _fileCreationTime_4=0;
  /**
   * The setter Method takes a Date, so the undo log holds Date values, not the raw bytes.
   */
  static private final Method _fileCreationTime_setMethod=
    mdfGetMethod1(MDFFileImpl2.class, "setFileCreationTime", Date.class);
  private byte _fileLastModificationTime_0=0;
  private byte _fileLastModificationTime_1=0;
  private byte _fileLastModificationTime_2=0;
  private byte _fileLastModificationTime_3=0;
  private byte _fileLastModificationTime_4=0;
  /**
   * Same five-byte layout and Date-typed setter Method as the creation time above.
   */
  static private final Method _fileLastModificationTime_setMethod=
    mdfGetMethod1(MDFFileImpl2.class, "setFileLastModificationTime", Date.class);



  public MDFFileImpl2(MDFOutermostPackageImpl outermost_)
  {
    super(outermost_);
  }



  /**
   * createInstance_ is not used; the call forwards a null context UUID, exactly as the protected
   * constructor below would with contextUUID_ null.
   */
  @Deprecated
  public MDFFileImpl2(MDFOutermostPackageImpl outermost_, 
                      MContainerType<?> containerType_, 
                      boolean createContainer_, 
                      boolean createInstance_)
  {
    super(outermost_, containerType_, createContainer_, (String) null);
  }



  protected MDFFileImpl2(MDFOutermostPackageImpl outermost_, 
                         MContainerType<?> containerType_, 
                         boolean createContainer_, 
                         String contextUUID_)
  {
    super(outermost_, containerType_, createContainer_, contextUUID_);
  }



  protected MDFFileImpl2(MDFOutermostPackageImpl outermost_, String uuid_, String xmiId_)
  {
    super(outermost_, uuid_, xmiId_);
  }

  

  /**
   * Dispatches by name through the public getters, so the time-slice redirect and the read-access
   * check apply here as well. The primitive fileSize is autoboxed to Long, and unknown names go to
   * the superclass.
   */
  public Object mdfGetValue(String name_)
  {
    if ("checkSum".equals(name_)) return getCheckSum();
    if ("origFileName".equals(name_)) return getOrigFileName();
    if ("fileID".equals(name_)) return getFileID();
    if ("fileSize".equals(name_)) return getFileSize();
    if ("fileCreationTime".equals(name_)) return getFileCreationTime();
    if ("fileLastModificationTime".equals(name_)) return getFileLastModificationTime();
    if ("inferredIdentity".equals(name_)) return getInferredIdentity();
    return super.mdfGetValue(name_);
  }



 /**
  * Clears all slot data.
  * Sets all slot values to the default values.
  */
  protected void cleanup()
  {
    // Each slot goes through its setter only when it differs from its default, so slots that are
    // already default create no undo entries, change-log entries or events. Using the setters
    // instead of plain field writes keeps that bookkeeping for the slots that do change.
    if(this._checkSum!=null)
      setCheckSum((String)null);
    if(this._origFileName!=null)
      setOrigFileName((String)null);
    if(this._fileID!=null)
      setFileID((String)null);
    // The int literal 0 widens to long, so the primitive setFileSize overload is called, not the
    // Long one.
    if(this._fileSize!=0L)
      setFileSize(0);
    if(this._inferredIdentity!=null)
      setInferredIdentity((String)null);
    if(_fileCreationTime_0!=0||_fileCreationTime_1!=0||_fileCreationTime_2!=0||_fileCreationTime_3!=0||_fileCreationTime_4!=0)
      setFileCreationTime((Date)null);
    if(_fileLastModificationTime_0!=0||_fileLastModificationTime_1!=0||_fileLastModificationTime_2!=0||_fileLastModificationTime_3!=0||_fileLastModificationTime_4!=0)
      setFileLastModificationTime((Date)null);
  
    // The superclass slots are cleaned after the file slots.
    super.cleanup();
  }



  /**
   * The casts throw ClassCastException for a value of the wrong type. For fileSize the Long cast
   * selects setFileSize(Long), which throws NullPointerException when value_ is null.
   */
  public void mdfSetValue( String name_, Object value_ )
  {
       if ( "checkSum".equals(name_) ) { setCheckSum((String)value_); return; }
       if ( "fileLastModificationTime".equals(name_) ) { setFileLastModificationTime((Date)value_); return; }
       if ( "fileCreationTime".equals(name_) ) { setFileCreationTime((Date)value_); return; }
       if ( "fileSize".equals(name_) ) { setFileSize((Long)value_); return; }
       if ( "origFileName".equals(name_) ) { setOrigFileName((String)value_); return; }
       if ( "fileID".equals(name_) ) { setFileID((String)value_); return; }
       if ( "inferredIdentity".equals(name_) ) { setInferredIdentity((String)value_); return; }
       super.mdfSetValue(name_,value_);
  }



  /**
   * @see ru.jallezo.mdf.ext.MDFFile2#mdfSetFileLastModificationTime(java.util.Date, java.lang.Object)
   */
  public void mdfSetFileLastModificationTime(Date changeDate_,Object guard_)
  {
    // A failed guard check returns silently: no exception, and the time stays unchanged.
    if ( ! checkGuard( guard_ ) )
      return;
    setFileLastModificationTime(changeDate_);
  }



  /**
   * @see ru.jallezo.mdf.ext.MDFFile2#mdfGetFileLastModificationTime()
   */
  public Date mdfGetFileLastModificationTime()
  {
    return getFileLastModificationTime();
  }



  /**
   * @see ru.jallezo.mdf.ext.MDFFile2#mdfSetFileCreationTime(java.util.Date, java.lang.Object)
   */
  public void mdfSetFileCreationTime(Date origDate_,Object guard_)
  {
    // Same silent return as mdfSetFileLastModificationTime when the guard does not match.
    if ( ! checkGuard( guard_ ) )
      return;
    setFileCreationTime(origDate_);
  }



  /**
   * @see ru.jallezo.mdf.ext.MDFFile2#mdfGetFileCreationTime()
   */
  public Date mdfGetFileCreationTime()
  {
    return getFileCreationTime();
  }



  /**
   * Matches the attribute by package, class and attribute name. fileSize is returned through
   * getFileSizeObject, so callers get a boxed Long.
   */
  public Object refGetValue(RefObject name_)
  {
    if (checkQualifiedName(name_, "commoncore", "AbstractFile", "fileID")) return getFileID();
    if (checkQualifiedName(name_, "commoncore", "AbstractFile", "origFileName")) return getOrigFileName();
    if (checkQualifiedName(name_, "commoncore", "AbstractFile", "fileSize")) return getFileSizeObject();
    if (checkQualifiedName(name_, "commoncore", "AbstractFile", "checkSum")) return getCheckSum();
    if (checkQualifiedName(name_, "commoncore", "AbstractFile", "fileCreationTime")) return getFileCreationTime();
    if (checkQualifiedName(name_, "commoncore", "AbstractFile", "fileLastModificationTime")) return getFileLastModificationTime();
    if (checkQualifiedName(name_, "commoncore", "AbstractFile", "inferredIdentity")) return getInferredIdentity();
    return super.refGetValue(name_);
  }



  /**
   * Sets the value of a slot by a reference to the slot definition. Since
   * this operation is not discriminated by the type of the argument, be careful
   * to provide slot definitions of the correct package and class.
   * Using the wrong package and slot definitions may result in a setting the
   * wrong attribute.
   *
   * Overwrites RefObject.refSetValue
   */
  public void refSetValue(RefObject name_, Object value_)
  {
    // The else-if chain applies at most one setter; only a name matching none of the seven reaches
    // the superclass.
    if (checkQualifiedName(name_, "commoncore", "AbstractFile", "fileID")) setFileID((String)value_);
    else if (checkQualifiedName(name_, "commoncore", "AbstractFile", "origFileName")) setOrigFileName((String) value_);
    else if (checkQualifiedName(name_, "commoncore", "AbstractFile", "fileSize")) setFileSize((Long)value_);
    else if (checkQualifiedName(name_, "commoncore", "AbstractFile", "checkSum")) setCheckSum((String)value_);
    else if (checkQualifiedName(name_, "commoncore", "AbstractFile", "fileCreationTime")) setFileCreationTime((Date)value_);
    else if (checkQualifiedName(name_, "commoncore", "AbstractFile", "fileLastModificationTime")) setFileLastModificationTime((Date)value_);
    else if (checkQualifiedName(name_, "commoncore", "AbstractFile", "inferredIdentity")) setInferredIdentity((String)value_);
    else super.refSetValue(name_, value_);
  }



  /**
   * Gets the unique identifier of the file.
   *
   */
  public final String getFileID()
  {
    // While a time slice is active, a non-shadow object takes the read lock and looks up its
    // shadow without creating one (false). If a shadow exists, the lock is released and the shadow
    // answers; if not, control falls through to the local field.
    if (repository.isTimeSliceActive())
    {
      checkTimeSliceTransaction(false);
      if (!isShadowObject())
      {
        aquireTimeSliceReadLock();
        MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, false);
        if (shadow != null)
        {
          releaseTimeSliceReadLock();
          return shadow.getFileID();
        }
      }
    }
    // The finally releases the read lock on every path below, including the case where the lock
    // was taken above but no shadow was found.
    try
    {
      checkExists();
      // Without read access the getter returns null instead of throwing.
      if (!hasReadAccess("fileID"))
        return null;
      return _fileID;
    }
    finally
    {
      releaseTimeSliceReadLock();
    }
  }



  /**
   * Sets the unique identifier of the file.
   */
  public final void setFileID(String value_)
  {
    // In a time slice a write from a non-shadow object goes to the shadow, which getShadowArtifact
    // creates when needed (true); the local field stays untouched until internalCommit copies it
    // back.
    if (repository.isTimeSliceActive() && !isShadowObject())
    {
      checkTimeSliceTransaction(true);
      MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, true);
      shadow.setFileID(value_);
    }
    else
    {
      // newValue, the result of handleEmptyString, is what gets compared and stored below; value_
      // itself is not stored.
      String newValue = handleEmptyString(value_);
      if (!hasWriteAccess("fileID"))
        return;
      String __saved = _fileID;
      // When operationStarted4Attribute returns false, nothing is changed and operationFinished is
      // not called. The try/finally pairs operationFinished with each start that succeeded, even
      // when a step below throws.
      if ( operationStarted4Attribute( MDFClassImpl.FILE_ID_ATTRIBUTE_INFO
                                      ,__saved
                                      ,value_ ) )
      {
        try
        {
          // An equal value ends the operation with no undo, change-log, sync or event step.
          if (!equalsSafely(_fileID ,newValue))
          {
            // The field is assigned before the undo, change-log, sync and event steps, so any of
            // them that read the attribute see the new value.
            _fileID = newValue;
            if (needUndo())
              logPropertySet(_fileID_setMethod, __saved, newValue);
            if (mdfNeedChangeLog())
              mdfChangeLogAttributeChange( MDFClassImpl.FILE_ID_ATTRIBUTE_INFO
                                          ,__saved
                                          ,newValue );
            if (needContainerSync())
              syncAttributeChange( MDFClassImpl.FILE_ID_ATTRIBUTE_INFO
                                  ,__saved
                                  ,newValue );
            // Both documentation calls share one condition; they set the lastModificationTime and
            // lastModificationUser auto values of this object.
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationTime","systime");
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationUser","os.login");
            if (needEvent())
              firePropertySet( MDFClassImpl.FILE_ID_ATTRIBUTE_INFO
                              ,__saved
                              ,newValue );
          }
        }
        finally
        {
          operationFinished();
        }
      }
    }
  }



  /**
   * Gets the original name of the file.
   *
   */
  public final String getOrigFileName()
  {
    // Same shadow-first read pattern as getFileID, with the same lock release on every path.
    if (repository.isTimeSliceActive())
    {
      checkTimeSliceTransaction(false);
      if (!isShadowObject())
      {
        aquireTimeSliceReadLock();
        MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, false);
        if (shadow != null)
        {
          releaseTimeSliceReadLock();
          return shadow.getOrigFileName();
        }
      }
    }
    try
    {
      checkExists();
      if (!hasReadAccess("origFileName"))
        return null;
      return _origFileName;
    }
    finally
    {
      releaseTimeSliceReadLock();
    }
  }



  /**
   * Sets the original name of the file.
   */
  public final void setOrigFileName(String value_)
  {
    // Same shadow delegation and operation protocol as setFileID.
    if (repository.isTimeSliceActive() && !isShadowObject())
    {
      checkTimeSliceTransaction(true);
      MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, true);
      shadow.setOrigFileName(value_);
    }
    else
    {
      String newValue = handleEmptyString(value_);
      if (!hasWriteAccess("origFileName"))
        return;
      String __saved = _origFileName;
      // Here the current field and newValue, not value_, are handed to the operation start.
      if ( operationStarted4Attribute( MDFClassImpl.ORIG_FILE_NAME_ATTRIBUTE_INFO
                                      ,_origFileName
                                      ,newValue ) )
      {
        try
        {
          if (!equalsSafely(_origFileName ,newValue))
          {
            _origFileName = newValue;
            if (needUndo())
              logPropertySet(_origFileName_setMethod, __saved, newValue);
            if (mdfNeedChangeLog())
              mdfChangeLogAttributeChange( MDFClassImpl.ORIG_FILE_NAME_ATTRIBUTE_INFO
                                          ,__saved
                                          ,newValue );
            if (needContainerSync())
              syncAttributeChange( MDFClassImpl.ORIG_FILE_NAME_ATTRIBUTE_INFO
                                  ,__saved
                                  ,newValue );
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationTime","systime");
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationUser","os.login");
            if (needEvent())
              firePropertySet( MDFClassImpl.ORIG_FILE_NAME_ATTRIBUTE_INFO
                              ,__saved
                              ,newValue );
          }
        }
        finally
        {
          operationFinished();
        }
      }
    }
  }



  /**
   * Gets the size of the file in bytes.
   *
   */
  public final long getFileSize()
  {
    // Same shadow-first read as getFileID; with no read access it returns 0, which cannot be told
    // apart from an unset size.
    if (repository.isTimeSliceActive())
    {
      checkTimeSliceTransaction(false);
      if (!isShadowObject())
      {
        aquireTimeSliceReadLock();
        MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, false);
        if (shadow != null)
        {
          releaseTimeSliceReadLock();
          return shadow.getFileSize();
        }
      }
    }
    try
    {
      checkExists();
      if (!hasReadAccess("fileSize"))
        return 0;
      return _fileSize;
    }
    finally
    {
      releaseTimeSliceReadLock();
    }
  }
  /**
   * Boxes the primitive result; refGetValue uses this so the generic getter returns a Long.
   */
  public final Long getFileSizeObject()
  {
    checkExists();
    return (getFileSize());
  }



  /**
   * Sets the size of the file in bytes.
   */
  public void setFileSize(long value_)
  {
    // Unlike the String setters there is no handleEmptyString step, and equality is a plain != on
    // the primitive.
    if (repository.isTimeSliceActive() && !isShadowObject())
    {
      checkTimeSliceTransaction(true);
      MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, true);
      shadow.setFileSize(value_);
    }
    else
    {
      if (!hasWriteAccess("fileSize"))
        return;
      long __saved = _fileSize;
      // The operation start gets boxed Long values, while undo and change log below get primitives
      // that autobox.
      if ( operationStarted4Attribute( MDFClassImpl.FILE_SIZE_ATTRIBUTE_INFO
                                      ,Long.valueOf(_fileSize)
                                      ,Long.valueOf(value_) ) )
      {
        try
        {
          if (_fileSize != value_)
          {
            _fileSize = value_;
            if (needUndo())
              logPropertySet(_fileSize_setMethod, __saved, value_);
            if (mdfNeedChangeLog())
              mdfChangeLogAttributeChange( MDFClassImpl.FILE_SIZE_ATTRIBUTE_INFO
                                          ,__saved
                                          ,value_ );
            if (needContainerSync())
              syncAttributeChange( MDFClassImpl.FILE_SIZE_ATTRIBUTE_INFO
                                  ,__saved
                                  ,value_ );
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationTime","systime");
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationUser","os.login");
            if (needEvent())
              firePropertySet( MDFClassImpl.FILE_SIZE_ATTRIBUTE_INFO
                              ,Long.valueOf(__saved)
                              ,Long.valueOf(value_) );
          }
        }
        finally
        {
          operationFinished();
        }
      }
    }
  }
  /**
   * A null argument throws NullPointerException before any access check or time-slice handling.
   */
  public final void setFileSize(Long newVal_)
  {
    if (newVal_ == null)
        throw new NullPointerException();
    setFileSize(newVal_.longValue());
  }



  /**
   * Gets the checksum of the file.
   *
   */
  public final String getCheckSum()
  {
    // Same shadow-first read pattern as getFileID.
    if (repository.isTimeSliceActive())
    {
      checkTimeSliceTransaction(false);
      if (!isShadowObject())
      {
        aquireTimeSliceReadLock();
        MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, false);
        if (shadow != null)
        {
          releaseTimeSliceReadLock();
          return shadow.getCheckSum();
        }
      }
    }
    try
    {
      checkExists();
      if (!hasReadAccess("checkSum"))
        return null;
      return _checkSum;
    }
    finally
    {
      releaseTimeSliceReadLock();
    }
  }



  /**
   * Sets the checksum of the file.
   */
  public final void setCheckSum(String value_)
  {
    // Same shadow delegation and operation protocol as setFileID, with an extra step that marks
    // the file as changed.
    if (repository.isTimeSliceActive() && !isShadowObject())
    {
      checkTimeSliceTransaction(true);
      MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, true);
      shadow.setCheckSum(value_);
    }
    else
    {
      String newValue = handleEmptyString(value_);
      if (!hasWriteAccess("checkSum"))
        return;
      String __saved = _checkSum;
      if ( operationStarted4Attribute( MDFClassImpl.CHECK_SUM_ATTRIBUTE_INFO
                                      ,_checkSum
                                      ,newValue ) )
      {
        try
        {
          if (!equalsSafely(_checkSum ,newValue)) // Allows 'null' check and perform it with belonging object
          {
            // Start special handling for files
            IDynamicLoadService dynamicLoadService = null;
            // With no database there is no dynamic load service, and only the non-null test below
            // can mark the file.
            if(mdfGetOutermostPackage().getDB() != null)
            {
              dynamicLoadService = mdfGetOutermostPackage().getDB().getDynamicLoadService();
            }
            // Because __saved equals _checkSum and the outer test already found the values
            // unequal, the first part reduces to newValue != null. Example: null to "abc" marks
            // the file, while "abc" to null marks it only if dynamic load is active.
            if (   (ObjectUtils.equalsSafely(__saved, newValue) == false && newValue != null)    // changed to a non-null value
                || (dynamicLoadService != null && dynamicLoadService.isDynamicLoadActive(null))) // dynamic load is active
            {
              /*
               * Remember changed files in a repository level list.
               */
              MDFOutermostPackage mdfGetOutermostPackage = mdfGetOutermostPackage();
              ((MDFOutermostPackageImpl)mdfGetOutermostPackage).markFileAsChanged(this);
            }
            // End of special handling for files
            
            
            
            _checkSum = newValue;
            // The file is marked as changed before _checkSum is assigned, so markFileAsChanged
            // runs while the old checksum is still stored.
            if (needUndo())
              logPropertySet(_checkSum_setMethod, __saved, newValue);
            if (mdfNeedChangeLog())
              mdfChangeLogAttributeChange( MDFClassImpl.CHECK_SUM_ATTRIBUTE_INFO
                                          ,__saved
                                          ,newValue );
            if (needContainerSync())
              syncAttributeChange( MDFClassImpl.CHECK_SUM_ATTRIBUTE_INFO
                                  ,__saved
                                  ,newValue );
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationTime","systime");
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationUser","os.login");
            if (needEvent())
              firePropertySet( MDFClassImpl.CHECK_SUM_ATTRIBUTE_INFO
                              ,__saved
                              ,newValue );
          }
        }
        finally
        {
          operationFinished();
        }
      }
    }
  }



  /**
   * Unlike the other getters this one is not final, so subclasses can override it; it uses the
   * same shadow-first read pattern.
   */
  public String getInferredIdentity()
  {
    if (repository.isTimeSliceActive())
    {
      checkTimeSliceTransaction(false);
      if (!isShadowObject())
      {
        aquireTimeSliceReadLock();
        MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, false);
        if (shadow != null)
        {
          releaseTimeSliceReadLock();
          return shadow.getInferredIdentity();
        }
      }
    }
    try
    {
      checkExists();
      if (!hasReadAccess("inferredIdentity"))
        return null;
      return _inferredIdentity;
    }
    finally
    {
      releaseTimeSliceReadLock();
    }
  }



  /**
   * Not final, and it marks the file as changed under the same rule as setCheckSum: a change to a
   * non-null value, or an active dynamic load.
   */
  public void setInferredIdentity(String value_)
  {
    if (repository.isTimeSliceActive() && !isShadowObject())
    {
      checkTimeSliceTransaction(true);
      MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, true);
      shadow.setInferredIdentity(value_);
    }
    else
    {
      String newValue = handleEmptyString(value_);
      if (!hasWriteAccess("inferredIdentity"))
        return;
      String __saved = _inferredIdentity;
      if ( operationStarted4Attribute( MDFClassImpl.INFERRED_IDENTITY_ATTRIBUTE_INFO
                                      ,_inferredIdentity
                                      ,newValue ) )
      {
        try
        {
          if (!equalsSafely(_inferredIdentity ,newValue)) // Allows 'null' check and perform it with belonging object
          {
            // Start special handling for files
            IDynamicLoadService dynamicLoadService = null;
            if(mdfGetOutermostPackage().getDB() != null)
            {
              dynamicLoadService = mdfGetOutermostPackage().getDB().getDynamicLoadService();
            }
            // Example: null to "id1" marks the file, while "id1" to null marks it only if dynamic
            // load is active.
            if (   (ObjectUtils.equalsSafely(__saved, newValue) == false && newValue != null)    // changed to a non-null value
                || (dynamicLoadService != null && dynamicLoadService.isDynamicLoadActive(null))) // dynamic load is active
            {
              /*
               * Remember changed files in a repository level list.
               */
              MDFOutermostPackage mdfGetOutermostPackage = mdfGetOutermostPackage();
              ((MDFOutermostPackageImpl)mdfGetOutermostPackage).markFileAsChanged(this);
            }
            // End of special handling for files



            _inferredIdentity = newValue;
            if (needUndo())
              logPropertySet(_inferredIdentity_setMethod, __saved, newValue);
            if (mdfNeedChangeLog())
              mdfChangeLogAttributeChange( MDFClassImpl.INFERRED_IDENTITY_ATTRIBUTE_INFO
                                          ,__saved
                                          ,newValue );
            if (needContainerSync())
              syncAttributeChange( MDFClassImpl.INFERRED_IDENTITY_ATTRIBUTE_INFO
                                  ,__saved
                                  ,newValue );
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationTime","systime");
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationUser","os.login");
            if (needEvent())
              firePropertySet( MDFClassImpl.INFERRED_IDENTITY_ATTRIBUTE_INFO
                              ,__saved
                              ,newValue );
          }
        }
        finally
        {
          operationFinished();
        }
      }
    }
  }



  /**
   * Skips the call when either id is null or the database reports the old id as a new object.
   * Example: an object stored with XMI id X is renamed to Y while inferredIdentity is null, so it
   * gets the value created from X; a later rename from Y to Z keeps that value, because it is no
   * longer null.
   */
  @Override
  protected void internalPostXmiIdChange(String oldXmiId_, String newXmiId_)
  {
    if((oldXmiId_==null)||(newXmiId_==null) || repository.getDB().isNewObject(oldXmiId_))
      return;

    // Handle the inferredIdentity unless it's explicitly disabled
    if (!repository.isDisabledInferredIdentityHandling())
    {
      // Read through the getter, so in a time slice the shadow value decides, and without read
      // access null is returned, which leads to a new value being set.
      String inferredIdentity = getInferredIdentity();
      // Only set an inferredIdentity if there is none
      if (inferredIdentity == null)
      {
        // Derive the inferredIdentity from the old XMI id
        setInferredIdentity(createInferredIdentityValue(oldXmiId_));
      }
    }
  }



  /**
   * Creates an inferred identity value for the given XMI id by the repository database.
   */
  private String createInferredIdentityValue(String objectsXmiID_) 
  {
    // Requires mdfGetOutermostPackage().getDB() to be non-null; the value itself comes from the
    // database.
    return mdfGetOutermostPackage().getDB().createInferredIdentityValue(objectsXmiID_);
  }



  /**
   * Gets the file creation time.
   *
   */
  public final Date getFileCreationTime()
  {
    // Same shadow-first read pattern; the Date is derived from the five stored bytes on each call.
    if (repository.isTimeSliceActive())
    {
      checkTimeSliceTransaction(false);
      if (!isShadowObject())
      {
        aquireTimeSliceReadLock();
        MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, false);
        if (shadow != null)
        {
          releaseTimeSliceReadLock();
          return shadow.getFileCreationTime();
        }
      }
    }
    try
    {
      checkExists();
      if (!hasReadAccess("fileCreationTime"))
        return null;
      return getDateFromByte(_fileCreationTime_0,_fileCreationTime_1,_fileCreationTime_2,_fileCreationTime_3,_fileCreationTime_4);
    }
    finally
    {
      releaseTimeSliceReadLock();
    }
  }



  /**
   * Sets the file creation time.
   */
  public final void setFileCreationTime(Date value_)
  {
    // Same shadow delegation; dates have no handleEmptyString step, and the old value is rebuilt
    // from the bytes for the undo, change log and events.
    if (repository.isTimeSliceActive() && !isShadowObject())
    {
      checkTimeSliceTransaction(true);
      MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, true);
      shadow.setFileCreationTime(value_);
    }
    else
    {
      Date newValue = value_;
      if (!hasWriteAccess("fileCreationTime"))
        return;
      Date __saved = getDateFromByte(_fileCreationTime_0,_fileCreationTime_1,_fileCreationTime_2,_fileCreationTime_3,_fileCreationTime_4);
      if ( operationStarted4Attribute( MDFClassImpl.FILE_CREATION_TIME_ATTRIBUTE_INFO
                                      ,__saved
                                      ,newValue ) )
      {
        try
        {
          // The new Date is compared with the stored bytes, so the check happens in the byte form
          // that is stored.
          if (!compareDateWithByteDate(newValue, _fileCreationTime_0,_fileCreationTime_1,_fileCreationTime_2,_fileCreationTime_3,_fileCreationTime_4)) // Allows 'null' check and perform it with belonging object
          {
            // getByteFromDate must return at least five bytes. All five are copied before any
            // bookkeeping, so the stored date is complete when listeners run.
            byte[] bytearr = getByteFromDate(newValue);
            _fileCreationTime_0=bytearr[0];
            _fileCreationTime_1=bytearr[1];
            _fileCreationTime_2=bytearr[2];
            _fileCreationTime_3=bytearr[3];
            _fileCreationTime_4=bytearr[4];
            if (needUndo())
              logPropertySet(_fileCreationTime_setMethod, __saved, newValue);
            if (mdfNeedChangeLog())
              mdfChangeLogAttributeChange( MDFClassImpl.FILE_CREATION_TIME_ATTRIBUTE_INFO
                                          ,__saved
                                          ,newValue );
            if (needContainerSync())
              syncAttributeChange( MDFClassImpl.FILE_CREATION_TIME_ATTRIBUTE_INFO
                                  ,__saved
                                  ,newValue );
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationTime","systime");
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationUser","os.login");
            if (needEvent())
              firePropertySet( MDFClassImpl.FILE_CREATION_TIME_ATTRIBUTE_INFO
                              ,__saved
                              ,newValue );
          }
        }
        finally
        {
          operationFinished();
        }
      }
    }
  }



  /**
   * Gets the file last modification time.
   *
   */
  public final Date getFileLastModificationTime()
  {
    // Same as getFileCreationTime, built from the last-modification bytes.
    if (repository.isTimeSliceActive())
    {
      checkTimeSliceTransaction(false);
      if (!isShadowObject())
      {
        aquireTimeSliceReadLock();
        MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, false);
        if (shadow != null)
        {
          releaseTimeSliceReadLock();
          return shadow.getFileLastModificationTime();
        }
      }
    }
    try
    {
      checkExists();
      if (!hasReadAccess("fileLastModificationTime"))
        return null;
      return getDateFromByte(_fileLastModificationTime_0,_fileLastModificationTime_1,_fileLastModificationTime_2,_fileLastModificationTime_3,_fileLastModificationTime_4);
    }
    finally
    {
      releaseTimeSliceReadLock();
    }
  }



  /**
   * Sets the file last modification time.
   */
  public final void setFileLastModificationTime(Date value_)
  {
    // Same conversion and operation protocol as setFileCreationTime, applied to the
    // last-modification bytes.
    if (repository.isTimeSliceActive() && !isShadowObject())
    {
      checkTimeSliceTransaction(true);
      MDFFile2 shadow = (MDFFile2)getShadowArtifact(this, true);
      shadow.setFileLastModificationTime(value_);
    }
    else
    {
      Date newValue = value_;
      if (!hasWriteAccess("fileLastModificationTime"))
        return;
      Date __saved = getDateFromByte(_fileLastModificationTime_0,_fileLastModificationTime_1,_fileLastModificationTime_2,_fileLastModificationTime_3,_fileLastModificationTime_4);
      if ( operationStarted4Attribute( MDFClassImpl.FILE_LAST_MODIFICATION_TIME_ATTRIBUTE_INFO
                                      ,__saved
                                      ,newValue ) )
      {
        try
        {
          if (!compareDateWithByteDate(newValue, _fileLastModificationTime_0,_fileLastModificationTime_1,_fileLastModificationTime_2,_fileLastModificationTime_3,_fileLastModificationTime_4)) // Allows 'null' check and perform it with belonging object
          {
            byte[] bytearr = getByteFromDate(newValue);
            _fileLastModificationTime_0=bytearr[0];
            _fileLastModificationTime_1=bytearr[1];
            _fileLastModificationTime_2=bytearr[2];
            _fileLastModificationTime_3=bytearr[3];
            _fileLastModificationTime_4=bytearr[4];
            if (needUndo())
              logPropertySet(_fileLastModificationTime_setMethod, __saved, newValue);
            if (mdfNeedChangeLog())
              mdfChangeLogAttributeChange( MDFClassImpl.FILE_LAST_MODIFICATION_TIME_ATTRIBUTE_INFO
                                          ,__saved
                                          ,newValue );
            if (needContainerSync())
              syncAttributeChange( MDFClassImpl.FILE_LAST_MODIFICATION_TIME_ATTRIBUTE_INFO
                                  ,__saved
                                  ,newValue );
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationTime","systime");
            if (mdfNeedChangeDocumentation())
              mdfSetAutoValueLastModification("lastModificationUser","os.login");
            if (needEvent())
              firePropertySet( MDFClassImpl.FILE_LAST_MODIFICATION_TIME_ATTRIBUTE_INFO
                              ,__saved
                              ,newValue );
          }
        }
        finally
        {
          operationFinished();
        }
      }
    }
  }



  /**
   * The types match FILE_INTERNAL_ATTRIBUTES, with fileSize reported as Long, the type mdfSetValue
   * casts to.
   */
  public Class<?> mdfGetFeatureType( String name_ )
  {
      if ( "checkSum".equals(name_) ) return String.class;
      if ( "fileLastModificationTime".equals(name_) ) return Date.class;
      if ( "fileCreationTime".equals(name_) ) return Date.class;
      if ( "fileSize".equals(name_) ) return Long.class;
      if ( "origFileName".equals(name_) ) return String.class;
      if ( "fileID".equals(name_) ) return String.class;
      if ( "inferredIdentity".equals(name_) ) return String.class;
      return super.mdfGetFeatureType(name_);
  }



  /**
   * The superclass data is replaced first, then the file attributes through the public setters, so
   * access checks, time-slice redirection and change bookkeeping apply to each copied value.
   */
  public void mdfReplaceData( MDFObject src_, Class<?> base_ )
  {
    super.mdfReplaceData(src_,base_);
    // Copies only when the source is an MDFFile2 and base_ is MDFFile2 or a subtype of it.
    if((src_ instanceof MDFFile2)&&(MDFFile2.class.isAssignableFrom(base_)))
    {
      MDFFile2 src2 = (MDFFile2)src_;
      setFileID(src2.getFileID());
      setOrigFileName(src2.getOrigFileName());
      setFileSize(src2.getFileSize());
      setCheckSum(src2.getCheckSum());
      setFileCreationTime(src2.getFileCreationTime());
      setFileLastModificationTime(src2.getFileLastModificationTime());
    }
  }



  /**
   * @see ru.jallezo.mdf.impl.MDFObjectImpl#mdfGetAttributeKind(String)
   */
  public AttributeKind mdfGetAttributeKind(String name_) {
    // An attribute kind from getInternalAttributeKind wins; only a null result falls back to the
    // superclass.
    AttributeKind ak = getInternalAttributeKind(name_);
    if (ak!=null) return ak;
    return super.mdfGetAttributeKind(name_);
  }

  /**
   * The six stored file attributes are version attributes, and inferredIdentity is a configuration
   * attribute. Any other name gives null, so callers can fall back to their own lookup.
   */
  static public AttributeKind getFileAttributeKind(String name_) {
    if ("checkSum".equals(name_)) return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
    if ("fileLastModificationTime".equals(name_)) return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
    if ("fileCreationTime".equals(name_)) return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
    if ("fileSize".equals(name_)) return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
    if ("fileID".equals(name_)) return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
    if ("origFileName".equals(name_)) return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
    if ("inferredIdentity".equals(name_)) return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
    
    return null;
  }
  
  
  /**
   * @see MDFObjectImpl#cloneAttributes(MDFObject, CloneEnvironment)
   * 
   * Clones the file attributes; "inferredIdentity" is handled depending on the clone environment.
   */
  @Override
  protected void cloneAttributes(MDFObject destination_, CloneEnvironment env_)
  {
    // Values are read through the getters, so a denied read copies null or 0 to the destination.
    // The superclass attributes are cloned afterwards whether or not the destination is a file.
    if (destination_ instanceof MDFFileImpl2)
    {
      ((MDFFileImpl2) destination_).setCheckSum(getCheckSum());
      ((MDFFileImpl2) destination_).setFileLastModificationTime(getFileLastModificationTime());
      ((MDFFileImpl2) destination_).setFileCreationTime(getFileCreationTime());
      ((MDFFileImpl2) destination_).setFileSize(getFileSize());
      ((MDFFileImpl2) destination_).setOrigFileName(getOrigFileName());
      ((MDFFileImpl2) destination_).setFileID(getFileID());

      // Handle referenced attribute "inferredIdentity"
      cloneInferredIdentityAttribute(destination_, env_);
    }
    super.cloneAttributes(destination_, env_);
  }



  /**
   * Clones the attribute "inferredIdentity" depending on the clone environment
   * 
   * @param destination_ the destination object where the attribute should be set to.
   * @param env_ the used {@link CloneEnvironment}  
   */
  protected void cloneInferredIdentityAttribute(MDFObject destination_, CloneEnvironment env_)
  {
    // Determine the "reuse" state for this file
    boolean isReuse = env_.isReuse(this);
    // Special handling for the case that the destination object belongs to a different outermost package than this object
    if (env_._foreignDestinationOutermostPackage)
    {
      // Only the "useInferredIdentity" strategy transfers the "inferredIdentity"
      CloneEnvironment.FileCloningStrategy fileCloningStrategy = env_._fileCloningStrategy; 
      // Switching on an enum throws NullPointerException when the strategy is null; any strategy
      // other than useInferredIdentity leaves the destination's inferredIdentity unchanged.
      switch (fileCloningStrategy)
      {
        case useInferredIdentity:
        {
          internalCloneInferredIdentityAttribute(destination_, isReuse);

          break;
        }
        // Other cases: Nothing to do
        default:
          break;
      }
    }
    else
    {
      // Within the same outermost package the inferred identity is always handled, whatever file
      // cloning strategy is set.
      internalCloneInferredIdentityAttribute(destination_, isReuse);
    }
  }



  /**
   * If necessary, sets the value of the attribute "inferredIdentity" of the given clone destination:
   * <ul>
   * <li>If this object has an "inferredIdentity", it is transferred to the clone.</li>
   * <li>Otherwise, if this object has a file without local copy or the file is reused, a new value is created
   * from this object's XMI id ({@link #createInferredIdentityValue(String)}).</li>
   * </ul>
   * 
   * @param destination_ the destination object to be set
   * @param isReuse_ whether this object is reused by the clone environment
   */
  protected void internalCloneInferredIdentityAttribute(MDFObject destination_, boolean isReuse_)
  {
    // Example: an own value "I1" is copied as is. With no value and a file that has no local copy,
    // or that is reused, a value is created from this object's XMI id. With no value and a local,
    // non-reused file, or no file at all, the destination is left unchanged.
    if (getInferredIdentity() != null)
    {
      // There is already a value for the "inferredIdentity". Use it (even if there is a file).
      ((MDFFileImpl2) destination_).setInferredIdentity(getInferredIdentity());
    }
    else
    {
      // No local copy of the file, or the file is reused: derive an "inferredIdentity" from this object's XMI id
      if ((getFile() != null) && (getFile().hasLocalCopy() == false || isReuse_)) 
      {
        ((MDFFileImpl2) destination_).setInferredIdentity(createInferredIdentityValue(mdfGetXMIID()));
      }
    }
  }



  /**
   * @see ru.jallezo.mdf.ext.MDFObject#mdfGetAttributes(Map)
   */
  public void mdfGetAttributes(Map<String,String> result_)
  {
    // Keys are fully qualified metamodel names, and each value passes through getStringValue; the
    // superclass adds its own entries afterwards.
    result_.put("vellavex.mm.commoncore.AbstractFile.fileID",getStringValue(getFileID()));
    result_.put("vellavex.mm.commoncore.AbstractFile.origFileName",getStringValue(getOrigFileName()));
    result_.put("vellavex.mm.commoncore.AbstractFile.fileSize",getStringValue(getFileSize()));
    result_.put("vellavex.mm.commoncore.AbstractFile.checkSum",getStringValue(getCheckSum()));
    result_.put("vellavex.mm.commoncore.AbstractFile.fileCreationTime",getStringValue(getFileCreationTime()));
    result_.put("vellavex.mm.commoncore.AbstractFile.fileLastModificationTime",getStringValue(getFileLastModificationTime()));
    result_.put("vellavex.mm.commoncore.AbstractFile.inferredIdentity",getStringValue(getInferredIdentity()));
    super.mdfGetAttributes(result_);
  }



  /**
   * @see MDFObjectImpl#writeAttributes(IMDFModelSerializationWriter)
   */
  protected void writeAttributes(IMDFModelSerializationWriter mdfWriter) throws IOException
  {
    // The order here must exactly match readAttributes: checkSum, last-modification bytes,
    // creation bytes, size, original name, ID, inferred identity, then the superclass. Raw fields
    // are written, with no access check and no time-slice redirect.
    mdfWriter.writeStringAttribute(_checkSum);
    mdfWriter.writeMDFDateAttribute(_fileLastModificationTime_0,_fileLastModificationTime_1,_fileLastModificationTime_2,_fileLastModificationTime_3,_fileLastModificationTime_4);
    mdfWriter.writeMDFDateAttribute(_fileCreationTime_0,_fileCreationTime_1,_fileCreationTime_2,_fileCreationTime_3,_fileCreationTime_4);
    mdfWriter.writeLongAttribute(_fileSize);
    mdfWriter.writeStringAttribute(_origFileName);
    mdfWriter.writeStringAttribute(_fileID);
    mdfWriter.writeStringAttribute(_inferredIdentity);
    super.writeAttributes(mdfWriter);
  }



  /**
   * @see MDFObjectImpl#readAttributes(IMDFModelSerializationReader)
   */
  protected void readAttributes(IMDFModelSerializationReader mdfReader) throws IOException
  {
    // Fields are assigned directly, so reading triggers no undo, change log, events or
    // changed-file marking. Each date attribute read must supply at least five bytes.
    _checkSum = mdfReader.readStringAttribute();
    byte[] lastModificationTime = mdfReader.readMDFDateAttribute();
    _fileLastModificationTime_0 = lastModificationTime[0];
    _fileLastModificationTime_1 = lastModificationTime[1];
    _fileLastModificationTime_2 = lastModificationTime[2];
    _fileLastModificationTime_3 = lastModificationTime[3];
    _fileLastModificationTime_4 = lastModificationTime[4];
    
    byte[] creationTime = mdfReader.readMDFDateAttribute();
    _fileCreationTime_0 = creationTime[0];
    _fileCreationTime_1 = creationTime[1];
    _fileCreationTime_2 = creationTime[2];
    _fileCreationTime_3 = creationTime[3];
    _fileCreationTime_4 = creationTime[4];
    _fileSize = mdfReader.readLongAttribute();
    _origFileName = mdfReader.readStringAttribute();
    _fileID = mdfReader.readStringAttribute();
    _inferredIdentity = mdfReader.readStringAttribute();
    super.readAttributes(mdfReader);
  }

  
  /**
   * If the UUID of the object changes, the file
   * is moved to its new location.
   */
  @Override
  public void mdfSwitchToMDFContainer(MContainer<?> newContainer) {
    // The old file and UUID are taken before the superclass call, because that call may change the
    // UUID and thereby where the resource points.
    boolean moveFileAfterUuidChange = false;
    File oldFile = null;
    IMDFResource resource = getFile();
    if (resource != null) {
      oldFile = resource.getFile();
    }
    String oldUUID = getUUID();
    super.mdfSwitchToMDFContainer(newContainer);
    // A move is needed only when the old resource was an existing regular file and the UUID
    // actually changed. Example: UUID A becomes B and the file for A exists, so the file is moved
    // to B's location.
    moveFileAfterUuidChange = (oldFile != null) && oldFile.isFile() && !getUUID().equals(oldUUID);
    if (!moveFileAfterUuidChange) {
      return; // NO FILE, UUID NOT CHANGED, NOTHING TO DO!
    }
    File newFile = null;
    resource = getFile();
    if (resource != null) {
      newFile = resource.getFile();
    }
    // No resource after the change is logged as a warning, and the old file stays where it is.
    if (newFile == null) {
      Log.log(new Status( IStatus.WARNING
                          , "vellavex.mdf"
                          , Messages.getString("MDFFileImpl2.warning.missingResourceAfterUuuidChange", getUUID())
                          ));
      return; // NO NEW FILE, NOTHING TO DO!
    }
    // A resource that still points to the same path needs no move.
    if (!newFile.equals(oldFile)) {
      // A missing parent folder is created; if that fails, an error is logged and nothing is
      // moved.
      if (!newFile.getParentFile().isDirectory() && !newFile.getParentFile().mkdirs()) {
        // the folder for the new file location could not be created
        Log.log(new Status( IStatus.ERROR
                            , "vellavex.mdf"
                            , Messages.getString("MDFFileImpl2.error.folderCreation", newFile.getParent(), getUUID())
                            ));
        return;
      }
      // move the old file to the new location
      if (oldFile==null || !oldFile.renameTo(newFile)) {
        Log.log(new Status( IStatus.ERROR
                            , "vellavex.mdf"
                            , Messages.getString("MDFFileImpl2.error.movingFile", getUUID(), oldFile, newFile)
                            ));
        return;
      }
      // Checks after the rename that the file is really present at the new location, and only logs
      // an error if not.
      if (newFile.isFile()==false) {
        Log.log(new Status( IStatus.ERROR
                            , "vellavex.mdf"
                            , Messages.getString("MDFFileImpl2.error.missginFile", newFile, getUUID())
                            ));
      }
    }
  }



  @Override
  public Object mdfGetInitialValue(String attr) {
    // Switching on a String throws NullPointerException when attr is null. The defaults match what
    // cleanup restores, with fileSize as a boxed 0L.
    switch(attr) {
      case "fileID": return null;
      case "origFileName": return null;
      case "fileSize": return 0L;
      case "checkSum": return null;
      case "fileCreationTime": return null;
      case "fileLastModificationTime": return null;
      case "inferredIdentity": return null;

      default:
        return super.mdfGetInitialValue(attr);
    }
  }

  @Override
  protected void internalCommit(IShadowableObject shadowArtifact)
  {
    // The superclass state is committed first, then the raw file fields are copied from the
    // shadow. The cast requires the shadow to be an MDFFileImpl2, and the direct copy triggers no
    // undo, change log or events.
    super.internalCommit(shadowArtifact);
    // file transfer
    MDFFileImpl2 file = (MDFFileImpl2)shadowArtifact;
    this._checkSum = file._checkSum;
    this._fileCreationTime_0 = file._fileCreationTime_0;
    this._fileCreationTime_1 = file._fileCreationTime_1;
    this._fileCreationTime_2 = file._fileCreationTime_2;
    this._fileCreationTime_3 = file._fileCreationTime_3;
    this._fileCreationTime_4 = file._fileCreationTime_4;
    this._fileLastModificationTime_0 = file._fileLastModificationTime_0;
    this._fileLastModificationTime_1 = file._fileLastModificationTime_1;
    this._fileLastModificationTime_2 = file._fileLastModificationTime_2;
    this._fileLastModificationTime_3 = file._fileLastModificationTime_3;
    this._fileLastModificationTime_4 = file._fileLastModificationTime_4;
    this._fileSize = file._fileSize;
    this._origFileName = file._origFileName;
    this._fileID = file._fileID;
    this._inferredIdentity = file._inferredIdentity;
  }
  
  
  /**
   * Sets the new UUID with dynamic load and scope disabled and moves the affected files afterwards.
   *  
   * @param internallSetUUIDCallable_ The callable for the real set UUID call
   * 
   * @throws Exception
   */
  void setUuidAndListenOnUuidChangeAndMoveAfectedFiles(final ICallable<Void, Exception> internallSetUUIDCallable_) throws Exception
  {
    /*
     * A delta purpose specific to this object, used to detect whether the UUID change is already being listened to.
     */
    String deltaPurpose     = new StringBuilder(MDFObjectImpl.class.getSimpleName()).append("#uuid_changes_set_internal_uuid#").append(hashCode()).toString();
    /*
     * Create the mapping table if there is none
     */
    if ( _refUuidNew2OldMapping == null )
    {
      // The map is created lazily and reused by nested UUID changes, so all collected entries
      // reach one move step.
      _refUuidNew2OldMapping = new HashMap<>();
    }
    /*
     * Disable dynamic load and scope while setting the UUID
     */
    try (MDFAutoCloseable dynamicLoadDisabled = repository.execWithDynamicLoadDisabled())
    {
      // The resources close in reverse order: the scope is enabled again first, then dynamic load.
      try (MDFAutoCloseable scopeDisabled     = repository.getMdfScopeHandler().execWithDisabledScope())
      {
        try {
          /*
           * Listen on UUID changes only if there is no delta for this purpose yet.
           */
          if(repository.getDelta(deltaPurpose) == null)
          {
            // Only the first call for this object, where no delta with this purpose exists yet,
            // runs the callable under the UUID-change listener that fills _refUuidNew2OldMapping.
            FileExportImportHelper.runListenOnUUIDChangesOnFileArtifacts(repository, deltaPurpose, _refUuidNew2OldMapping, internallSetUUIDCallable_);
          }
          else
          {
            // A nested call just runs the callable; its UUID changes are collected by the listener
            // already in place.
            internallSetUUIDCallable_.call();
          }
        }
        finally
        {
          // The finally runs even when the callable throws. Files are moved only if no delta with
          // this purpose exists at that point, so a nested call leaves the move to the enclosing
          // one.
          if(repository.getDelta(deltaPurpose) == null)
          {
            /*
             * Move the files according to the collected mappings
             */
            if(_refUuidNew2OldMapping.isEmpty()==false)
            {
              // The collected new-to-old map is handed to moveFileOnUUIDChange; the map is reset
              // to null only when it held entries, while an empty map stays for reuse.
              moveFileOnUUIDChange( _refUuidNew2OldMapping );
              /*
               * Clean the table
               */
              _refUuidNew2OldMapping = null;
            }
          }
        }
      }
    }
  }
  
  /**
   * Sets the UUID and, unless disabled by the repository, moves the files affected by the UUID change.
   * @see MDFObjectImpl#mdfInternalSetUUID(String, boolean, MDFObjectImpl, String) 
   */
    @Override
    protected void mdfInternalSetUUID(final String elementUuid, final boolean autoExtractContainerInformation, final MDFObjectImpl referencedObj, final String uuid)
    {
      /*
       * Handling for files to be moved is disabled within this type of repository.
       */
      if(repository.isMovingOfFileOnUuidChangeDisabled())
      {
        // With file moving disabled the UUID is set directly, and no mapping is collected.
        super.mdfInternalSetUUID(elementUuid, autoExtractContainerInformation, referencedObj, uuid);
      }
      else
      {
        try
        {
          // The anonymous callable reaches the superclass method through MDFFileImpl2.super;
          // calling mdfInternalSetUUID here would run this override again and recurse.
          ICallable<Void, Exception> internallSetUUIDCallable = new ICallable<Void, Exception>()
          {
            public Void call() throws Exception
            {
              MDFFileImpl2.super.mdfInternalSetUUID(elementUuid, autoExtractContainerInformation, referencedObj, uuid);
              return null;
            }
          };
          /*
           * Set the new UUID and move the affected files.
           */
          setUuidAndListenOnUuidChangeAndMoveAfectedFiles(internallSetUUIDCallable);
        }
        catch (Exception e_)
        {
          // The catch also wraps runtime exceptions, so every failure from setting the UUID or
          // moving files reaches the caller as a RuntimeException.
          throw new RuntimeException(e_);
        }
      }
    }

  /**
   * Returns the mapping of the UUIDs of referenced objects (new to old) collected during a UUID change of this file.
   * @return the mapping table, or null if there is none
   */
  public Map<String, String> getUUIDMapping()
  {
    // Returns the field itself, not a copy. It is null before the first UUID change and after a
    // non-empty mapping has been moved.
    return _refUuidNew2OldMapping;
  }
}
