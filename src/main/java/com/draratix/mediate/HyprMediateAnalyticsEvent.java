/*
 * Maps each analytics event constant to the lowercase snake-case name it is reported under; the
 * name is fixed at construction and read back through getEventName, for example "ad_started" for
 * HYPRMediateAnalyticsEventAdStarted.
 */
package com.draratix.mediate;

/**
 * HyprMediateAnalyticsEvent
 *
 * Analytics events and their reported names.
 */
enum HyprMediateAnalyticsEvent {
	HYPRMediateAnalyticsEventMediateAvailabilityRequested("mediate_availability_requested"),
	HYPRMediateAnalyticsEventMediateAvailabilityResponseTrue("mediate_availability_response_true"),
	HYPRMediateAnalyticsEventAvailabilityRequested("availability_requested"),
	HYPRMediateAnalyticsEventAvailabilityResponseTrue("availability_response_true"),
	HYPRMediateAnalyticsEventAdDisplayed("ad_displayed"),
	HYPRMediateAnalyticsEventRewardDelivered("reward_delivered"),
	HYPRMediateAnalyticsEventAdStarted("ad_started"),
	HYPRMediateAnalyticsEventAdFinished("ad_finished"),
	HYPRMediateAnalyticsEventError("error");

	/**
	 * Assigned once per constant by the constructor. It is final, so it cannot be reassigned after
	 * construction.
	 */
	protected final String eventName;

	HyprMediateAnalyticsEvent(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * Returns the string given to the constructor unchanged.
	 */
	public String getEventName() {
		return this.eventName;
	}
}
