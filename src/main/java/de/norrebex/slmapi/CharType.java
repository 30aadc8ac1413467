/*
 * Sorts one char into one of five shared instances, testing in order: ASCII digit, letter, '.',
 * then newline, space or carriage return, with NONE for all else. A tab or a non-ASCII digit
 * therefore ends up as NONE. equals compares the private type code and needs a non-null argument.
 */
package de.norrebex.slmapi;

public class CharType {

    public static CharType PUNCTUATION = new CharType(0);
    public static CharType LETTER = new CharType(1);
    public static CharType NUMBER = new CharType(2);
    public static CharType WHITESPACE = new CharType(3);
    public static CharType NONE = new CharType(4);


    private int type;

    private CharType(int type) {
        this.type = type;
    }

    private CharType() {

    }


    public static CharType charTypeForChar(char c) {
        return charIsNumber(c) ? NUMBER
                :
                charIsLetter(c) ? LETTER
                :
                        (charIsPunct(c) ? PUNCTUATION
                                :
                                charIsWhiteSpace(c) ? WHITESPACE
                                        :
                                        NONE);


    }

    private static boolean charIsNumber(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean charIsLetter(char c) {
        return Character.isLetter(c);
    }

    private static boolean charIsPunct(char c) {
        return c == '.';
    }

    private static boolean charIsWhiteSpace(char c) {
        return c == '\n' || c == ' ' || c == '\r';
    }

    public boolean equals(CharType c) {
        return c.type == this.type;
    }


}
