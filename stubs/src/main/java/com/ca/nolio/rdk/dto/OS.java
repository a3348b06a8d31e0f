// Stand-in for the Nolio RDK's enum: the operating system a command is written for.
package com.ca.nolio.rdk.dto;

public enum OS {
	WINDOWS, LINUX
}
