// Stand-in for the Nolio RDK's helper that tests an action's error condition.
package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.Operations;

import java.util.Objects;

public class ErrorHelper {

	/** True when the value meets the condition, so the action has failed; a null value differs from any expected one. */
	public static boolean testErrorCondition(Object value, Operations operation, String expected) {
		return switch (operation) {
			case NOT_EQUALS -> !Objects.equals(Objects.toString(value, null), expected);
		};
	}
}
