/*
 * Abstract MDFStruct base. Its reflective getters, refTypeName, equals and hashCode all throw a
 * bare RuntimeException, so a subclass must override any it needs, including before hashing.
 */
package ru.jallezo.mdf.impl;

import java.util.List;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFStruct;

public abstract class MDFStructImpl
  implements MDFStruct
{
  public Object refGetValue(RefObject metaMember)
  {
    throw new RuntimeException();
  }

  public Object refGetValue(String feature)
  {    
    throw new RuntimeException();
  }

  public List refTypeName()
  {
    throw new RuntimeException();
  }

  public boolean equals(Object other)
  {
    throw new RuntimeException();
  }

  public int hashCode()
  {
    throw new RuntimeException();
  }
}
