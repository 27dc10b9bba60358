package vellavex.mdf.filesupport.richtext;

public class OldFileBasedRichTextEntryHandler {
}
