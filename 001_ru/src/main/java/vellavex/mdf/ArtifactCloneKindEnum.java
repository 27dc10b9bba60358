package vellavex.mdf;

public enum ArtifactCloneKindEnum {
}
