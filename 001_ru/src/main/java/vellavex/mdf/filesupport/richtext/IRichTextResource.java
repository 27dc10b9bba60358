package vellavex.mdf.filesupport.richtext;

public interface IRichTextResource {
}
