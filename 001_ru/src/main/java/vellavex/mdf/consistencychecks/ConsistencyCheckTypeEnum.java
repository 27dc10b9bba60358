package vellavex.mdf.consistencychecks;

public enum ConsistencyCheckTypeEnum {
}
