/*
 * Serializable snapshot of one send: who receives it (Recipients), what the email says (Template),
 * an image source code, and a DownStream record filled in later through the setters. Comparing two
 * snapshots with equals(SnapBean) yields a bit mask of the parts that differ. merge carries the
 * downstream record from a saved snapshot into this one.
 */
package com.meltetec.snap.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SnapBean implements Serializable {

    /**
     * The single-bit flags 1, 2, 4, 8 and 16 OR together. NEW_CAMPAIGN is 14, equal to STALE_LOGO
     * | STALE_TEXT_CONTENT | STALE_TEMPLATE_ID. STALE_CONTENT works out to 14 | 1 | 2 = 15, which
     * is all four content flags without STALE_RECIPIENTS.
     */
    public static final int STALE_IMAGE = 1,
            STALE_LOGO = 2,
            STALE_TEXT_CONTENT = 4,
            STALE_TEMPLATE_ID = 8,
            NEW_CAMPAIGN = 14,
            STALE_CONTENT = NEW_CAMPAIGN | STALE_IMAGE | STALE_LOGO,
            STALE_RECIPIENTS = 16;

    private Recipients recipients;

    private Template template;

    /**
     * Stored as given and only read back through imageFrom(); no constant for its values is
     * defined here.
     */
    private int imageFrom;

    /**
     * Created in the constructor and only ever replaced by another bean's holder, so it is never
     * null, though its fields start null.
     */
    private DownStream downStream;

    public SnapBean(Recipients recipients, Template template, int imageFrom) {
        this.recipients = recipients;
        this.template = template;
        this.imageFrom = imageFrom;
        this.downStream = new DownStream();
    }

    /**
     * Overloads rather than overrides Object.equals and returns a flag mask that is 0 when nothing
     * differs. The template bits come from Template.equals, and STALE_RECIPIENTS is added when
     * Recipients.equals is false. For example, a changed logo plus a new segment gives 2 | 16 =
     * 18.
     */
    public int equals(SnapBean comparable) {
        int staleFields = template.equals(comparable.template);

        staleFields = recipients.equals(comparable.recipients)
                ? staleFields : staleFields | STALE_RECIPIENTS;

        return staleFields;
    }

    public int imageFrom() {
        return imageFrom;
    }

    public Recipients.Target target() {
        return recipients.target;
    }

    public String listId() {
        return recipients.listId;
    }

    public int segmentId() {
        return recipients.segmentId;
    }

    public String segmentName() {
        return recipients.segmentName;
    }

    public ArrayList<String> subscribers() {
        return recipients.subscribers;
    }

    public int subscriberCount() {
        return recipients.subscriberCount;
    }

    public int templateId() {
        return template.templateId;
    }

    public String emailTitle() {
        return template.emailTitle;
    }

    public String emailMessage() {
        return template.emailMessage;
    }

    public String upstreamLogo() {
        return template.upstreamLogo;
    }

    public String upstreamImage() {
        return template.upstreamImage;
    }

    public String imageLink() {
        return template.imageLink;
    }

    public String buttonTitle() {
        return template.buttonTitle;
    }

    public String campaignId() {
        return downStream.campaignId;
    }

    public String archiveUrl() {
        return downStream.archiveUrl;
    }

    public String downstreamLogo() {
        return downStream.logo;
    }

    public String downstreamImage() {
        return downStream.image;
    }

    public HashMap<String, String> templateSections() {
        return downStream.templateSections;
    }

    public void setCampaignId(String campaignId) {
        downStream.campaignId = campaignId;
    }

    public void setArchiveUrl(String archiveUrl) {
        downStream.archiveUrl = archiveUrl;
    }

    public void setDownstreamLogo(String logo) {
        downStream.logo = logo;
    }

    public void setDownstreamImage(String image) {
        downStream.image = image;
    }

    public void setTemplateSections(HashMap<String, String> sections) {
        downStream.templateSections = sections;
    }

    /**
     * Assigns the saved bean's DownStream object itself, so afterwards both beans share one holder
     * and a setter on either changes both. This bean's recipients, template and imageFrom stay its
     * own.
     */
    public void merge(SnapBean saved) {
        downStream = saved.downStream;
    }

    /**
     * Turns null into an empty string so Template.equals can call equals on every string field
     * without null checks.
     */
    private static String sanitize(String string) {
        return string == null ? "" : string;
    }

    /**
     * Each constructor fixes the target and fills only the fields that target uses; the rest keep
     * null or 0.
     */
    public static class Recipients implements Serializable {

        public enum Target {
            LIST,
            SEGMENT,
            SUBSCRIBERS
        }

        private Target target;

        private String listId;

        private int segmentId;

        private String segmentName;

        private ArrayList<String> subscribers;

        private int subscriberCount;

        public Recipients(String listId, int subscriberCount) {
            this.target = Target.LIST;
            this.listId = listId;
            this.subscriberCount = subscriberCount;
        }

        public Recipients(String listId, int segmentId, String segmentName, int subscriberCount) {
            this.target = Target.SEGMENT;
            this.listId = listId;
            this.segmentId = segmentId;
            this.segmentName = segmentName;
            this.subscriberCount = subscriberCount;
        }

        public Recipients(String listId, ArrayList<String> subscribers, int subscriberCount) {
            this.target = Target.SUBSCRIBERS;
            this.listId = listId;
            this.subscribers = subscribers;
            this.subscriberCount = subscriberCount;
        }

        /**
         * Two recipients match only with the same target and list id. SEGMENT also needs the same
         * segment id and name, and SUBSCRIBERS needs lists equal element by element in order.
         * subscriberCount is never compared.
         */
        @Override
        public boolean equals(Object o) {
            if ((o instanceof Recipients)) {
                Recipients comp = (Recipients) o;
                if (target.equals(comp.target)) {
                    switch (target) {
                        case LIST:
                            return listId.equals(comp.listId);
                        case SEGMENT:
                            return listId.equals(comp.listId)
                                    && (segmentId == comp.segmentId)
                                    && segmentName.equals(comp.segmentName);
                        case SUBSCRIBERS:
                            return listId.equals(comp.listId)
                                    && subscribers.equals(comp.subscribers);
                    }
                }
            }
            return false;
        }
    }

    public static class Template implements Serializable {

        private int templateId;

        private String emailTitle;

        private String emailMessage;

        private String upstreamLogo;

        private String upstreamImage;

        private String imageLink;

        private String buttonTitle;

        /**
         * Every string passes through sanitize, so these fields hold "" instead of null.
         */
        public Template(int templateId, String emailTitle, String emailMessage,
                        String upstreamLogo, String upstreamImage,
                        String imageLink, String buttonTitle) {
            this.templateId = templateId;
            this.emailTitle = SnapBean.sanitize(emailTitle);
            this.emailMessage = SnapBean.sanitize(emailMessage);
            this.upstreamLogo = SnapBean.sanitize(upstreamLogo);
            this.upstreamImage = SnapBean.sanitize(upstreamImage);
            this.imageLink = SnapBean.sanitize(imageLink);
            this.buttonTitle = SnapBean.sanitize(buttonTitle);
        }

        /**
         * Builds the mask one check at a time: a different logo adds STALE_LOGO, image adds
         * STALE_IMAGE and template id adds STALE_TEMPLATE_ID. Any change among title, message,
         * link or button text adds one STALE_TEXT_CONTENT bit. For example, a new title and a new
         * image give 4 | 1 = 5.
         */
        public int equals(Template compared) {
            int staleFields = 0;

            // stale logo?
            staleFields = upstreamLogo.equals(compared.upstreamLogo)
                    ? staleFields : staleFields | STALE_LOGO;

            // stale image?
            staleFields = upstreamImage.equals(compared.upstreamImage)
                    ? staleFields : staleFields | STALE_IMAGE;

            // stale template?
            staleFields = (templateId == compared.templateId)
                    ? staleFields : staleFields | STALE_TEMPLATE_ID;

            // stale text and link content?
            if (!emailTitle.equals(compared.emailTitle)
                    || !emailMessage.equals(compared.emailMessage)
                    || !imageLink.equals(compared.imageLink)
                    || !buttonTitle.equals(compared.buttonTitle)) {

                staleFields = staleFields | STALE_TEXT_CONTENT;
            }

            return staleFields;
        }

    }

    /**
     * Values filled in after creation, reachable only through SnapBean's getters, setters and
     * merge.
     */
    private static class DownStream implements Serializable {

        private String campaignId;

        private String archiveUrl;

        private String logo;

        private String image;

        private HashMap<String, String> templateSections;

        public DownStream() {
        }

    }
}
