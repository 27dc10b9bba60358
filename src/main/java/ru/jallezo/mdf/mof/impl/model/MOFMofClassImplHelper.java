/*
 * Declares the two callbacks that set and clear a MofClass object's root container.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MofContainer;

public interface MOFMofClassImplHelper {
  static final String REVISION = "$Rev: 254868 $";

  void internalRefByMofContainerOfRoot992(MofContainer val);

  void internalUnrefByMofContainerOfRoot992(MofContainer val);

}
