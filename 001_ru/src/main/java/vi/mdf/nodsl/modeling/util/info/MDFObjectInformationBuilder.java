package vi.mdf.nodsl.modeling.util.info;
// PLACEHOLDER
public class MDFObjectInformationBuilder {}
