/*
 * Holds one campaign's aggregate report numbers, decoded from a JSON object, along with a few
 * values derived from them. loadFromJson runs the shared populate step first. It then builds the
 * nested TimeWarpStats list, the TimeSeries list and the ABSplitStats object, and finally copies
 * the keys of several nested objects straight onto this instance's own counters. Most getters
 * return a field as stored, but some combine fields, such as bounces, open and click rates and the
 * unopened count. Last-open and last-click times are kept as text and parsed on each call, giving
 * null when they are absent or unreadable.
 */
package com.meltetec.api.model.campaign;

import android.util.Log;

import com.meltetec.api.Constants;
import com.meltetec.api.model.GenericJsonConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignStats extends GenericJsonConverter {

	private static final SimpleDateFormat formatter = new SimpleDateFormat("y-m-d H:00:00", Locale.US);

	static {
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * No time zone is set here, so the zone comes from the offset in the parsed text; this
	 * formatter is shared by every TimeSeries through getTimestampAsDate.
	 */
	private static final SimpleDateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	
	private String id;
	// Aggregated statistics for this campaign.
	private int syntaxErrors;
	private int hardBounces;
	private int softBounces;
	private int unsubscribed;
	private int abuseReports;
	private int forwardsCount;
	private int forwardsOpens;		
	private int opens_total;
	private int uniqueOpens;
	/**
	 * Kept as raw text and parsed again on each getLastOpen call, so a bad value only shows up as
	 * a null date, never as a load failure.
	 */
	private String lastOpen;
	private int clicks_total;
	private int uniqueSubscriberClicks;
	private String lastClick;
	private int uniqueClicks;
	private int emailsSent;
	
    private int facebookLikes;
    private int uniqueLikes;
	private int recipientLikes;
    
	private ABSplitStats absplit;
	
	private List<TimeWarpStats> timewarp;
	private List<TimeSeries> timeseries;
	
	@Override
	public void loadFromJson(final JSONObject j) throws JSONException {
		// Runs the shared populate step first, passing the names of the nested parts that the code
		// below reads itself.
		super.populateObjectFromJson(this, j, true, "absplit", "timewarp", "timeseries", "syntaxErrors", "opens", "clicks", "facebook_likes", "delivery_status");
		// getJSONArray throws JSONException if the key holds something other than an array. The
		// list is only assigned when the key exists, so a second load without it keeps the old
		// list.
		if(j.has("timewarp")) {
			timewarp = extractObjectsFromArray(TimeWarpStats.class, j.getJSONArray("timewarp"));
		}
		// optJSONObject returns null for a missing key or a non-object value, so absplit stays
		// null and isABSplitCampaign reports false.
		JSONObject ab = j.optJSONObject("absplit");
		if (ab != null) {
			absplit = new ABSplitStats();
			absplit.loadFromJson(ab);
		}
		if(j.has("timeseries")) {
			timeseries = extractObjectsFromArray(TimeSeries.class, j.getJSONArray("timeseries"));
		}
		
		// Nested objects are flattened onto this instance's fields.
		JSONObject so = j.optJSONObject("syntax_errors");		
		if (so != null) {		
			super.populateObjectFromJson(this, so, true);
		}
		
		JSONObject oo = j.optJSONObject("opens");				
		if (oo != null) {
			super.populateObjectFromJson(this, oo, true);
		}
		
		JSONObject co = j.optJSONObject("clicks");
		if (co != null) {
			super.populateObjectFromJson(this, co, true);
		}

		JSONObject fo = j.optJSONObject("facebook_likes");
		if (fo != null) {
			super.populateObjectFromJson(this, fo, true);
		}
		
		// This object is applied last, so if two of these nested objects set the same field, the
		// later call's write is what remains.
		JSONObject ds = j.optJSONObject("delivery_status");
		if (ds != null) {
		  super.populateObjectFromJson(this, ds, true);  
		}
	}
	
	public String getId() {
		return id;
	}

	public float getOpenRate() {
		// Bounced mail is taken out of the denominator. With 1000 sent, 20 hard and 30 soft
		// bounces and 190 unique opens, this gives 190 / 950 = 0.2. Float division never throws:
		// when sent equals bounces the result is NaN or Infinity.
		return ((float) getUniqueOpens()) / (emailsSent - getBounces());
	}
	
	public float getClickRate() {
		// Unlike getOpenRate, bounces stay in the denominator. With 50 unique clicks out of 1000
		// sent this gives 0.05, and with zero sent it gives NaN or Infinity.
		return ((float) getUniqueClicks()) / (emailsSent);
	}
	
	public int getSyntaxErrors() {
		return syntaxErrors;
	}
	
	public int getHardBounces() {
		return hardBounces;
	}
	
	public int getSoftBounces() {
		return softBounces;
	}
	
	public int getBounces() {
		return hardBounces + softBounces;
	}
	
	public int getUnsubscribes() {
		return unsubscribed;
	}
	
	public int getAbuseReports() {
		return abuseReports;
	}
	
	public int getForwards() {
		return forwardsCount;
	}
		
	public int getForwardsOpens() {
		return forwardsOpens;
	}
	
	public int getOpens() {
		return opens_total;
	}
	
	public int getUnopened() {
		// With 1000 sent, 190 unique opens and 50 bounces, this gives 760. Inconsistent counters
		// can make the result negative.
		return emailsSent - uniqueOpens - getBounces();
	}
	
	public int getUniqueOpens() {
		return uniqueOpens;
	}
	
	/**
	 * Returns null when there is no stored text or it cannot be parsed. The exception is dropped
	 * without logging.
	 */
	public Date getLastOpen() {
		Date ret = null;
		try {
			// Parses with the shared Constants format, not either formatter declared in this
			// class.
			ret = lastOpen == null ? null : Constants.CAMPAIGN_TIME_FMT.parse(lastOpen);
		} catch(final ParseException e) {
		}
		
		return ret;
	}
	
	public int getClicks() {
		return clicks_total;
	}
	
    public int getUniqueClicks() {
        return uniqueClicks;
    }
    
    /**
     * Behaves like getLastOpen: a missing or unparseable value gives null with nothing logged.
     */
    public Date getLastClick() {
		Date ret = null;
		try {
			ret = lastClick == null ? null : Constants.CAMPAIGN_TIME_FMT.parse(lastClick);
		} catch(final ParseException e) {
		}
		
		return ret;
	}
	
	/**
	 * Returns uniqueSubscriberClicks, which is a different counter from the uniqueClicks used by
	 * getClickRate.
	 */
	public int getUsersWhoClicked() {
		return uniqueSubscriberClicks;
	}
	
	public int getEmailsSent() {
		return emailsSent;
	}
	
	public int getFacebookLikes() {
	  return facebookLikes;
	}
	
	public int getUniqueLikes() {	    	 
	    return uniqueLikes;
	}
		
	public int getRecipientLikes() {
	    return recipientLikes;
	}
	
	public ABSplitStats getAbsplit() {
		return absplit;
	}
	
	/**
	 * Stays null unless a loaded JSON object held a "timewarp" array.
	 */
	public List<TimeWarpStats> getTimewarp() {
		return timewarp;
	}
	
	public List<TimeSeries> getTimeseries() {
		return timeseries;
	}
	
	/**
	 * True only after a load that found an object under "absplit"; it stays true if a later load
	 * lacks that key, because the field is never cleared.
	 */
	public boolean isABSplitCampaign() {
		return absplit != null; 
	}
	
	/**
	 * One entry of the "timeseries" array, built by extractObjectsFromArray during the outer
	 * loadFromJson.
	 */
	public static class TimeSeries extends GenericJsonConverter {
		private String timestamp;
	    private int emailsSent;
	    private int uniqueOpens;
	    private int recipientsClick;
	    
		public String getTimestamp() {
			return timestamp;
		}
		
		public int getEmailsSent() {
			return emailsSent;
		}
				
		public int getUniqueOpens() {
			return uniqueOpens;
		}
		
		public int getRecipientsClick() {
			return recipientsClick;
		}
		
		/**
		 * Uses the shared isoFormatter pattern, whose Z expects a numeric zone offset such as +0000.
		 * On a parse failure it logs the error and returns null.
		 */
		public Date getTimestampAsDate() {
			Date ret = null;
			try {
				ret = isoFormatter.parse(timestamp); 
			} catch(final ParseException e) {
				Log.e("MailChimpAPI", "Unable to parse date: " + e.toString());
			}
			
			return ret;
		}
	}
	
	/**
	 * One entry of the "timewarp" array, built the same way as TimeSeries.
	 */
	public static class TimeWarpStats extends GenericJsonConverter {
		private int sent;
		private int opens;
		private int uniqueOpens;
		private Date lastOpen;
		private int clicks;
		private Date lastClick;
		private int bounces;
		private int uniqueBounces;
		private int total;		
		
		public int getOpens() {
			return opens;
		}
		
		public int getUniqueOpens() {
			return uniqueOpens;
		}
		
		public Date getLastOpen() {
			return lastOpen;
		}		
		
		public int getClicks() {
			return clicks;
		}
		
		public Date getLastClick() {
			return lastClick;
		}
		
		public int getBounces() {
			return bounces;
		}
		
		public int getUniqueBounces() {
			return uniqueBounces;
		}
		
		public int getTotal() {
			return total;
		}
		
		public int getSent() {
			return sent;
		}
	}	
	
	/**
	 * Filled by its own loadFromJson on the "absplit" object. Every counter comes as a pair, one
	 * for group A and one for group B.
	 */
	public static class ABSplitStats extends GenericJsonConverter {
		private int bouncesA;
		private int bouncesB;
		private int forwardsA;
		private int forwardsB;
		private int abuseReportsA;
		private int abuseReportsB;
		private int unsubsA;
		private int unsubsB;
		private int recipientsClickA;
		private int recipientsClickB;
		private int forwardOpensA;
		private int forwardOpensB;
		private int opensA;
		private int opensB;
		private int lastOpenA;
		private int lastOpenB;
		private int uniqueOpensA;
		private int uniqueOpensB;		
		
		public int getBouncesA() {
			return bouncesA;
		}
		
		public int getBouncesB() {
			return bouncesB;
		}
		
		public int getForwardsA() {
			return forwardsA;
		}
		
		public int getForwardsB() {
			return forwardsB;
		}
		
		public int getAbuseReportsA() {
			return abuseReportsA;
		}
		
		public int getAbuseReportsB() {
			return abuseReportsB;
		}
		
		public int getUnsubsA() {
			return unsubsA;
		}
		
		public int getUnsubsB() {
			return unsubsB;
		}
		
		public int getRecipientsClickA() {
			return recipientsClickA;
		}
		
		public int getRecipientsClickB() {
			return recipientsClickB;
		}
		
		public int getForwardOpensA() {
			return forwardOpensA;
		}
		
		public int getForwardOpensB() {
			return forwardOpensB;
		}
		
		public int getOpensA() {
			return opensA;
		}
		
		public int getOpensB() {
			return opensB;
		}
		
		public int getLastOpenA() {
			return lastOpenA;
		}
		
		public int getLastOpenB() {
			return lastOpenB;
		}
		
		public int getUniqueOpensA() {
			return uniqueOpensA;
		}
		
		public int getUniqueOpensB() {
			return uniqueOpensB;
		}
	}
}
