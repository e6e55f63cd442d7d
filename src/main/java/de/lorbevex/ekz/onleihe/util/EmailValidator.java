package de.lorbevex.ekz.onleihe.util;

import android.text.TextUtils;

/**
 * Validator for email addresses.
 */
public class EmailValidator {

    /**
     * Validates whether an e-mail address is valid.
     *
     * <p>Uses some simple rules:
     * 1 The local part has a maximum of 64 characters
     * 2 The domain part has a maximum of 255 characters
     * 3 The local part may take the format of a quoted string
     * 4 The domain may be an IPv4 or IPv6 address literal in square brackets
     * 5 Comments within parentheses must be matched
     * </p>
     *
     * @param email The e-mail address string to check
     * @return <code>true</code> if it looks like an e-mail address
     */
    public static boolean isValidEmailAddress(final String email) {
        if (TextUtils.isEmpty((email))) {
            return false;
        }
        // Overall limit, checked before the local and domain part limits below.
        if (email.length() > 254) {
            return false;
        }
        boolean quotedString = false;
        int comment = 0;
        boolean escaping = false;
        final char[] emailChars = email.toCharArray();
        boolean lastCharWasDot = false;
        int atPos = -1;
        boolean atFound = false;
        boolean spaced = false;
        boolean addressed = false;
        boolean domainHasDot = false;
        for (int i = 0; i < emailChars.length; i++) {
            final char aChar = emailChars[i];
            if (aChar == '\\') {
                if (!quotedString) { //can only escape inside a quoted string
                    return false;
                }
                // Toggling lets "\\\\" stand for a literal backslash without escaping the next
                // character.
                escaping = !escaping;
                continue;
            } else if (aChar == '"') {
                if (!escaping) {
                    if (!quotedString && i != 0) {   //a quoted string may only start at the beginning
                        return false;
                    }
                    // A closing quote at the very end passes here but fails later because there is
                    // no '@'.
                    if (quotedString) {  //the next char should be a '@'
                        if (emailChars.length > i + 1) {
                            if (emailChars[i + 1] != '@') {
                                return false;  //not valid
                            }
                        }
                    }
                    quotedString = !quotedString;
                    continue;
                } else if (!quotedString) { //an escaped quote must be inside a quoted string
                    return false;
                }
            }

            // addressed is set at the first unquoted '@', so brackets are allowed only in the
            // domain.
            if (!quotedString && !addressed) {
                if (aChar == '[' || aChar == ']') { //[ or ] only allowed in a quoted string or in the domain
                    return false;
                }
            }
            if (aChar == ' ' && !quotedString) {
                spaced = true;
                continue;
            }
            if (spaced && aChar != '@') {
                return false; //only an '@' may follow a space
            }
            if (aChar == '(' && (!quotedString || !escaping)) { //unless escaped in a quoted string, change the level
                comment++;
            }
            if (aChar == ')' && (!quotedString || !escaping)) { //unless escaped in a quoted string, change the level
                comment--;
            }
            if (comment < 0) {
                return false;
            }
            if (aChar == ',') {
                if (!escaping && !quotedString) { //comma not supported outside quoted string and without escape
                    return false;
                }
            } else if (aChar == '@') {
                if (!escaping && !quotedString) {  //@ was found there should only be one
                    if (atFound) {  //it's not the first one
                        return false;
                    }
                    if (i == 0 || i == emailChars.length - 1) {
                        return false; //starts/ends with a '@'
                    }
                    if (comment != 0) {
                        return false; //unclosed comment before the '@'
                    }
                    // A comment may not touch the '@', so "a)@b" and "a@)b" are rejected.
                    if (i > 0 && emailChars[i - 1] == ')') {
                        return false;
                    }
                    if (i + 1 < emailChars.length && emailChars[i + 1] == ')') {
                        return false;
                    }
                    atFound = true;
                    atPos = i;
                    addressed = true;
                } else if (!atFound && !quotedString) {  //a quoted or escaped @ must be in a quoted string or after the address @
                    return false;
                }
            } else if (aChar == '.') {
                if (lastCharWasDot && !quotedString) {
                    return false; //we may not have a '..'
                } else if (i == 0 || i == emailChars.length - 1) {
                    return false; //starts/ends with a '.'
                } else if (atFound) {
                    // domainHasDot switches on the label checks after the loop.
                    domainHasDot = true; //dot in the domain
                }
                lastCharWasDot = true;
            } else {
                lastCharWasDot = false; //any other char resets
            }
            // The continue branches for a backslash skip this reset, which is how the escape
            // carries over to the next character.
            escaping = false; //an escape only affects the next char
        }
        // Rejects unbalanced parentheses, a trailing backslash, an unclosed quote and a missing
        // '@'.
        if (comment != 0) {
            return false;
        }
        if (escaping) {
            return false;
        }
        if (quotedString) {
            return false;
        }
        if (atPos < 0) {
            return false;
        }
        final String emailLocalPart = email.substring(0, atPos);
        final String emailDomainPart = email.substring(atPos + 1);
        final int emailDomainPartLength = emailDomainPart.length();
        final int emailLocalPartLength = emailLocalPart.length();
        // Example: a 65-character local part is rejected even when the total is within 254.
        if (emailLocalPartLength > 64) {
            return false;
        } else if (emailDomainPartLength > 255) {
            return false;
        }
        if ((emailLocalPart.charAt(emailLocalPartLength - 1) == '.')
                || (emailLocalPart.charAt(0) == '.')) {
            return false;
        } else if (emailDomainPart.charAt(0) == '[' && emailDomainPart.charAt(emailDomainPartLength - 1) == ']') {
            for (int i = 1; i < emailDomainPartLength - 1; i++) {
                switch (emailDomainPart.charAt(i)) {
                    case ':':
                    case '.':
                    case 'x':
                    case 'a':
                    case 'b':
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                    case 'A':
                    case 'B':
                    case 'C':
                    case 'D':
                    case 'E':
                    case 'F':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        break;
                    default:
                        return false;
                }
            }
            return true;
        } else if (emailDomainPart.charAt(0) != '(' && !Character.isLetterOrDigit(emailDomainPart.charAt(0))) {
            return false;
        } else {
            //if the domain part contains a dot, check its labels
            if (domainHasDot) {
                int lastDotPos = emailDomainPart.lastIndexOf('.');
                if (lastDotPos > 0) {
                    int dotStartPos = 0;
                    final String domainPart1 = emailDomainPart.substring(0, lastDotPos);
                    final int domainPart1Len = domainPart1.length();
                    // The character before the last dot must be a letter, a digit or ')', so
                    // "a@b-.com" fails.
                    if (domainPart1.charAt(domainPart1Len - 1) != ')' && !Character.isLetterOrDigit(domainPart1.charAt(domainPart1Len - 1))) {
                        return false;
                    }
                    for (int i = 0; i < domainPart1Len - 1; i++) {
                        if (domainPart1.charAt(i) == '.') {
                            // A run of more than 63 characters between dots is rejected.
                            if ((i - dotStartPos) > 63) {
                                return false;
                            } else {
                                dotStartPos = i + 1;
                            }
                        }
                    }
                    if ((domainPart1Len - dotStartPos) > 63) {
                        return false;
                    }
                }
                final String domainPart2 = emailDomainPart.substring(lastDotPos + 1);
                final int domainPart2Len = domainPart2.length();
                // The last label must start and end with a letter, a digit or a parenthesis, so
                // "a@b.-com" fails.
                if (!(domainPart2.charAt(domainPart2Len - 1) == ')' || Character.isLetterOrDigit(domainPart2.charAt(domainPart2Len - 1)))
                        || !(domainPart2.charAt(0) == '(' || Character.isLetterOrDigit(domainPart2.charAt(0)))) {
                    return false;
                }
            }
            return true;
        }
    }
}
