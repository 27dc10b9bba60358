package vellavex.mdf;

public interface IMDFRelationInfo {
}
