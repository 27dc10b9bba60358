package vi.mdf.nodsl.modeling.util.submodelcontext;
// PLACEHOLDER
public class MDFSubModelContextChecker {}
