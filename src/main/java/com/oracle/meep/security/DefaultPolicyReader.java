package com.oracle.meep.security;

import com.sun.midp.log.LogChannels;
import com.sun.midp.log.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Default implementation of the PolicyReader interface.
 */
public class DefaultPolicyReader implements PolicyReader {

    /**
     * Policy file grammar:
     *
     * DN                   : String enclosed in square brackets.
     * GRANT                : "grant"
     * PERMISSION           : "permission"
     * CLIENT               : "client"
     * ALLOWED              : "allowed"
     * NULL                 : "null"
     * STRING               : character string enclosed in quotes.
     * IDENTIFIER           : ASCII identifier of alphabetic characters and decimal
     *                        digits, beginning with an alphabetic character.
     * DOT                  : "."
     * SEMICOLON            : ";"
     * BRACKET_OPEN         : "{"
     * BRACKET_CLOSE        : "}"
     * QUOTES               : "\""
     *
     * NON_TERMINALS:
     *
     * policy               : policy_elements
     *                        EPSILON
     *
     * policy_elements      : client policy_elements
     *                        grant policy_elements
     *
     * client               : CLIENT client_name dn_list SEMICOLON
     *
     * grant                : GRANT ALLOWED grant_client_id BRACKET_OPEN permissions_list BRACKET_CLOSE
     *
     *
     * PRODUCTIONS:
     *
     * client_name          : IDENTIFIER
     *
     * grant_client_id      : QUOTES IDENTIFIER QUOTES
     *                        EPSILON
     *
     * permissions_list     : permission permissions_list
     *                        EPSILON
     *
     * permission           : PERMISSION full_class_name permission_arg0 SEMICOLON
     *
     * permission_arg0      : NULL permission_arg1
     *                        QUOTES STRING QUOTES permission_arg1
     *                        EPSILON
     *
     * permission_arg1      : NULL
     *                        QUOTES STRING QUOTES
     *                        EPSILON
     *
     * dn_list              : DN dn_list
     *                        EPSILON
     *
     * full_class_name      : IDENTIFIER DOT full_class_name
     *                        IDENTIFIER
     *
     * EPSILON              : empty word \e
     */

    /**
     * Internal policy tokens.
     */
    private enum TokenType {
        DOT,                        // .
        SEMICOLON,                  // ;
        BRACKET_OPEN,               // {
        BRACKET_CLOSE,              // }
        QUOTES,                     // "
        WS,                         // white space
        DN,                         // Distinguished Name
        CLIENT,                     // "client"
        GRANT,                      // "grant"
        ALLOWED,                    // "allowed"
        PERMISSION,                 // "permission"
        IDENTIFIER,                 // indentifier
        STRING,                     // string enclosed in quotes
        END,                        // end of policy file reached
        NULL                        // "null" reserved word
    }

    /** Set to true while reading grant block. */
    private boolean grantBlock;

    /** Set to true if tokenizer got Java String. */
    private boolean isString;

    /** Set to true while reading a DN. */
    private boolean isDN;

    /** Set to true while within quotes. */
    private boolean inQuotes;

    /** Set to true after backslash, reset to false after escaped char. */
    private boolean escape;

    /** This field is used in string/id tokenizing methods. */
    private String tokenValue;

    /** This field is used in token grabbing methods. */
    private TokenType nextToken;

    /** A list of client names found in the policy. */
    private final List<String> clients = new ArrayList<String>();

    /**
     * Resets reader finite state machine to initial state.
     */
    private void init() {
        // Resets every field, so state left by a previous failed parse cannot affect the next
        // call.
        grantBlock = false;
        isString   = false;
        isDN       = false;
        inQuotes   = false;
        escape     = false;
        nextToken  = null;
        tokenValue = null;
        clients.clear();
    }

    /**
     * Reports a critical error found while reading and parsing the policy.
     * Policy file is not valid if any critical error reported.
     * 
     * @param format a description of the error
     * @throws PolicyReaderException always
     */
    private void reportCriticalError(String format) throws PolicyReaderException {
        String errorMsg = "Invalid policy format: " + format;

        // Logging happens only when the report level allows it, but the exception is thrown in
        // every case.
        if (Logging.REPORT_LEVEL <= Logging.CRITICAL) {
            Logging.report(Logging.CRITICAL, LogChannels.LC_SECURITY, errorMsg);
        }
        throw new PolicyReaderException(errorMsg);
    }

    /**
     * Reads and interprets read policy. This method supports multiple subsequent
     * calls, but any two calls must not preempt each other: use synchronization.
     * @param in A stream to be read
     * @param callback policy reader callback to be notified about current policy
     * @throws IOException if an IO error occurs
     * @throws PolicyReaderException if policy file does not comply the grammar
     * @throws IllegalArgumentException if callback arg is null
     */
    public void readConfiguration(InputStream in, PolicyReaderCallback callback)
            throws IOException, PolicyReaderException {

        if (callback == null) {
            throw new IllegalArgumentException();
        }
        init();

        TokenType token;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder permissionName = new StringBuilder();

        // Loops until the tokenizer returns null at end of stream. An unclosed grant block at that
        // point is not reported.
        while ((token = getNextToken(reader)) != null) {
            try {

                switch (token) {

                    case WS:
                        break;

                    /* Handle "client" construction. */
                    case CLIENT:
                        /* next token must be an IDENTIFIER */
                        token = skipWS(reader);
                        if (token != TokenType.IDENTIFIER) {
                            // Thrown without a message and without logging, unlike
                            // reportCriticalError.
                            throw new PolicyReaderException();
                        }

                        String clientName = tokenValue;
                        // A client name defined twice is a critical error, so each name reaches
                        // callback.client at most once.
                        synchronized (clients) {
                            if (clients.contains(clientName)) {
                                reportCriticalError("duplicated client name \"" + clientName + "\"");
                            } else {
                                clients.add(clientName);
                            }
                        }

                        /* next tokens may be DNs */
                        token = skipWS(reader);
                        // Zero DNs is allowed, so "client name;" yields an empty list.
                        List<String> dnList = new ArrayList<String>();
                        while (token == TokenType.DN) {
                            dnList.add(tokenValue);
                            token = skipWS(reader);
                        }
                        if (token != TokenType.SEMICOLON) {
                            reportCriticalError("invalid client record");
                        }
                        callback.client(clientName, dnList);
                        break;

                    case GRANT:
                        /* next token must be an "allowed" keyword */
                        token = skipWS(reader);
                        if (token != TokenType.ALLOWED) {
                            throw new PolicyReaderException();
                        }

                        /* next token may be either a TokenType.QUOTES or a TokenType.BRACKET_OPEN */
                        String clientID = null;
                        token = skipWS(reader);
                        if (token == TokenType.QUOTES) {
                            // The quoted client id is optional; without it clientID stays null and
                            // the grant is passed to callback.grant as null.
                            clientID = getQuotedIdent(reader);
                            token = skipWS(reader);
                        }
                        if (token != TokenType.BRACKET_OPEN) {
                            reportCriticalError("incorrent grant block");
                        }
                        // Grant blocks do not nest: a second "grant" simply keeps grantBlock true,
                        // and one '}' closes it.
                        grantBlock = true;
                        callback.grant(clientID);
                        break;

                    case BRACKET_CLOSE:
                        if (!grantBlock) {
                            reportCriticalError("'}' must close grant block");
                        }
                        grantBlock = false;
                        break;

                    case PERMISSION:
                        if (!grantBlock) {
                            reportCriticalError("permission not in a grant block");
                        }

                        /* next token must be IDENTIFIER */
                        if (skipWS(reader) != TokenType.IDENTIFIER) {
                            reportCriticalError("invalid permission class name");
                        }
                        permissionName.append(tokenValue);
                        // getNextToken is used instead of skipWS so that white space ends the
                        // class name; "a . b" is rejected.
                        token = getNextToken(reader);
                        while (token == TokenType.DOT) {
                            if (getNextToken(reader) != TokenType.IDENTIFIER) {
                                reportCriticalError("invalid permission class name");
                            }
                            permissionName.append(".").append(tokenValue);
                            token = getNextToken(reader);
                        }
                        String permission = permissionName.toString();
                        // The builder is reused across permissions and must be emptied here.
                        permissionName.delete(0, permissionName.length());

                        /* next token may be a TokenType.QUOTES, a TokenType.NULL or a TokenType.SEMICOLON */
                        String name  = null;
                        String actions = null;
                        int args = 0;
                        // The lookahead taken after the class name may already be the next token,
                        // so it is passed in rather than read again.
                        token = skipWS(token, reader);
                        if (token == TokenType.QUOTES || token == TokenType.NULL) {
                            // args counts the given arguments including explicit nulls; "null
                            // null" gives two arguments with both values null.
                            name = (token == TokenType.NULL) ? null : getQuotedString(reader);
                            args++;
                            token = skipWS(reader);
                            if (token == TokenType.QUOTES || token == TokenType.NULL) {
                                actions = (token == TokenType.NULL) ? null : getQuotedString(reader);
                                args++;
                                token = skipWS(reader);
                            }
                        }
                        if (token != TokenType.SEMICOLON) {
                            reportCriticalError("unexpected token instead of ';'");
                        }
                        callback.permission(permission, name, actions, args);
                        break;

                    default:
                        reportCriticalError("unexpected token");
                }
            } catch (NoSuchElementException e) {
                // Covers tokens running out in the middle of a construct.
                reportCriticalError("incomplete policy configuration");
            }
        }
    }

    /**
     * Returns next token if found; null otherwise (end of stream).
     * Takes care of empty tokens like WS and QUOTES.
     *
     * @param reader a buffered reader to tokenize the policy file.
     * @return next token if found; null at the end of the stream
     * @throws java.io.IOException if an IO error occurs
     * @throws PolicyReaderException if an invalid token found
     */
    private TokenType getNextToken(BufferedReader reader) throws IOException, PolicyReaderException {
        // A delimiter found together with a pending identifier is held in nextToken and returned
        // on the following call, and tokenValue is cleared.
        if (nextToken != null) {
            TokenType tmp = nextToken;
            nextToken = null;
            tokenValue = null;
            return tmp;
        }

        StringBuilder builder = new StringBuilder();
        int aChar;
        while ((aChar = reader.read()) != -1) {
            char token = (char)aChar;
            TokenType tmp = null; 

            // Only ASCII letters and digits accumulate outside quotes and DNs; other characters
            // end up in the switch.
            if ((token >= '0' && token <= '9')
                    || (token >= 'a' && token <= 'z')
                    || (token >= 'A' && token <= 'Z')) {
                builder.append(token);
            } else {
                switch (token) {
                    case '\\':
                        // A backslash is kept in the DN text and escapes the next character.
                        // Outside a DN it is a critical error, even inside quotes.
                        if (isDN) {
                            builder.append(token);
                            escape = true;
                        } else {
                            reportCriticalError("invalid character '\\'");
                        }
                        break;
                    case '\r':
                    case '\n':
                    case '\t':
                        // line breaks and tabs always end the current token
                        tmp = dumpIdent(builder);
                        nextToken = TokenType.WS;
                        escape = false;
                        break;
                    case ' ':
                        if (isDN || inQuotes) {
                            builder.append(token);
                        } else {
                            tmp = dumpIdent(builder);
                            nextToken = TokenType.WS;
                        }
                        escape = false;
                        break;
                    case '.':
                        // Inside quotes a dot or semicolon marks the text as a STRING rather than
                        // an IDENTIFIER.
                        if (isDN || inQuotes) {
                            builder.append(token);
                            if (!isDN) {
                                isString = true;
                            }
                        } else {
                            tmp = dumpIdent(builder);
                            nextToken = TokenType.DOT;
                        }
                        escape = false;
                        break;
                    case ';':
                        if (isDN || inQuotes) {
                            builder.append(token);
                            if (!isDN) {
                                isString = true;
                            }
                        } else {
                            tmp = dumpIdent(builder);
                            nextToken = TokenType.SEMICOLON;
                        }
                        escape = false;
                        break;
                    case '{':
                        tmp = dumpIdent(builder);
                        nextToken = TokenType.BRACKET_OPEN;
                        escape = false;
                        break;
                    case '}':
                        tmp = dumpIdent(builder);
                        nextToken = TokenType.BRACKET_CLOSE;
                        escape = false;
                        break;

                    case '[':
                        tmp = dumpIdent(builder);
                        // The DN text starts after '['; the bracket itself is not stored.
                        isDN = true;
                        break;

                    case ']':
                        if (!isDN) {
                            reportCriticalError("invalid character ']'");
                        }
                        // dumpString clears isDN for non-empty text. An empty "[]" returns null
                        // here, leaving isDN set.
                        tmp = dumpIdent(builder);
                        break;

                    case '"':
                        // An escaped quote is only recognised inside a DN, since escape is set
                        // only there.
                        if (isDN && escape) {
                            builder.append(token);
                        } else {
                            if (inQuotes) {
                                // A closing quote always produces a STRING or IDENTIFIER token,
                                // even when empty, before the QUOTES token.
                                tmp = dumpString(builder);
                            } else {
                                tmp = dumpIdent(builder);
                            }
                            inQuotes = !inQuotes;
                            nextToken = TokenType.QUOTES;
                        }
                        escape = false;
                        break;

                    default:
                        if (isDN || inQuotes) {
                            builder.append(token);
                            if (!isDN) {
                                isString = true;
                            }
                        } else {
                            reportCriticalError("invalid character '" + token + "'");
                        }
                        escape = false;
                        break;
                }
            }
            // When no text was pending, the delimiter itself is returned at once.
            if (tmp == null && nextToken != null) {
                tmp = nextToken;
                nextToken = null;
            }

            if (tmp != null) {
                return tmp;
            }
        }

        // At end of stream any pending text becomes the last token, or null if there was none.
        return dumpIdent(builder);
    }

    /**
     * Grabs a string (either Java String or DN).
     * @param builder a collected char string
     * @return TokenType.STRING, TokenType.DN or TokenType.INDENTIFIER
     * @throws PolicyReaderException if not a valid assumed string was found
     */
    private TokenType dumpString(StringBuilder builder) throws PolicyReaderException {
        if (builder.length() == 0) {
            // An empty quoted string "" yields a STRING whose value is the empty string.
            tokenValue = "";
            return TokenType.STRING;
        }

        String str = builder.toString();

        // Bare text beginning with a digit is rejected; quoted strings and DNs may start with a
        // digit.
        if (Character.isDigit(builder.charAt(0)) && !isString && !isDN) {
            if (inQuotes) {
                isString = true;
            } else {
                reportCriticalError("identifier \"" + str + "\" must begin with an alphabetic char");
            }
        }

        tokenValue = builder.toString();

        if (isDN) {
            isDN = false;
            isString = false;
            return TokenType.DN;
        } else if (isString) {
            isString = false;
            return TokenType.STRING;
        } else {
            return TokenType.IDENTIFIER;
        }
    }

    /**
     * Grabs identifier, checks if it is a reserved word.
     * Redirects assumed Java string or DN to dumpString()
     * @param builder a collected char string
     * @return a token according to the collected string
     * @throws PolicyReaderException if not a valid assumed string was found
     */
    private TokenType dumpIdent(StringBuilder builder) throws PolicyReaderException {
        if (builder.length() == 0) {
            return null;
        }

        TokenType result = null;
        String ident = builder.toString();

        if ("client".equals(ident)) {
            result = TokenType.CLIENT;
        } else if ("grant".equals(ident)) {
            result = TokenType.GRANT;
        } else if ("permission".equals(ident)) {
            result = TokenType.PERMISSION;
        } else if ("allowed".equals(ident)) {
            result = TokenType.ALLOWED;
        } else if ("null".equals(ident)) {
            result = TokenType.NULL;
        } else { // happens if builder contains a string/DN
            // Reserved words are recognised before anything else, so a quoted "null" or "grant" is
            // not returned as a STRING.
            result = dumpString(builder);
        }
        return result;
    }

    /**
     * Skips white spaces and returns next token.
     *
     * @return next token different from WS
     * @throws IOException if an IO error occurs
     * @throws PolicyReaderException if an invalid token found
     */
    private TokenType skipWS(BufferedReader reader) throws IOException, PolicyReaderException {
        TokenType token ;
        do {
            token = getNextToken(reader);
        } while (token == TokenType.WS);
        return token;
    }

    /**
     * Returns the lookahead token unless it is WS, in which case white
     * spaces are skipped and the next token is returned.
     *
     * @return next token different from WS
     * @throws IOException if an IO error occurs
     */
    private TokenType skipWS(TokenType lookahead, BufferedReader reader) throws IOException, PolicyReaderException {
        if (lookahead == TokenType.WS) {
            return skipWS(reader);
        } else {
            return lookahead;
        }
    }
 
    /**
     * Reads a quoted client identifier of a grant block.
     *
     * @return the next IDENTIFIER if found
     * @throws PolicyReaderException on unexpected token
     * @throws IOException if an IO error occurs
     */
    private String getQuotedIdent(BufferedReader reader) throws PolicyReaderException, IOException {
        TokenType token = getNextToken(reader);
        String identifier = tokenValue;

        if (token != TokenType.IDENTIFIER) {
            // The value is taken before the type check, since the next getNextToken call may clear
            // it. A null token at end of stream throws NullPointerException on name().
            reportCriticalError("expected INDENTIFIER got " + token.name());
        }
        token = getNextToken(reader);
        if (token != TokenType.QUOTES) {
            reportCriticalError("expected QUOTES got " + token.name());
        }
        return identifier;
    }

    /**
     * Reads permission attribute. This method is used to read either a
     * target name or action list.
     *
     * @return the next STRING, or IDENTIFIER if found
     * @throws PolicyReaderException on unexpected token
     * @throws IOException if an IO error occurs
     */
    private String getQuotedString(BufferedReader reader) throws IOException, PolicyReaderException {
        TokenType token = getNextToken(reader);
        String string = tokenValue;
        // A quoted word without dots or other symbols is tokenized as IDENTIFIER, so both types
        // are accepted as a value.
        if (token != TokenType.STRING && token != TokenType.IDENTIFIER) {
            reportCriticalError("expected STRING or INDENTIFIER got " + token.name());
        }
        token = getNextToken(reader);
        if (token != TokenType.QUOTES) {
            reportCriticalError("expected QUOTES got " + token.name());
        }
        return string;
    }
}
