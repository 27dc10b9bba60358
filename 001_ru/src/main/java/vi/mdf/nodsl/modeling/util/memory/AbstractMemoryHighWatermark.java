package vi.mdf.nodsl.modeling.util.memory;
// PLACEHOLDER
public class AbstractMemoryHighWatermark {}
