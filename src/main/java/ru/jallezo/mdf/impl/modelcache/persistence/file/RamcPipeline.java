/*
 * Fans read artifacts from one or more suppliers out to every registered consumer queue, in lists
 * of up to 1000. Each supplier fills its own batch and hands each full list, unchanged, to every
 * queue registered at that moment. Closing a supplier flushes its partial batch, and the last
 * supplier to close appends the finish marker to every queue.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.ISafeAutoCloseable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.jallezo.mdf.impl.modelcache.persistence.file.FullModelReader.ReadArtifact;

/**
 * Distributes read ramc artifacts in batches to all registered consumer queues.
 */
public class RamcPipeline
{
   private final List<RamcQueue<ReadArtifact>> _consumers;
   /**
    * Counts suppliers created but not yet closed. The queues are finished when close brings this
    * back to zero, so all suppliers should be created before any of them closes.
    */
   private final AtomicInteger                 _workingSuppliers;


   public RamcPipeline()
   {
      _consumers = new ArrayList<>();
      _workingSuppliers = new AtomicInteger();
   }

   public PipelineSupplier createSupplier()
   {
      _workingSuppliers.incrementAndGet();
      return new PipelineSupplier();
   }

   /**
    * A consumer only receives batches offered after it is registered here.
    */
   public RamcQueue<ReadArtifact> createConsumer()
   {
      final RamcQueue<ReadArtifact> consumer = new RamcQueue<>();
      _consumers.add(consumer);
      return consumer;
   }



   private static class ArtifactBatch<E>
   {
      private final List<E> _elements;

      private ArtifactBatch()
      {
         _elements = new ArrayList<>(1000);
      }

      public boolean add(final E artifact)
      {
         _elements.add(artifact);
         // Reports the 1000th element so the caller offers this list and switches to a fresh
         // batch, which leaves the offered list unchanged from then on.
         if (_elements.size() == 1000)
            return true;

         return false;
      }

      public List<E> asList()
      {
         return _elements;
      }

   }



   public class PipelineSupplier implements ISafeAutoCloseable
   {
      private ArtifactBatch<ReadArtifact> _artifactBatch;

      public PipelineSupplier()
      {
         _artifactBatch = new ArtifactBatch<>();
      }

      public void offerReadArtifact(final ReadArtifact artifact)
      {
         if (_artifactBatch.add(artifact))
         {
            offerBatch(_artifactBatch);
            _artifactBatch = new ArtifactBatch<>();
         }
      }

      private void offerBatch(final ArtifactBatch<ReadArtifact> artifactBatch)
      {
         for (final RamcQueue<ReadArtifact> consumer : _consumers)
            consumer.offer(artifactBatch.asList());
      }

      @Override
      public void close()
      {
         // The remaining partial batch is flushed here; an empty batch is dropped by the queue's
         // offer.
         offerBatch(_artifactBatch);
         if (_workingSuppliers.decrementAndGet() == 0)
            for (final RamcQueue<ReadArtifact> consumer : _consumers)
               consumer.finish();
      }
   }

}
