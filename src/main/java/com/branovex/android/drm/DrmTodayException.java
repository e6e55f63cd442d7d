/*
 * Turns a failed DRMtoday license response into a checked exception that carries a numeric error
 * code and an optional server message. fromResponse maps the HTTP status and body text to a code
 * and a summary. For other statuses it tries to read an errorMessage attribute from an XML body.
 * It then joins any x-dt-error-message header values into errorMessage, which toString appends.
 */
package com.branovex.android.drm;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.branovex.util.FormatUtils;

/**
 * A Server Error with parsed fields returned by DRMtoday servers
 */
public class DrmTodayException extends Exception {
    /**
     * Codes assigned by fromResponse: 0 unknown, 1 invalid request or unknown merchant, 2 not
     * authorized, 3 content or key not found, 6 too many concurrent sessions.
     */
    private int errorCode;
    /**
     * Set only by fromResponse; the public constructors leave it null.
     */
    private String errorMessage;

    public DrmTodayException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public DrmTodayException(String detailMessage, int errorCode, Exception cause) {
        super(detailMessage, cause);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        String msg = super.toString();

        // For example, header values "a" and "b" add ": a; b" after the class name and summary.
        if (errorMessage != null) {
            msg += ": " + errorMessage;
        }

        return msg;
    }

    public static DrmTodayException fromResponse(int responseCode, String errorMessage, Map<String, List<String>> headers) {
        int errorCode = 0;
        String msg;

        switch (responseCode) {
            case 412:
                errorCode = 1;
                // The body is searched as plain text; only merchant lookup failures get their own
                // summary, with code 1 either way.
                if (errorMessage != null && (errorMessage.contains("Merchant not found") || errorMessage.contains("Could not find merchant"))) {
                    msg = "Merchant not found";
                } else {
                    msg = "The request was invalid";
                }
                break;
            case 403: {
                errorCode = 2;
                // A 403 whose body mentions the stream limit moves from code 2 to code 6.
                if (errorMessage != null && errorMessage.contains("Too many concurrent streams")) {
                    errorCode = 6;
                    msg = "Too many concurrent sessions";
                } else {
                    msg = "The license request could not be authorized";
                }
                break;
            }
            // 204 and 404 share code 3 but keep different summaries.
            case 204:
                errorCode = 3;
                msg = "The requested content could not be found";
                break;
            case 404:
                errorCode = 3;
                msg = "License Key not found";
                break;
            default: {
                errorCode = 0;
                msg = "Unknown error";
                try {
                    if (errorMessage != null) {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        try {
                            // Rejects bodies containing a DOCTYPE where the parser supports this
                            // feature; otherwise parsing goes on without it.
                            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignored) {
                            // Not every parser supports this feature
                        }
                        factory.setExpandEntityReferences(false);
                        DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                        Document parse = documentBuilder.parse(new ByteArrayInputStream(errorMessage.getBytes(Charset.forName("UTF-8"))));
                        Element documentElement = parse.getDocumentElement();
                        // getAttribute returns an empty string when the root has no such
                        // attribute, so msg can end up empty rather than "Unknown error".
                        msg = documentElement.getAttribute("errorMessage");

                        if (msg.startsWith("Missing assetIds")) {
                            // An XML message starting with this text maps to the not-found code 3.
                            errorCode = 3;
                        }
                    }
                } catch (Exception e) {
                    // A malformed or non-XML body only logs, leaving code 0 and "Unknown error".
                    Log.d("DrmToday", "Unable to parse error response: " + errorMessage, e);
                }
            }
            break;
        }

        String serverMessage = null;

        if (headers != null) {
            // Looked up with exactly this lowercase key; the Map decides whether other casings
            // match.
            List<String> errors = headers.get("x-dt-error-message");

            if (errors != null && errors.size() > 0) {
                // Several header values become one message, for example "a; b".
                serverMessage = FormatUtils.join(errors, "; ");
            }
        }

        DrmTodayException exception = new DrmTodayException(msg, errorCode);
        // Set after construction because no constructor accepts the server message.
        exception.errorMessage = serverMessage;

        return exception;
    }
}
