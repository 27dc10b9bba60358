package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.fileaccess.FileUtil;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import almeRel.ObjectAccessMap;
import org.eclipse.core.runtime.IProgressMonitor;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider
{
	// persistence fields
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap( this, new ObjectAccessMap<String, Object>( String.class, Object.class, new MDFObjectAccessFilter( this ), this ) );
	private String _modelName;

	private Map<String, String> _branchesUuid2name = new HashMap<String, String>();
	private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap<String, String>();
	private Map<String, String> _contextReplacementToUUID = new HashMap<String, String>();

	static class ModelHeader
	{
		protected String _modelName;
		protected String modelVersion;
		protected String modelUUID;
		protected boolean dynamicLoad;
		protected String deltaId;
		protected long nextFreeNumericId;
		protected boolean disableUUIDs;
		public HashMap<String, String> branchUuid2name;

		private ModelHeader()
		{
		}
	}

	private boolean _disableUUIDs = false;

	private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<String, MContainerType<?>>( this, new TimeSliceHashMap<String, MContainerType<?>>( this, String.class, MContainerType.class ) );

	// cache fields
	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();

	private long _nextFreeNumericID = 1;

	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

	private Map<String, MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap<String, MContainerInstance<?>>( this, new TimeSliceHashMap<String, MContainerInstance<?>>( this,
	        String.class, MContainerInstance.class ) );

	private boolean _temporaryOutermost = false;

	private static long SERIALVERSION_ID_OUTERMOST = 8l;

	// interface methods

	protected void internalWriteModel( IMDFModelSerializationWriter writer ) throws IOException
	{
		throw new UnsupportedOperationException( "Serialization is not supported" );
	}

	public <T_Exception extends Exception> boolean readModel( File modelFile, ISerializedModelInfoChecker<T_Exception> infoChecker ) throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
	{
		boolean rc = true;
		try ( ObjectInputStream oin = new ObjectInputStream( FileUtil.createBufferedFileInputStream( modelFile ) ); )
		{
			rc = readModel( oin, infoChecker, new SerializationEnvironment(), null );
		}
		return rc;
	}

	public <T_Exception extends Exception> boolean readModel( File modelFile, ISerializedModelInfoChecker<T_Exception> infoChecker, IProgressMonitor monitor ) throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
	{
		boolean rc = true;
		try ( ObjectInputStream oin = new ObjectInputStream( FileUtil.createBufferedFileInputStream( modelFile ) ); )
		{
			rc = readModel( oin, infoChecker, new SerializationEnvironment(), monitor );
		}
		return rc;
	}

	public <T_Exception extends Exception> boolean readModel( ObjectInputStream inputStream, ISerializedModelInfoChecker<T_Exception> infoChecker ) throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
	{
		return readModel( inputStream, infoChecker, new SerializationEnvironment(), null );
	}

	public <T_Exception extends Exception> boolean readModel( ObjectInputStream inputStream, ISerializedModelInfoChecker<T_Exception> infoChecker, SerializationEnvironment environment, IProgressMonitor monitor )
	        throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
	{
		// check serialversionID of the encoding format
		long serialversionID = inputStream.readLong();
		if ( SERIALVERSION_ID_OUTERMOST != serialversionID )
		{
			throw new MDFIncorrectSerializationException( "SerialversionID does not match!" );
		}
		// check serialversionID of this metamodel
		serialversionID = inputStream.readLong();
		if ( getSerialVersionID() != serialversionID )
		{
			throw new MDFIncorrectSerializationException( "SerialversionID does not match!" );
		}

		// reads serialization features
		MDFDefaultSerializationReader serializationReader = new MDFDefaultSerializationReader( environment, inputStream, this, monitor );
		serializationReader.readReaderConfiguration();

		ModelHeader modelHeaderInfo = readModelInfo( inputStream );
		boolean result = checkModelInfo( modelHeaderInfo, infoChecker );
		if ( result )
		{
			_disableUUIDs = modelHeaderInfo.disableUUIDs;

			readFromStream( inputStream, modelHeaderInfo, environment, serializationReader );
			if ( modelHeaderInfo.branchUuid2name != null && environment.isRestoreLastActiveScopeUUID() )
			{
				getMdfScopeHandler().setLastActiveScopeXMIIDs( modelHeaderInfo.branchUuid2name.keySet() );
			}
		}
		return result;
	}

	private void readFromStream( ObjectInputStream inputStream, ModelHeader modelHeaderInfo, SerializationEnvironment environment, IMDFModelSerializationReader serializationReader ) throws IOException,
	        ClassNotFoundException, MDFIncorrectSerializationException
	{
		environment.addObjectFlagsToIgnoreOnRead();

		Boolean globalsCheckRights = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set( false );

		boolean globalsCheckLockState = isCheckLockState();
		setCheckLockState( false );

		_nextFreeNumericID = modelHeaderInfo.nextFreeNumericId;
		try
		{
			readContainerInfo( environment, inputStream );
			long serialversionID = inputStream.readLong();
			if ( getSerialVersionID() != serialversionID )
			{
				throw new MDFIncorrectSerializationException( "SerialversionID does not match - containers where not read correct" );
			}
			internalReadProxies( environment, inputStream );
			if ( repository.supportsReferenceIterator() )
			{
				internalReadModel( serializationReader );
			}
			else
			{
				internalReadModel( environment, inputStream );
			}

			// Read the branches data.
			int nubmerOfBranches = inputStream.readInt();
			for ( int i = 0; i < nubmerOfBranches; i++ )
			{
				_branchesUuid2name.put( inputStream.readUTF(), inputStream.readUTF().intern() );
			}

			// Read the contexts replacement UUID's.
			int numberOfContexts = inputStream.readInt();
			for ( int i = 0; i < numberOfContexts; i++ )
			{
				_contextReplacementToUUID.put( inputStream.readUTF(), inputStream.readUTF() );
			}

			// Read the listeners.
			int numberOfListeners = inputStream.readInt();
			for ( int i = 0; i < numberOfListeners; i++ )
			{
				String contextUuid = inputStream.readUTF();
				int numberOfReplacements = inputStream.readInt();
				for ( int j = 0; j < numberOfReplacements; j++ )
				{
					_contextUUIDToReplacement.put( contextUuid, inputStream.readUTF() );
				}
			}

			readLinkedWithCache( environment, inputStream );

			environment.getProxyResolvingTaskCollector().resolveProxies();

			ensureStructuredSyncServices();
			if ( isStructuredSyncChecking() )
			{
				for ( IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values() )
				{
					checker.checkOutermostPackage( this, getOutermostPackageStates().syncCheckState );
				}
			}
		}
		finally
		{
			getIsRightsManagementActiveThreadLocal().set( globalsCheckRights );
			setCheckLockState( globalsCheckLockState );
		}
	}

	/**
	 * Reads all proxies; when merging, no proxy is built for elements that already exist.
	 * 
	 * @param environment
	 * @param inputStream
	 * @throws IOException
	 */
	private void internalReadProxies( SerializationEnvironment environment, ObjectInputStream inputStream ) throws IOException
	{
		int proxyCount = inputStream.readInt();
		for ( int i = 0; i < proxyCount; i++ )
		{
			short type = inputStream.readShort();
			String uuid = inputStream.readUTF();
			String xmiid = inputStream.readUTF();
			// not necessary to create a proxy if it's going to exist
			if ( environment.isMergeModel() )
			{
				if ( _xmiid2element.getInnerMap().get( xmiid ) == null )
				{
					buildProxy( type, uuid, xmiid, this );
				}
			}
			else
			{
				buildProxy( type, uuid, xmiid, this );
			}
		}
	}

	public static MDFOutermostPackage readFromSerializedCache( ObjectInputStream inputStream ) throws IOException, ClassNotFoundException, MDFIncorrectSerializationException
	{
		// get serialversionID of the encoding format
		long serialversionID = inputStream.readLong();
		if ( SERIALVERSION_ID_OUTERMOST != serialversionID )
		{
			throw new MDFIncorrectSerializationException( "SerialversionID does not match!" );
		}
		serialversionID = inputStream.readLong();

		SerializationEnvironment environment = new SerializationEnvironment();

		// reads serialization features
		MDFDefaultSerializationReader serializationReader = new MDFDefaultSerializationReader( environment, inputStream, null );
		serializationReader.readReaderConfiguration();

		// reads modelinfo
		ModelHeader modelHeaderInfo = readModelInfo( inputStream );

		// create repository
		MetamodelIdentifier mmIdentifier = new MetamodelIdentifier( modelHeaderInfo._modelName, modelHeaderInfo.modelVersion );
		IMDFModelBridge bridge = (IMDFModelBridge) BridgeFactoryHelper.createBridge( MDFActivator.getDefault().getBundle().getBundleContext(), mmIdentifier, true );
		MDFOutermostPackageImpl impl = (MDFOutermostPackageImpl) bridge.getGenericExtend();

		serializationReader.setOutermostPackage( impl );

		if ( impl.getSerialVersionID() != serialversionID )
		{
			throw new MDFIncorrectSerializationException( "SerialversionID does not match!" );
		}

		// delete the predefined model root since we are regenerating the complete model graph
		MDFObject predefinedModelRoot = impl.getRoots().iterator().next();
		predefinedModelRoot.mdfDeleteInContext();

		impl._disableUUIDs = modelHeaderInfo.disableUUIDs;
		impl.readFromStream( inputStream, modelHeaderInfo, environment, serializationReader );
		return impl;
	}

	private void readContainerInfo( SerializationEnvironment environment, ObjectInputStream inputStream ) throws IOException
	{
		boolean containersPresent = inputStream.readBoolean();
		if ( containersPresent )
		{
			int containerCount = inputStream.readInt();
			for ( int i = 0; i < containerCount; i++ )
			{
				int containerID = inputStream.readInt();
				String uuid = inputStream.readUTF();
				String name = inputStream.readUTF().intern();
				String description = null;
				if ( inputStream.readBoolean() )
				{
					description = inputStream.readUTF().intern();
				}
				String symbol = null;
				if ( inputStream.readBoolean() )
				{
					symbol = inputStream.readUTF().intern();
				}

				MContainerType containerType = _containerTypesObjects.get( uuid );
				if ( containerType == null )
				{
					containerType = new MContainerTypeImpl( null, this, uuid, description, symbol );
					containerType.mdfSetName( name );
					_containerTypesObjects.put( uuid, containerType );
				}
				environment.registerContainerWithID( containerID, containerType );
			}

			int containerInstanceCount = inputStream.readInt();
			for ( int i = 0; i < containerInstanceCount; i++ )
			{
				int containerTypeID = inputStream.readInt();
				int containerID = inputStream.readInt();
				String uuid = inputStream.readUTF();
				int aUTFsCapacity = inputStream.readInt();
				MContainerType containerType = (MContainerType) environment.getContainerForID( containerTypeID );
				MContainerInstance containerInstance = _containerInstances.get( uuid );
				if ( containerInstance == null )
				{
					containerInstance = new MContainerInstanceImpl( null, this, uuid, aUTFsCapacity );
					_containerInstances.put( uuid, containerInstance );
				}
				environment.registerContainerWithID( containerID, containerInstance );
				containerType.mdfAddInstance( containerInstance );
			}
		}
	}

	private static ModelHeader readModelInfo( ObjectInputStream inputStream ) throws IOException
	{
		ModelHeader result = new ModelHeader();
		result._modelName = inputStream.readUTF();
		result.modelVersion = inputStream.readUTF();
		result.modelUUID = inputStream.readUTF();
		result.dynamicLoad = inputStream.readBoolean();
		result.deltaId = inputStream.readUTF();
		result.nextFreeNumericId = inputStream.readLong();
		result.disableUUIDs = inputStream.readBoolean();

		int nubmerOfBranches = inputStream.readInt();
		for ( int i = 0; i < nubmerOfBranches; i++ )
		{
			if ( result.branchUuid2name == null )
			{
				result.branchUuid2name = new HashMap<String, String>( nubmerOfBranches );
			}
			result.branchUuid2name.put( inputStream.readUTF(), inputStream.readUTF() );
		}

		return result;
	}

	private <T_Exception extends Exception> boolean checkModelInfo( ModelHeader modelHeaderInfo, ISerializedModelInfoChecker<T_Exception> infoChecker ) throws T_Exception,
	        MDFIncorrectSerializationException
	{
		if ( !mdfGetModelName().equals( modelHeaderInfo._modelName ) )
		{
			throw new MDFIncorrectSerializationException( "Different model name in serialization file" ); //$NON-NLS-1$
		}
		if ( !mdfGetModelVersion().equals( modelHeaderInfo.modelVersion ) )
		{
			throw new MDFIncorrectSerializationException( "Different model version in serialization file" ); //$NON-NLS-1$
		}
		// model uuid check
		if ( infoChecker != null && !infoChecker.checkModelUUID( modelHeaderInfo.modelUUID ) )
		{
			return false;
		}
		// model dynamic load flag check
		if ( infoChecker != null && !infoChecker.checkDynamicLoad( modelHeaderInfo.dynamicLoad ) )
		{
			return false;
		}
		// model delta id check
		if ( infoChecker != null && !infoChecker.checkDeltaId( modelHeaderInfo.deltaId ) )
		{
			return false;
		}
		return true;
	}

	@Deprecated
	protected void internalReadModel( SerializationEnvironment environment, ObjectInputStream inputStream ) throws IOException, ClassNotFoundException, MDFIncorrectSerializationException
	{
		throw new UnsupportedOperationException( "Serialization is not supported" );
	}

	protected void internalReadModel( IMDFModelSerializationReader serializationReader ) throws IOException, MDFIncorrectSerializationException
	{
		throw new UnsupportedOperationException( "Serialization is not supported" );
	}

	protected long getSerialVersionID()
	{
		throw new UnsupportedOperationException( "Serialization is not supported" );
	}

	/**
	 * @see ru.jallezo.mdf.impl.IInteralMDFOutermostPackage#setTemporaryOutermost()
	 */
	@Override
	public void setTemporaryOutermost()
	{
		_temporaryOutermost = true;
	}

	/**
	 * @see ru.jallezo.mdf.impl.IInteralMDFOutermostPackage#isTemporaryOutermost()
	 */
	@Override
	public boolean isTemporaryOutermost()
	{
		return _temporaryOutermost;
	}

	@Override
	public boolean mdfSupportsNameUniquenessSuffix()
	{
		return false;
	}

	// cache methods

	/**
	 * @see IInteralMDFOutermostPackage#registerLostTypeForInstance(MDFObject, MDFObject)
	 */
	public void registerLostTypeForInstance( MDFObject instance, MDFObject lostType )
	{
		_instancesWithLostTypesDuringOperation.put( MDFObjectWrapper.wrap( instance ), MDFObjectWrapper.wrap( lostType ) );
	}

	/**
	 * @see ru.jallezo.mdf.impl.IInteralMDFOutermostPackage#unregisterLostTypeForInstance(ru.jallezo.mdf.ext.MDFObject, ru.jallezo.mdf.ext.MDFObject)
	 */
	public void unregisterLostTypeForInstance( MDFObject instance, MDFObject lostType )
	{
		MDFObjectWrapper instanceWrapped = MDFObjectWrapper.wrap( instance );
		List<MDFObjectWrapper> lostTypes = (List<MDFObjectWrapper>) _instancesWithLostTypesDuringOperation.get( instanceWrapped );
		if ( lostTypes != null )
		{
			lostTypes.remove( MDFObjectWrapper.wrap( lostType ) );
			if ( lostTypes.isEmpty() )
			{
				_instancesWithLostTypesDuringOperation.remove( instanceWrapped );
			}
		}
	}

	/**
	 * @see ru.jallezo.mdf.impl.IInteralMDFOutermostPackage#supportsSerialization()
	 */
	public boolean supportsSerialization()
	{
		return false;
	}
	
	@Override
	public MDFObjectProxy createMDFObjectProxy( String uuid, String xmiid )
	{
		Object obj = _xmiid2element.getInnerMap().get( xmiid );
		if ( obj instanceof MDFObject )
		{
			throw new MDFRuntimeException( String.format( "Trying to create a proxy for an already existing MDFObject! xmiid: %s uuid: %s", xmiid, uuid ) );
		}
		else if ( obj instanceof MDFObjectProxy )
		{
			return (MDFObjectProxy) obj;
		}
		else
		{
			MDFObjectProxy proxy = new MDFObjectProxy( uuid, xmiid );
			addProxyToMaps( proxy );
			return proxy;
		}
	}
	
	@Override
	public MDFNoReadAccessProxy createNoReadAccessProxy( String uuid, String xmiid )
	{
		Object obj = _xmiid2element.getInnerMap().get( xmiid );
		if ( obj instanceof MDFObject )
		{
			throw new MDFRuntimeException( String.format( "Trying to create a proxy for an already existing MDFObject! xmiid: %s uuid: %s", xmiid, uuid ) );
		}
		else if ( obj instanceof MDFNoReadAccessProxy )
		{
			return (MDFNoReadAccessProxy)obj;
		}
		else
		{
			MDFNoReadAccessProxy proxy = new MDFNoReadAccessProxy( uuid, xmiid );
			addProxyToMaps( proxy );
			return proxy;
		}
	}
	
	@Override
	public AbstractMDFObjectProxy replaceMdfObjectByProxy( String uuid, String xmiid, boolean withReadAccess )
	{
		return replaceMdfObjectByProxy( uuid, xmiid, Collections.<String>emptySet(), withReadAccess );
	}
	
	public AbstractMDFObjectProxy replaceMdfObjectByProxy( String uuid, String xmiid, Set<String> exceptXmiids, boolean withReadAccess )
	{		
		Object obj = _xmiid2element.getInnerMap().get( xmiid );
		
		if ( obj instanceof MDFNoReadAccessProxy && !withReadAccess )
		{
			return (MDFNoReadAccessProxy)obj;
		}
		
		if ( obj instanceof MDFObjectProxy && withReadAccess )
		{
			return (MDFObjectProxy)obj;
		}
		
		AbstractMDFObjectProxy proxy = withReadAccess ? new MDFObjectProxy( uuid, xmiid ) : new MDFNoReadAccessProxy( uuid, xmiid );
		
		if ( obj instanceof MDFObject )
		{
			MDFObjectImpl objImpl = (MDFObjectImpl)obj;
			Collection<MDFObject> contents = objImpl.mdfGetElementContents();
			for ( MDFObject object : contents )
			{
				replaceMdfObjectByProxy( object.getUUID(), object.getXMIID(), exceptXmiids, withReadAccess );
			}
			
			if ( !exceptXmiids.contains( objImpl.getXMIID() ) )
			{
				replaceSingleMDFObjectByProxy( proxy, objImpl );
			}
			
			return proxy;
		}
		
		addProxyToMaps( proxy );
		
		return proxy;
	}
	
	@Override
	public void replaceSingleMDFObjectByProxy( AbstractMDFObjectProxy proxy, MDFObject element )
	{
		MDFObjectUtil.replaceArtifactWithProxy( element, proxy );
		((MDFObjectImpl)element).mdfDetach();
		element.mdfDeleteInContext();
				
		addProxyToMaps( proxy );

		proxy.setUnknownScopeState( true );
	}
	
	private void replaceArtifactToUnloadWithProxy( MDFObjectImpl objectImpl, Map<MDFObject, MDFObjectProxy> processedMDFObjectPairs )
	{
		if ( objectImpl.isScheduledForRemove() )
		{
			return;
		}
		
		MDFRelationInfo[] relations = objectImpl.mdfGetClass().mdfGetRelationInfos();
		for ( MDFRelationInfo relation : relations )
		{
			Object value = objectImpl.mdfGetValue( relation.getName() );

			if ( value instanceof MDFObjectImpl )
			{
				MDFObjectImpl relationImpl = (MDFObjectImpl) value;

				if ( relationImpl.isScheduledForRemove() )
				{
					MDFObjectProxy proxy = processedMDFObjectPairs.get( relationImpl );
					if ( proxy == null )
					{
						proxy = new MDFObjectProxy( relationImpl.getUUID(), relationImpl.getXMIID() );
						processedMDFObjectPairs.put( relationImpl, proxy );
					}

					objectImpl.mdfSetValue( relation.getName(), proxy );
				}
			}
			else if ( value instanceof MDFFeatureListImpl )
			{
				MDFFeatureListImpl mdfList = (MDFFeatureListImpl) value;
				List<Object> list = mdfList.getDelegate();
				if ( list != null )
				{
					ListIterator<Object> i = list.listIterator();
					boolean hasRemoved = false;
					boolean hasUnRemoved = false;

					while ( i.hasNext() )
					{
						Object object = i.next();

						if ( object instanceof MDFObjectImpl && ((MDFObjectImpl) object).isScheduledForRemove() )
						{
							hasRemoved = true;

							MDFObject removedObject = (MDFObject) object;
							MDFObjectProxy proxy = processedMDFObjectPairs.get( removedObject );
							if ( proxy == null )
							{
								proxy = new MDFObjectProxy( removedObject.getUUID(), removedObject.getXMIID() );
								processedMDFObjectPairs.put( removedObject, proxy );
							}

							i.set( proxy );
						}
						else
						{
							hasUnRemoved = true;
						}
					}

					if ( hasRemoved )
					{
						mdfList.setHasProxies( true );

						if ( !hasUnRemoved )
						{
							mdfList.setHasMDFObject( false );
						}
					}
				}
			}
		}

		Collection<MDFObject> contents = objectImpl.mdfGetElementContents();
		for ( MDFObject object : contents )
		{
			replaceArtifactToUnloadWithProxy( (MDFObjectImpl) object, processedMDFObjectPairs );
		}
	}
}
