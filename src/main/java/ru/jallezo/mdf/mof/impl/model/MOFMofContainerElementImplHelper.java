/*
 * Declares callbacks that add a container to, or remove it from, an element's mofContainer list.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MofContainer;

public interface MOFMofContainerElementImplHelper {
  static final String REVISION = "$Rev: 254868 $";

  
  void internalRefByMofContainer990(MofContainer link);
  void internalUnrefByMofContainer990(MofContainer link);


}
