/*
 * Checks that the common and jmx Utils classes each give a logger and agree on the entity query
 * string for the cache, inference and BW engine agent types.
 */
package com.raltaren.eas.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void bothUtilsGiveALoggerAndTheEntityQueryOfEachAgentType() {
		assertNotNull(Utils.getLogger(this));
		assertNotNull(com.raltaren.eas.jmx.Utils.getLogger(this));
		for (String agentType : new String[] { Utils.AGENT_TYPE_CACHE, Utils.AGENT_TYPE_INFER, Utils.AGENT_TYPE_BWENGINE }) {
			assertEquals(Utils.getEntityQueryString(agentType), com.raltaren.eas.jmx.Utils.getEntityQueryString(agentType));
		}
		// The loop shows only that the two classes agree; these two literals pin what they agree
		// on.
		assertEquals("com.tibco.be:type=Agent,agentId=*,subType=Entity,*", Utils.getEntityQueryString(Utils.AGENT_TYPE_INFER));
		assertEquals("com.tibco.be:service=RTCTxnManagerReport", Utils.getEntityQueryString(Utils.AGENT_TYPE_BWENGINE));
	}
}
