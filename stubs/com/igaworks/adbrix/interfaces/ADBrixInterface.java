// Stand-in for the IGAWorks ad/analytics SDK (a service not reachable here): the cohort slots.
package com.igaworks.adbrix.interfaces;

public interface ADBrixInterface {
	enum CohortVariable {
		COHORT_1,
		COHORT_2
	}
}
