package vellavex.mdf.filesupport.validator;

public enum FileActionValidationStatusCode {
}
