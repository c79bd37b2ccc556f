/*
 * Unit tests of template filling. TemplateUtil.loadTemplate fills a named HTML template with
 * title, message, link, button, image and logo. The tests check that absent logo and button rows
 * are removed, the image is linked only when clickable, message URLs become anchors, and $ signs
 * survive. NewTemplateUtil.injectSections fills a map of section snippets without changing the
 * input map. UriUtils.toString turns a media-documents image Uri into a media store Uri and leaves
 * other Uris as they are.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltetec.snap.util.NewTemplateUtil;
import com.meltetec.snap.util.TemplateUtil;
import com.meltetec.snap.util.UriUtils;

import android.net.Uri;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The template markers: rows ripped out, anchors, message links; and the sections of the new templates. */
@RunWith(RobolectricTestRunner.class)
public class TemplateUtilTest {

    /**
     * The campaign image, as a media store Uri.
     */
    private static final String IMAGE = "content://media/external/images/media/7";
    private static final String LOGO = "file:///data/files/1logo.png";

    @Test
    public void logoAndButtonRowsGoWhenAbsent() {
        // No link, no button, not clickable and no logo. The logo and button rows vanish with
        // their markers, and the title's "&" is escaped to "&amp;".
        String html = load("", "", false, null);
        assertFalse(html.contains("logoRow") || html.contains("emailButton") || html.contains("*|"));
        assertTrue(html.contains("<td><h1>Fish &amp; chips</h1>"));

        // With a logo, a row of class logoRow holds its img. The button's href is the link exactly
        // as typed, with no scheme added.
        html = load("shop.example/fish", "Order", false, LOGO);
        assertTrue(html.contains("<tr class=\"logoRow\">\n<td><img src=\"" + LOGO + "\""));
        assertTrue(html.contains("<a class=\"button\" href=\"shop.example/fish\">Order</a>"));
    }

    @Test
    public void imageLinksOnlyWhenClickable() {
        assertTrue(load("shop.example/fish", "", true, null)
                .contains("<td><a href=\"http://shop.example/fish\" target=\"_blank\""));
        // A non-clickable image is a bare img even when a link is given.
        assertTrue(load("shop.example/fish", "", false, null).contains("<td><img src=\"" + IMAGE + "\""));
    }

    @Test
    public void messageLinksAnchoredButNotEmailAddresses() {
        String html = TemplateUtil.loadTemplate(RuntimeEnvironment.getApplication(), "acct", "b_open_sans", "Fish",
                "See www.shop.example\nor write to ann@mail.example", "", "", IMAGE, false, null);
        assertTrue(html.contains("<p>See <a href=\"http://www.shop.example/\">http://www.shop.example/</a>"
                + "<br />or write to ann@mail.example</p>"));
    }

    @Test
    public void messageLinksKeepDollarSigns() {
        // In a Java regex replacement string "$1" would mean a group. Here it must appear
        // literally in both the href and the link text.
        String link = "<a href=\"http://shop.example/a$1\">http://shop.example/a$1</a>";
        assertTrue(TemplateUtil.loadTemplate(RuntimeEnvironment.getApplication(), "acct", "b_open_sans", "Fish",
                "See shop.example/a$1", "", "", IMAGE, false, null).contains("<p>See " + link));
        HashMap<String, String> sections = new HashMap<>();
        sections.put("email_message", "*|EMAIL_MESSAGE|*");
        // The same message through injectSections fills the email_message placeholder with the
        // same linked text.
        assertEquals("See " + link, NewTemplateUtil.injectSections(sections, "Fish", "See shop.example/a$1", "",
                "", IMAGE, false, null).get("email_message"));
    }

    @Test
    public void sectionsFilledOrEmptied() {
        HashMap<String, String> sections = new HashMap<>();
        sections.put("email_logo", "*|ANCHOR_OPEN|*<img src=\"*|LOGO_IMAGE|*\">*|ANCHOR_CLOSE|*");
        sections.put("email_image", "*|ANCHOR_OPEN|*<img src=\"*|EMAIL_IMAGE|*\">*|ANCHOR_CLOSE|*");
        sections.put("email_button", "<a href=\"*|BUTTON_LINK|*\">*|BUTTON_TEXT|*</a>");
        sections.put("footer", "*|LIST:COMPANY|*");
        // The copy lets the test prove below that injectSections leaves its input map unchanged.
        HashMap<String, String> copy = new HashMap<>(sections);

        HashMap<String, String> linked = NewTemplateUtil.injectSections(sections, "Fish", "Hot", "shop.example",
                "Order", IMAGE, true, LOGO);
        String anchor = "<a href=\"http://shop.example\" target=\"_blank\"";
        assertTrue(linked.get("email_logo").startsWith(anchor) && linked.get("email_logo").contains(LOGO));
        assertTrue(linked.get("email_image").startsWith(anchor) && linked.get("email_image").endsWith("</a>"));
        assertEquals("<a href=\"http://shop.example\">Order</a>", linked.get("email_button"));
        // Markers other than those the method fills, such as the footer's, are left as they are.
        assertEquals("*|LIST:COMPANY|*", linked.get("footer"));
        assertEquals(copy, sections);

        // An empty link and no logo clear the logo and button sections. The image stays, and its
        // anchor markers are removed even though clickable is true.
        HashMap<String, String> bare = NewTemplateUtil.injectSections(sections, "Fish", "Hot", "", "", IMAGE, true,
                null);
        assertEquals("", bare.get("email_logo"));
        assertEquals("", bare.get("email_button"));
        assertEquals("<img src=\"" + IMAGE + "\">", bare.get("email_image"));
    }

    @Test
    public void documentImageShownFromTheMediaStore() {
        // A media-documents Uri for "image:42" becomes the media store Uri for image 42.
        assertEquals("content://media/external/images/media/42", UriUtils.toString(
                Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
        String file = "content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fa.jpg";
        // A document Uri from another provider is returned unchanged.
        assertEquals(file, UriUtils.toString(Uri.parse(file)));
    }

    /**
     * Fills the fixed template "a_philosopher" with title "Fish & chips" and message "Hot",
     * varying only link, button, clickability and logo.
     */
    private static String load(String link, String button, boolean clickable, String logoUri) {
        return TemplateUtil.loadTemplate(RuntimeEnvironment.getApplication(), "acct", "a_philosopher", "Fish & chips",
                "Hot", link, button, IMAGE, clickable, logoUri);
    }
}
