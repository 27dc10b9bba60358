/*
 * Keeps two event lists side by side, one for feature events and one for flag changes recorded as
 * events, with size and empty queries, appends and resets. The constructor adopts the caller's
 * lists without copying them, so appends show on both sides until newEventsList or
 * newFlagChangesList swaps in a fresh ArrayList. A list fetched from a getter before such a reset
 * keeps its old contents.
 */
package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.List;

import ru.jallezo.mdf.ext.event.MDFFeatureEvent;

class InternalEventsList
{
  private List<MDFFeatureEvent> _events;
  private List<MDFFeatureEvent> _flagChangesAsEvents;

  /**
   * Both arguments must be non-null, because every query and append dereferences them directly.
   */
  public InternalEventsList(List<MDFFeatureEvent> events, List<MDFFeatureEvent> flagChangesAsEvents)
  {
    _events = events;
    _flagChangesAsEvents = flagChangesAsEvents;
  }

  public boolean isEmptyEventsList()
  {
    return _events.isEmpty();
  }

  public int eventsListSize()
  {
    return _events.size();
  }

  public boolean isEmptyFlagChangesList()
  {
    return _flagChangesAsEvents.isEmpty();
  }

  public int flagChangesListSize()
  {
    return _flagChangesAsEvents.size();
  }

  public void newEventsList()
  {
    _events = new ArrayList<MDFFeatureEvent>();
  }

  public void newFlagChangesList()
  {
    _flagChangesAsEvents = new ArrayList<MDFFeatureEvent>();
  }

  public void addEvent(MDFFeatureEvent event)
  {
    _events.add(event);
  }

  public void addFlagChangeEvent(MDFFeatureEvent event)
  {
    _flagChangesAsEvents.add(event);
  }

  public List<MDFFeatureEvent> getEvents()
  {
    return _events;
  }

  public List<MDFFeatureEvent> getFlagChangesAsEvents()
  {
    return _flagChangesAsEvents;
  }
}
