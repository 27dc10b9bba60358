package vi.mdf.nodsl.modeling.util.event;
// PLACEHOLDER
public class AbstractMDFRefusedActionListener {}
