package ru.jallezo.mdf.impl;

import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

import com.elredor.generalStore.utilities.ICollectionFilter;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Filter to remove access restricted or filtered objects from collections.
 */
public class MDFObjectAccessFilter implements ICollectionFilter
{
	/**
	 * The repository could be replaced at runtime for specific operations 
	 * that should not consider scope concepts, so we have to keep track of the repository itself. 
	 * (it could also be managed as "ServiceUser" directly by the respective repository). 
	 */
	private MDFOutermostPackageImpl _repository;
	
	public MDFObjectAccessFilter(MDFOutermostPackageImpl repository)
	{
		_repository = repository;
	}
	
	@Override
	public boolean passes(Object value)
	{
		if ( value instanceof MDFObject )
		{
			MDFObject object = (MDFObject) value;
			// Needs read access and either being in scope or navigable while out of scope.
			return object.hasReadAccess() && ( object.mdfIsInScope() || object.mdfIsOutOfScopeNavigable() );
		}
		else if ( (value instanceof MDFObjectProxy) || (value instanceof ForeignOutermostProxy) )
		{
			// TODO: Maybe later here we want to check whether we want to 
			// be download proxies (and/or resolve introduce foreign proxies) 
			// before decide to show or to hide the proxy as element.
			return true;
		}
		else if (value instanceof MDFNoReadAccessProxy) {
			// No-read-access proxies are shown only when rights management is off.
			return !_repository.isRightsManagementActive();
		}
		// Anything that is not a model object or a known proxy, including null, is filtered out.
		return false;
	}

	
	@Override
	public void detachModelReferences() {
		// After detaching, passes must not reach a no-read-access proxy, since _repository is then
		// null.
		_repository = null;
	}

}
