/*
 * Renders version labels, either without an argument or for a given model info, with one variant
 * that chooses whether to show the baseline and description.
 */
package vellavex.mdf.dblayer;

public interface IModelInfoLabelProvider {
	public String getRenderedBaseLineVersionString();

	public String getRenderedVersionString();

	public String getRenderedBaseLineVersionString(IModelInfo info);

	public String getRenderedVersionString(IModelInfo info);

	public String getRenderedVersionString(IModelInfo info, boolean showBaseLine, boolean showDescription);

}
