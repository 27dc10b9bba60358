package vi.mdf.nodsl.modeling.util.function;
// PLACEHOLDER
public class ReuseOfArtifactPredicate {}
