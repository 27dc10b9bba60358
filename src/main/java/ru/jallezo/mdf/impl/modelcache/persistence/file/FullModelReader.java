package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.progress.IChildProgressMonitor;
import vellavex.log.progress.Progress;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.uuid.ComposedUUIDWrapper;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.IMDFLocalizationSupport;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.persistence.AbstractArtifactReader;
import ru.jallezo.mdf.impl.modelcache.streamreader.ProxyCreator;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.monitoring.nodsl.base.MonitoringSamplingPointAutoClosable;
import vi.monitoring.nodsl.base.extradata.TransferRate;
import vi.monitoring.nodsl.base.facade.Monitoring;
import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * This reader is responsible for reading a complete model. It uses the retrieved index to know all the artifacts which
 * need to be read.
 */
public class FullModelReader {

	private final ArtifactReader _artifactReader;
	private final Predicate<String> _artifactsToSkip;
	private final ProxyCreator _proxyCreator;

	/**
	 * A read artifact to be processed.
	 */
	static class ReadArtifact {
		final MDFObject _artifact;
		final String _uuid;
		final String _xmiid;
		final ComposedUUIDWrapper _composedUUID;

		public ReadArtifact(MDFObject artifact, String uuid, String xmiid, ComposedUUIDWrapper composedUUID) {
			this._artifact = artifact;
			this._uuid = uuid;
			this._xmiid = xmiid;
			this._composedUUID = composedUUID;
		}
	}

	private static class ContainerHierarchyKnowledge {

		private MContainer<?> _parentContainer;
		private MContainer<?> _childContainer;

		public ContainerHierarchyKnowledge(MContainer<?> parentContainer, MContainer<?> childContainer) {
			this._parentContainer = parentContainer;
			this._childContainer = childContainer;
		}

	}

	private static class ContainerInfo {
		final MContainerInstance<?> _container;
		final ReadArtifact _artifact;

		public ContainerInfo(MContainerInstance<?> container, ReadArtifact artifact) {
			this._container = container;
			this._artifact = artifact;
		}
	}

	protected static class ContainerKnowledge {
		private final MDFOutermostPackageImpl _outermost;
		private final RamcQueue<ContainerInfo> _containerInstances = new RamcQueue<>();
		private final List<MDFObject> _containerRoots = new ArrayList<>();
		private final CountDownLatch _enlistComplete = new CountDownLatch(1);

		public ContainerKnowledge(IInternalMDFOutermostPackage outermost) {
			this._outermost = (MDFOutermostPackageImpl) outermost;
		}

		/**
		 * Every artifact joins the container for its context UUID; only root artifacts set the
		 * container root and are passed on to type creation and hierarchy building.
		 */
		public void createInstances(RamcQueue<ReadArtifact> queue) throws InterruptedException {
			try {
				queue.process(item -> {
					final ComposedUUIDWrapper composedUUID = item._composedUUID;
					final MContainerInstance<?> container = _outermost
							.internalGetOrCreateContainerInstanceWithoutCheck(composedUUID.getContextUUID());
					if (composedUUID.isRoot()) {
						container.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
						container.mdfSetRoot(item._artifact);
						_containerInstances.offer(new ContainerInfo(container, item));
						this._containerRoots.add(item._artifact);
					}
					container.mdfAddContainedElement(item._artifact);
					item._artifact.mdfSetMDFContainer(container);
				});
			} finally {
				// In finally so the type worker stops waiting even when processing throws.
				_containerInstances.finish();
			}
		}

		public void createTypes() throws InterruptedException {
			_containerInstances.process(instance -> {
				final ComposedUUIDWrapper composedUUID = instance._artifact._composedUUID;
				final MContainerInstance<?> container = instance._container;
				final String versionID = instance._artifact._composedUUID.getVersionID();
				final String branchUUID = composedUUID.getBranchUUID();
				final MContainerType<?> containerType = _outermost.internalGetOrCreateContainerTypeWithoutCheck(
						versionID,
						branchUUID,
						composedUUID.getRevision());
				((MContainerTypeImpl<?>) containerType).internalAddInstanceWithoutCheck(container);
				// The branch gets the placeholder name "-"; real names are not known while
				// reading.
				_outermost.addBranchNameInternal(branchUUID, "-");
			});
		}

		public void createContainerHierarchy(ContainerKnowledge containerKnowledge) throws InterruptedException {
			// Waits for the XmiId enlisting to end, since a composite lookup may need enlisted
			// artifacts or proxies.
			_enlistComplete.await();
			ContainerHierarchyCreator.compute(containerKnowledge);
		}
	}

	/**
	 * Computes the container hierarchy in parallel.
	 */
	private static class ContainerHierarchyCreator {

		/**
		 * Worker that figures out the parent-child container relationship.
		 */
		private static final class ContainerSupplier extends AbstractRamcWorker {
			private final ContainerKnowledge _containerKnowledge;
			private final RamcQueue<ContainerHierarchyKnowledge> _containerQueue;

			private ContainerSupplier(ContainerKnowledge containerKnowledge, RamcQueue<ContainerHierarchyKnowledge> containerQueue) {
				super("ContainerSupplier");
				this._containerKnowledge = containerKnowledge;
				this._containerQueue = containerQueue;
			}

			@Override
			protected void execute() throws Exception {
				try {
					for (MDFObject artifact : _containerKnowledge._containerRoots) {
						// Roots without a composite are top-level containers and get no parent
						// link.
						MDFObject parent = artifact.refImmediateComposite();
						if (parent != null) {
							MContainer<?> parentContainer = parent.mdfGetMDFContainer();
							MContainer<?> childContainer = artifact.mdfGetMDFContainer();
							_containerQueue.offer(new ContainerHierarchyKnowledge(parentContainer, childContainer));
						}
					}
				} finally {
					// In finally so the hierarchy consumer always ends, even if a lookup throws.
					_containerQueue.finish();
				}
			}
		}

		/**
		 * Runs all workers and waits for completion.
		 */
		private static void compute(ContainerKnowledge containerKnowledge) {
			final List<ForkJoinTask<?>> workers = new ArrayList<>();

			final RamcQueue<ContainerHierarchyKnowledge> containerQueue = new RamcQueue<>();
			workers.add(ForkJoinTask.adapt(new ContainerSupplier(containerKnowledge, containerQueue)));
			workers.add(ForkJoinTask.adapt(new AbstractRamcWorker("HierarchyCreator") {
				@Override
				protected void execute() throws Exception {
					containerQueue.process((n) -> {
						n._childContainer.mdfSetParentContainer(n._parentContainer);
					});
				}
			}));
			// Supplier and consumer run together; the consumer blocks on the queue until the
			// supplier finishes it.
			ForkJoinTask.invokeAll(workers);
			for (ForkJoinTask<?> task : workers) {
				if (task.getException() != null) {
					// Only the first failed task is rethrown, in list order.
					throw new MDFRuntimeException(task.getException());
				}
			}
		}
	}

	/**
	 * Creates a new reader to read the model into the {@link MDFOutermostPackageImpl} of the model
	 * reader.
	 *
	 * @param artifactReader The reader with contains the required information.
	 * @param artifactsToSkip Predicate which lets the reader skip certain artifacts. Can be <code>null</code>.
	 */
	public FullModelReader(ArtifactReader artifactReader, Predicate<String> artifactsToSkip) {
		this._artifactReader = artifactReader;
		this._artifactsToSkip = artifactsToSkip;
		// The proxy creator is sized by the highest artifact id, not the element count.
		this._proxyCreator = new ProxyCreator(artifactReader._modelCacheIndex.getMaxArtifactId());
	}

	/**
	 * Reads the complete model and stores it so that it is accessible using the outermost object of the reader.
	 *
	 * @param artifactReader The reader which holds the required information
	 * @param artifactsToSkip Predicate which lets the reader skip certain artifacts. Can be <code>null</code>.
	 * @param maxThreads Number of threads to use
	 * @param monitor Progress monitor to show the user what is done
	 */
	public static void read(ArtifactReader artifactReader, Predicate<String> artifactsToSkip, int maxThreads, IProgressMonitor monitor) {
		final FullModelReader reader = new FullModelReader(artifactReader, artifactsToSkip);
		final int readCount = getReadThreadCount(maxThreads);

		// Disable dynamic loading for all threads while reading
		try (MDFAutoCloseable c = artifactReader._outermost.execWithDynamicLoadDisabledForAllThreads()) {

			// Create monitoring session for monitoring the loading of the RAMC
			try (MonitoringSamplingPointAutoClosable m = Monitoring.measure(getSamplingPoint(artifactReader))) {

				// Read the model cache
				reader.read(readCount, maxThreads, monitor);

				// Set the size of the RAMC for monitoring
				m.setSize(artifactReader._modelCacheIndex.getCurrentFileLength());

				// Set the total number of artifacts of the model for monitoring
				final int numberOfArtifacts = artifactReader._outermost.getEstimatedSizeOfModel();
				// Taken from the model's estimated size after reading, so it may differ from the
				// index element count.
				m.setExtraValue("Number of Artifacts", numberOfArtifacts);

				// set transfer rate for monitoring
				m.calculateExtraValue(
						"Data Transfer Rate",
						PmonConstants.Unit.BANDWIDTH.toString(),
						new TransferRate());

				// set throughput for monitoring
				m.calculateExtraValue(
						"Throughput",
						PmonConstants.Unit.ARTIFACT_THROUGHPUT.toString(),
						sample -> OptionalDouble.of(
								(double) numberOfArtifacts / sample.getData().getCalculatedDuration()));
			}
		}
	}

	/**
	 * Returns the correct sampling point to use, given an artifact reader.
	 * @param artifactReader The artifact reader to use
	 * @return Sampling point to record how long reading the model takes
	 */
	private static PmonConstants.SamplingPoint getSamplingPoint(ArtifactReader artifactReader) {
		// A time-slice index is recorded as a server load, any other index as a client load.
		return artifactReader._modelCacheIndex instanceof ModelCacheIndexTimeSlice
				? PmonConstants.SamplingPoint.LOAD_RAMC_SERVER
				: PmonConstants.SamplingPoint.LOAD_RAMC_CLIENT;
	}

	/**
	 * Reads the complete model using the methods provided of {@link ArtifactReader}
	 *
	 * @param readCount Number of threads which should read artifacts from the stream
	 * @param maxThreads Maximum number of threads to create. This may be higher than readCount since we have a lot
	 *      of receiving actions which may be dependent on each other.
	 * @param monitor Monitor to show progress to the user
	 */
	private void read(int readCount, int maxThreads, IProgressMonitor monitor) {

		final RamcPipeline pipeline = new RamcPipeline();
		final Collection<AbstractRamcWorker> allWorkers = createWorkers(readCount, pipeline, monitor);

		// Never more threads than workers; with maxThreads below the worker count some workers
		// wait for a free thread, and consumers that block on queues fed by unscheduled workers
		// can stall, so maxThreads should cover readers plus all consumers.
		final int threadCount = Math.min(allWorkers.size(), maxThreads);
		runInForkJoinPool(allWorkers, threadCount);

		// Runs only after every worker has finished, so localization sees the fully enlisted
		// model; a model whose package was given no localization support has nothing to set up.
		final IMDFLocalizationSupport localizationSupport = _artifactReader._outermost.getLocalizationSupport();
		if (localizationSupport != null) {
			localizationSupport.initializeLocalizableInModelCache();
		}
	}

	/**
	 * Creates all workers for reading the model. This should be done logically once during the
	 * lifecycle of the model.
	 * @param readerCount The number of reader threads to use. This is bound by the hardware of the client.
	 * @param pipeline Provides a mechanism to create consumers which share a distribution mechanism.
	 * @param monitor Monitor which reports progress to the user.
	 * @return All workers which are running in the pool.
	 */
	private Collection<AbstractRamcWorker> createWorkers(int readerCount, RamcPipeline pipeline, IProgressMonitor monitor) {
		// 90 of 100 ticks go to per-artifact progress; the remaining 10 are never reported here.
		final SubMonitor artifactProgress = SubMonitor.convert(monitor, 100).split(90);

		final Collection<AbstractRamcWorker> allWorkers = new ArrayList<>();
		final ContainerKnowledge containerKnowledge = new ContainerKnowledge(_artifactReader._outermost);
		allWorkers.addAll(createReaders(pipeline, readerCount));
		// Each createConsumer call gives its own queue, so every consumer receives every read
		// artifact.
		allWorkers.add(createEnlistXmiIdHandler(pipeline.createConsumer(), containerKnowledge));
		allWorkers.add(createEnlistUuidHandler(pipeline.createConsumer()));
		allWorkers.add(createAllOfTypeHandler(pipeline.createConsumer(), artifactProgress));

		// Container workers exist only with reusable container support; without it the proxy
		// creator still gets its enlist signal from the XmiId handler, but no hierarchy is built.
		if (_artifactReader._outermost.hasReusableContainerSupport()) {
			allWorkers.add(createContainerInstanceHandler(pipeline.createConsumer(), containerKnowledge));
			// Fed from the container-instance queue, not the pipeline, so it only starts doing
			// work once root artifacts arrive.
			allWorkers.add(createContainerTypeHandler(containerKnowledge));
		}

		allWorkers.add(createLazyFeatureHandler());
		return allWorkers;
	}

	/**
	 * Creates the handler which registers the read artifacts in the Xmi Id Map.
	 *
	 * @param queue Queue to be used to retrieve artifacts from.
	 * @param containerKnowledge Contains all information regarding container relationships
	 * @return Worker to be used in the pool.
	 */
	private AbstractRamcWorker createEnlistXmiIdHandler(RamcQueue<ReadArtifact> queue, ContainerKnowledge containerKnowledge) {
		return new AbstractRamcWorker("Enlist XmiId") {
			@Override
			protected void execute() throws Exception {
				try {
					final MDFOutermostPackageImpl outermost = _artifactReader._outermost;
					// Only an empty map is sized; a map already holding entries is extended as is
					// and its proxies are assumed present.
					if (outermost.getXMIID2MDFObject().isEmpty()) {
						// proxies were created while reading, so, we need to add these to the mappings...
						final Collection<MDFNoReadAccessProxy> allNoReadAccessProxies =
								outermost.getAllNoReadAccessProxies();
						// Super important: calculate the maps size!!! This has a huge performance impact,
						// because otherwise the maps will grow dynamically very often...
						outermost.initXmiIdMap((int) (_artifactReader._modelCacheIndex.getElementCount() * 1.4));
						// Proxies created during reading are added after sizing so they survive
						// the reinitialised map.
						allNoReadAccessProxies.forEach(outermost::addProxyToMaps);
					}

					queue.process(artifact -> {
						outermost.enlistArtifactByXmiid(artifact._xmiid, artifact._artifact);
					});
				} finally {
					// Make knowledge about proxies accessible to the proxy creator and supplier of container hierarchy.
					// Is not an issue if no proxies are created.
					containerKnowledge._enlistComplete.countDown();
					_proxyCreator.enlistComplete();
				}
			}
		};
	}

	/**
	 * Creates the handler which registers the read artifacts in the UUID Map.
	 *
	 * @param queue queue to be used to retrieve artifacts from.
	 * @return Worker to be used in the pool.
	 */
	private AbstractRamcWorker createEnlistUuidHandler(RamcQueue<ReadArtifact> queue) {
		return new AbstractRamcWorker("Enlist UUID") {
			@SuppressWarnings("synthetic-access")
			@Override
			protected void execute() throws Exception {
				final MDFOutermostPackageImpl outermost = _artifactReader._outermost;

				if (outermost.getUUID2MDFObject().isEmpty()) {
					// Super important: calculate the maps size!!! This has a huge performance impact,
					// because otherwise the maps will grow dynamically very often...
					outermost.initUuidMap((int) (_artifactReader._modelCacheIndex.getElementCount() * 1.4));
				}

				queue.process(artifact -> {
					outermost.enlistArtifactByUuid(artifact._uuid, artifact._artifact);
				});
			}
		};
	}

	/**
	 * Creates the handler for the container types.
	 *
	 * @param containerKnowledge Contains all information regarding container relationships
	 * @return Worker to be used in the pool.
	 */
	private static AbstractRamcWorker createContainerTypeHandler(ContainerKnowledge containerKnowledge) {
		return new AbstractRamcWorker("Container Types") {
			@Override
			protected void execute() throws Exception {
				containerKnowledge.createTypes();
			}
		};
	}

	/**
	 * Creates the worker which adds the artifacts to the maps for their MDFType.
	 *
	 * @param queue queue to be used to retrieve artifacts from.
	 * @param monitor Monitor which is updated every time an artifact is added.
	 * @return Worker to be used in the pool.
	 */
	private AbstractRamcWorker createAllOfTypeHandler(RamcQueue<ReadArtifact> queue, SubMonitor monitor) {
		final IChildProgressMonitor childProgress = Progress.convertToChildProgress(monitor);
		final int artifactCount = _artifactReader._modelCacheIndex.getElementCount();
		// Total work equals the element count; one tick per artifact, skipped artifacts never
		// tick.
		childProgress.beginTask(Messages.getString("FullModelReader.progress"), artifactCount);
		childProgress.subTaskPattern(Messages.getString("FullModelReader.progressSubtask"));

		return new AbstractRamcWorker("AllOfType") {
			@Override
			protected void execute() throws Exception {
				try {
					queue.process(a -> {
						AbstractArtifactReader.addToAllOfType(a._artifact);
						childProgress.worked(1);
					});
				} finally {
					// In finally so progress closes even on failure.
					childProgress.done();
				}
			}
		};
	}

	/**
	 * Creates the worker for the container instances.
	 *
	 * @param queue queue to be used to retrieve artifacts from.
	 * @param containerKnowledge Contains all information regarding container relationships
	 * @return Worker to be used in the pool.
	 */
	private AbstractRamcWorker createContainerInstanceHandler(RamcQueue<ReadArtifact> queue, ContainerKnowledge containerKnowledge) {
		return new AbstractRamcWorker("Container Instances") {
			@Override
			protected void execute() throws Exception {
				//  Make sure maps are available for use
				final MDFOutermostPackageImpl outermost = _artifactReader._outermost;
				if (outermost.getReusedContainers().isEmpty()) {
					// Sized to the element count without headroom, and only when the map is still
					// empty.
					outermost.initContainerInstancesMap(_artifactReader._modelCacheIndex.getElementCount());
				}

				// createInstances must finish first: it closes the container queue that the type
				// worker drains, and collects the roots that the hierarchy step walks.
				containerKnowledge.createInstances(queue);
				containerKnowledge.createContainerHierarchy(containerKnowledge);
			}
		};
	}

	/**
	 * Creates the worker to create the lazy-features.
	 *
	 * @return Worker to be used in the pool.
	 */
	private AbstractRamcWorker createLazyFeatureHandler() {
		return new AbstractRamcWorker("Lazy Features") {
			@Override
			protected void execute() throws Exception {
				final MDFOutermostPackageImpl outermost = _artifactReader._outermost;
				// Lazy attributes are drained first, then features are attached; attaching relies
				// on the queue being finished by the readers.
				_proxyCreator.getLazyAttributesQueue().process(a -> a.process(outermost));
				_proxyCreator.attachLazyFeatures(outermost);
			}
		};
	}

	/**
	 * Determines the number of artifact reaer threads which should be used.
	 *
	 * @param numOfThreads The number of threads to use.
	 * @return The number of artifact reader threads
	 */
	private static int getReadThreadCount(int numOfThreads) {
		// More than 16 threads gives 4 readers, 10 to 16 gives 3, 8 or 9 gives 2, anything lower
		// including zero or negative gives 1.
		if (numOfThreads > 16) {
			return 4;
		}
		if (numOfThreads >= 10) {
			return 3;
		}
		if (numOfThreads >= 8) {
			return 2;
		}
		return 1;
	}

	/**
	 * Creates the data readers which read the bytes from the ramc and convert them into
	 * a {@link ReadArtifact} so downstream processing can take place. The artifacts are put onto
	 * the queue and consumers of this queue can process the artifacts. Consumers will receive all
	 * artifacts anyway.
	 *
	 * @param pipeline Pipeline which handles the consumers and their queues. Since reading an artifact is quite
	 *      cheap and processing it costs more time the reading needs to be done first serially and afterwards the
	 *      distribution among consumers divides the work load.
	 * @param threadCount Number of threads to use for reading. Must save 1 thread for distributing the work among
	 *      consumers.
	 * @return Workers for reading.
	 */
	private Collection<AbstractRamcWorker> createReaders(RamcPipeline pipeline, int threadCount) {

		// Shared concurrent queue: each DataReader polls split positions from it, so readers split
		// the file between them without overlap.
		final Queue<StoragePosition> splitPositions =
				new ConcurrentLinkedQueue<>(_artifactReader._modelCacheIndex.findSplitPositions());
		// At least one split position is required, otherwise no reader would read anything.
		if (splitPositions.isEmpty()) {
			throw new MDFRuntimeException("No Split-Positions found");
		}
		final Collection<AbstractRamcWorker> workers = new ArrayList<>();
		for (int i = 0; i < threadCount; i++) {
			final DataReader dataReader =
					new DataReader(pipeline, _artifactReader, splitPositions, _artifactsToSkip, _proxyCreator);

			workers.add(new AbstractRamcWorker("Artifacts " + (i + 1)) {
				@Override
				protected void execute() throws Exception {
					dataReader.read();
				}
			});
		}
		return workers;
	}


	/**
	 * Runs all workers in the pool
	 *
	 * @param allWorkers All the workers which are needed to read the model
	 * @param threadCount Number of threads. Needs to accommodate for all workers which take data and distribute
	 *      it.
	 */
	private static void runInForkJoinPool(Collection<AbstractRamcWorker> allWorkers, int threadCount) {
		final ForkJoinPool service = new ForkJoinPool(threadCount);
		try {
			// invokeAll waits for all workers; get then rethrows the first failure in worker
			// order.
			List<Future<Void>> futures = service.invokeAll(allWorkers);
			for (Future<Void> f : futures) {
				f.get();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping so callers can still see it.
			Thread.currentThread().interrupt();
			throw new MDFRuntimeException(e);
		} catch (ExecutionException e) {
			throw new MDFRuntimeException(e);
		} finally {
			// The pool is shut down on every path, including failures.
			service.shutdown();
		}
	}

	/**
	 * Wrapper for runnable/callables which adjusts the name of the thread.
	 */
	private abstract static class AbstractRamcWorker implements Callable<Void> {
		private final String _name;

		public AbstractRamcWorker(String name) {
			this._name = name;
		}

		protected abstract void execute() throws Exception;

		@Override
		public Void call() throws Exception {
			// The pool thread keeps this name after the worker ends.
			Thread.currentThread().setName("[RAMC Reader] " + _name);
			execute();
			return null;
		}
	}
}
