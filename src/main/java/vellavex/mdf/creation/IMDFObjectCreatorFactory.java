/*
 * Builds a creator bound to the given outermost package.
 */
package vellavex.mdf.creation;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public interface IMDFObjectCreatorFactory {

	public IMDFObjectCreator newMDFObjectCreator(final MDFOutermostPackage __outermost);
}
