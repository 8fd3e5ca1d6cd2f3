package com.emc.documentum.fs.rt.ucf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A simple name/value cookie, with helpers to parse raw "Set-Cookie" headers
 * and to build a raw "Cookie" header.
 */
public class Cookie {

    private final String name;
    private final String value;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for no cookies or a single null argument. Otherwise each entry is written as
     * name=value followed by "; ", so two cookies give "a=1; b=2; ".
     */
    public static String toCookieHeader(Cookie... cookies) {
        if ((cookies == null) || (cookies.length == 0) || ((cookies.length == 1) && (cookies[0] == null))) {
            return null;
        }
        return toCookieHeader(Arrays.asList(cookies));
    }

    /**
     * Every element must be non-null. An empty collection yields an empty string, not null.
     */
    public static String toCookieHeader(Collection<Cookie> cookies) {
        final StringBuilder cookiesHeader = new StringBuilder();
        for (final Cookie cookie : cookies) {
            cookiesHeader.append(cookie.getName()).append("=").append(cookie.getValue()).append("; ");
        }
        return cookiesHeader.toString();
    }

    /**
     * Converts a collection of "Set-Cookie" headers to a collection of Cookie.
     */
    public static Collection<Cookie> parse(Collection<String> setCookieHeaders) {
        final Collection<Cookie> result = new ArrayList<Cookie>();
        if (setCookieHeaders == null) {
            return result;
        }
        for (final String header : setCookieHeaders) {
            result.addAll(parse(header));
        }
        return result;
    }

    /**
     * Splits "Set-Cookie" header to pieces if there are multiple cookies in a single header.
     * The expires, domain, path, secure and httponly attributes are skipped.
     */
    public static Collection<Cookie> parse(String setCookieHeader) {
        if (setCookieHeader == null) {
            return new ArrayList<Cookie>();
        }
        final Parser parser = new Parser();
        parser.tokenize(setCookieHeader);
        final Collection<Cookie> result = new ArrayList<Cookie>();
        // The tokenizer produces a flat list of name, value pairs, with null as the value of a
        // bare name. Example: "a=1; Path=/; Secure" tokenizes to a, 1, Path, /, Secure, null and
        // yields the single cookie a=1.
        for (int i = 0; i < parser.getNumTokens(); i++) {
            if ("expires".equalsIgnoreCase(parser.tokenAt(i))
                    || "domain".equalsIgnoreCase(parser.tokenAt(i))
                    || "path".equalsIgnoreCase(parser.tokenAt(i))) {
                // Skips the attribute name here and its value through the loop increment.
                i++;
                continue;
            }
            if ((parser.tokenAt(i) == null) || "secure".equalsIgnoreCase(parser.tokenAt(i))
                    || "httponly".equalsIgnoreCase(parser.tokenAt(i))) {
                continue;
            }
            // Consumes two tokens, the name and then its value.
            result.add(new Cookie(parser.tokenAt(i), parser.tokenAt(++i)));
        }
        return result;
    }

    private static class Parser {
        /**
         * Fixed room for 160 tokens, that is 80 name/value pairs. On overflow, tokenize stops and
         * keeps the tokens already stored.
         */
        private static final int MAX_COOKIE_TOKENS = 160;
        private String[] tokens = new String[MAX_COOKIE_TOKENS];
        private int numTokens = 0;

        /*
         * Parses either a name-value pair optionally followed by `;' or `,', or
         * a bare name. Recognizes quoted values and the special treatment
         * required by `expires'. Assumes there is no leading whitespace.
         */
        private int parseNameValue(String cookies, int beginIndex) {
            int length = cookies.length();
            int i = beginIndex;

            for (; i < length; i++) {
                switch (cookies.charAt(i)) {
                    case '"':
                        // skip the quoted string
                        while (cookies.charAt(++i) != '"');
                        break;
                    case ';':
                    case ',':
                        // not in the middle of a name/value pair, so they
                        // must be delimiters
                        tokens[numTokens] = cookies.substring(beginIndex, i).trim();
                        // An empty segment, such as the one between ";;", adds no tokens.
                        if (tokens[numTokens].length() > 0) {
                            // a bare name: add a null `value' to `tokens'
                            ++numTokens;
                            tokens[numTokens] = null;
                            ++numTokens;
                        }
                        return i + 1;
                    case '=':
                        // it is name = value part only
                        tokens[numTokens] = cookies.substring(beginIndex, i).trim();
                        boolean allowCommaInValue = false;
                        // Only an expires value may hold a comma, as in a date that starts with a
                        // weekday.
                        if (isExpiresCookieElement(tokens[numTokens])) {
                            allowCommaInValue = true;
                        }
                        ++numTokens;
                        return parseValue(cookies, i + 1, allowCommaInValue);
                    default:
                }
            }

            // no delimiter until the end of the string, so
            // the entire remaining string is part of `token'
            if (i > beginIndex) {
                tokens[numTokens] = cookies.substring(beginIndex, i).trim();
                if (tokens[numTokens].length() > 0) {
                    ++numTokens;
                    tokens[numTokens] = null;
                    ++numTokens;
                }
            }
            return i;

        }

        private boolean isExpiresCookieElement(String cookieElement) {
            return "expires".equalsIgnoreCase(cookieElement);
        }

        public int tokenize(String cookies) {
            // Restarts the count; entries past numTokens from an earlier call stay in the array.
            numTokens = 0;

            if (cookies != null) {
                try {
                    int length = cookies.length();
                    // Each step returns an index past the one it started from, so the loop always
                    // advances.
                    for (int i = 0; i < length;) {
                        i = parseNameValue(cookies, i);
                    }
                } catch (ArrayIndexOutOfBoundsException aoob) {
                    // thrown from tokens[numTokens] failure
                    // fall through
                } catch (IndexOutOfBoundsException ioob) {
                    // an unterminated quoted string runs past the end;
                    // suppress exception
                }
            }

            return numTokens;
        }

        public int getNumTokens() {
            return numTokens;
        }

        public String tokenAt(int index) {
            return tokens[index];
        }

        /*
         * Parse a token value for the recognized cookies NAME=VALUE pairings. It
         * handles the special requirements of `expires' as well as quoted values.
         * It assumes the input string has no leading spaces.
         */
        private int parseValue(String cookies, int beginIndex, boolean allowComma) {
            int length = cookies.length();
            int i = beginIndex;

            for (; i < length; i++) {
                switch (cookies.charAt(i)) {
                    case '"':
                        // handle quoted value
                        while (cookies.charAt(++i) != '"');
                        break;
                    case ',':
                        if (!allowComma) {
                            tokens[numTokens] = cookies.substring(beginIndex, i).trim();
                            ++numTokens;
                            return i + 1;
                        }
                        // the one comma inside an `expires' date: skip it with the next character
                        allowComma = false;
                        i++;
                        break;
                    case ';':
                        tokens[numTokens] = cookies.substring(beginIndex, i).trim();
                        ++numTokens;
                        return i + 1;
                    default:
                }
            }

            // No delimiter before the end, so the rest of the header is the value.
            tokens[numTokens] = cookies.substring(beginIndex, i).trim();
            ++numTokens;
            return i;
        }
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("Cookie [");
        result.append(name).append(",").append(value);
        result.append("]");
        return result.toString();
    }

}
