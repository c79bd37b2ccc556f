/*
 * Gson request body for a test send: the addresses under "test_emails" and a send type string
 * under "send_type".
 */
package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

public class SendTestRequest {

  @SerializedName("test_emails")
  String[] testEmails;

  @SerializedName("send_type")
  String sendType;

  public SendTestRequest(String[] testEmails, String sendType) {
    this.testEmails = testEmails;
    this.sendType = sendType;
  }

  public String[] getTestEmails() {
    return testEmails;
  }

  public String getSendType() {
    return sendType;
  }
}
