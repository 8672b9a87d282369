package com.torrotix.anthill3.runtime.scripting;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * ParameterTokenizer is used to break a string into sequential tokens. The
 * following example illustrates a string containing 4 tokens:
 *
 * Alpha${Beta}Gamma${Delta}
 * '-----'--'-----'--'-----'
 *   1     2     3     4
 *
 * Invocations of nextToken() return the tokens in the sequential order. Token
 * objects provide the raw string value of the token along with the type of the
 * token.
 *
 */
public class ParameterTokenizer {

    /**
     * Enumeration of the types of string tokens
     *
     */
    public enum TokenType {
        /** The token refers to a Parameter value */
        PARAMETER,
        /** The token is a string that contains no parameters */
        STRING,
    }

    /**
     * An immutable representation of the string and their associated type.
     *
     */
    public static class Token {

        /** Raw token string */
        private final String value;

        /** Type of the token */
        private final TokenType type;

        /***********************************************************************
         * Constructor
         *
         * @param value
         * @param type
         **********************************************************************/
        protected Token(String value, TokenType type) {
            this.value = value;
            this.type = type;
        }

        /***********************************************************************
         * Gets the raw string value of the token.
         *
         * @return The string content of the token.
         **********************************************************************/
        public String getValue() {
            return value;
        }

        /***********************************************************************
         * Get the type of the token.
         *
         * @return The type of the token (e.g., PARAMETER or STRING)
         **********************************************************************/
        public TokenType getType() {
            return type;
        }

        /***********************************************************************
         * Convenience method to determine whether the token is a parameter type.
         *
         * @return true if the token is a PARAMETER type, false otherwise.
         **********************************************************************/
        public boolean isParameter() {
            return TokenType.PARAMETER.equals(getType());
        }

        /***********************************************************************
         * Convenience method to determine if the token is a string type.
         *
         * @return true if the token is a string (e.g., non-parameter), false
         *         otherwise.
         **********************************************************************/
        public boolean isString() {
            return TokenType.STRING.equals(getType());
        }
    }

    /**
     * The string to tokenize
     */
    private final String s;

    /**
     * Tokens are calculated on-the-fly and cached for future invocations.
     */
    private Token[] tokens;

    /**
     * Index of the next token to read
     */
    private int currentIndex;

    /**
     * Flag indicating whether the tokens have been populated or need to be
     * calculated (e.g., tokenized).
     */
    private boolean tokenized = false;

    /***************************************************************************
     * Constructor.
     *
     * @param s The string to tokenize.
     **************************************************************************/
    public ParameterTokenizer(String s) {
        // A null string is accepted and produces zero tokens.
        this.s = s;
    }

    /***************************************************************************
     * Get the number of tokens available for this string. Based on the tokens
     * available, hasMoreTokens() will also return a boolean value based on the
     * number of tokens.
     *
     * @return The number of tokens available for the string.
     **************************************************************************/
    public int countTokens() {
        // Tokenizes lazily on first use. Later calls reuse the cached array.
        tokenize();
        return tokens.length;
    }

    /***************************************************************************
     * Get a value indicating whether or not there are any more tokens available
     * in the string. If the value returned is false, then further invocations
     * for nextToken() will return a null token.
     *
     * @return true if there are more tokens available. False otherwise.
     **************************************************************************/
    public boolean hasMoreTokens() {
        tokenize();
        return currentIndex < tokens.length;
    }

    /***************************************************************************
     * Get the next token from the string.
     *
     * @return The next available token in the string or null if no more tokens
     *         are available.
     **************************************************************************/
    public Token nextToken() {
        tokenize();
        Token token = null;
        // Past the end this returns null rather than throwing, so hasMoreTokens is the intended
        // loop guard.
        if (hasMoreTokens()) {
            token = tokens[currentIndex];
            currentIndex++;
        }
        return token;
    }

    /***************************************************************************
     * Gets the original string being tokenized
     *
     * @return The string to be tokenized.
     **************************************************************************/
    public String getString() {
        return s;
    }

    /***************************************************************************
     * Protected method to perform the tokenization of the string.
     **************************************************************************/
    protected void tokenize() {
        if (!tokenized) {
            // The flag is set first and never cleared. Tokens are computed once per instance, and
            // the read position starts at zero.
            tokenized = true;
            currentIndex = 0;

            // temporary list to collect the tokens
            ArrayList<Token> tokenList = new ArrayList<Token>();

            // begin parsing the string for parameters
            if (getString() != null && getString().length() > 0) {
                int start = 0;
    
                // Shares the resolver's pattern, so the PARAMETER tokens are exactly the spans
                // that doResolve would substitute.
                Matcher matcher = ParameterResolver.tokenPattern.matcher(getString());
                while (matcher.find()) {
                    int parameterStart = matcher.start();
                    int parameterEnd = matcher.end();
    
                    // basic string token can be collected as a regular string
                    if (parameterStart > start) {
                        Token token = new Token(getString().substring(start, parameterStart),
                                TokenType.STRING);
                        tokenList.add(token);
                    }
    
                    // The token value includes the "${" and "}" delimiters, just as the resolver
                    // passes them to its evaluators.
                    String parameterValue = matcher.group();
                    Token token = new Token(parameterValue, TokenType.PARAMETER);
                    tokenList.add(token);
    
                    start = parameterEnd;
                }
    
                // Emits any text after the last token. A string ending in a token adds nothing
                // here.
                if (start < getString().length()) {
                    Token token = new Token(getString().substring(start),
                            TokenType.STRING);
                    tokenList.add(token);
                }
            }

            // A null or empty string leaves an empty array, so countTokens returns 0.
            tokens = tokenList.toArray(new Token[tokenList.size()]);
        }
    }
}
