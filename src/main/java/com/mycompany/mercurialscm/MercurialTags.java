package com.mycompany.mercurialscm;

import com.ca.nolio.rdk.dto.CLIAction;
import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ErrorCondition;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.FilterType;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OS;
import com.ca.nolio.rdk.dto.Operations;
import com.ca.nolio.rdk.dto.OutputParam;
import com.ca.nolio.rdk.dto.Shell;
import com.ca.nolio.rdk.dto.VarType;
import com.ca.nolio.rdk.template.helper.CommandLineExecutorHelper;
import com.ca.nolio.rdk.template.helper.ErrorHelper;
import com.ca.nolio.rdk.template.helper.ReplacementsHelper;
import com.nolio.platform.shared.api.ActionDescriptor;
import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This lists both regular and local tags.
 */
@ActionDescriptor(name = "Mercurial - tags", description = "This lists both regular and local tags.", category = "SCM.Mercurial")
public class MercurialTags extends Action {

	private static final long serialVersionUID = 1L;
	// The serialVersionUID, represents a unique identifier for the Nolio action
	// implementation for verifying that the creator and the consumer of a serialized object have loaded compatible
	// actions for serialization.

	// Class logger
	private static final Logger log = Logger.getLogger(MercurialTags.class);
	private static final String SCAPE_CHAR = "\\";

	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;

		// Action parameters
	@ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line.", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
	private String option1;
	// Action output (result) parameters
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionoutput1;
	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String erroroutput2;
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private Integer exitcode3;

	// Getters & setters for Input Parameters

	public String getoption1() {
		return option1;
	}

	public void setoption1(String option1) {
		this.option1 = option1;
	}
	//Getters & setters for output parameters

	public String getexecutionoutput1() {
		return executionoutput1;
	}

	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}


	public String geterroroutput2() {
		return erroroutput2;
	}

	public void seterroroutput2(String erroroutput2) {
		this.erroroutput2 = erroroutput2;
	}


	public Integer getexitcode3() {
		return exitcode3;
	}

	public void setexitcode3(Integer exitcode3) {
		this.exitcode3 = exitcode3;
	}

	/**
	 * Default method which calls to CommandLineExecutorHelper which in turn will execute the script requested.
	 *
	 * @see com.nolio.platform.shared.datamodel.Action#execute()
	 */
	@Override
	public ActionResult execute() {
		CLIAction cliAction = null;
		ExecutionResult result = null;
		try {
			cliAction = getCLIAction();

			final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);

			log.debug("Command to execute  : " + cliCommand.getCommand());
			log.debug("Execution directory : " + cliCommand.getExecDir());

			result = CommandLineExecutorHelper.executeCommand(cliCommand);

			log.debug("Execution result: " + result.getStandardOutput());


		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}
		log.info("Populating Output Params");

		populateOutputParameters( result);

		return getActionResult( cliAction);
	}

	/**
	 * Utility method which populates out parameter values according the results of command line script execution. This method receives the
	 * ExecutionResult object which represents the returned results of the command line script and populates the required out parameters.
	 *
	 * @param result the result of the command execution
	 */

	private void populateOutputParameters( ExecutionResult result ) {
		if (result == null) {
			return;
		}
		if (result.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		final String stdOut = result.getStandardOutput();
		final String stdErr = result.getStandardError();

		log.info("Standard Input " + stdOut);
		log.info("Standard Error " + stdErr);

		if (StringUtils.isNotEmpty(stdOut)) {
			String originalString = stdOut;
			try {
				String regEx = "[\\s\\S]*";

				Pattern pattern = Pattern.compile(regEx);
				Matcher matcher = pattern.matcher(originalString);
				String result1 = null;
				if (matcher.find()) {
					result1 = matcher.group();
				} else {
					log.info("Cound not find a match for " + originalString + " with " + regEx);
				}
				executionoutput1 = String.valueOf(result1);
				log.info("Got output " + executionoutput1);

			} catch (PatternSyntaxException pse) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
		if (StringUtils.isNotEmpty(stdErr)) {
			String originalString = stdErr;
			try {
				String regEx = "[\\s\\S]*";

				Pattern pattern = Pattern.compile(regEx);
				Matcher matcher = pattern.matcher(originalString);
				String result1 = null;
				if (matcher.find()) {
					result1 = matcher.group();
				} else {
					log.info("Cound not find a match for " + originalString + " with " + regEx);
				}
				erroroutput2 = String.valueOf(result1);
				log.info("Got output " + erroroutput2);

			} catch (PatternSyntaxException pse) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", pse);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}
		if (result.getExitCode() != null) {
			exitcode3 = result.getExitCode();
		}

	}

	/**
	 * Utility method which returns a Nolio Action result instance using the given CLI action instance. The method is testing the action's supplied error conditions
	 *
	 * @param action
	 * @return the action's result instance
	 */
	private ActionResult getActionResult(CLIAction action) {
		final boolean success = true;

		if (action == null) {
			return new ActionResult(false, "Action is null");
		}

		ActionResult actionResult = new ActionResult(success, action.getSuccessMessage());

		String errorMessage;
		StringBuilder actionErrorMessage = new StringBuilder();
		// testing error conditions
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
			errorMessage = ReplacementsHelper
					.replaceOutputParameters(ReplacementsHelper
							.replaceInputParameters(
									"Execution failed ${Exit Code} ${Error Output} ${Execution Output}",
									getInput()), getOutput());
			actionErrorMessage.append(errorMessage).append("<br/>");
		}

		errorMessage = actionErrorMessage.toString();
		if (StringUtils.isNotEmpty(errorMessage)) {
			actionResult = new ActionResult(!success, errorMessage);
		}

		return actionResult;
	}

	/**
	 * Creates a list of defined input parameters
	 *
	 * @return list of Nolio class InputParam
	 */
	private List<InputParam> getInput() {
		inputParameters = new ArrayList<>();
		InputParam option0 = null;

		option0 = new InputParam();
		option0.setName("OPTION");
		option0.setVariableName("option");
		option0.setType(VarType.String);
		option0.setValue(option1);


		inputParameters.add(option0);

		return inputParameters;
	}

	/**
	 * Creates a list of defined output parameters
	 *
	 * @return list of Nolio class OutputParam
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters == null) {
			outputParameters = new ArrayList<>();
			OutputParam outputParam = null;

			outputParam = new OutputParam();
			outputParam.setName("Execution Output");
			outputParam.setVariableName("executionoutput");

			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);

			outputParam.setFilterValue(executionoutput1);
			outputParameters.add(outputParam);
			outputParam = new OutputParam();
			outputParam.setName("Error Output");
			outputParam.setVariableName("erroroutput");

			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);

			outputParam.setFilterValue(erroroutput2);
			outputParameters.add(outputParam);
			outputParam = new OutputParam();
			outputParam.setName("Exit Code");
			outputParam.setVariableName("exitcode");

			outputParam.setType(VarType.Integer);
			outputParam.setFilterType(FilterType.REGEX);

			if (exitcode3 != null) {
				outputParam.setFilterValue(exitcode3.toString());
			}
			outputParameters.add(outputParam);
		}

		return outputParameters;
	}
	/**
	 * Creates a list of defined error conditions
	 *
	 * @return list of Nolio class ErrorCondition
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition error0 = null;
		List<ErrorCondition> errorConditions = new ArrayList<>();

		error0 = new ErrorCondition();
		error0.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
		error0.setParameter("Exit Code");
		error0.setValue("0");
		error0.setOperation(Operations.NOT_EQUALS);

		return errorConditions;
	}

	/**
	 * Creating the Command Line scripts with their definitions
	 *
	 * @return a list of CliCommand
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommands = new ArrayList<>();
		CliCommand cliCommand = null;

		// WINDOWS Script definition --->
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		cliCommand.setCommand("hg tags ${OPTION}");
		cliCommand.setExecDir("%TEMP%");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);


		cliCommands.add(cliCommand);
		// <----

		// LINUX Script definition --->
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.LINUX);
		cliCommand.setCommand("hg tags ${OPTION}");
		cliCommand.setExecDir("/tmp/");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);


		cliCommands.add(cliCommand);
		// <----

		return cliCommands;

	}
	/**
	 * Creating and populating the Nolio action instance with its definitions
	 *
	 * @return CLIAction instance
	 */
	private CLIAction getCLIAction() {
		final CLIAction action = new CLIAction();

		action.setShellType(Shell.DEFAULT_OS);
		action.setCliCommands(getCliCommands());
		action.setInputParamList(getInput());

		action.setName("Mercurial - tags");
		action.setDescription("This lists both regular and local tags.");
		action.setCategory("Mercurial");

		return action;
	}
}
