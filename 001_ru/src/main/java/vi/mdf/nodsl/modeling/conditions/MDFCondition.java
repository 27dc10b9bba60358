package vi.mdf.nodsl.modeling.conditions;
// PLACEHOLDER
public class MDFCondition {}
