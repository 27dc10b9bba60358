package vellavex.mdf.filesupport.validator;

public class Conflict {
}
