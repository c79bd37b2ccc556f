/*
 * Decodes a campaign's delivery state from JSON. The shared populate step runs first, then the
 * snake_case keys can_cancel, status, emails_sent and emails_canceled are read by hand onto their
 * fields. A key that is absent leaves its field unchanged, which is false, null or 0 on a fresh
 * instance.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryStatus extends GenericJsonConverter {

	private boolean enabled;
	private boolean canCancel;
	private Status status;
	private int emailsSent;
	private int emailsCanceled;
	
	public enum Status {
		DELIVERING, 
		DELIVERED,
		CANCELING,
		CANCELED;
	}
	
	public DeliveryStatus() {
	}
	
	@Override
	public void loadFromJson(final JSONObject j) throws JSONException {
		super.populateObjectFromJson(this, j, true, "canCancel", "status", "emailsSent", "emailsCanceled");
		
		if (j.has("can_cancel")) {
			canCancel = j.getBoolean("can_cancel");
		}
		
		// Matching is exact and case-sensitive, so a value such as "Delivered" or an unknown word
		// leaves status as it was.
		if (j.has("status")) {
			final String t = j.getString("status");
			if (t.equals("delivering")) {
				status = Status.DELIVERING;
			} else if (t.equals("delivered")) {
				status = Status.DELIVERED;
			} else if (t.equals("canceling")) {
				status = Status.CANCELING;
			} else if (t.equals("canceled")) {
				status = Status.CANCELED;
			}
		}
	
		// getInt throws JSONException when the value cannot be read as a number, which ends the
		// load with later fields unset.
		if (j.has("emails_sent")) {
			emailsSent = j.getInt("emails_sent");
		}
		
		if (j.has("emails_canceled")) {
			emailsCanceled = j.getInt("emails_canceled");
		}
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return the canCancel
	 */
	public boolean isCanCancel() {
		return canCancel;
	}

	/**
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * @return the emailsSent
	 */
	public int getEmailsSent() {
		return emailsSent;
	}

	/**
	 * @return the emailsCanceled
	 */
	public int getEmailsCanceled() {
		return emailsCanceled;
	}
	
}
