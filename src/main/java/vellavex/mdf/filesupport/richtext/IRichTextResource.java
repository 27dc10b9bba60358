package vellavex.mdf.filesupport.richtext;

import vellavex.mdf.filesupport.IMDFResource;

/**
 * The stored content of a rich text in the file repository.
 */
public interface IRichTextResource extends IMDFResource {
}
