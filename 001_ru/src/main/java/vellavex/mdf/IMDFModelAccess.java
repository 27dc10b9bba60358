package vellavex.mdf;

public interface IMDFModelAccess<T, U> {
}
