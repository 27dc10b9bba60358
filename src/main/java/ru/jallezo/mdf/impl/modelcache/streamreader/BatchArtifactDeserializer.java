/*
 * Turns one serialized artifact from an ArtifactDataInput into a model object inside the outermost
 * package. An artifact is skipped and null is returned when one with its xmi ID already exists or
 * the ignore predicate matches. Otherwise any proxy registered under that ID is recorded, a new
 * object is created and reported to the listener, and the shared deserializer fills in its
 * attributes and relations. The caller must call startArtifact on the input first so that skipping
 * works.
 */
package ru.jallezo.mdf.impl.modelcache.streamreader;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.RandomAccessModelCacheDeserializer;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactDeserializer;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.authority.IUnfilteredArtifactsAccess;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

public class BatchArtifactDeserializer
{
	private final RandomAccessModelCacheDeserializer _deserializer;
	private Collection<AbstractMDFObjectProxy> _replacedProxies = new HashSet<>();
	private final Predicate<String> _elementsToIgnore;
	private IReadModelListener _streamedArtifactsListener;

	public BatchArtifactDeserializer(RandomAccessModelCacheDeserializer randomAccessModelCacheDeserializer, Predicate<String> elementsToIgnore,
			IReadModelListener streamedArtifactsListener)
	{
		_deserializer = randomAccessModelCacheDeserializer;
		_elementsToIgnore = elementsToIgnore;
		_streamedArtifactsListener = streamedArtifactsListener;
	}

	public MDFObjectImpl deserializeArtifact(MDFOutermostPackageImpl outermost, ArtifactDataInput di) throws IOException
	{
		// Header order is fixed: UTF uuid, int xmi ID turned into a string, then short type.
		String uuid = di.readUTF(); // uuid
		String xmiId = String.valueOf(di.readInt()); // xmiId
		short mofType = di.readShort(); // mofType
		MDFObjectImpl currentArtifact = getExistingArtifact(outermost, xmiId);
		if (currentArtifact != null || isElementToIgnore(xmiId))
		{
			// Moves past the whole artifact so the input is positioned at the next one.
			di.skipArtifact();
			return null;
		}

		AbstractMDFObjectProxy proxy = outermost.getProxy(xmiId);
		if (proxy != null)
		{
			// The proxy is only collected here; getReplacedProxies returns the live set for the
			// caller to handle.
			_replacedProxies.add(proxy);
		}

		// The listener is notified before attributes and relations are read, so it sees an
		// artifact whose data is not yet filled.
		MDFObjectImpl artifact = createArtifact(outermost, uuid, xmiId, mofType);

		// The input is rebound on every call; attributes are read before relations, matching their
		// order in the stream.
		_deserializer.setDataInput(di);
		_deserializer.readAttributes(artifact);
		_deserializer.readRelations(artifact);
		return artifact;
	}

	public Collection<AbstractMDFObjectProxy> getReplacedProxies()
	{
		return _replacedProxies;
	}

	private boolean isElementToIgnore(String xmiId)
	{
		return _elementsToIgnore.test(xmiId);
	}

	private MDFObjectImpl createArtifact(MDFOutermostPackageImpl outermost, String uuid, String xmiId, short mofType)
	{
		MDFObjectImpl streamedArtifact = (MDFObjectImpl) ArtifactDeserializer.createArtifact(outermost, uuid, xmiId, mofType);
		notifyArtifactStreamed(streamedArtifact);
		return streamedArtifact;
	}

	private static MDFObjectImpl getExistingArtifact(IInternalMDFOutermostPackage outermost, String xmiId)
	{
		// Looks up without filtering, and anything that is not an MDFObject, null included, counts
		// as absent.
		Object element = ((IUnfilteredArtifactsAccess) outermost).getElementByXmiIdUnfiltered(xmiId);
		if (element instanceof MDFObject)
		{
			return (MDFObjectImpl) element;
		}
		return null;
	}

	private void notifyArtifactStreamed(MDFObject streamedArtifact)
	{
		if (_streamedArtifactsListener != null)
		{
			_streamedArtifactsListener.artifactCreated(streamedArtifact);
		}
	}
}
