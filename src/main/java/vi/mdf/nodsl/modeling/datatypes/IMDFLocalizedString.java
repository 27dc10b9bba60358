package vi.mdf.nodsl.modeling.datatypes;

/**
 * A string attribute value with one text per locale.
 */
public interface IMDFLocalizedString extends IMDFLocalized<String>
{
}
