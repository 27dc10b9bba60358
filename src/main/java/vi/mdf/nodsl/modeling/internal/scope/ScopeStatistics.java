package vi.mdf.nodsl.modeling.internal.scope;

/**
 * Counts of the loaded objects of a model by their scope state, and how much of the model the
 * scope uses.
 */
public final class ScopeStatistics
{
	private final int _inScope;

	private final int _outOfScopeNavigable;

	private final int _outOfScopeNotNavigable;

	private final int _noReadAccessProxies;

	private final int _proxies;

	/**
	 * Scope-used objects per loaded object; for example, 250 used out of 1000 loaded gives 0.25.
	 */
	private final double _usageOfScopeRatio;

	/**
	 * Immutable: every value is kept exactly as given, with no check that the counts add up or
	 * that the ratio lies in any range.
	 */
	public ScopeStatistics(int inScope, int outOfScopeNavigable, int outOfScopeNotNavigable, int noReadAccessProxies, int proxies,
			double usageOfScopeRatio)
	{
		_inScope = inScope;
		_outOfScopeNavigable = outOfScopeNavigable;
		_outOfScopeNotNavigable = outOfScopeNotNavigable;
		_noReadAccessProxies = noReadAccessProxies;
		_proxies = proxies;
		_usageOfScopeRatio = usageOfScopeRatio;
	}

	public int getInScope()
	{
		return _inScope;
	}

	public int getOutOfScopeNavigable()
	{
		return _outOfScopeNavigable;
	}

	public int getOutOfScopeNotNavigable()
	{
		return _outOfScopeNotNavigable;
	}

	public int getNoReadAccessProxies()
	{
		return _noReadAccessProxies;
	}

	public int getProxies()
	{
		return _proxies;
	}

	/** Objects marked as used by the scope, per loaded object. */
	public double getUsageOfScopeRatio()
	{
		return _usageOfScopeRatio;
	}

	@Override
	public String toString()
	{
		return "ScopeStatistics [inScope=" + _inScope + ", outOfScopeNavigable=" + _outOfScopeNavigable + ", outOfScopeNotNavigable="
				+ _outOfScopeNotNavigable + ", noReadAccessProxies=" + _noReadAccessProxies + ", proxies=" + _proxies + ", usageOfScopeRatio="
				+ _usageOfScopeRatio + "]";
	}
}
