package vi.mdf.nodsl.modeling.internal.volatilerelation;
// PLACEHOLDER
public interface IVolatileRelationsHandler {}
