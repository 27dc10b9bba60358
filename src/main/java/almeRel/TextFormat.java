/*
 * Mutable holder for a text string and its formatting: bold, italic, underline, strike-through,
 * font name, font size and color. isDefault reports whether any formatting is set, and copy
 * carries the formatting over without the text.
 */
package almeRel;

/**
 * TextFormat Objekt
 */
class TextFormat {
    /**
     * May be null, as after the no-argument constructor or in a copy.
     */
    private String _text;

    private boolean bold;
    private boolean italic;
    private boolean underlined;
    private boolean strikeThrough;

    private String fontName;
    /**
     * 0 when never set; isDefault treats any value below 1 as unset.
     */
    private int fontSize;
    private String color;


    /**
     * Standard Konstruktor
     */
    public TextFormat() {
        // do nothing
    }

    /**
     * Textkonstruktor
     *
     * @param theText eigentlicher Text des Objektes
     */
    public TextFormat(String theText) {
        _text = theText;
    }



    // getter und setter


    @SuppressWarnings("SpellCheckingInspection")
    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public String getFontName() {
        return fontName;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getColor() {
        return color;
    }

    public String getText() {
        return _text;
    }

    /**
     * Ignores the text. For example, new TextFormat("x") is default; after setFontSize(12) it is
     * not, while setFontSize(-3) keeps it default.
     */
    public boolean isDefault() {
        if (!bold && !italic && !underlined && !strikeThrough && fontName == null && fontSize < 1 && color == null) return true;

        return false;

    }

    public void setText(String theText) {
        _text = theText;
    }

    public void setBold(boolean newBold) {
        bold = newBold;
    }

    public void setItalic(boolean newItalic) {
        italic = newItalic;
    }

    public void setUnderlined(boolean newUnderlined) {
        underlined = newUnderlined;
    }

    public void setFontName(String theFontName) {
        fontName = theFontName;
    }

    public void setFontSize(int newFontSize) {
        fontSize = newFontSize;
    }

    public void setColor(String newColor) {
        color = newColor;
    }

    public boolean isStrikeThrough() {
        return strikeThrough;
    }

    public void setStrikeThrough(boolean strikeThrough) {
        this.strikeThrough = strikeThrough;
    }

    /**
     * Kopiert das TextFormat Objekt in ein neues Formatierungsobjekt, ohne den String
     * @return neue Formatierungsobjekt
     */
    public TextFormat copy()
    {
        // The copy's text starts null, and the fontName and color String references are shared
        // with this object.
        TextFormat toReturn=new TextFormat();
        toReturn.setBold(bold);
        toReturn.setColor(color);
        toReturn.setFontName(fontName);
        toReturn.setFontSize(fontSize);
        toReturn.setItalic(italic);
        toReturn.setStrikeThrough(strikeThrough);
        toReturn.setUnderlined(underlined);

        return toReturn;

    }
}
