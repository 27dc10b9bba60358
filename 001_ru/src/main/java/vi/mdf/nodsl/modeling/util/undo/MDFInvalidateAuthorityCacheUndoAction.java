package vi.mdf.nodsl.modeling.util.undo;
// PLACEHOLDER
public class MDFInvalidateAuthorityCacheUndoAction {}
