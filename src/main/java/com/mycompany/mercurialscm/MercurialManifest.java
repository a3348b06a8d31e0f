/*
 * Wraps Mercurial's manifest command as a platform action. execute builds a CLIAction holding a
 * Windows and a Linux command template plus the OPTION input. It has CommandLineExecutorHelper
 * pick and run a command, then copies standard output, standard error and exit code into the
 * annotated output fields. getActionResult reads those fields, so it must run after they are
 * filled. An exit code the error helper finds not equal to "0" turns the result into a failure
 * whose message is a template filled from the input and output parameter lists.
 */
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

/********************************************************************************
 * 
 * Runs "hg manifest" with the given options and exposes the command's
 * standard output, standard error and exit code as output parameters.
 *
 ********************************************************************************/
@ActionDescriptor(name = "Mercurial - manifest", description = "Print a list of version controlled files for the given revision.", category = "SCM.Mercurial")
public class MercurialManifest extends Action {
	/** Serial version UID*  */
	private static final long serialVersionUID = 1L;

	/** The logger. */
	private static final Logger log = Logger.getLogger(MercurialManifest.class);

	/** The Constant SCAPE_CHAR. */
	private static final String SCAPE_CHAR = "\\";

	/** The input parameters. */
	private List<InputParam> inputParameters = null;

	/** The output parameters. */
	private List<OutputParam> outputParameters = null;

	/**
	 * Free-form options text. Its name OPTION matches both the ${OPTION} placeholder in the
	 * command templates and the input parameter built by getInput, which is how the value reaches
	 * the command line. It is nullable with an empty default, so the command may run with no
	 * options.
	 */
	@ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line.", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
	private String option1;


	/**
	 * Set by populateOutputParameters to the whole standard output. It keeps its earlier value
	 * when no result came back or the output was empty.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionoutput1;

	/**
	 * Filled from standard error in the same way as the execution output.
	 */
	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String erroroutput2;

	/**
	 * Stays null until a result with a non-null exit code arrives. getActionResult compares it
	 * with "0" to decide between success and failure.
	 */
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private Integer exitcode3;

	public String getoption1() {
		return option1;
	}

	public void setoption1(String option1) {
		this.option1 = option1;
	}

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
	 * The order is fixed: build the action, have the helper choose the command, run it, fill the
	 * output fields, then judge the result. Any exception inside the try block returns a failed
	 * result carrying e.toString(), and the output fields stay as they were.
	 */
	@Override
	public ActionResult execute() {
		CLIAction action = null;
		ExecutionResult executionResult = null;
		try {
			action = getCLIAction();
			CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(action);
			log.debug("Command to execute  : " + cliCommand.getCommand());
			log.debug("Execution directory : " + cliCommand.getExecDir());
			executionResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			log.debug("Execution result: " + executionResult.getStandardOutput());
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}

		log.info("Populating Output Params");

		populateOutputParameters(executionResult);

		return getActionResult(action);

	}

	/**
	 * Populate output parameters.
	 *
	 * @param executionResult the execution result
	 */
	private void populateOutputParameters(ExecutionResult executionResult) {
		// A null result leaves all three output fields untouched, and so does one the helper
		// reports as empty.
		if (executionResult == null) {
			return;
		}

		if (executionResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		log.info("Standard Input "+executionResult.getStandardOutput());
		log.info("Standard Error "+executionResult.getStandardError());
		
		// Null or empty standard output is skipped, so executionoutput1 keeps its prior value.
		if(StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
			String toReg = executionResult.getStandardOutput();
		
			try {
				// [\\s\\S] matches every character including line breaks, so the greedy match
				// found from index 0 spans the whole text. For example, stdout "a.txt\nb.txt\n" is
				// stored unchanged.
				Pattern pattern = Pattern.compile("[\\s\\S]*");
				Matcher matcher = pattern.matcher(toReg);
				// filter value
				String filterResult = null;
	
				if (matcher.find()) {
					filterResult = matcher.group();
				} else {
					log.info("Cound not find a match for " + toReg + " with " + "[\\s\\S]*");
				}
				this.executionoutput1 = String.valueOf(filterResult);
				log.info("Got output " + this.executionoutput1);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
	
		// Standard error goes through the same whole-text match into erroroutput2. Empty stderr
		// leaves that field unchanged.
		if(StringUtils.isNotEmpty(executionResult.getStandardError())) {
			String toReg = executionResult.getStandardError();
		
			try {
				Pattern pattern = Pattern.compile("[\\s\\S]*");
				Matcher matcher = pattern.matcher(toReg);
				// filter value
				String filterResult = null;
	
				if (matcher.find()) {
					filterResult = matcher.group();
				} else {
					log.info("Cound not find a match for " + toReg + " with " + "[\\s\\S]*");
				}
				this.erroroutput2 = String.valueOf(filterResult);
				log.info("Got output " + this.erroroutput2);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}
	
		// Copied only when present, so a missing code keeps exitcode3 at its earlier value, which
		// is null on a fresh instance.
		if (executionResult.getExitCode() != null) {
			this.exitcode3 = executionResult.getExitCode();
		}

	}

	/**
	 * Gets the action result.
	 *
	 * @param action the action
	 * @return the action result
	 */
	private ActionResult getActionResult(CLIAction action) {
		if (action == null) {
			return new ActionResult(false, "Action is null");
		}
		// Starts as a success with the action's success message, and is replaced only if an error
		// message is built below.
		ActionResult actionResult = new ActionResult(true, action.getSuccessMessage());
		StringBuilder errorMessage = new StringBuilder();

		// ErrorHelper compares exitcode3 with "0" using NOT_EQUALS. An exit code of 1 leads into
		// the message template, while 0 leaves the success result in place.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
			String errorMessageTemplate = "Execution failed ${Exit Code} ${Error Output} ${Execution Output}";
			if (StringUtils.isNotEmpty(errorMessageTemplate)) {
				// Placeholders are resolved first against the input list, then against the output
				// list. The template names Exit Code, Error Output and Execution Output, matching
				// the names given to the output parameters in getOutput.
				String formatedErrorMessageTemplate = ReplacementsHelper.replaceInputParameters(errorMessageTemplate,
						getInput());
				formatedErrorMessageTemplate = ReplacementsHelper.replaceOutputParameters(
						formatedErrorMessageTemplate, getOutput());
				// Once appended, the message with its <br/> suffix is non-empty, which switches
				// the result to failure.
				errorMessage.append(formatedErrorMessageTemplate).append("<br/>");
			}
		}

		String errorMessageResult = errorMessage.toString();
		if (StringUtils.isNotEmpty(errorMessageResult)) {
			actionResult = new ActionResult(false, errorMessageResult);
		}
		return actionResult;
	}

	/**
	 * Gets the input.
	 *
	 * @return the input
	 */
	private List<InputParam> getInput() {
		// Rebuilt on every call and stored in inputParameters, so each call reflects the current
		// option1. It is called when the action is built and again when an error message is
		// formatted.
		inputParameters = new ArrayList<>();
		InputParam tempParam = null;
		tempParam = new InputParam();
		tempParam.setName("OPTION");
		tempParam.setVariableName("option");
		tempParam.setType(VarType.String);
		tempParam.setValue(option1);
		inputParameters.add(tempParam);
		return inputParameters;
	}

	/**
	 * Gets the output.
	 *
	 * @return the output
	 */
	private List<OutputParam> getOutput() {
		// Built only on the first call and then cached in outputParameters. The filter values copy
		// the output fields at that moment, so those fields must already be populated, which
		// execute ensures by calling populateOutputParameters before getActionResult.
		if (outputParameters == null) {
			outputParameters = new ArrayList<>();
			OutputParam tempParam = null;
			tempParam = new OutputParam();
			tempParam.setName("Execution Output");
			tempParam.setVariableName("executionoutput");
			tempParam.setType(VarType.String);
			tempParam.setFilterType(FilterType.REGEX);
			tempParam.setFilterValue(executionoutput1);
			outputParameters.add(tempParam);
			tempParam = new OutputParam();
			tempParam.setName("Error Output");
			tempParam.setVariableName("erroroutput");
			tempParam.setType(VarType.String);
			tempParam.setFilterType(FilterType.REGEX);
			tempParam.setFilterValue(erroroutput2);
			outputParameters.add(tempParam);
			tempParam = new OutputParam();
			tempParam.setName("Exit Code");
			tempParam.setVariableName("exitcode");
			tempParam.setType(VarType.Integer);
			tempParam.setFilterType(FilterType.REGEX);
			// The Exit Code filter value stays unset when no exit code was recorded, which avoids
			// calling toString on null.
			if (exitcode3 != null) {
				tempParam.setFilterValue(exitcode3.toString());
			}
			outputParameters.add(tempParam);
		}
		return outputParameters;
	}
	
    /**
	 * Gets the error conditions.
	 *
	 * @return the error conditions
	 */
	private List<ErrorCondition> getErrorConditions() {
	    ErrorCondition tempParam;
	    List<ErrorCondition> errorConditionList = new ArrayList<>();
		tempParam = new ErrorCondition();
		tempParam.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
		tempParam.setParameter("Exit Code");
		tempParam.setValue("0");
		tempParam.setOperation(Operations.NOT_EQUALS);
	    return errorConditionList;
	}
	
    /**
	 * Gets the cli commands.
	 *
	 * @return the cli commands
	 */
	private List<CliCommand> getCliCommands() {
		// Holds one command per OS, both with ${OPTION} to be filled from the input list. Windows
		// runs in %TEMP% and Linux in /tmp/. Each waits for the process to finish, uses a timeout
		// of 30 and does not overwrite output.
		List<CliCommand> cliCommands = new ArrayList<CliCommand>();
	    CliCommand cliCommand;
	    cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		cliCommand.setCommand("hg manifest ${OPTION}");
		cliCommand.setExecDir("%TEMP%");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		cliCommands.add(cliCommand);
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.LINUX);
		cliCommand.setCommand("hg manifest ${OPTION}");
		cliCommand.setExecDir("/tmp/");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		cliCommands.add(cliCommand);
	    return cliCommands;
	}
	
	/**
	 * Gets the CLI action.
	 *
	 * @return the CLI action
	 */
	private CLIAction getCLIAction() {
		// The DEFAULT_OS shell and both templates are handed to
		// CommandLineExecutorHelper.getExecutionCommand to choose from. The input list attached
		// here supplies the value for ${OPTION}.
		CLIAction cliAction = new CLIAction();
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setName("Mercurial - manifest");
		cliAction.setDescription("Print a list of version controlled files for the given revision.");
		cliAction.setCategory("Mercurial");
		return cliAction;
	}
	
}
