package vellavex.mdf.creation;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Gives each outermost package its own creator.
 */
public interface IMDFObjectCreatorFactory {

	public IMDFObjectCreator newMDFObjectCreator(final MDFOutermostPackageImpl __outermost);
}
