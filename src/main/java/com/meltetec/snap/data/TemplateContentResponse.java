package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A template's default content: its editable sections by name.
 */
public class TemplateContentResponse {
  @SerializedName("sections")
  HashMap<String, String> sections;

  public HashMap<String, String> getSections() {
    return sections;
  }
}
