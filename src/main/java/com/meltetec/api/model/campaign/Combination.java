package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

/**
 * One variate combination. VariateSettings builds one from each element of its combinations array.
 * The public fields can be read directly or through the getters.
 */
public class Combination extends GenericJsonConverter {

	public String id;
    public int recipients;
    // Subject line values
    public int subjectLine;
	// The send_time combination value
    public int sendTime;
    // The from_name combination value
    public int fromName;
    // The reply_to_addresses combination value
    public int replyTo;
    // The content_description combination value
    public int contentDescription;
						
	public String getId() {
		return id;
	}

	/**
	 * @return the subjectLine
	 */
	public int getSubjectLine() {
		return subjectLine;
	}

	/**
	 * @return the sendTime
	 */
	public int getSendTime() {
		return sendTime;
	}
	
	/**
	 * @return the fromName
	 */
	public int getFromName() {
		return fromName;
	}

	/**
	 * @return the replyTo
	 */
	public int getReplyTo() {
		return replyTo;
	}

	/**
	 * @return the contentDescription
	 */
	public int getContentDescription() {
		return contentDescription;
	}

	/**
	 * @return the recipients
	 */
	public int getRecipients() {
		return recipients;
	}
}
