package vellavex.mdf.consistencychecks;

public interface IModelConsistencyCheck {
}
