/*
 * Runs `hg export` through the platform's command-line helper, using the user's OPTION and REV
 * text, and copies the command's standard output, standard error and exit code into the action's
 * output parameters. execute assembles a CLIAction from the Windows and Linux templates plus the
 * current inputs, has CommandLineExecutorHelper reduce it to one CliCommand and run it, and then
 * fills the fields through populateOutputParameters. getActionResult runs last because it tests
 * the stored exit code and builds its message from the stored outputs. A non-zero exit code
 * produces a failed result that embeds the exit code and both outputs.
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

@ActionDescriptor(name = "Mercurial - export", category = "SCM.Mercurial", description = "Print the changeset header and diffs for one or more revisions. If no revision is given, the parent of the working directory is used.")
public class MercurialExport extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MercurialExport.class);
	private static final String SCAPE_CHAR = "\\";
	/**
	 * Replaced with a new list on every getInput call, so it reflects the current option and rev
	 * values.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Created on the first getOutput call and then reused, so it keeps the output values that were
	 * set at that time.
	 */
	private List<OutputParam> outputParameters = null;
	/**
	 * Raw text substituted for ${OPTION} in the command template, for example "-o out.patch".
	 */
	@ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line.", defaultValueAsString = "", out = false, in = true, nullable = true, order = 10)
	private String option;
	/**
	 * Raw text substituted for ${REV} in the command template; one or more revisions separated as
	 * on the command line.
	 */
	@ParameterDescriptor(name = "REV", description = "Enter the Revisions you wish to dump.", defaultValueAsString = "", out = false, in = true, nullable = true, order = 20)
	private String rev;
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionOutput;
	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String errorOutput;
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private Integer exitCode;
	
	/* Input & Output Parameters */
	public String getoption1() {
		return this.option;
	}

	public void setoption1(String option) {
		this.option = option;
	}

	public String getrev2() {
		return this.rev;
	}

	public void setrev2(String rev) {
		this.rev = rev;
	}

	public String getexecutionoutput1() {
		return executionOutput;
	}

	public void setexecutionoutput1(String executionOutput) {
		this.executionOutput = executionOutput;
	}

	public String geterroroutput2() {
		return errorOutput;
	}

	public void seterroroutput2(String errorOutput) {
		this.errorOutput = errorOutput;
	}

	public Integer getexitcode3() {
		return exitCode;
	}

	public void setexitcode3(Integer exitCode) {
		this.exitCode = exitCode;
	}

	
	/**
	 * A failure anywhere in building or running the command returns a failed ActionResult with the
	 * exception's toString, and no output field is updated.
	 */
	@Override
	public ActionResult execute() {
		CLIAction cLIAction = null;
		ExecutionResult res = null;
		CliCommand cliCommand = null;
		try {
			cLIAction = getCLIAction();
			cliCommand = CommandLineExecutorHelper.getExecutionCommand(cLIAction);
			// A null CliCommand or ExecutionResult makes these calls throw NullPointerException,
			// which is caught below and reported as a failure.
			log.debug("Command to execute  : " + cliCommand.getCommand());
			log.debug("Execution directory : " + cliCommand.getExecDir());
			res = CommandLineExecutorHelper.executeCommand(cliCommand);
			log.debug("Execution result: " + res.getStandardOutput());
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}
		
		log.info("Populating Output Params");
		// Has to run before getActionResult, which reads exitCode and the output text set here.
		populateOutputParameters(res);

		return getActionResult(cLIAction);
	}
	
	/**
	 * Returns early on a null or empty result, so every output field keeps its previous value
	 * (null on a new instance).
	 */
	private void populateOutputParameters(ExecutionResult result) {
		if (result == null)
			return;
		
		if (result.isEmpty())
		{
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}	
		
		Pattern pattern = null;
		log.info("Standard Input " + result.getStandardOutput());
		log.info("Standard Error " + result.getStandardError());
		
		// Skipped when stdout is null or empty, leaving executionOutput unchanged.
		if (StringUtils.isNotEmpty(result.getStandardOutput())) {
			String value = result.getStandardOutput();
			try {
				// [\s\S]* accepts every character, newlines included, so the first find() covers
				// the entire text; for example "x\ny" gives group() "x\ny".
				pattern = Pattern.compile("[\\s\\S]*");
				Matcher matcher = pattern.matcher(value);
				String strMatch = null;
				if (matcher.find()) {
					strMatch = matcher.group();
				} else {
					log.info("Cound not find a match for " + value + " with [\\s\\S]*");
				}
				this.executionOutput = String.valueOf(strMatch);
				log.info("Got output " + this.executionOutput );
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
		
		// Applies the same whole-text capture to standard error and stores it in errorOutput.
		if (StringUtils.isNotEmpty(result.getStandardError()))
		{
			String value = result.getStandardError();
			try {
				pattern = Pattern.compile("[\\s\\S]*");
				Matcher matcher = pattern.matcher(value);
				String strMatch = null;
				if (matcher.find()) {
					strMatch = matcher.group();
				} else {
					log.info("Cound not find a match for " + value + " with [\\s\\S]*");
				}
				this.errorOutput = String.valueOf(strMatch);
				log.info("Got output " + this.errorOutput );
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}
		
		
		// If the helper gives no exit code, exitCode keeps its old value, and getActionResult
		// tests that value.
		if (result.getExitCode() != null)
		{
			this.exitCode = result.getExitCode();
		}
		
	}

	/**
	 * The result stays successful, with the action's success message, unless the exit-code test
	 * adds text to errorSb.
	 */
	private ActionResult getActionResult(CLIAction cLIAction) {
		if (cLIAction == null)
			return new ActionResult(false, "Action is null");

		ActionResult result = new ActionResult(true, cLIAction.getSuccessMessage());
		StringBuilder errorSb = new StringBuilder();
		String errorCondition = null;
		

		// Tests the captured exit code against "0" with NOT_EQUALS; exit code 255 enters the
		// branch, while 0 skips it.
		if (ErrorHelper.testErrorCondition(this.exitCode, Operations.valueOf("NOT_EQUALS"), "0")) {
			errorCondition = "Execution failed ${Exit Code} ${Error Output} ${Execution Output}";
			// Input placeholders are replaced first and output placeholders second; the three
			// names in this message are outputs, so the second call fills them.
			errorCondition = ReplacementsHelper.replaceInputParameters(errorCondition, this.getInput());
			errorCondition = ReplacementsHelper.replaceOutputParameters(errorCondition, this.getOutput());
			// The trailing "<br/>" guarantees a non-empty buffer once this branch runs, which
			// triggers the failure result below.
			errorSb.append(errorCondition).append("<br/>");
		}

		errorCondition = errorSb.toString();

		// Only the exit-code branch can make this non-empty, so a zero exit code keeps the success
		// result.
		if (StringUtils.isNotEmpty(errorCondition)) {
			result = new ActionResult(false, errorCondition);
		}

		return result;
	}

	/**
	 * The names must equal the ${OPTION} and ${REV} placeholders in the command templates for
	 * substitution to take place.
	 */
	private List<InputParam> getInput() {
		inputParameters = new ArrayList<InputParam>();

		/***** Copy Input Parameters *********/
		InputParam OPTION = new InputParam();
		OPTION.setName("OPTION");
		OPTION.setVariableName("option");
		OPTION.setType(VarType.String);
		OPTION.setValue(this.option);
		inputParameters.add(OPTION);

		InputParam REV = new InputParam();
		REV.setName("REV");
		REV.setVariableName("rev");
		REV.setType(VarType.String);
		REV.setValue(this.rev);
		inputParameters.add(REV);


		return inputParameters;
	}

	private List<OutputParam> getOutput() {
		// Created only once, so the filter values capture the output fields at the first call,
		// which here follows populateOutputParameters.
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();
			/***** Copy Output Parameters *******/
			OutputParam ExecutionOutput = new OutputParam();
			ExecutionOutput.setName("Execution Output");
			ExecutionOutput.setVariableName("executionoutput");
			ExecutionOutput.setType(VarType.String);
			// Output parameters use the REGEX filter type, with the captured text as the filter
			// value.
			ExecutionOutput.setFilterType(FilterType.REGEX);
			ExecutionOutput.setFilterValue(this.executionOutput);
			outputParameters.add(ExecutionOutput);

			OutputParam ErrorOutput = new OutputParam();
			ErrorOutput.setName("Error Output");
			ErrorOutput.setVariableName("erroroutput");
			ErrorOutput.setType(VarType.String);
			ErrorOutput.setFilterType(FilterType.REGEX);
			ErrorOutput.setFilterValue(this.errorOutput);
			outputParameters.add(ErrorOutput);

			OutputParam ExitCode = new OutputParam();
			ExitCode.setName("Exit Code");
			ExitCode.setVariableName("exitcode");
			ExitCode.setType(VarType.Integer);
			ExitCode.setFilterType(FilterType.REGEX);
			// No exit code means no filter value is set for this parameter.
			if (this.exitCode != null)
				ExitCode.setFilterValue(this.exitCode.toString());
			outputParameters.add(ExitCode);
		}

		return outputParameters;
	}

	private List<ErrorCondition> getErrorConditions() {
		List<ErrorCondition> errorConditionList = null;
		errorConditionList = new ArrayList<ErrorCondition>();
		ErrorCondition ErrorCondition = null;

		/***** Copy ErrorCondition Parameters ******/ 

		ErrorCondition = new ErrorCondition();
		ErrorCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
		ErrorCondition.setParameter("Exit Code");
		ErrorCondition.setValue("0");
		ErrorCondition.setOperation(Operations.NOT_EQUALS);

		return errorConditionList;
	}

	/**
	 * The Windows and Linux entries carry an identical command and settings and differ only in
	 * their execution directory.
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommandList = new ArrayList<CliCommand>();
		CliCommand commandWindows = null; // Operating System: Windows
		CliCommand commandLinux = null; // Operating System: Linux

		/***** Copy CLI Commands **********/

		// Windows
		commandWindows = new CliCommand();
		commandWindows.setOsType(OS.WINDOWS);
		// ${OPTION} and ${REV} come from the input list attached in getCLIAction; with both empty,
		// the command is a bare `hg export`, which uses the working directory's parent revision.
		commandWindows.setCommand("hg export ${OPTION} ${REV}");
		// hg searches for a repository from its working directory, so with a temp directory the
		// repository is usually named through OPTION, for example -R and a path.
		commandWindows.setExecDir("%TEMP%");
		commandWindows.setWaitForProcessToFinish(true);
		commandWindows.setOverwriteOutput(false);
		commandWindows.setTimeout(30);
		cliCommandList.add(commandWindows);

		// Unix / Linux
		commandLinux = new CliCommand();
		commandLinux.setOsType(OS.LINUX);
		commandLinux.setCommand("hg export ${OPTION} ${REV}");
		commandLinux.setExecDir("/tmp/");
		commandLinux.setWaitForProcessToFinish(true);
		commandLinux.setOverwriteOutput(false);
		commandLinux.setTimeout(30);
		cliCommandList.add(commandLinux);

		return cliCommandList;
	}

	/**
	 * Creates a fresh CLIAction on every call, combining the default OS shell, both command
	 * templates and a newly built input list.
	 */
	private CLIAction getCLIAction() {
		/***** Copy CLI Action ************/

		CLIAction cliAction = new CLIAction();
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		
		cliAction.setName("Mercurial - export");
		cliAction.setDescription("Print the changeset header and diffs for one or more revisions. If no revision is given, the parent of the working directory is used.");
		cliAction.setCategory("Mercurial");
		return cliAction;
	}

}
