/*
 * Wraps a CharSequence and presents every bulletChar as maskChar, with the same length and all
 * other characters unchanged.
 */
package app.login;

public final class MaskedCharSequence implements CharSequence {

    public MaskedCharSequence(CharSequence sequence) {
        this.text = sequence;
        this.bulletChar = '\u2022';
        this.maskChar = '\u25CF';
    }

    @Override
    public CharSequence subSequence(int startIndex, int endIndex) {
        return new MaskedCharSequence(this.text.subSequence(startIndex, endIndex));
    }

    @Override
    public final char charAt(int index) {
        return maskCharAt(index);
    }

    @Override
    public final int length() {
        return rawLength();
    }

    public char maskCharAt(int index) {
        return this.text.charAt(index) == this.bulletChar ? this.maskChar : this.text.charAt(index);
    }

    public int rawLength() {
        return this.text.length();
    }

    public final CharSequence text;
    public final char bulletChar;
    public final char maskChar;
}
