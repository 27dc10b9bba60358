package almeRel;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Utility class to check current subtree visibility of content
 * 
 * 
 */
public class SubtreeVisibility
{
	/**
	 * Does current subtree, reached by parameter and its roots contains objects not visible in current outermost?
	 * 
	 * @param startCompositeCollection where to start
	 * @return <code>true</code> if one of the disjunct subtrees contains invisible content
	 */
	public static boolean hasInvisibleContent(final Collection<? extends RefObject> startCompositeCollection)
	{
		// An empty collection has no subtree and so nothing invisible.
		if (startCompositeCollection.size() < 1)
		{
			return false;
		}
		// Only the first element is used to hint the database; the hint is a performance aid and
		// the traversal below covers every element regardless.
		RefObject refObj = startCompositeCollection.iterator().next();
		// Elements that are not MDFObject skip the hint, but the loop below still casts every root
		// to MDFObject, so such elements would fail there.
		if (refObj instanceof MDFObject)
		{
			MDFObject mdfObj = (MDFObject) refObj;
			MDFOutermostPackage outermostPackage = mdfObj.mdfGetOutermostPackage();
			outermostPackage.getDB().hintSubtreeTraverse(mdfObj);
		}

		// Reducing to disjunct roots avoids walking a subtree twice when a start element is nested
		// under another one.
		Collection<? extends RefObject> rootsOfDisjunctSubtrees = MDFObjectUtil.getRootsOfDisjunctSubtreesAndDeleteChilds(startCompositeCollection);

		for (RefObject root : rootsOfDisjunctSubtrees)
		{
			if (containsInvisibleContent((MDFObject) root))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Does current subtree, reached by parameter contains objects not visible in current outermost?
	 * 
	 * @param visibleRoot root composite to check
	 * @return <code>true</code> if the subtree contains invisible content
	 */
	public static boolean containsInvisibleContent(final MDFObject visibleRoot)
	{
		// Checked before recursing so a hit at this level returns without visiting any child.
		if (visibleRoot.mdfContainsInvisbleElementContents()) // <-> see MDFObjectImpl.mdfContainsInvisbleElementContents
		{
			return true;
		}
		// Depth-first recursion; recursion depth equals the depth of the containment tree.
		for (MDFObject elementContent : visibleRoot.mdfGetElementContents())
		{
			if (containsInvisibleContent(elementContent))
			{
				return true;
			}
		}
		return false;
	}
}
