/*
 * Runs "hg identify" as a command-line action and reports its outputs and success to the platform.
 * execute assembles a CLIAction from getCliCommands and getInput, and CommandLineExecutorHelper
 * turns it into a command and runs it. populateOutputParameters copies the two output streams and
 * the exit code into the output fields. getActionResult then treats any exit code other than "0"
 * as failure and fills a message template from the input and output parameter lists. Population
 * has to come first, because getOutput snapshots the output fields on its first call and reuses
 * that list.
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

@ActionDescriptor(name = "Mercurial - identify"
, description = "Identify the working copy or specified revision."
, category = "SCM.Mercurial")
public class MercurialIdentify extends Action {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared logger; records the command, its directory, the raw streams and each parsed value.
	 */
	private static final Logger log = Logger.getLogger(MercurialIdentify.class);
	private static final String SCAPE_CHAR = "\\";
	/**
	 * Rebuilt on every getInput call, so it always holds the current OPTION and SOURCE values.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Filled once by getOutput and reused afterwards, so its filter values are the output fields
	 * at the moment of first use.
	 */
	private List<OutputParam> outputParameters = null;
	/**
	 * Supplies the ${OPTION} placeholder, which precedes ${SOURCE} in the command, so flags
	 * entered here reach the command line as they stand.
	 */
	@ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line.", in = true, out = false, defaultValueAsString = "", nullable = true, order = 10)
	private String option1;
	/**
	 * Supplies the ${SOURCE} placeholder at the end of the hg identify command; it is nullable and
	 * has an empty default.
	 */
	@ParameterDescriptor(name = "SOURCE", description = "Enter the path to a repository root or Mercurial bundle.", in = true, out = false, defaultValueAsString = "", nullable = true, order = 20)
	private String source2;
	/**
	 * Written by populateOutputParameters only when standard output is non-empty; otherwise its
	 * earlier value stays.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", in=false, out=true)
	private String executionoutput1;
	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", in=false, out=true)
	private String erroroutput2;
	/**
	 * Taken from the execution result only when that result has a non-null exit code;
	 * getActionResult tests it against "0".
	 */
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", in=false, out=true)
	private Integer exitcode3;	
	/**
	 * Getters and Setters for action parameter
	 */
	public String getoption1() {
		return this.option1;
	}

	public void setoption1(String option1) {
		this.option1 = option1;
	}
	public String getsource2() {
		return this.source2;
	}

	public void setsource2(String source2) {
		this.source2 = source2;
	}

	public String getexecutionoutput1() {
		return this.executionoutput1;
	}

	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	public String geterroroutput2() {
		return this.erroroutput2;
	}

	public void seterroroutput2(String erroroutput2) {
		this.erroroutput2 = erroroutput2;
	}

	public Integer getexitcode3() {
		return this.exitcode3;
	}

	public void setexitcode3(Integer exitcode3) {
		this.exitcode3 = exitcode3;
	}



	/**
	 * An exception while building or running the command ends the call with a failed result
	 * holding the exception text, and the outputs are not populated.
	 */
	@Override
	public ActionResult execute() {

		CLIAction action = null;
		ExecutionResult result = null;
		try {
			action = getCLIAction();
			CliCommand command = CommandLineExecutorHelper.getExecutionCommand(action);
			log.debug("Command to execute  : " + command.getCommand());
			log.debug("Execution directory : " + command.getExecDir());

			result = CommandLineExecutorHelper.executeCommand(command);
			log.debug("Execution result: " + result.getStandardOutput());
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}

		// Populate the output params with the data from the parsed object.
		log.info("Populating Output Params");
		populateOutputParameters(result);
		return getActionResult(action);
	}
	
	/**
	 * Moves the raw streams into the output fields; a null or empty result returns at once and
	 * changes no field.
	 */
	private void populateOutputParameters(ExecutionResult result) {
		if (result == null) {
			return;
		}
		if (result.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}
		
		Matcher regexMatcher = null;
		log.info("Standard Input "+ result.getStandardOutput());
		log.info("Standard Error "+ result.getStandardError());
		
		// Filter and populate the output param - executionoutput1
		if (StringUtils.isNotEmpty(result.getStandardOutput())) {
			String lookIn = result.getStandardOutput();

			try {
				String parsedValue = null;
				// Any-character pattern, greedy from position zero, so find captures the entire
				// text: "a1b2c3d4\n" yields "a1b2c3d4\n".
				Pattern regex = Pattern.compile("[\\s\\S]*");

				regexMatcher = regex.matcher(lookIn);
				if (regexMatcher.find()) {
					parsedValue = regexMatcher.group();
				} else {
					log.info("Cound not find a match for " + lookIn + " with [\\s\\S]*");
				}

				// A null parsedValue would be stored as the text "null", because String.valueOf
				// converts null that way.
				this.setexecutionoutput1(String.valueOf(parsedValue));
				log.info("Got output " + this.getexecutionoutput1());
			} catch (PatternSyntaxException ex) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", ex);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
		// Filter and populate the output param - erroroutput2
		if (StringUtils.isNotEmpty(result.getStandardError())) {
			String lookIn = result.getStandardError();

			try {
				String parsedValue = null;
				Pattern regex = Pattern.compile("[\\s\\S]*");

				regexMatcher = regex.matcher(lookIn);
				if (regexMatcher.find()) {
					parsedValue = regexMatcher.group();
				} else {
					log.info("Cound not find a match for " + lookIn + " with [\\s\\S]*");
				}

				this.seterroroutput2(String.valueOf(parsedValue));
				log.info("Got output " + this.geterroroutput2());
			} catch (PatternSyntaxException ex) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", ex);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}
		// Filter and populate the output param - exitcode3
		if (result.getExitCode() != null) {
		this.setexitcode3(result.getExitCode());
		}
	}
	
	/**
	 * Begins as a success that carries the action's success message, and becomes a failure only
	 * when the exit-code test produced text.
	 */
	private ActionResult getActionResult(CLIAction action) {
		if (action == null) {
			return new ActionResult(false, "Action is null");
		}
		ActionResult actionResult = null;
		actionResult = new ActionResult(true, action.getSuccessMessage());
		StringBuilder errorString = new StringBuilder();
		// True when the exit code differs from "0". Input placeholders are replaced first, then
		// the ${Exit Code}, ${Error Output} and ${Execution Output} placeholders from getOutput,
		// and "<br/>" is appended.
		if (ErrorHelper.testErrorCondition(this.getexitcode3(),
				Operations.valueOf("NOT_EQUALS"), "0")) {
			errorString.append(
					ReplacementsHelper
							.replaceOutputParameters(
									ReplacementsHelper
											.replaceInputParameters(
													"Execution failed ${Exit Code} ${Error Output} ${Execution Output}",
													getInput()), getOutput())).append("<br/>");
		}
		
		String errors = errorString.toString();
		// The exit-code test is the only source of text, so a non-empty string means a failure.
		if (StringUtils.isNotEmpty(errors)) {
			actionResult = new ActionResult(false, errors);
		}
		return actionResult;
	}
	
	// Bind action parameters with getInput method
	private List<InputParam> getInput() {
		// Builds one InputParam per input field; the names OPTION and SOURCE match the ${OPTION}
		// and ${SOURCE} placeholders, and the values are read anew on each call.
		InputParam param;
		this.inputParameters = new ArrayList<InputParam>();
		param = null;
		// Bind param OPTION
		param = new InputParam();
		param.setName("OPTION");
		param.setVariableName("option");
		param.setType(VarType.String);
		param.setValue(this.option1);
		this.inputParameters.add(param);
		// Bind param SOURCE
		param = new InputParam();
		param.setName("SOURCE");
		param.setVariableName("source");
		param.setType(VarType.String);
		param.setValue(this.source2);
		this.inputParameters.add(param);
		return this.inputParameters;
	}

	private List<OutputParam> getOutput() {
		// Build the output parameter list once
		if (this.outputParameters == null) {
			// Filter values are copied here, so later changes to the output fields do not appear
			// in this cached list.
			this.outputParameters = new ArrayList<OutputParam>();

			OutputParam outputParam = null;

			outputParam = new OutputParam();
			outputParam.setName("Execution Output");
			outputParam.setVariableName("executionoutput");
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(this.executionoutput1);
			this.outputParameters.add(outputParam);
			outputParam = new OutputParam();
			outputParam.setName("Error Output");
			outputParam.setVariableName("erroroutput");
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(this.erroroutput2);
			this.outputParameters.add(outputParam);
			outputParam = new OutputParam();
			outputParam.setName("Exit Code");
			outputParam.setVariableName("exitcode");
			outputParam.setType(VarType.Integer);
			outputParam.setFilterType(FilterType.REGEX);
			// Sets the exit code filter value only when an exit code exists, which avoids toString
			// on null.
			if (this.exitcode3 != null) {
			outputParam.setFilterValue(this.getexitcode3().toString());
			}
			this.outputParameters.add(outputParam);



		}
		return this.outputParameters;
	}


	/**
	 * States the same rule that getActionResult checks directly: an Exit Code not equal to "0"
	 * gives the "Execution failed" message.
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition errorCondition = null;
		List<ErrorCondition> conditions = new ArrayList<ErrorCondition>();


		errorCondition = new ErrorCondition();
		errorCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
		// bind param Exit Code
		errorCondition.setParameter("Exit Code");
		errorCondition.setValue("0");
		errorCondition.setOperation(Operations.valueOf("NOT_EQUALS"));


		return conditions;
	}



	/**
	 * Builds one command per OS from the same hg identify template; the two differ only in working
	 * directory, %TEMP% on Windows and /tmp/ on Linux.
	 */
	private List<CliCommand> getCliCommands() {
		CliCommand cliCommand = null;;
		List<CliCommand> cliCommands = new ArrayList<CliCommand>();
		cliCommand = null;

		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		cliCommand.setCommand("hg identify " + "${OPTION} " + "${SOURCE}");
		cliCommand.setExecDir("%TEMP%");
		// Blocks until the process ends so that the exit code and both streams are complete before
		// they are parsed; the limit is 30 in the helper's timeout unit.
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		cliCommands.add(cliCommand);

		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.LINUX);
		cliCommand.setCommand("hg identify " + "${OPTION} " + "${SOURCE}");
		cliCommand.setExecDir("/tmp/");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		cliCommands.add(cliCommand);

		return cliCommands;
	}
	/**
	 * Bundles the commands and the current input parameters under the default OS shell; its
	 * success message becomes the text of a successful ActionResult.
	 */
	private CLIAction getCLIAction() {
		CLIAction cliAction = new CLIAction();
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setName("Mercurial - identify");
		cliAction.setDescription("Identify the working copy or specified revision.");
		cliAction.setCategory("Mercurial");

		return cliAction;
	}
}
