/*
 * Builds a full email HTML page from a template in the app's assets and the user's content.
 * loadTemplate reads templates/<name>.html line by line and rejoins the lines with "\n".
 * injectVariables then replaces the *|...|* placeholders across the whole page. When the logo or
 * button is missing, ripOutTableRow deletes the table row marked with that class. A failed read
 * returns null.
 */
package com.meltetec.snap.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.meltetec.mcapp.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateUtil {
  public static String loadTemplate(Context context, String account, String template, String title, String message, String link, String buttonTitle, String mediaImage, boolean includeLogo, String mySnapAppLogo) {
    BufferedReader reader = null;
    try {
      InputStream templateStream = context.getAssets().open("templates/"+template+".html");
      reader = new BufferedReader(new InputStreamReader(templateStream));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // Every line, including the last, ends in "\n". ripOutTableRow rebuilds rows with the same
        // separator and can only find and remove them because of this.
        sb.append(line).append("\n");
      }
      String html = sb.toString();
      return injectVariables(html, title, message, link, buttonTitle, mediaImage, includeLogo, mySnapAppLogo);
    } catch (IOException pE) {
      Logger.e("Unable to load this template", pE);
    } finally {
      if (null != reader) {
        try {
          reader.close();
        } catch (IOException pE) {
          Logger.e("Unable to load this template", pE);
        }
      }
    }
    return null;
  }

  private static String injectVariables(String html, String title, String message, String link, String buttonTitle, String mediaImage, boolean includeLogo, String mySnapAppLogo) {
    String anchorOpen = "";
    String anchorClose = "";
    String htmlEncodedTitle = TextUtils.htmlEncode(title);
    String htmlEncodedMessage = TextUtils.htmlEncode(message);
    String htmlEncodedButtonText = TextUtils.htmlEncode(buttonTitle);
    // The anchored message fills *|EMAIL_MESSAGE|*, while *|EMAIL_MESSAGE_RAW|* gets the encoded
    // text without added links; both get <br /> for line breaks.
    String anchoredMessage = anchorMyMessage(htmlEncodedMessage);
    if (includeLogo && !TextUtils.isEmpty(link)) {
      if (!link.startsWith("http://") && !link.startsWith("https://")) {
        link = "http://" + link;
      }

      anchorOpen  = String.format(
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
    // The anchor placeholders are replaced everywhere in the page, so every element using them
    // links to the same URL, or to nothing when no logo link applies.
    html = html
        .replace("*|EMAIL_TITLE|*", (htmlEncodedTitle == null ? "" : htmlEncodedTitle))
        .replace("*|EMAIL_MESSAGE|*", (TextUtils.isEmpty(anchoredMessage) ? "" : anchoredMessage.trim().replaceAll("(\r\n|\n\r|\r|\n)", "<br />")))
        .replace("*|EMAIL_MESSAGE_RAW|*", (TextUtils.isEmpty(htmlEncodedMessage) ? "" : htmlEncodedMessage.trim().replaceAll("(\r\n|\n\r|\r|\n)", "<br />")))
        .replace("*|ANCHOR_OPEN|*", anchorOpen)
        .replace("*|ANCHOR_CLOSE|*", anchorClose);

    if (mediaImage == null) {
      mediaImage = "";
    }
    html = html
        .replace("*|EMAIL_IMAGE|*", mediaImage);

    // The literal text "null" counts as no logo, and the row with class "logoRow" is removed
    // instead of being filled.
    if (TextUtils.isEmpty(mySnapAppLogo) || mySnapAppLogo.equals("null")) {
      html = ripOutTableRow(html, "logoRow");
    } else {
      html = html.replace("*|LOGO_IMAGE|*", mySnapAppLogo);
    }

    if (htmlEncodedButtonText == null || htmlEncodedButtonText.equals("")) {
      html = ripOutTableRow(html, "emailButton");
    } else {
      html = html.replace("*|BUTTON_TEXT|*", htmlEncodedButtonText)
          .replace("*|BUTTON_LINK|*", link);
    }

    return html;
  }

  /**
   * Take an input message, detect any URLs, and anchor wrap them
   * @return complex message with html-wrapped URL links
   */
  private static String anchorMyMessage(String message) {
    Pattern webUrlPattern = Patterns.WEB_URL;
    Matcher urlMatcher = webUrlPattern.matcher(message);
    StringBuffer result = new StringBuffer();
    while (urlMatcher.find()) {
      String firstHit = urlMatcher.group();

      // watch out for email addresses that found their way in here
      if (!message.contains("@" + firstHit) && !message.contains(firstHit + "@")) {
        firstHit = URLUtil.guessUrl(firstHit);
        // quoteReplacement stops $ or \ in a URL from being read as group references or escapes.
        urlMatcher.appendReplacement(result, Matcher.quoteReplacement("<a href=\""+firstHit+"\">"+firstHit+"</a>"));
      }
    }
    urlMatcher.appendTail(result);

    return result.toString();
  }

  /**
   * Gathers a line containing class="<className>" and the lines after it until the row count
   * reaches zero, then deletes every occurrence of that exact text. The marker line is assumed to
   * open one row, and nested <tr lines raise the count. Example: <tr class="logoRow">, <td>x</td>,
   * </tr> give counts 1, 1, 0, so all three lines are removed. With no match, trCode stays empty
   * and html comes back unchanged.
   */
  private static String ripOutTableRow(String html, String className) {
    String trCode = "";
    Scanner scanner = new Scanner(html);
    boolean isRipping = false;
    int rowCount = 0;
    while (scanner.hasNextLine()) {
      String line = scanner.nextLine();
      if (line == null) {
        break;
      }
      if (isRipping) {
        trCode += line;
        trCode += "\n";
        if (line.contains("<tr")) {
          ++rowCount;
        }
        if (line.contains("</tr")) {
          --rowCount;
        }
        if (rowCount < 1) {
          break;
        }
      }
      if (line.contains("class=\"" + className + "\"")) {
        trCode += line;
        trCode += "\n";
        isRipping = true;
        rowCount = 1;
      }
    }

    return html.replace(trCode, "");
  }
}
