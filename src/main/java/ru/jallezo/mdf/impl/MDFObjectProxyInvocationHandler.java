/*
 * Routes each call on a dynamic proxy to a wrapped AbstractMDFObjectProxy by method name alone, so
 * overloads sharing a name get the same answer. Some names return constants such as false or null,
 * others delegate to the wrapped proxy's kind, XMI id, UUID, hash code or string form. Any name
 * not listed throws UnsupportedOperationException.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.AbstractUUIDMDFObjectProxy;
import vellavex.mdf.MDFObjectProxyKind;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MDFObjectProxyInvocationHandler implements InvocationHandler {
	/**
	 * Read directly by other handlers of this class when equals unwraps a proxy argument.
	 */
	private AbstractMDFObjectProxy _wrappedProxy;

	public MDFObjectProxyInvocationHandler(AbstractMDFObjectProxy wrappedProxy) {
		_wrappedProxy = wrappedProxy;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
			case "refIsRemoved":
				return false;
			case "equals":
				// Compares the wrapped proxy with the method's argument, unwrapping it when it is
				// another dynamic proxy handled by this class.
				Object other = args[0];
				if (other != null && Proxy.isProxyClass(other.getClass())
						&& Proxy.getInvocationHandler(other) instanceof MDFObjectProxyInvocationHandler)
					other = ((MDFObjectProxyInvocationHandler) Proxy.getInvocationHandler(other))._wrappedProxy;
				return _wrappedProxy.equals(other);
			case "hashCode":
				return _wrappedProxy.hashCode();
			case "mdfGetInterfaceClass":
			case "refImmediateComposite":
			case "mdfGetOutermostPackage":
				return null;
			case "mdfGetMDFObjectProxyKind":
				return _wrappedProxy.getProxyKind();
			case "mdfGetQualifiedType":
				if (_wrappedProxy.getProxyKind().equals(MDFObjectProxyKind.NO_READ_ACCESS))
					return "MDFNoReadAccessProxy";
				if (_wrappedProxy.getProxyKind().equals(MDFObjectProxyKind.PROXY))
					return "MDFObjectProxy";
				if (_wrappedProxy.getProxyKind().equals(MDFObjectProxyKind.FOREIGN_OUTERMOST))
					return "ForeignOutermostProxy";
				// Any other proxy kind leaves the switch and ends in the
				// UnsupportedOperationException below.
				break;
			case "mdfGetXMIID":
			case "getXMIID":
				return _wrappedProxy.getXmiid();
			case "getUUID":
			case "mdfGetUUID":
				// Only UUID-capable wrapped proxies carry a UUID, so every other kind answers
				// null.
				if (_wrappedProxy instanceof AbstractUUIDMDFObjectProxy)
					return ((AbstractUUIDMDFObjectProxy) _wrappedProxy).getUuid();
				else
					return null;
			case "toString":
				return _wrappedProxy.toString();

		}
		throw new UnsupportedOperationException(method.getName() + " is not supported for MDFObject event proxies");

	}
}
