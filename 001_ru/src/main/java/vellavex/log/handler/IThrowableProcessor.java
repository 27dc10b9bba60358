package vellavex.log.handler;

public interface IThrowableProcessor {
}
