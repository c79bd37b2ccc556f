/*
 * Fills email template sections, held as a map from section key to HTML fragment, with a title,
 * message, link, button text, image and logo. injectSections works on a shallow copy, so the
 * caller's map keeps its placeholders and can be filled again. Each known key has its own
 * placeholders, and unknown keys pass through unchanged. The message is HTML-encoded and then
 * passed through anchorMyMessage, so bare URLs become links before line breaks turn into <br />
 * tags.
 */
package com.meltetec.snap.util;

import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewTemplateUtil {

    public static HashMap<String, String> injectSections(final HashMap<String, String> sections,
                                                         String title,
                                                         String message,
                                                         String link,
                                                         String buttonTitle,
                                                         String mediaImage,
                                                         boolean includeLogo,
                                                         String mySnapAppLogo) {
        HashMap<String, String> injectedSections = (HashMap<String, String>) sections.clone();

        String anchorOpen = "";
        String anchorClose = "";
        String htmlEncodedTitle = TextUtils.htmlEncode(title);
        String htmlEncodedMessage = TextUtils.htmlEncode(message);
        String htmlEncodedButtonText = TextUtils.htmlEncode(buttonTitle);
        htmlEncodedMessage = anchorMyMessage(htmlEncodedMessage);
        if (includeLogo && !TextUtils.isEmpty(link)) {
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                link = "http://" + link;
            }

            // In the format string, %% yields a single %, so the style reads "100%"; only %s takes
            // the link.
            anchorOpen = String.format(
                    "<a href=\"%s\" target=\"_blank\" style=\"" +
                            "mso-line-height-rule: exactly;" +
                            "-ms-text-size-adjust: 100%%;" +
                            "-webkit-text-size-adjust: 100%%;" +
                            "margin: 0 !important;" +
                            "padding: 0 !important;" +
                            "\">",
                    link
            );
            anchorClose = "</a>";
        }

        // Calling put on a key already in the map only replaces its value, which is not a
        // structural change, so writing back inside this loop keeps the iteration valid.
        for (HashMap.Entry<String, String> entry : injectedSections.entrySet()) {
            String sectionKey = entry.getKey();
            String sectionValue = entry.getValue();

            switch (sectionKey) {
                case "email_title":
                    sectionValue = sectionValue.replace("*|EMAIL_TITLE|*", (htmlEncodedTitle == null ? "" : htmlEncodedTitle));
                    injectedSections.put(sectionKey, sectionValue);

                    break;
                case "email_message":
                    // The pattern tries \r\n and \n\r before single characters, so "a\r\nb" gives
                    // "a<br />b" rather than two breaks. Trimming first stops leading or trailing
                    // newlines from adding breaks.
                    sectionValue = sectionValue.replace("*|EMAIL_MESSAGE|*",
                            (TextUtils.isEmpty(htmlEncodedMessage) ? "" : htmlEncodedMessage.trim().replaceAll("(\r\n|\n\r|\r|\n)", "<br />")));
                    injectedSections.put(sectionKey, sectionValue);

                    break;
                case "email_logo":
                    // The literal text "null" is treated like a missing logo, and the whole logo
                    // section becomes empty.
                    if (TextUtils.isEmpty(mySnapAppLogo) || mySnapAppLogo.equals("null")) {
                        sectionValue = "";
                    } else {
                        sectionValue = sectionValue.replace("*|LOGO_IMAGE|*", mySnapAppLogo)
                                .replace("*|ANCHOR_OPEN|*", anchorOpen)
                                .replace("*|ANCHOR_CLOSE|*", anchorClose);
                    }

                    injectedSections.put(sectionKey, sectionValue);

                    break;
                case "email_button":
                    if (htmlEncodedButtonText == null || htmlEncodedButtonText.equals("")) {
                        sectionValue = "";
                    } else {
                        sectionValue = sectionValue.replace("*|BUTTON_TEXT|*", htmlEncodedButtonText)
                                .replace("*|BUTTON_LINK|*", link);
                    }

                    injectedSections.put(sectionKey, sectionValue);

                    break;
                case "email_image":
                    if (mediaImage == null) {
                        mediaImage = "";
                    }

                    sectionValue = sectionValue.replace("*|EMAIL_IMAGE|*", mediaImage)
                            .replace("*|ANCHOR_OPEN|*", anchorOpen)
                            .replace("*|ANCHOR_CLOSE|*", anchorClose);

                    injectedSections.put(sectionKey, sectionValue);

                    break;
            }
        }

        return injectedSections;
    }

    /**
     * Take an input message, detect any URLs, and anchor wrap them
     *
     * @return complex message with html-wrapped URL links
     */
    private static String anchorMyMessage(String message) {
        Pattern webUrlPattern = Patterns.WEB_URL;
        Matcher urlMatcher = webUrlPattern.matcher(message);
        StringBuffer result = new StringBuffer();
        // A skipped hit gets no appendReplacement call, so its text is copied unchanged by the
        // next appendReplacement or by appendTail. The '@' check searches the whole message, so a
        // hit that sits next to '@' anywhere stays unwrapped wherever it appears.
        while (urlMatcher.find()) {
            String firstHit = urlMatcher.group();

            // watch out for email addresses that found their way in here
            if (!message.contains("@" + firstHit) && !message.contains(firstHit + "@")) {
                // guessUrl supplies a scheme when the hit lacks one, and that form serves as both
                // the href and the visible text.
                firstHit = URLUtil.guessUrl(firstHit);
                // quoteReplacement keeps appendReplacement from reading $ and \ as group references
                // and escapes.
                urlMatcher.appendReplacement(result, Matcher.quoteReplacement("<a href=\"" + firstHit + "\">" + firstHit + "</a>"));
            }
        }
        urlMatcher.appendTail(result);

        return result.toString();
    }
}
