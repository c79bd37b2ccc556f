package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

/**
 * Summarized report stats
 */
public class ReportSummary extends GenericJsonConverter {

	public int opens;
	public int uniqueOpens;
	public double openRate;
	
	public int clicks;
	public int subscriberClicks;
	public double clickRate;
	
	public ReportSummary() {
	}

	/**
	 * @return the opens
	 */
	public int getOpens() {
		return opens;
	}

	/**
	 * @return the uniqueOpens
	 */
	public int getUniqueOpens() {
		return uniqueOpens;
	}

	/**
	 * @return the openRate
	 */
	public double getOpenRate() {
		return openRate;
	}

	/**
	 * @return the clicks
	 */
	public int getClicks() {
		return clicks;
	}

	/**
	 * @return the subscriberClicks
	 */
	public int getSubscriberClicks() {
		return subscriberClicks;
	}

	/**
	 * @return the clickRate
	 */
	public double getClickRate() {
		return clickRate;
	}
	
}
