package vellavex.mdf.consistencychecks;

public class ConsistencyCheckStatus {
}
