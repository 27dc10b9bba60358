/*
 * Concrete creator that adds nothing to the base class, so its optional-services hook does
 * nothing.
 */
package vellavex.mdf.creation;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class DefaultMDFObjectCreator extends AbstractMDFObjectCreator {

	public DefaultMDFObjectCreator(final MDFOutermostPackageImpl __outermost) {
		super(__outermost);
	}
}
