package ru.jallezo.mdf.ext.event;

import vellavex.mdf.AbstractMDFObjectProxy;

/**
 * A read through a proxy of an object was refused (no read right on the object behind it).
 */
public class MDFRefusedObjectProxyAccessAction extends MDFRefusedActionEvent
{
	public MDFRefusedObjectProxyAccessAction(AbstractMDFObjectProxy proxy)
	{
		super(proxy);
	}
}
