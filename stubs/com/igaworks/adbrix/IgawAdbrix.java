// Stand-in for the IGAWorks ad/analytics SDK (a service not reachable here): counts events and keeps cohorts in memory, and sends nothing.
package com.igaworks.adbrix;

import com.igaworks.adbrix.interfaces.ADBrixInterface;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class IgawAdbrix {
	private static final Map<String, Integer> events = new HashMap<String, Integer>();
	private static final Map<ADBrixInterface.CohortVariable, String> cohorts =
			new EnumMap<ADBrixInterface.CohortVariable, String>(ADBrixInterface.CohortVariable.class);

	private IgawAdbrix() {}

	private static synchronized void count(String event) {
		Integer n = events.get(event);
		events.put(event, n == null ? 1 : n + 1);
	}

	public static void buy(String productId) {
		count("buy:" + productId);
	}

	public static void firstTimeExperience(String name) {
		count("fte:" + name);
	}

	public static void retention(String name) {
		count("retention:" + name);
	}

	public static void retention(String name, String subName) {
		count("retention:" + name + ":" + subName);
	}

	public static synchronized void setCustomCohort(ADBrixInterface.CohortVariable variable, String value) {
		cohorts.put(variable, value);
	}
}
