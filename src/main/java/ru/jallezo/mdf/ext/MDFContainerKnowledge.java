/*
 * Describes one container kind of a repository; subclasses supply its package, MOF name and parent
 * and child container names. mdfGetMetaObject finds the matching MofContainer by that MOF name
 * among the contents of the package's meta object and caches it.
 */
package ru.jallezo.mdf.ext;

import java.util.Collection;

import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public abstract class MDFContainerKnowledge
{
	protected MDFOutermostPackage repository;
	private MofContainer metaObject;

	public MDFContainerKnowledge(MDFOutermostPackage repository)
	{
		this.repository = repository;
	}

	public MDFOutermostPackage mdfGetOutermostPackage()
	{
		return this.repository;
	}

	public abstract RefPackage refImmediatePackage();

	/**
	 * The returned string should be the mof name of the container.
	 */
	public abstract String mdfGetMofName();

	/**
	 * The returned strings should contain the FQN of the metaobjects.
	 */
	public abstract Collection<String> mdfGetParentContainerKnowledge();
	public abstract Collection<String> mdfGetChildContainerKnowledge();

	public MofContainer mdfGetMetaObject()
	{
		if (this.metaObject == null)
		{
			RefPackage refPackage = refImmediatePackage();
			RefObject refMetaObject = refPackage.refMetaObject();
			// Without a package meta object, or when no container matches, null is returned and
			// nothing is cached, so later calls retry the lookup.
			if (refMetaObject != null)
			{
				Collection contents = (Collection) ((MDFObjectImpl) refMetaObject).mdfGetValue("contents");
				this.metaObject = MDFOutermostPackageImpl.lookupContainer(contents, mdfGetMofName());
			}
		}
		return this.metaObject;
	}
}
