// Stand-in for the Nolio RDK's enum: how an error condition compares a value.
package com.ca.nolio.rdk.dto;

public enum Operations {
	NOT_EQUALS
}
