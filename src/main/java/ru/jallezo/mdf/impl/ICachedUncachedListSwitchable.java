package ru.jallezo.mdf.impl;

/**
 * Switches the list used for a collection of objects between a cached and an uncached variant.
 */
public interface ICachedUncachedListSwitchable {
  /**
   * Switches to the uncached list variant; switchListToCachedList switches back.
   */
  public void switchToUncachedList();
  public void switchListToCachedList();
}
