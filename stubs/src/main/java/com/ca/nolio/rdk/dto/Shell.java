// Stand-in for the Nolio RDK's enum: the shell a command runs in.
package com.ca.nolio.rdk.dto;

public enum Shell {
	DEFAULT_OS
}
