/*
 * Immutable pair of a featured parent and a role name, both fixed at construction.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFFeatured;

public class LastParentInfo
{

  // ==== Variables ======================================================================

  private final MDFFeatured _latParent;
  private final String _roleName;

  // === Construction ====================================================================

  public LastParentInfo( MDFFeatured latParent , String roleName ) {

    super();

    // No null checks are made, so either value may be null and the getter then returns null.
    _latParent = latParent;
    _roleName = roleName;

  } // LastParentInfo

  // === Properties ======================================================================

  public MDFFeatured getLatParent() {
    return _latParent;
  } // getLatParent

  public String getRoleName() {
    return _roleName;
  } // getRoleName

} // class LastParentInfo
