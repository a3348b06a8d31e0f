// Stand-in for the Nolio RDK's description of a command-line action: its commands, one an OS, and its input parameters.
package com.ca.nolio.rdk.dto;

import java.util.List;

public class CLIAction {

	private Shell shellType;
	private List<CliCommand> cliCommands;
	private List<InputParam> inputParamList;
	private String name;
	private String description;
	private String category;
	private String successMessage;

	public void setShellType(Shell shellType) {
		this.shellType = shellType;
	}

	public List<CliCommand> getCliCommands() {
		return cliCommands;
	}

	public void setCliCommands(List<CliCommand> cliCommands) {
		this.cliCommands = cliCommands;
	}

	public List<InputParam> getInputParamList() {
		return inputParamList;
	}

	public void setInputParamList(List<InputParam> inputParamList) {
		this.inputParamList = inputParamList;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSuccessMessage() {
		return successMessage;
	}
}
