package ru.jallezo.mdf.ext;

import java.util.Collection;
import java.util.Collections;

import javax.jmi.reflect.RefPackage;

/**
 * Container knowledge of a model without reuse containers: it belongs to no package, has no MOF
 * name and knows no parent or child containers.
 */
public class DummyMDFContainerKnowledge extends MDFContainerKnowledge
{
	public DummyMDFContainerKnowledge()
	{
		// No package is passed up. The overrides below answer without one.
		super(null);
	}

	@Override
	public RefPackage refImmediatePackage()
	{
		return null;
	}

	@Override
	public String mdfGetMofName()
	{
		return null;
	}

	@Override
	public Collection<String> mdfGetParentContainerKnowledge()
	{
		// These return empty immutable lists rather than null, so callers can iterate without a
		// check. Adding to them throws.
		return Collections.emptyList();
	}

	@Override
	public Collection<String> mdfGetChildContainerKnowledge()
	{
		return Collections.emptyList();
	}
}
