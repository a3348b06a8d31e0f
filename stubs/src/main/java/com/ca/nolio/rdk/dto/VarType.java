// Stand-in for the Nolio RDK's enum: the type of a parameter.
package com.ca.nolio.rdk.dto;

public enum VarType {
	String, Integer
}
