/*
 * Holds the inputs for cloning one artifact between contexts: the common parent containers on the
 * original side and the reuse side, the artifact, and the clone environment. All four fields are
 * final and set once in the constructor, and null arguments are stored as given.
 */
package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.CloneEnvironment;

public class MoveInContextSync
{
	private final MContainer<?>		_commonParentContainerOfOriginal;
	private final MContainer<?>		_commonParentContainerOfReuse;
	private final MDFObject					_artifactToClone;
	private final CloneEnvironment	_cloneEnvironment;

	public MoveInContextSync(MContainer<?> commonParentContainerOfOriginal, MContainer<?> commonParentContainerOfReuse, MDFObject artifactToClone, CloneEnvironment cloneEnvironment)
	{
		super();

		_commonParentContainerOfOriginal = commonParentContainerOfOriginal;
		_commonParentContainerOfReuse = commonParentContainerOfReuse;
		_artifactToClone = artifactToClone;
		_cloneEnvironment = cloneEnvironment;
	}

	public MContainer<?> getCommonParentContainerOfOriginal()
	{
		return _commonParentContainerOfOriginal;
	}

	public MContainer<?> getCommonParentContainerOfReuse()
	{
		return _commonParentContainerOfReuse;
	}

	public MDFObject getArtifactToClone()
	{
		return _artifactToClone;
	}

	public CloneEnvironment getCloneEnvironment()
	{
		return _cloneEnvironment;
	}
}
