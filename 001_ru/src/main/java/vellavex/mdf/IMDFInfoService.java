package vellavex.mdf;

public interface IMDFInfoService {
}
