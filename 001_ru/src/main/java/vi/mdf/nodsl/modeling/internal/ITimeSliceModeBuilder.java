package vi.mdf.nodsl.modeling.internal;
// PLACEHOLDER
public interface ITimeSliceModeBuilder {}
