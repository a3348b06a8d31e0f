// Stand-in for the Nolio RDK's enum: how an output parameter is filtered from the command's output.
package com.ca.nolio.rdk.dto;

public enum FilterType {
	REGEX
}
