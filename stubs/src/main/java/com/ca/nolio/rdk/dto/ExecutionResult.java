// Stand-in for the Nolio RDK's result of running a command: its standard output, standard error and exit code.
package com.ca.nolio.rdk.dto;

import org.apache.commons.lang3.StringUtils;

public class ExecutionResult {

	private final String standardOutput;
	private final String standardError;
	private final Integer exitCode;

	public ExecutionResult(String standardOutput, String standardError, Integer exitCode) {
		this.standardOutput = standardOutput;
		this.standardError = standardError;
		this.exitCode = exitCode;
	}

	public String getStandardOutput() {
		return standardOutput;
	}

	public String getStandardError() {
		return standardError;
	}

	public Integer getExitCode() {
		return exitCode;
	}

	public boolean isEmpty() {
		return StringUtils.isEmpty(standardOutput) && StringUtils.isEmpty(standardError) && exitCode == null;
	}
}
