/*
 * Removes loaded model objects from an outermost package and leaves proxies, keyed by XMI ID,
 * where remaining objects pointed at them. unload runs inside the package's unload and
 * authority-disabled scopes with events disabled. It picks a detach strategy, detaches relations,
 * then removes each artifact and registers its proxy. unloadSubtrees first works out which objects
 * of the given subtrees go, skipping ignored XMI IDs, and marks them scheduled for remove. It then
 * replaces association ends and parent slots with proxies from one shared ProxyFactory, clears
 * children and deletes the objects. Each change there is recorded as an undoable action with the
 * package's undo manager when one exists.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.unloading.IMDFObjectUnloaderStrategy;
import vellavex.mdf.unloading.IsolateObjectsToKeepStrategy;
import vellavex.mdf.unloading.IsolateObjectsToRemoveStrategy;
import vellavex.utilities.collections.MultiValueSetMap;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFList;
import vi.mdf.nodsl.modeling.internal.unload.ArtifactUnloadCollection;
import vi.mdf.nodsl.modeling.internal.unload.UnloadDetachStrategy;
import vi.mdf.nodsl.modeling.util.undo.AbstractModelChangingMDFUndoableAction;

public class MDFObjectUnloader
{

    /**
     * Limit for the ratio of unloaded to loaded objects in createUnloadStrategy: at or below it
     * the isolate-to-remove strategy is used, above it the isolate-to-keep strategy.
     */
    private static final double UNLOAD_STRATEGY_RATIO = 0.5;

    private IInternalMDFOutermostPackage _outermostPackage;
    /**
     * Fixed strategy set only by the second constructor; while null, createUnloadStrategy chooses
     * one per call from the unload ratio.
     */
    private IMDFObjectUnloaderStrategy _unloaderStrategy;

    public MDFObjectUnloader( IInternalMDFOutermostPackage outermostPackage )
    {
        super();
        _outermostPackage = outermostPackage;
    }

    public MDFObjectUnloader( IInternalMDFOutermostPackage outermostPackage, IMDFObjectUnloaderStrategy unloaderStrategy )
    {
        this( outermostPackage );
        _unloaderStrategy = unloaderStrategy;
    }

    public void unload( ArtifactUnloadCollection artifactsToUnload, boolean keepProxy, UnloadDetachStrategy detacher, IProgressMonitor monitor )
    {
        // Saved before the try so the finally block restores it even when unloading throws; the
        // two scopes are closed before that finally block runs.
        MDFOutermostPackage.EVENT_POLICY oldState = _outermostPackage.getEventPolicy();
        try( MDFAutoCloseable unloading = _outermostPackage.execAsUnload();
            MDFAutoCloseable authorityScope = _outermostPackage.execWithAuthorityManagementDisabled() )
        {
            _outermostPackage.setEventPolicy( MDFOutermostPackage.EVENT_POLICY.DISABLED );
            internalUnload( artifactsToUnload, keepProxy, detacher, monitor );
        }
        finally
        {
            _outermostPackage.setEventPolicy( oldState );
        }
    }

    /**
     * Unloads the given {@code roots} and their loaded contents, replacing references from remaining objects with proxies.
     * 
     * @param roots
     *            the roots of the subtrees to remove, may be empty
     * @param xmiIdsToIgnore
     *            set of XMI IDs of the subtrees not to remove
     * @param boundary
     *            collects the remaining objects that referenced unloaded ones, may be {@code null}
     * @param proxyKind
     *            the kind of proxy that replaces unloaded objects
     * @param monitor
     *            the progress monitor
     */
    public void unloadSubtrees( Collection<MDFObject> roots, Set<String> xmiIdsToIgnore, Collection<MDFObject> boundary, MDFObjectProxyKind proxyKind,
            IProgressMonitor monitor )
    {
        // 100 work units, handed out in four splits of 25, one per phase below.
        SubMonitor subMonitor = SubMonitor.convert( monitor, 100 );

        // visit all subtrees and collect objects to unload
        Set<MDFObject> elementsToUnload = new HashSet<>();
        // Tops of subtrees to unload whose parent stays; collectSubtree also adds children it
        // raises up when their parent is kept.
        Set<MDFObject> calculatedRoots = new HashSet<>();
        // note: there might be duplicates, however, the set eliminates them
        subMonitor.split( 25 );
        for( MDFObject singleRoot : roots )
        {
            // True only when singleRoot and its whole loaded subtree are unloaded. Example: root A
            // with an ignored child B and a plain leaf child C gives C to unload and as a root,
            // keeps A, and returns false.
            boolean notToKeep = collectSubtree( singleRoot, calculatedRoots, xmiIdsToIgnore, elementsToUnload );
            if( notToKeep )
            {
                calculatedRoots.add( singleRoot );
            }
        }

        // Must run before detachAssociations, because getTargets drops targets that are scheduled
        // for remove, so only references from remaining objects get rewritten to proxies.
        markScheduledForRemove( elementsToUnload, proxyKind );
        // remember all proxies due to undo
        ProxyFactory proxyFactory = new ProxyFactory( proxyKind );
        // Does nothing when the package has no undo manager, so the actions below still run but
        // are not recorded.
        Consumer<MDFUndoableAction> enlistUndo = createUndoConsumer();

        subMonitor.split( 25 );
        // Association ends are rewritten while the unloaded objects still know their references;
        // boundary receives every remaining object that pointed at one of them.
        detachAssociations( elementsToUnload, proxyFactory, boundary, enlistUndo );
        subMonitor.split( 25 );
        // All loaded children of an unloaded object are themselves unloaded, so clearing these
        // links leaves no kept object behind; the roots are then swapped for proxies in their kept
        // parents.
        detachChildren( elementsToUnload );
        detachFromParent( calculatedRoots, proxyFactory );
        subMonitor.split( 25 );
        // Owner data is captured in each DeleteUndoAction before its redo clears it.
        deleteArtifacts( elementsToUnload, enlistUndo );

        // values() returns the map's value view, holding every proxy created in the phases above.
        AddProxyUndoAction proxyUndoAction = new AddProxyUndoAction( _outermostPackage, proxyFactory.values() );
        // Registers the proxies now; undo of this action does nothing, so they stay registered.
        proxyUndoAction.redo();
        enlistUndo.accept( proxyUndoAction );
    }

    private void internalUnload( ArtifactUnloadCollection artifactsToUnload, boolean keepProxy, UnloadDetachStrategy detacher,
            IProgressMonitor monitor )
    {
        SubMonitor subMonitor = SubMonitor.convert( monitor, 100 );
        subMonitor.subTask( Messages.getString( "MDFObjectUnloader.detachModelReferences" ) );
        // Chosen from how many artifacts go relative to the loaded objects count, unless a fixed
        // strategy was given.
        IMDFObjectUnloaderStrategy unloadStrategy = createUnloadStrategy( _outermostPackage, artifactsToUnload.size() );
        unloadStrategy.detachMDFObjects( _outermostPackage, artifactsToUnload, subMonitor.split( 50 ) );

        // Containers are left and model references cleared before any artifact is removed.
        detachRelationsOfUnloadedSide( detacher, artifactsToUnload.getArtifacts(), subMonitor.newChild( 10 ) );

        // The last 40 units are spread one tick per artifact.
        SubMonitor loopMonitor = subMonitor.newChild( 40 ).setWorkRemaining( artifactsToUnload.size() );
        int i = 0;
        for( MDFObject artifactToDelete : artifactsToUnload.getArtifacts() )
        {
            i++;
            loopMonitor.worked( 1 );
            // Refreshes the progress text only every 1000 artifacts, e.g. at 1000 and 2000 of
            // 2500.
            if( i % 1000 == 0 )
            {
                loopMonitor.subTask( Messages.getString( "MDFObjectUnloader.unloadArtifact", Integer.valueOf( i ), Integer.valueOf( artifactsToUnload.size() ) ) ); //$NON-NLS-1$
            }
            // The proxy is fetched before unloadArtifact clears the owner data; it may be null
            // when keepProxy is false and none exists, and registerProxy then skips it.
            AbstractMDFObjectProxy proxy = createProxy( artifactsToUnload, artifactToDelete, keepProxy );
            unloadArtifact( artifactToDelete );
            registerProxy( proxy );
        }
    }

    private static void detachRelationsOfUnloadedSide( UnloadDetachStrategy detacher, Collection<MDFObject> artifacts, SubMonitor monitor )
    {
        monitor.setWorkRemaining( artifacts.size() );
        for( MDFObject mdfObject : artifacts )
        {
            // Every artifact must be an MDFObjectImpl, or the cast throws ClassCastException.
            MDFObjectImpl mdfObjectImpl = (MDFObjectImpl)mdfObject;
            monitor.worked( 1 );
            // remove in containers, to prevent this from re-adding us to _lazyContents
            mdfObjectImpl.removeFromContainer( mdfObjectImpl );
            // KEEP_LIST_REFERENCES clears references and REMOVE_LIST_REFERENCES detaches them; any
            // other detacher value only removes the object from its container.
            if( detacher == UnloadDetachStrategy.KEEP_LIST_REFERENCES )
            {
                mdfObjectImpl.clearModelReferences();
            }
            else if( detacher == UnloadDetachStrategy.REMOVE_LIST_REFERENCES )
            {
                mdfObjectImpl.detachModelReferences();
            }
        }
    }

    private void unloadArtifact( MDFObject artifactToUnload )
    {
        MDFObjectImpl mdfObjectImpl = (MDFObjectImpl)artifactToUnload;
        // The removal event carries the UUID and XMI ID read before the object is removed and its
        // lazy and volatile data cleaned.
        mdfObjectImpl.fireEvent( MDFFeatureEvent.elementRemoved( mdfObjectImpl, mdfObjectImpl.mdfGetUUID(), mdfObjectImpl.mdfGetXMIID() ) );
        mdfObjectImpl.internalRedoRemove();
        mdfObjectImpl.cleanupLazyAndVolatileAttributes();
        mdfObjectImpl._mdfElementOwner = null;
        mdfObjectImpl._mdfElementOwnerRelationInfo = null;
        // Last step, after the owner links are cleared, so the object drops out of the authority
        // caches.
        _outermostPackage.removeArtifactFromAuthorityCaches( mdfObjectImpl );
    }

    private IMDFObjectUnloaderStrategy createUnloadStrategy( IInternalMDFOutermostPackage outermostPackage, int unloadAmount )
    {
        if( _unloaderStrategy != null )
        {
            return _unloaderStrategy;
        }
        // Example: 300 of 1000 loaded gives 0.3 and the remove strategy; 700 gives 0.7 and the
        // keep strategy. With no loaded objects the division yields infinity or NaN, and both lead
        // to the keep strategy.
        double unloadRatio = (double)unloadAmount / outermostPackage.getLoadedObjectsCount();
        Log.printInfoText( "Unloading object ratio: {0}", unloadRatio );
        if( unloadRatio <= UNLOAD_STRATEGY_RATIO )
        {
            Log.printInfoText( "Using IsolateObjectsToRemoveStrategy" );
            return new IsolateObjectsToRemoveStrategy();
        }
        Log.printInfoText( "Using IsolateObjectsToKeepStrategy" );
        return new IsolateObjectsToKeepStrategy();
    }

    private void registerProxy( AbstractMDFObjectProxy proxy )
    {
        if( proxy != null )
        {
            _outermostPackage.addProxyToMaps( proxy );
        }
    }

    /**
     * keepProxy creates a missing proxy; otherwise only an existing mapping is returned, possibly
     * null.
     */
    private static AbstractMDFObjectProxy createProxy( ArtifactUnloadCollection artifact2ProxyMap, MDFObject artifactToUnload, boolean keepProxy )
    {
        if( keepProxy )
        {
            return artifact2ProxyMap.getOrCreateProxy( artifactToUnload );
        }
        return artifact2ProxyMap.get( artifactToUnload );
    }

    private static void detachChildren( Collection<MDFObject> subTree )
    {
        for( MDFObject artifact : subTree )
        {
            Iterable<MDFReference> childrenRef = artifact.mdfReferences( MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false );
            for( MDFReference mdfReference : childrenRef )
            {
                MDFRelationInfo relationInfo = mdfReference.getRelationInfo();
                // Multi-valued child roles are emptied in place; single-valued ones are set to
                // null.
                if( relationInfo.isToTargetMultiple() )
                {
                    InternalMDFList mdfGetValue = (InternalMDFList)artifact.mdfGetValue( relationInfo.getName() );
                    mdfGetValue.clear();
                }
                else
                {
                    artifact.mdfSetValue( relationInfo.getName(), null );
                }
            }
        }
    }

    private static void deleteArtifacts( Collection<MDFObject> subTree, Consumer<MDFUndoableAction> enlistUndo )
    {
        for( MDFObject mdfObject : subTree )
        {
            DeleteUndoAction undoAction = new DeleteUndoAction( mdfObject );
            enlistUndo.accept( undoAction );
            undoAction.redo();
        }
    }

    private static void detachFromParent( Collection<MDFObject> roots, ProxyFactory proxies )
    {
        for( MDFObject toUnload : roots )
        {

            Iterable<MDFReference> parentRef = toUnload.mdfReferences( MDFReferenceIteratorKind.COMPOSITE_PARENT, false );
            for( MDFReference mdfReference : parentRef )
            {
                for( MDFObject parent : mdfReference )
                {
                    AbstractMDFObjectProxy proxy = proxies.getOrCreate( toUnload );
                    // A single-valued slot in the parent gets the proxy directly; a multi-valued
                    // one has the object swapped at its own index. These changes are not enlisted
                    // for undo.
                    if( !mdfReference.getRelationInfo().isToSourceMultiple() )
                    {
                        parent.mdfSetValue( mdfReference.getOppositeRoleName(), proxy );
                    }
                    else
                    {
                        detachFromMultiRelation( toUnload, mdfReference, parent, proxy );
                    }
                }
            }
        }
    }

    protected static void detachFromMultiRelation( MDFObject toUnload, MDFReference mdfReference, MDFObject parent, AbstractMDFObjectProxy proxy )
    {
        InternalMDFList mdfGetValue = (InternalMDFList)parent.mdfGetValue( mdfReference.getOppositeRoleName() );
        // Example: [x, toUnload, y] gives index 1, and after remove and add the list is [x, proxy,
        // y], keeping order. If the object is absent, nothing changes.
        int indexOf = mdfGetValue.indexOf( toUnload );
        if( indexOf != -1 )
        {
            mdfGetValue.remove( indexOf );
            mdfGetValue.add( indexOf, proxy );
        }
    }

    private static void detachAssociations( Collection<MDFObject> subTree, ProxyFactory proxies, Collection<MDFObject> boundary,
            Consumer<MDFUndoableAction> enlistUndo )
    {
        // Multi-valued lists are gathered per target and role name; the set keeps each list once,
        // so detachFromLists scans each list only once however many unloaded objects it holds.
        MultiValueSetMap<MDFObject, String> lists = new MultiValueSetMap<>();
        for( MDFObject mdfObject : subTree )
        {
            Iterable<MDFReference> mdfReferences = mdfObject.mdfReferences( MDFReferenceIteratorKind.ALL_ASSOCIATIONS, false );
            for( MDFReference mdfReference : mdfReferences )
            {
                List<MDFObject> targets = getTargets( mdfReference );
                // All targets are unloaded too, so no proxy is needed for this reference.
                if( targets.isEmpty() )
                {
                    continue;
                }
                addToBoundary( boundary, targets );
                // A proxy is created only when a remaining object refers to this one.
                AbstractMDFObjectProxy replacingProxy = proxies.getOrCreate( mdfObject );
                // Decides per reference whether the remaining side holds one value or a list.
                boolean multiple = mdfReference.getRelationInfo().isToSourceMultiple();
                for( MDFObject target : targets )
                {
                    if( !multiple )
                    {
                        MDFUndoableAction undoAction = new ReplaceSingleRelationWithProxy( target, mdfReference.getOppositeRoleName(), mdfObject,
                                replacingProxy );
                        // executed right away; the undo manager only records it for undo
                        undoAction.redo();
                        enlistUndo.accept( undoAction );
                    }
                    else
                    {
                        // Deferred, so each list is scanned once after all references are known.
                        lists.put( target, mdfReference.getOppositeRoleName() );
                    }
                }
            }
        }
        detachFromLists( proxies, enlistUndo, lists );
    }

    private static void addToBoundary( Collection<MDFObject> boundary, List<MDFObject> targets )
    {
        if( boundary != null )
        {
            boundary.addAll( targets );
        }
    }

    /**
     * Keeps only targets that stay loaded; references among unloaded objects are left alone.
     */
    private static List<MDFObject> getTargets( MDFReference mdfReference )
    {
        List<MDFObject> targets = new ArrayList<>();
        for( MDFObject target : mdfReference )
        {
            if( !target.isScheduledForRemove() )
            {
                targets.add( target );
            }
        }
        return targets;
    }

    private static void detachFromLists( ProxyFactory proxies, Consumer<MDFUndoableAction> enlistUndo, MultiValueSetMap<MDFObject, String> lists )
    {
        for( Map.Entry<MDFObject, Set<String>> entry : lists.entrySet() )
        {
            MDFObject mdfObject = entry.getKey();
            Set<String> value = entry.getValue();
            for( String roleName : value )
            {
                MDFListImpl mdfList = (MDFListImpl)mdfObject.mdfGetValue( roleName );
                // Works on the list's delegate directly, replacing elements by index.
                IModificationCountProvidable<Object> internalList = mdfList.getDelegate();
                int i = 0;
                for( Object element : internalList )
                {
                    if( element instanceof MDFObject )
                    {
                        // Any element with a proxy in the factory is replaced, including elements
                        // reached through other unloaded objects.
                        AbstractMDFObjectProxy proxy = proxies.get( element );
                        if( proxy != null )
                        {
                            // The position i counts every entry, including ones that are not
                            // MDFObject, so it matches the delegate index.
                            MDFUndoableAction undoAction = new ReplaceMultiRelationWithProxy( internalList, (MDFObject)element, proxy, i );
                            undoAction.redo();
                            ( (MDFFeatureListImpl)mdfList ).setHasProxies( true );
                            enlistUndo.accept( undoAction );
                        }
                    }
                    i++;
                }
            }
        }
    }

    private Consumer<MDFUndoableAction> createUndoConsumer()
    {
        MDFUndoManager undoManager = _outermostPackage.getUndoManager();
        Consumer<MDFUndoableAction> enlistUndo;
        // No undo manager: enlisted actions are discarded.
        if( undoManager == null )
        {
            enlistUndo = a ->
            {
            };
        }
        else
        {
            enlistUndo = a -> undoManager.enlistUndo( a );
        }
        return enlistUndo;
    }

    private static void markScheduledForRemove( Collection<MDFObject> subTree, MDFObjectProxyKind proxyKind )
    {
        for( MDFObject mdfObject : subTree )
        {
            mdfObject.setScheduledForRemove( true );
            // For NO_READ_ACCESS, every reuse of the object is also flagged as an invisible reuse.
            if( proxyKind == MDFObjectProxyKind.NO_READ_ACCESS )
            {
                for( MDFObject reuse : MDFObjectUtil.<MDFObject>getReUsesOfObject( mdfObject, false ) )
                {
                    ( (GMDObject)reuse ).setInvisibleReuse( true );
                }
            }
        }
    }

    /**
     * Returns true when mdfObject and all its loaded descendants were added to elementsToUnload.
     * Kept descendants force their ancestors to be kept, and the unloaded siblings of a kept child
     * become roots.
     */
    private static boolean collectSubtree( MDFObject mdfObject, Collection<MDFObject> roots, Set<String> xmiIdsToIgnore,
            Collection<MDFObject> elementsToUnload )
    {
        // An ignored object is kept, but its descendants are still examined through
        // collectChildrenToUnload.
        boolean skipUnload = xmiIdsToIgnore.contains( mdfObject.getXMIID() );
        if( skipUnload )
        {
            collectChildrenToUnload( mdfObject, roots, xmiIdsToIgnore, elementsToUnload );
            return false;
        }
        Set<MDFObject> children = mdfObject.mdfGetLoadedElementContents();
        Set<MDFObject> childrenToKeep = null;
        for( MDFObject child : children )
        {
            // Recursion depth follows the depth of the loaded containment tree.
            boolean childToUnload = collectSubtree( child, roots, xmiIdsToIgnore, elementsToUnload );
            if( !childToUnload )
            {
                skipUnload = true;
                if( childrenToKeep == null )
                {
                    childrenToKeep = new HashSet<>();
                }
                childrenToKeep.add( child );
            }
        }
        // At least one child stays, so this object stays and its other children are unloaded as
        // separate roots.
        if( childrenToKeep != null )
        {
            // the object doesn't get removed, but some children do - so bring children up
            for( MDFObject child : children )
            {
                if( !childrenToKeep.contains( child ) )
                {
                    roots.add( child );
                }
            }
        }
        else if( skipUnload )
        {
            roots.addAll( children ); // put all children up
        }
        if( !skipUnload )
        {
            elementsToUnload.add( mdfObject );
        }
        return !skipUnload;
    }

    private static void collectChildrenToUnload( MDFObject mdfObject, Collection<MDFObject> roots, Set<String> xmiIdsToIgnore,
            Collection<MDFObject> elementsToUnload )
    {
        Collection<MDFObject> childrenToUnload = new HashSet<>();
        // Descends through ignored children to the first descendants that are not ignored.
        // Example: B ignored, child D ignored, D's child E not ignored gives E as a candidate.
        collectChildrenToUnloadBelowChildToKeep( mdfObject, xmiIdsToIgnore, childrenToUnload );
        for( MDFObject childToUnload : childrenToUnload )
        {
            // Each candidate goes through collectSubtree again; it becomes a root only when its
            // whole subtree is unloaded, otherwise it has already placed its own roots.
            if( collectSubtree( childToUnload, roots, xmiIdsToIgnore, elementsToUnload ) )
            {
                roots.add( childToUnload );
            }
        }
    }

    private static void collectChildrenToUnloadBelowChildToKeep( MDFObject childToKeep, Set<String> xmiIdsToIgnore, Collection<MDFObject> childrenToUnload )
    {
        // Only loaded contents are visited.
        Set<MDFObject> children = childToKeep.mdfGetLoadedElementContents();
        for( MDFObject child : children )
        {
            if( !xmiIdsToIgnore.contains( child.getXMIID() ) )
            {
                childrenToUnload.add( child );
            }
            else
            {
                collectChildrenToUnloadBelowChildToKeep( child, xmiIdsToIgnore, childrenToUnload );
            }
        }
    }

    private static final class AddProxyUndoAction implements MDFUndoableAction
    {
        private IInternalMDFOutermostPackage _outermost;
        /**
         * Holds the factory's value view of the proxies.
         */
        private Collection<AbstractMDFObjectProxy> _proxies;

        private AddProxyUndoAction( IInternalMDFOutermostPackage outermost, Collection<AbstractMDFObjectProxy> proxies )
        {
            _outermost = outermost;
            _proxies = proxies;
        }

        @Override
        public void undo()
        {
            // Nothing to do
        }

        @Override
        public void redo()
        {
            // Registers each proxy in the package maps; undo leaves them there.
            _proxies.forEach( p -> _outermost.addProxyToMaps( p ) );
        }
    }

    private static final class ReplaceSingleRelationWithProxy extends AbstractModelChangingMDFUndoableAction
    {
        private final MDFObject _target;
        private final String _roleName;
        private final MDFObject _mdfObject;
        private final AbstractMDFObjectProxy _replacingProxy;

        private ReplaceSingleRelationWithProxy( MDFObject target, String roleName, MDFObject mdfObject, AbstractMDFObjectProxy replacingProxy )
        {
            super( (IInternalMDFOutermostPackage)target.mdfGetOutermostPackage() );
            _target = target;
            _roleName = roleName;
            _mdfObject = mdfObject;
            _replacingProxy = replacingProxy;
        }

        @Override
        public void undo()
        {
            ( (MDFObjectImpl)_target ).mdfInternalSetValue( _roleName, _mdfObject );
        }

        @Override
        public void redoWithFlags()
        {
            ( (MDFObjectImpl)_target ).mdfInternalSetValue( _roleName, _replacingProxy );
        }

        @Override
        protected IInternalMDFOutermostPackage getOutermostPackage()
        {
            return (IInternalMDFOutermostPackage)_target.mdfGetOutermostPackage();
        }
    }

    private static final class DeleteUndoAction extends AbstractModelChangingMDFUndoableAction
    {
        private final MDFObject _mdfObject;
        private final Object _elementOwner;
        private final MDFRelationInfo _mdfElementOwnerRelationInfo;

        private DeleteUndoAction( MDFObject mdfObject )
        {
            super( (IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage() );
            _mdfObject = mdfObject;
            // Owner and owner relation are captured at construction, before redoWithFlags nulls
            // them, so undo can restore them.
            _elementOwner = ( (MDFObjectImpl)_mdfObject )._mdfElementOwner;
            _mdfElementOwnerRelationInfo = ( (MDFObjectImpl)_mdfObject )._mdfElementOwnerRelationInfo;
        }

        @Override
        public void undo()
        {
            ( (MDFObjectImpl)_mdfObject ).internalUndoRemove();
            ( (MDFObjectImpl)_mdfObject )._mdfElementOwner = _elementOwner;
            ( (MDFObjectImpl)_mdfObject )._mdfElementOwnerRelationInfo = _mdfElementOwnerRelationInfo;
            // Clearing the flag lets getTargets treat the object as remaining again.
            _mdfObject.setScheduledForRemove( false );
            ( (IInternalMDFOutermostPackage)_mdfObject.mdfGetOutermostPackage() ).removeRoot( _mdfObject );
        }

        @Override
        public void redoWithFlags()
        {
            ( (MDFObjectImpl)_mdfObject ).internalRedoRemove();
            ( (MDFObjectImpl)_mdfObject )._mdfElementOwner = null;
            ( (MDFObjectImpl)_mdfObject )._mdfElementOwnerRelationInfo = null;
        }

        @Override
        protected IInternalMDFOutermostPackage getOutermostPackage()
        {
            return (IInternalMDFOutermostPackage)_mdfObject.mdfGetOutermostPackage();
        }
    }

    private static final class ReplaceMultiRelationWithProxy extends AbstractModelChangingMDFUndoableAction
    {
        private List<Object> _list;
        private MDFObject _element;
        private AbstractMDFObjectProxy _proxy;
        private int _position;

        private ReplaceMultiRelationWithProxy( List<Object> list, MDFObject element, AbstractMDFObjectProxy proxy, int position )
        {
            super( (IInternalMDFOutermostPackage)element.mdfGetOutermostPackage() );
            _list = list;
            _element = element;
            _proxy = proxy;
            // Undo and redo address the slot by this index, so the list must not shift between
            // them.
            _position = position;
        }

        @Override
        public void undo()
        {
            // Puts the original element back at the recorded position.
            _list.set( _position, _element );
        }

        @Override
        protected void redoWithFlags()
        {
            _list.set( _position, _proxy );
        }

        @Override
        protected IInternalMDFOutermostPackage getOutermostPackage()
        {
            return (IInternalMDFOutermostPackage)_element.mdfGetOutermostPackage();
        }
    }

    private static final class ProxyFactory
    {
        private MDFObjectProxyKind _proxyKind;
        private Map<MDFObject, AbstractMDFObjectProxy> _proxies = new HashMap<>();

        public ProxyFactory( MDFObjectProxyKind proxyKind )
        {
            super();
            _proxyKind = proxyKind;
        }

        public AbstractMDFObjectProxy getOrCreate( MDFObject artifact )
        {
            // For a proxy kind other than NO_READ_ACCESS or PROXY, createProxy returns null.
            // computeIfAbsent stores nothing then, so each call returns null again.
            return _proxies.computeIfAbsent( artifact, a -> createProxy( a ) );
        }

        public AbstractMDFObjectProxy get( Object element )
        {
            // Takes Object because list delegate elements are untyped.
            return _proxies.get( element );
        }

        public Collection<AbstractMDFObjectProxy> values()
        {
            return _proxies.values();
        }

        private AbstractMDFObjectProxy createProxy( MDFObject a )
        {

            if( _proxyKind == MDFObjectProxyKind.NO_READ_ACCESS )
            {
                return new MDFNoReadAccessProxy( a.getXMIID() );
            }
            else if( _proxyKind == MDFObjectProxyKind.PROXY )
            {
                return new MDFObjectProxy( a.getXMIID() );
            }
            // Other proxy kinds yield no proxy.
            return null;
        }
    }
}
