package vi.mdf.nodsl.modeling.util.richtext;
// PLACEHOLDER
public class RichTextDocument {}
