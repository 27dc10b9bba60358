package vi.mdf.nodsl.modeling.util.listener;
// PLACEHOLDER
public class DelegateException extends RuntimeException {}
