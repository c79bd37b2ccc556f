package com.meltetec.snap;

/**
 * A place a post can be shared to: the user's own timeline or one of their pages.
 */
public class FacebookShareItem {

    private final String id;
    private final String title;
    private final String description;
    private final String pictureUrl;

    public FacebookShareItem(String id, String title, String description, String pictureUrl) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.pictureUrl = pictureUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
