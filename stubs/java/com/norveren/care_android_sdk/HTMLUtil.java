// Stand-in for the Readium launcher's HTMLUtil, which no registry serves.
package com.norveren.care_android_sdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLUtil {

    private static final Pattern HEAD = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE);

    /** Puts the text right after the opening head tag; the page unchanged when it has none. */
    public static String htmlByInjectingIntoHead(String html, String inject) {
        Matcher m = HEAD.matcher(html);
        if (!m.find()) {
            return html;
        }
        return html.substring(0, m.end()) + "\n" + inject + "\n" + html.substring(m.end());
    }
}
