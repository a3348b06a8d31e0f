// Stand-in for the Nolio RDK's command of a command-line action: the command template for one OS, where it runs and for how long.
package com.ca.nolio.rdk.dto;

public class CliCommand {

	private OS osType;
	private String command;
	private String execDir;
	private boolean waitForProcessToFinish;
	private boolean overwriteOutput;
	private int timeout;

	public OS getOsType() {
		return osType;
	}

	public void setOsType(OS osType) {
		this.osType = osType;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getExecDir() {
		return execDir;
	}

	public void setExecDir(String execDir) {
		this.execDir = execDir;
	}

	public boolean isWaitForProcessToFinish() {
		return waitForProcessToFinish;
	}

	public void setWaitForProcessToFinish(boolean waitForProcessToFinish) {
		this.waitForProcessToFinish = waitForProcessToFinish;
	}

	public void setOverwriteOutput(boolean overwriteOutput) {
		this.overwriteOutput = overwriteOutput;
	}

	/** The longest the command may run, in seconds. */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
