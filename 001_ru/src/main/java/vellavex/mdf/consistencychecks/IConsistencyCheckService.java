package vellavex.mdf.consistencychecks;

public interface IConsistencyCheckService {
}
