/*
 * Collects pairs of a model object and a role name whose values may still hold proxies, then
 * resolves them in one pass and reports each resulting relation to the read-model listeners.
 * resolveProxies never clears the task set, so a second call visits the same tasks again. Without
 * listeners the no-argument constructor uses an empty list, and proxies are still replaced.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import lombok.SneakyThrows;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

public class ProxyResolvingTaskCollector {
	private HashSet<Pair<MDFObject,String>>		_proxyResolvingTasks;
	private final Collection<IReadModelListener> _readModelListeners;

	public ProxyResolvingTaskCollector() {
		this(Collections.emptyList());
	}

	public ProxyResolvingTaskCollector(Collection<IReadModelListener> readModelListeners) {
		_proxyResolvingTasks = new HashSet<>();
		_readModelListeners = readModelListeners;
	}

	public void addProxyResolvingTask(MDFObject cause, String role) {
		_proxyResolvingTasks.add(new Pair<>(cause, role));
	}

	/**
	 * Ersetzt alle Proxies, die bereits auflösbar sind, und meldet die dabei entstandenen Relationen an die {@link IReadModelListener}s.
	 */
	@SneakyThrows
	public void resolveProxies() {
		// Tasks are visited in the set's iteration order, which has no relation to the order they
		// were added.
		for (Pair<MDFObject,String> entry : _proxyResolvingTasks) {
			MDFObject cause = entry.getValue1();
			String role = entry.getValue2();
			IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) cause.mdfGetOutermostPackage();

			MDFFeatureInfo featureInfo = cause.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(role);
			// An unknown role stops the whole pass, and any tasks not yet visited stay unresolved.
			if (featureInfo == null){
				throw new IllegalArgumentException(String.format(
					  "Could not find role name %s in %s, class: %s, xmiid: %s, uuid: %s. Resolving proxies aborted."
					, role
					, cause
					, cause.mdfGetClass()
					, cause.getXMIID()
					, cause.getUUID()));
			}

			final Object valueWithProxy;
			final Object value;

			// The raw stored value and the getter's value are both read with merging switched off,
			// and the returned handle is closed after both reads. If the two differ, the getter
			// has replaced a stored proxy.
			try(MDFAutoCloseable temp = outermostPackage.execWithIsMerging(false)) {
				valueWithProxy = ((MDFObjectImpl)cause).mdfInternalGetValue(role);
				value = cause.mdfGetValue(role);
			}

			MDFRelationInfo relationInfo = cause.mdfGetClass().mdfGetRelationInfo(role);
			// For a list, each proxy replaced by replaceAllProxies yields one relationCreated
			// event whose target is that proxy's XMI id and whose index is -1.
			if (value instanceof MDFListImpl) {
				MDFListImpl list = (MDFListImpl) value;
				MDFListImpl.ReplaceProxyResult replacedProxiesResult = list.replaceAllProxies();
				for (AbstractMDFObjectProxy replacedProxy : replacedProxiesResult.getReplacedProxies().keySet()) {
					_readModelListeners.forEach(listener -> listener.relationCreated(relationInfo, cause.getXMIID(), replacedProxy.getXmiid(), -1, false));
				}
			} else if (value instanceof MDFObject && value != valueWithProxy) {
				_readModelListeners.forEach(listener -> listener.relationCreated(relationInfo, cause.getXMIID(), ((MDFObject) value).getXMIID(), -1, false));
			} else if (valueWithProxy instanceof MDFObjectProxy && value == null) {
				MDFObject elementByXmiId = outermostPackage.getElementByXmiId(((MDFObjectProxy) valueWithProxy).getXmiid());
				if (elementByXmiId != null) {
					((MDFObjectImpl) cause).mdfInternalSetValue(role, elementByXmiId);
				}
			}
		}
	}
}
