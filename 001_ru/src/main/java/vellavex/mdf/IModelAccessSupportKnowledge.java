package vellavex.mdf;

public interface IModelAccessSupportKnowledge {
}
