package com.welteza.free;

/**
 * The tracker kinds AnalyticsApp caches, one Tracker per kind.
 */
public enum TrackerType {
	APP_TRACKER,
	GLOBAL_TRACKER,
	ECOMMERCE_TRACKER
}
