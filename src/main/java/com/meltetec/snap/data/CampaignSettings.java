/*
 * Gson model of campaign settings: subject line, title, sender name, reply-to address and an
 * inline-CSS flag, serialized under snake_case keys.
 */
package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

public class CampaignSettings {

  @SerializedName("subject_line")
  private String subjectLine;
  @SerializedName("title")
  private String title;
  @SerializedName("from_name")
  private String fromName;
  @SerializedName("reply_to")
  private String replyTo;
  /**
   * This is a primitive boolean, so it is always serialized and reads as false when the parsed
   * JSON lacks the key.
   */
  @SerializedName("inline_css")
  private boolean inlineCss;

  public CampaignSettings(String subjectLine, String title, String fromName, String replyTo, boolean inlineCss) {
    this.subjectLine = subjectLine;
    this.title = title;
    this.fromName = fromName;
    this.replyTo = replyTo;
    this.inlineCss = inlineCss;
  }

  public String getSubjectLine() {
    return subjectLine;
  }

  public String getTitle() {
    return title;
  }

  public String getFromName() {
    return fromName;
  }

  public String getReplyTo() {
    return replyTo;
  }

  public boolean isInlineCss() {
    return inlineCss;
  }
}
