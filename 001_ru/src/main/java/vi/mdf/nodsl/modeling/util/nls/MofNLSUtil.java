package vi.mdf.nodsl.modeling.util.nls;
// PLACEHOLDER
public class MofNLSUtil {}
