/*
 * Mutable holder that gathers lock-related results: three collections of lock strings, a set of
 * wrapped objects, and a map from version id to checkout reservation. The getters hand out the
 * live collections rather than copies, so callers fill this holder by adding through them. Only
 * the reservation map has its own add method.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObjectWrapper;

final class IgnoreCheckInStatesAndLocksResultLockData
{
  // ==== Variables ======================================================================

  private final Set< String > _requestedAllContextsLocks = new HashSet<>();
  private final Set< String > _noReadAccessSharedLocks = new HashSet<>();
  /**
   * Declared only as a Collection, but backed by a HashSet, so a string added twice is stored
   * once.
   */
  private final Collection< String > _implicitLocks = new HashSet<>();
  private final Set< MDFObjectWrapper > _missingSharedTreeLocksToEffectiveReuseUnitCore =
      new HashSet<>();
  private Map< String , String > _checkoutReservationsWithVersion =
      new HashMap<>();

  // === Construction ====================================================================

  public IgnoreCheckInStatesAndLocksResultLockData() {
    super();
  } // IgnoreCheckInStatesAndLocksResultLockData

  // === Properties ======================================================================

  public Set< String > getRequestedAllContextsLocks() {
    return _requestedAllContextsLocks;
  } // getRequestedAllContextsLocks

  public Set< String > getNoReadAccessSharedLocks() {
    return _noReadAccessSharedLocks;
  } // getNoReadAccessSharedLocks

  public Collection< String > getImplicitLocks() {
    return _implicitLocks;
  } // getImplicitLocks

  public Set< MDFObjectWrapper > getMissingSharedTreeLocksToEffectiveReuseUnitCore() {
    return _missingSharedTreeLocksToEffectiveReuseUnitCore;
  } // getMissingSharedTreeLocksToEffectiveReuseUnitCore

  public Map< String , String > getCheckoutReservationsWithVersion() {
    return _checkoutReservationsWithVersion;
  } // getCheckoutReservationsWithVersion
  
  public void addCheckoutReservation(String versionId, String checkoutReservation)
  {
    // putIfAbsent keeps the first reservation recorded for a version, so a later call with the
    // same versionId does not overwrite it.
    this._checkoutReservationsWithVersion.putIfAbsent( versionId , checkoutReservation );
  } // addCheckoutReservation

} // class IgnoreCheckInStatesAndLocksResultLockData
