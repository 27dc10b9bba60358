/*
 * Model sequence provider for when time slicing is off: isTimeSliceActive reports false and every
 * other method throws UnsupportedOperationException, so any caller reaching them fails
 * immediately.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import java.util.Set;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;

public class DisabledTimesliceProvider implements IModelSequenceProvider {

   @Override
   public long getReadModelSequenceNumber()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public long getFutureModelSequenceNumber()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean isTimeSliceActive()
   {
      // The only method that answers normally; callers can use it to see that no time-slice state
      // exists.
      return false;
   }

   public Set< IModelSequence > getTimeSliceActiveModelSequences()
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Time-slice mode cannot be switched on through this provider.
    */
   public void enableTimeSliceMode( long initialModelSequenceNumber )
   {
      throw new UnsupportedOperationException();
   }


   @Override
   public long getOldestReservedModelSequenceNumber()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void registerTimeSliceValueCollection( ITimeSliceValueCollection timeSliceValueCollection )
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void checkTimeSliceTransaction( boolean write )
   {
      throw new UnsupportedOperationException();
   }

   public void registerNewArtifactInTimeSlice( IShadowableObject shadow )
   {
      throw new UnsupportedOperationException();
   }
}
