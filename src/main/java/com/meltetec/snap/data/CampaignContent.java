/*
 * Gson model for campaign content: a template reference with a numeric id and a sections value,
 * written under the "template" key.
 */
package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

public class CampaignContent {

  @SerializedName("template")
  private Template template;

  public CampaignContent(Template template) {
    this.template = template;
  }

  public Template getTemplate() {
    return template;
  }

  public static class Template {
    @SerializedName("id")
    private int id;
    @SerializedName("sections")
    private Object sections;

    public Template(int id, Object sections) {
      this.id = id;
      this.sections = sections;
    }

    public int getId() {
      return id;
    }

    public Object getSections() {
      return sections;
    }
  }
}
