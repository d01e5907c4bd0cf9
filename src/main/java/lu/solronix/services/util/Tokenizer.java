package lu.solronix.services.util;

import java.util.regex.Pattern;

/**
 * Splits a text on a delimiter, keeping the empty tokens, the one after a
 * trailing delimiter included.
 */
public class Tokenizer {

    private final String[] tokens;
    private int next = 0;

    /**
     * Constructs a tokenizer.
     *
     * @param text the text to split
     * @param delimiter the delimiter between the tokens
     */
    public Tokenizer(final String text, final String delimiter) {
        // Pattern.quote makes "." or "|" literal. Limit -1 keeps trailing empties: "a;;b;" on ";"
        // gives "a", "", "b", "". An empty text gives one empty token.
        tokens = text.split(Pattern.quote(delimiter), -1);
    }

    /**
     * @return true if a token remains
     */
    public boolean hasMoreTokens() {
        return next < tokens.length;
    }

    /**
     * @return the next token
     */
    public String nextToken() {
        // Throws ArrayIndexOutOfBoundsException past the end; check hasMoreTokens first.
        return tokens[next++];
    }

    /**
     * @return the total count of tokens, empty ones included
     */
    public int countTokens() {
        // The total count, which nextToken calls do not lower.
        return tokens.length;
    }
}
