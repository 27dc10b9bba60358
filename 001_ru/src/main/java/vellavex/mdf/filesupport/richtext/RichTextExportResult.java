package vellavex.mdf.filesupport.richtext;

public class RichTextExportResult {
}
