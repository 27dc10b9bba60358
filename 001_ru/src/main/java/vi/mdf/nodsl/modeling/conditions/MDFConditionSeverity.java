package vi.mdf.nodsl.modeling.conditions;
// PLACEHOLDER
public enum MDFConditionSeverity {}
