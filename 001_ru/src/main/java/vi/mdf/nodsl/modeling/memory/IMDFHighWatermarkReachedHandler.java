package vi.mdf.nodsl.modeling.memory;
// PLACEHOLDER
public interface IMDFHighWatermarkReachedHandler {}
