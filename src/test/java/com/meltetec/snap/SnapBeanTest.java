/*
 * SnapBean.equals returns an int bit mask of STALE_* flags, zero when nothing relevant differs.
 * PreviewActivity uses the flags to decide what to rebuild. The stale helpers compare a bean with
 * one changed part against a base bean (list a1b2c3 with count 3, template 3000018). The tests
 * then map each kind of change to the flags it raises.
 */
package com.meltetec.snap;

import static com.meltetec.snap.data.SnapBean.STALE_IMAGE;
import static com.meltetec.snap.data.SnapBean.STALE_LOGO;
import static com.meltetec.snap.data.SnapBean.STALE_RECIPIENTS;
import static com.meltetec.snap.data.SnapBean.STALE_TEMPLATE_ID;
import static com.meltetec.snap.data.SnapBean.STALE_TEXT_CONTENT;
import static org.junit.Assert.assertEquals;

import com.meltetec.snap.data.SnapBean;
import com.meltetec.snap.data.SnapBean.Recipients;
import com.meltetec.snap.data.SnapBean.Template;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Which changes since the saved bean mark what PreviewActivity rebuilds. */
public class SnapBeanTest {

    /**
     * The base recipients: the whole list a1b2c3 with a subscriber count of 3.
     */
    private static final Recipients LIST = new Recipients("a1b2c3", 3);
    /**
     * The base template has an empty logo, which is compared with a null logo below.
     */
    private static final Template TEMPLATE = template(3000018, "Title", "", "file:///img.png", "Buy");

    @Test
    public void eachTemplateChangeMarksItsOwnPart() {
        // A null logo and an empty logo count as the same, so nothing is stale.
        assertEquals(0, stale(template(3000018, "Title", null, "file:///img.png", "Buy")));
        assertEquals(STALE_IMAGE, stale(template(3000018, "Title", "", "file:///other.png", "Buy")));
        assertEquals(STALE_LOGO, stale(template(3000018, "Title", "file:///logo.png", "file:///img.png", "Buy")));
        assertEquals(STALE_TEMPLATE_ID, stale(template(3000004, "Title", "", "file:///img.png", "Buy")));
        assertEquals(STALE_TEXT_CONTENT, stale(template(3000018, "Other", "", "file:///img.png", "Buy")));
        // The logo and the button text both change. The result is STALE_TEXT_CONTENT OR
        // STALE_LOGO, so button text falls under text content.
        assertEquals(STALE_TEXT_CONTENT | STALE_LOGO,
                stale(template(3000018, "Title", "file:///logo.png", "file:///img.png", "Shop")));
    }

    @Test
    public void recipientsChangeOnlyWhenTheTargetDiffers() {
        // Only the subscriber count differs (9 against 3), which is not part of the target, so the
        // result is 0.
        assertEquals(0, stale(new Recipients("a1b2c3", 9)));
        assertEquals(STALE_RECIPIENTS, stale(new Recipients("d4e5f6", 3)));
        // A segment of the same list is a different target from the whole list.
        assertEquals(STALE_RECIPIENTS, stale(new Recipients("a1b2c3", 21, "Gmail readers", 2)));
        SnapBean segment = new SnapBean(new Recipients("a1b2c3", 21, "Gmail readers", 2), TEMPLATE, 0);
        // Two segments with the same name and count but different ids (21 and 22) still differ.
        assertEquals(STALE_RECIPIENTS, new SnapBean(new Recipients("a1b2c3", 22, "Gmail readers", 2), TEMPLATE, 0).equals(segment));

        SnapBean chosen = new SnapBean(subscribers("101", "103"), TEMPLATE, 0);
        // The same chosen subscribers in the same order give 0.
        assertEquals(0, new SnapBean(subscribers("101", "103"), TEMPLATE, 0).equals(chosen));
        // The order of chosen ids matters: "103","101" against "101","103" is stale.
        assertEquals(STALE_RECIPIENTS, new SnapBean(subscribers("103", "101"), TEMPLATE, 0).equals(chosen));
    }

    /**
     * Builds the base bean but with the given template, then compares it with the unchanged base.
     */
    private static int stale(Template changed) {
        return new SnapBean(LIST, changed, 0).equals(new SnapBean(LIST, TEMPLATE, 0));
    }

    private static int stale(Recipients changed) {
        return new SnapBean(changed, TEMPLATE, 0).equals(new SnapBean(LIST, TEMPLATE, 0));
    }

    private static Template template(int id, String title, String logo, String image, String button) {
        return new Template(id, title, "Fresh beans", logo, image, "shop.example", button);
    }

    private static Recipients subscribers(String... leids) {
        // The subscriber count passed is simply the number of ids chosen.
        return new Recipients("a1b2c3", new ArrayList<>(Arrays.asList(leids)), leids.length);
    }
}
