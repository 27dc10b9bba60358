/*
 * Contract for reading the content at a URL into a given outermost package, with failures reported
 * as XmiMofReaderException.
 */
package ru.jallezo.mdf.impl;

import java.net.URL;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public interface IXMI11MOF13ReaderDOM 
{  
  // === Operations =======================================================================

  void read( MDFOutermostPackage mofPackage, URL inputUrl ) throws XmiMofReaderException;
}
