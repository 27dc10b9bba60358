package almeRel;

import com.elredor.generalStore.utilities.mofmodel.ICompositeRelationInfoProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Provider to get relation (attribute and reference) info (composite/over)
 * 
 * 
 */
public class CompositeRelationProvider implements ICompositeRelationInfoProvider
{
	/* (non-Javadoc)
	 * @see com.elredor.generalStore.utilities.mofmodel.ICompositeRelationInfoProvider#isCompositeOrOppositeCompositeRelation(ru.jallezo.mdf.ext.MDFObject, java.lang.String)
	 */
	@Override
	public boolean isCompositeOrOppositeCompositeRelation(final MDFObject obj, final String relationName)
	{
		// Pure delegation, so the provider answers exactly as MDFObjectUtil does for the same
		// object and relation name.
		return MDFObjectUtil.isCompositeOrOppositeCompositeRelation(obj, relationName);
	}

	/**
	 * Make artifact to be CompositeRelationInfo provider
	 * 
	 * @return initialized provider
	 */
	public static CompositeRelationProvider create()
	{
		// Plain construction; the provider holds no state, so every instance behaves the same.
		return new CompositeRelationProvider();
	}
}
