/*
 * Reads bulks of streamed model-cache artifacts into the outermost package and runs finishing
 * passes once the stream ends. Each bulk is read in merging mode, and every artifact read is given
 * container, flag and type-index handling, marked in scope and announced to all read-model
 * listeners. The ProxyCreator built from the stream header is shared with the deserializer. It
 * gathers proxy-resolution tasks, needed invisible proxies and lazy features while reading, and
 * internalFinish works through them in a fixed order before listeners get postMerge.
 */
package ru.jallezo.mdf.impl.modelcache.streamreader;

import vellavex.core.mm.container.MContainer;
import vellavex.deltamodel.IDeltaModel;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.scope.ActiveScopeRoots;
import vellavex.mdf.scope.IMDFClientScopeHandler;
import vellavex.utilities.collections.IntCollection;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.RandomAccessModelCacheDeserializer;
import ru.jallezo.mdf.impl.modelcache.RamcStreamHeader;
import ru.jallezo.mdf.impl.modelcache.persistence.AbstractArtifactReader;

import vi.mdf.nodsl.modeling.internal.InternalMDFList;
import vi.mdf.nodsl.modeling.internal.modelcache.IReadBulk;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;
import vi.mdf.nodsl.modeling.util.event.ModelCacheMergeMinimalEventCreator;
import vi.mdf.nodsl.modeling.util.scope.AdditionalScopeRootHelper;
import vellavex.mdf.scope.MDFScopeUtil;

public class StreamReaderMemoryHandler extends AbstractBulkConsumer
{
	private MDFOutermostPackageImpl _outermost;

	/**
	 * Chosen once by initEventCreator; its collected created artifacts drive
	 * createContainerHierarchy.
	 */
	private IReadModelListener _eventCreator;

	/**
	 * Notified in insertion order: the progress feeder, then the optional replace-proxy listener,
	 * then the event creator.
	 */
	private final List<IReadModelListener> _readModelListeners = new ArrayList<IReadModelListener>();

	private final BatchArtifactDeserializer _artifactDeserialiser;

	/**
	 * Read once from the outermost package; gates container handling both per artifact and in the
	 * finishing pass.
	 */
	private final boolean _containerSupport;

	private RamcStreamHeader _header;

	/**
	 * Also handed to the deserializer, so what it gathers while reading is available to the
	 * finishing passes.
	 */
	private ProxyCreator _proxyCreator;

	/**
	 * When true, the header's additional scope roots are added without filtering against the
	 * active scope.
	 */
	private boolean _isForModelInitialize;

	public StreamReaderMemoryHandler(MDFOutermostPackageImpl outermost, RamcStreamHeader header,
			IProgressMonitor monitor, boolean isForModelInitialize, IntCollection existingArtifacts,
			IReadModelListener replaceProxyListener, IReadModelListener streamedArtifactsListener)
	{
		_outermost = outermost;
		_containerSupport = outermost.hasReusableContainerSupport();
		_header = header;
		// The progress feeder is given the header's transferred-artifact count.
		_readModelListeners.add(new RamcProgressMonitorFeeder(monitor, _header.getTransferredArtifacts()));
		if (replaceProxyListener != null)
			_readModelListeners.add(replaceProxyListener);
		_isForModelInitialize = isForModelInitialize;
		// initEventCreator checks the active scope through the _outermost field, so it must run
		// after that field is assigned.
		initEventCreator(outermost);
		_proxyCreator = new ProxyCreator(_header.getMaxArtifactId(), _header.getInvisibleArtifacts(), existingArtifacts);
		// getLocallyDeleted is evaluated here once, so the deleted-XMI-ID set is taken when the
		// handler is built.
		_artifactDeserialiser = new BatchArtifactDeserializer(
				new RandomAccessModelCacheDeserializer(null, _proxyCreator), getLocallyDeleted(),
				streamedArtifactsListener);
	}

	/**
	 * Sets the {@link #_eventCreator} field, depending on whether these are the initial contents or the stream was merged.
	 */
	private void initEventCreator(MDFOutermostPackageImpl outermost)
	{
		// No active scope means an initial connect, where a plain recorder of created artifacts is
		// enough; otherwise the merge event creator is used.
		boolean isInitialConnect = _outermost.getMdfScopeHandler().getActiveScope() == null;
		if (isInitialConnect)
		{
			_eventCreator = new CreatedArtifactsListener();
		}
		else
		{
			_eventCreator = new ModelCacheMergeMinimalEventCreator(outermost);
		}
		_readModelListeners.add(_eventCreator);
	}

	private Predicate<String> getLocallyDeleted()
	{
		IDeltaModel deltaModel = _outermost.getDB().getDeltaModel();
		if (deltaModel == null)
			return this_xmiid -> false;

		Set<String> xmiIds = deltaModel.collectXMIIDsOfDeletedObjects();
		return xmiIds::contains;
	}

	@Override
	protected void handleBulk(IReadBulk bulk) throws IOException
	{
		ArtifactDataInput artifactDataInput = ArtifactDataInput.create(bulk);
		// The merging mode is closed by try-with-resources even if reading an artifact throws.
		try (MDFAutoCloseable scope = _outermost.execWithIsMerging())
		{
			for (int artifactIndex = 0; artifactIndex < bulk.getArtifactCount(); artifactIndex++)
			{
				// The input is moved to the next artifact before each read; the loop runs once per
				// artifact the bulk reports.
				artifactDataInput.startArtifact();
				readArtifact(artifactDataInput);
			}
		}
	}

	@Override
	protected void internalFinish()
	{
		// These passes run in this order, and listeners get postMerge only after all of them have
		// finished.
		createInvisibleProxies();
		resolveBoundaryProxies();
		setInvisibleReuses();
		addAdditionalScopeRoots();
		attachLazyFeatures();
		if (_containerSupport)
			createContainerHierarchy();
		handleReplacedProxies();

		_readModelListeners.forEach(IReadModelListener::postMerge);
		_outermost.setSerializationDate(Instant.now());
		// The next free numeric ID comes from the header's serialized model infos.
		_outermost.updateNextFreeNumericID(_header.getSerializedModelInfos().getNextNumericId());
	}

	private void handleReplacedProxies()
	{
		Collection<AbstractMDFObjectProxy> replacedProxies = _artifactDeserialiser.getReplacedProxies();
		for (AbstractMDFObjectProxy proxy : replacedProxies)
		{
			_readModelListeners.forEach(listener -> listener.proxyReplaced(proxy));
		}
	}

	private void attachLazyFeatures()
	{
		// Queued lazy attributes are drained and processed before the lazy features are attached.
		_proxyCreator.getLazyAttributesQueue().fetchAll().forEach(lazy -> lazy.process(_outermost));
		_proxyCreator.attachLazyFeatures(_outermost);
	}

	private void createContainerHierarchy()
	{
		// Only artifacts the event creator recorded are linked; scope is disabled so composites
		// outside scope can be reached.
		Collection<MDFObject> createdArtifacts = _eventCreator.getCreatedArtifacts();
		try (MDFAutoCloseable ac = _outermost.getMdfScopeHandler().execWithDisabledScope())
		{
			for (MDFObject artifact : createdArtifacts)
			{
				MDFObject immediateComposite = artifact.refImmediateComposite();
				if (immediateComposite == null)
					continue;
				MContainer<?> artifactContainer = artifact.mdfGetMDFContainer();
				MContainer<?> compositeContainer = immediateComposite.mdfGetMDFContainer();
				// A container is re-parented only when it differs from the composite's container;
				// top-level artifacts are skipped.
				if (artifactContainer != compositeContainer)
					artifactContainer.mdfSetParentContainer(compositeContainer);
			}
		}
	}

	private void addAdditionalScopeRoots()
	{
		IMDFClientScopeHandler scopeHandler = (IMDFClientScopeHandler) _outermost.getMdfScopeHandler();
		if (_isForModelInitialize)
		{
			// For model initialization every header root is added as-is and filtering is skipped.
			scopeHandler.addAdditionalScopeRoots(_header.getAdditionalScopeRoots());
			return;
		}

		// Copied into a HashSet so entries can be removed while iterating; duplicate IDs collapse.
		Collection<String> additionalScopeXmiIds = new HashSet<>(_header.getAdditionalScopeRoots());
		try (MDFAutoCloseable ac = scopeHandler.execWithDisabledScope())
		{
			ActiveScopeRoots activeScopeRoots = scopeHandler.getActiveScopeRootXmiids();
			Iterator<String> iterator = additionalScopeXmiIds.iterator();
			while (iterator.hasNext())
			{
				String xmiId = iterator.next();
				MDFObject root = _outermost.getElementByXmiId(xmiId);
				// keep this root in the additional roots only when it is not in scope: it is being serialized
				// (example: scope contains B and B has A2, now A2 gets scoped --> serialization transports A2,
				// so here we can see that A2 is not in scope, but is being serialized --> so we cant delete it)
				if (root != null && !MDFScopeUtil.isInScope(root, activeScopeRoots))
					continue;

				// removed when already in scope or not resolvable; null scenarios:
				// 1) objects from other DB can not be resolved here
				// 2) we possibly detected a deleted element before
				iterator.remove();
			}
			// Only roots that resolved and lie outside the active scope are still in the set at
			// this point.
			AdditionalScopeRootHelper.addAdditionalScopeRoots(_outermost, additionalScopeXmiIds, true);
		}
	}

	private void resolveBoundaryProxies()
	{
		try (
				// prevent scope-based access-rights mechanism
				MDFAutoCloseable ac = _outermost.getMdfScopeHandler().execWithDisabledScope();
				// prevent the "strictness" of this mechanism: IllegalAccessExceptions when setting attributes at moment-of-creation (in this case, some features need to be filled in partially later on, so all will be fine eventually when resolving proxies)
				MDFAutoCloseable ac2 = _outermost.execWithAuthorityManagementDisabled();
				// prevent the referring source object having isProxied()==true to throw an exception when modifying its features...
				MDFAutoCloseable ac3 = _outermost.execWithForceProxyResolving())
		{
			// Keys are numeric XMI IDs of source objects, each mapped to the relations whose lists
			// may hold proxies; for example key 42 is looked up as "42".
			Map<Integer, Set<MDFRelationInfo>> proxyResolvingTasks = _proxyCreator.getProxyResolvingTasks();
			Set<Map.Entry<Integer, Set<MDFRelationInfo>>> entrySet = proxyResolvingTasks.entrySet();
			for (Map.Entry<Integer, Set<MDFRelationInfo>> entry : entrySet)
			{
				MDFObject source = _outermost.getElementByXmiId(String.valueOf(entry.getKey()));
				Set<MDFRelationInfo> relationsToResolve = entry.getValue();

				for (MDFRelationInfo relationInfo : relationsToResolve)
				{
					Object featureValue = source.mdfGetValue(relationInfo);
					// only lists can hold proxies, so we cast
					if (!(featureValue instanceof InternalMDFList))
						continue;

					// Lists that report no proxies are left untouched.
					if (((MDFFeatureListImpl) featureValue).hasProxies())
						((MDFFeatureListImpl) featureValue).replaceAllProxies();
				}
			}
		}
	}

	private void createInvisibleProxies()
	{
		IntCollection invisibleProxies = _proxyCreator.getNecessaryInvisibleProxies();
		// Each needed invisible ID gets a no-read-access proxy keyed by its decimal string.
		invisibleProxies.forEach(xmiId -> _outermost.createNoReadAccessProxy(String.valueOf(xmiId)));
	}

	private void setInvisibleReuses()
	{
		for (Integer xmiId : _header.getHasInvisibleReuses())
		{
			// The unfiltered lookup reaches artifacts that filtered access would not return;
			// results that are not GMDObject are ignored.
			Object artifact = _outermost.getElementByXmiIdUnfiltered(String.valueOf(xmiId));
			if (artifact instanceof GMDObject)
				((GMDObject) artifact).setInvisibleReuse(true);
		}
	}

	private void readArtifact(ArtifactDataInput di) throws IOException
	{
		MDFObject artifact = _artifactDeserialiser.deserializeArtifact(_outermost, di);
		// A null result means nothing was materialized, so no handling or events follow.
		if (artifact == null)
			return;

		if (_containerSupport)
			AbstractArtifactReader.handleContainer(ComposedUUIDParser.parseComposedUUID(artifact.getUUID()), artifact,
					false);
		AbstractArtifactReader.handleFlags(artifact);
		AbstractArtifactReader.addToAllOfType(artifact);
		((GMDObject) artifact).setInScope(true);
		fireArtifactCreated(artifact);
	}

	// --- events ---

	private void fireArtifactCreated(MDFObject artifact)
	{
		// Listeners are called in list order, so the progress feeder sees each artifact before the
		// event creator does.
		for (IReadModelListener l : _readModelListeners)
		{
			l.artifactCreated(artifact);
		}
	}

	/**
	 * Records created artifacts in arrival order and ignores relation events; getCreatedArtifacts
	 * returns a read-only view of the live list.
	 */
	private static final class CreatedArtifactsListener implements IReadModelListener {

		private final List<MDFObject> _createdArtifacts = new ArrayList<MDFObject>();

		@Override
		public void artifactCreated(MDFObject obj)
		{
			_createdArtifacts.add(obj);
		}

		@Override
		public void relationCreated(MDFRelationInfo relationInfo, String sourceXmiid, String targetXmiid,
				int position, boolean isProxy)
		{
			// do nothing here
		}

		@Override
		public Collection<MDFObject> getCreatedArtifacts()
		{
			return Collections.unmodifiableList(_createdArtifacts);
		}

	}
}
