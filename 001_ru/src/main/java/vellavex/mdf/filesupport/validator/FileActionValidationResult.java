package vellavex.mdf.filesupport.validator;

public class FileActionValidationResult {
}
