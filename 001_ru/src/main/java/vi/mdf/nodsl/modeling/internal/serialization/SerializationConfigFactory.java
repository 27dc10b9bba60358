package vi.mdf.nodsl.modeling.internal.serialization;
// PLACEHOLDER
public class SerializationConfigFactory {}
