package vi.mdf.nodsl.modeling.util.container;
// PLACEHOLDER
public class ModelChangeVisitor {}
