/*
 * Keeps a foreign outermost package in step with the subtree under a model root. The constructor
 * registers a ModelChangeDetector on the root's outermost package under a purpose key. synchronize
 * writes only the changed objects in reduced mode, then reads those bytes back into the foreign
 * package in merge mode. destroy deregisters with the same key, and clear drops pending changes.
 * Errors are only logged, and the changes taken for that pass are not collected again.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.modelsync.IModelSynchronizer;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.serialization.DefaultSerializedModelInfoChecker;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

public class ModelSynchronizer implements IModelSynchronizer
{

	private MDFObject _modelRoot;
	private MDFOutermostPackage _foreignOutermost;
	private ModelChangeDetector _modelChangeDetector;

	public ModelSynchronizer(MDFObject modelRoot, MDFOutermostPackage foreignOutermost)
	{
		_modelRoot = modelRoot;
		_foreignOutermost = foreignOutermost;
		this._modelChangeDetector = new ModelChangeDetector(modelRoot);
		// The key comes from getPurpose, so destroy only matches if the root's UUID is unchanged.
		getOriginalOutermost().registerDelta(getPurpose(), this._modelChangeDetector, false);
	}

	public void destroy()
	{
		getOriginalOutermost().deregisterDelta(getPurpose(), false);
	}

	public void synchronize()
	{
		// Collecting resets the detector, so if serialization or merge fails these changes are
		// lost.
		Collection<MDFObject> artifactsToSynchronize = _modelChangeDetector.collectChangedArtifacts();
		try {
			byte[] serializedSourceModel = serializeSourceModel(artifactsToSynchronize);
			mergeChangesIntoForeignModel(serializedSourceModel);
		} catch (IOException | ClassNotFoundException | MDFIncorrectSerializationException e) {
			Log.logException("", e);
		}
	}

	private void mergeChangesIntoForeignModel(byte[] serializedSourceModel)
			throws ClassNotFoundException, MDFIncorrectSerializationException, IOException
	{
		try (ByteArrayInputStream bais = new ByteArrayInputStream(serializedSourceModel);
				ObjectInputStream ois = new ObjectInputStream(bais))
		{
			SerializationConfiguration environment = new SerializationConfiguration();
			environment.setMergeModel(true);
			((MDFOutermostPackageImpl)_foreignOutermost).operationStarted();
			try {
			// Snapshot of the roots before the merge, used to find roots the read creates.
			Set<MDFObject> roots = _foreignOutermost.getRoots();
			((MDFOutermostPackageImpl)_foreignOutermost).readModel(ois, (ISerializedModelInfoChecker) new DefaultSerializedModelInfoChecker(), environment, ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
			// Roots present after the merge but not before are deleted, so merging only updates
			// existing structure and adds no new top-level objects.
			Set<MDFObject> newRoots = new HashSet<MDFObject>(_foreignOutermost.getRoots());
			newRoots.removeAll(roots);
			for (MDFObject root : newRoots) {
				root.mdfDeleteInContext();
			}
			} finally {
				((MDFOutermostPackageImpl)_foreignOutermost).operationFinished();
			}
		}
	}

	private byte[] serializeSourceModel(Collection<MDFObject> artifactsToSerialize) throws IOException
	{
		MDFOutermostPackageImpl originalOutermost = getOriginalOutermost();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ObjectOutputStream outputStream = new ObjectOutputStream(baos))
		{
			SerializationConfiguration saveEnvironment = new SerializationConfiguration();
			saveEnvironment.setReducedMode(true);
			saveEnvironment.setArtifactsToSave(artifactsToSerialize);
			originalOutermost.writeModel(outputStream, saveEnvironment);
		}
		// read the bytes only after the stream has been closed and flushed
		return baos.toByteArray();
	}

	public void clear()
	{
		// Empties the pending set without writing anything to the foreign model.
		_modelChangeDetector.collectChangedArtifacts();
	}

	private MDFOutermostPackageImpl getOriginalOutermost()
	{
		return (MDFOutermostPackageImpl) _modelRoot.mdfGetOutermostPackage();
	}
	
	private String getPurpose()
	{
		// Class simple name followed by the root UUID, so each root gets its own registration.
		return new StringBuilder(ModelChangeDetector.class.getSimpleName()).append(_modelRoot.getUUID()).toString();
	}
	
}
