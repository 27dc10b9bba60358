package vellavex.mdf;

public interface IMDFSyncValidator {
}
