/*
 * Decodes a campaign's variation settings from JSON: candidate subject lines, send times, from
 * names, reply-to addresses and contents, the Combination entries, and the winning ids.
 * loadFromJson runs the shared populate step, then reads each snake_case array itself. String
 * arrays go through parseStringArray, and each combinations element is loaded into a new
 * Combination.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariateSettings extends GenericJsonConverter {

	public String[] subjectLines;
	public String[] sendTimes;
	public String[] fromNames;
	public String[] replyToAddresses;
	public String[] contents;
	public Combination[] combinations;
	public String winningCombinationId;
	public String winningCampaignId;
	
	@Override
	public void loadFromJson(final JSONObject j) throws JSONException {
		super.populateObjectFromJson(this, j, true, 
						"subjectLines", 
						"sendTimes", 
						"fromNames", 
						"replyToAddresses", 
						"contents", 
						"combinations");
		
		final JSONArray subjectLinesArray = j.optJSONArray("subject_lines");
		final JSONArray sendTimesArray = j.optJSONArray("send_times");
		final JSONArray fromNamesArray = j.optJSONArray("from_names");
		final JSONArray replyToArray = j.optJSONArray("reply_to_addresses");
		final JSONArray contentsArray = j.optJSONArray("contents");
		
		// After a load, these five arrays are never null: a missing key gives a length-0 array,
		// while ["A","B"] gives {"A","B"}.
		subjectLines = parseStringArray(subjectLinesArray);
		sendTimes = parseStringArray(sendTimesArray);
		fromNames = parseStringArray(fromNamesArray);
		replyToAddresses = parseStringArray(replyToArray);
		contents = parseStringArray(contentsArray);
		
		final JSONArray combinationsArray = j.optJSONArray("combinations");
		// Unlike the string arrays, combinations stays null (or keeps its earlier value) when the
		// key is missing, so getCombinations can return null.
		if(combinationsArray != null) {
			final int len = combinationsArray.length();
			combinations = new Combination[len];
			for(int i = 0; i < len; i++) {
				final Combination combo = new Combination();
				// getJSONObject throws if an element is not an object. The array was already
				// assigned, so the entries from that index on stay null.
				combo.loadFromJson(combinationsArray.getJSONObject(i));
				combinations[i] = combo;
			}
		}
	}
	
	// Returns an empty array when the JSON array is missing.
	private String[] parseStringArray(final JSONArray array) throws JSONException {
		final String[] ret;
		if(array != null) {
			final int len = array.length();
			ret = new String[len];
			for(int i = 0; i < len; i++) {
				ret[i] = array.getString(i);
			}
		} else {
			ret = new String[0];
		}
		
		return ret;
	}
	
	/**
	 * @return the winning combination ID
	 */
	public String getWinningCombinationId() {
		return winningCombinationId;
	}
	
	/**
	 * @return the winning campaign ID
	 */
	public String getWinningCampaignId() {
		return winningCampaignId;
	}
	
	/**
	 * @return the subject lines
	 */
	public String[] getSubjectLines() {
		return subjectLines;
	}
	
	/**
	 * @return the send times
	 */
	public String[] getSendTimes() {
		return sendTimes;
	}
	
	/**
	 * @return the from names
	 */
	public String[] getFromNames() {
		return fromNames;
	}
	
	/**
	 * @return the reply-to addresses
	 */
	public String[] getReplyToAddresses() {
		return replyToAddresses;
	}
	
	/**
	 * @return the content variations
	 */
	public String[] getContents() {
		return contents;
	}
	
	/**
	 * @return the combination values
	 */
	public Combination[] getCombinations() {
		return combinations;
	}
}
