// Stand-in for the Nolio RDK's helper that puts parameter values in place of ${Name} in a text.
package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OutputParam;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReplacementsHelper {

	public static String replaceInputParameters(String text, List<InputParam> parameters) {
		for (InputParam parameter : parameters) {
			text = replace(text, parameter.getName(), parameter.getValue());
		}
		return text;
	}

	/** Puts each output parameter's filter value, where the actions keep its value, in place of ${Name}. */
	public static String replaceOutputParameters(String text, List<OutputParam> parameters) {
		for (OutputParam parameter : parameters) {
			text = replace(text, parameter.getName(), parameter.getFilterValue());
		}
		return text;
	}

	private static String replace(String text, String name, String value) {
		return text.replace("${" + name + "}", StringUtils.defaultString(value));
	}
}
