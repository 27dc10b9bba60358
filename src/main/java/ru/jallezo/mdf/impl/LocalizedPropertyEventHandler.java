/*
 * Turns the setting of an attribute value into change events, splitting localized values per
 * locale. When neither the removed nor the added value is IMDFLocalized, a plain property-set
 * event is fired. Otherwise collectAffectedLocales picks the locales to inspect, localizedValue
 * extracts each side's value for each of them, and events fire only where the two values differ.
 * The primary locale comes from the artifact's repository, and a change in it additionally fires a
 * plain property-set event.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import ru.jallezo.mdf.ext.event.MDFFeatureEvent;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;

class LocalizedPropertyEventHandler
{
  // === Operations ======================================================================

  static void fireLocalizedPropertySet( MDFFeaturedImpl artifact , MDFAttributeInfo attribute, Object removed,
      Object added, Locale locale )
  {
    // First check if any of the attributes are non localized
    if( !( removed instanceof IMDFLocalized ) && !( added instanceof IMDFLocalized ) ) {
      // No we are not localized so we can normally fire property set.
      artifact.firePropertySet( attribute , removed , added );
      return;
    }
    Locale primaryLocale = artifact.repository.getPrimaryLocale();
    // Now we know that we are either removing or adding localized values
    Collection< Locale > affectedLocales = collectAffectedLocales( removed , added , locale , primaryLocale );
    affectedLocales.forEach( changedLocale -> {
      Object oldValue =
          localizedValue( removed , changedLocale , primaryLocale );
      Object newValue =
          localizedValue( added , changedLocale , primaryLocale );
      // Locales whose old and new values are equal fire nothing, so a set that changes a single
      // locale emits events only for that locale.
      if( !Objects.equals( oldValue , newValue ) ) {
        // Additionally fire a plain attribute event for the primary locale.
        if( Objects.equals( changedLocale , primaryLocale ) ) {
          artifact.firePropertySet( attribute , oldValue , newValue );
        }
        artifact.fireEvent( MDFFeatureEvent.localizedPropertySet(
            artifact , attribute , oldValue , newValue ,
            changedLocale ) );
      }
    } );
  }

  // === Private Methods =================================================================

  private static Collection< Locale > collectAffectedLocales( Object oldValue ,
      Object newValue , Locale locale, Locale primaryLocale )
  {
    // This is an identity comparison: only the placeholder object itself maps to the primary
    // locale, not some other Locale that is equal to it.
    if( locale == MDFFeaturedImpl.PRIMARY_LOCALE_PLACEHOLDER ) {
      return Collections.singleton( primaryLocale );
    }
    if( locale != null ) {
      return Collections.singleton( locale );
    }
    // With no locale given, the union of both sides' locales is used, and a non-localized side
    // counts as the primary locale unless that is null.
    Collection< Locale > changedLocales = new HashSet<>();
    if( oldValue instanceof IMDFLocalized ) {
      changedLocales.addAll( ( ( IMDFLocalized< ? > ) oldValue ).containedLocales() );
    }
    else if( primaryLocale != null ){
      changedLocales.add( primaryLocale );
    }
    
    if( newValue instanceof IMDFLocalized ) {
      changedLocales.addAll( ( ( IMDFLocalized< ? > ) newValue ).containedLocales() );
    }
    else if( primaryLocale != null ){
      changedLocales.add( primaryLocale );
    }
    return changedLocales;
  }

  static Object localizedValue( Object valueObject , Locale requestedLocale , Locale primaryLocale )
  {
    if( valueObject instanceof IMDFLocalized ) {
      return ( ( IMDFLocalized< ? > ) valueObject ).getValue( requestedLocale );
    }
    // A plain value belongs only to the primary locale, so for any other locale it reads as null.
    return Objects.equals( requestedLocale , primaryLocale ) ? valueObject : null;
  }
}
