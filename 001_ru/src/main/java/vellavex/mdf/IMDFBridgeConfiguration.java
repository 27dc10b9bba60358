package vellavex.mdf;

public interface IMDFBridgeConfiguration {
}
