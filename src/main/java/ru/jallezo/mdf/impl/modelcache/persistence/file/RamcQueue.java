package ru.jallezo.mdf.impl.modelcache.persistence.file;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * A FIFO queue of element batches, which allows multiple producer threads to append elements concurrently.
 */
public class RamcQueue<E>
{
   private final ConcurrentLinkedQueue<Collection<E>> _queue;

   public RamcQueue()
   {
      _queue = new ConcurrentLinkedQueue<>();
   }

   public void offer(final Collection<E> batch)
   {
      // An empty collection is reserved as the end marker that finish() adds. Letting an empty
      // batch through would make process() stop early.
      if (batch.isEmpty())
         return;

      _queue.add(batch);
   }

   public void offer(final E element)
   {
      _queue.add(Collections.singletonList(element));
   }

   /**
    * Signalizes the consumer of the queue, that the supplying threads have finished producing elements.
    */
   public void finish()
   {
      // The empty list is the end-of-production marker. process() returns when it reaches it and
      // ignores anything queued after it.
      _queue.add(Collections.<E>emptyList());
   }

   public void process(final Consumer<E> consumer) throws InterruptedException
   {
      while (true)
      {
         Collection<E> batch = _queue.poll();

         if (batch == null)
         {
            // No batches to process but more are on their way
            // -> Yield current thread
            TimeUnit.MILLISECONDS.sleep(1L);
         }
         else if (batch.isEmpty())
         {
            // Signal from producer threads that production is finished
            return;
         }
         else
         {
            batch.forEach(consumer);
         }
      }
   }

   public Collection<E> fetchAll()
   {
      // Flattens the current batches without removing them. The empty end marker adds no elements
      // to the result.
      return _queue.stream()
                   .flatMap(Collection::stream)
                   .collect(Collectors.toList());
   }
}
