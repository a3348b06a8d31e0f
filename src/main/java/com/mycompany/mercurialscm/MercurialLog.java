/*
 * Runs the Mercurial command hg log as a platform action, passing the OPTION and FILE inputs into
 * its command line. execute builds a CLI configuration from the input fields and two OS-specific
 * command templates, has CommandLineExecutorHelper turn it into one command and run it, then
 * stores standard output, standard error and the exit code in the output fields. getActionResult
 * judges success from those stored fields, so it depends on populateOutputParameters running
 * first. An exception anywhere in preparation or execution returns a failed result with the
 * exception text and skips both later steps.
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

@ActionDescriptor(name = "Mercurial - log", description = "Print the revision history of the specified files or the entire project.", category = "SCM.Mercurial")
public class MercurialLog extends Action {

	/**
	 * default serial ID
	 */
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MercurialLog.class);
	
	private static final String SCAPE_CHAR = "\\";
	
	/**
	 * Replaced on every getInput call, so it mirrors option1 and file2 at that call.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Created on the first getOutput call and reused after that, holding the output values seen
	 * then.
	 */
	private List<OutputParam> outputParameters = null;

	/**
	 * Nullable with empty text as default; exposed to the templates as ${OPTION}.
	 */
	@ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line.", order=10, in = true, out = false, defaultValueAsString = "", nullable = true)
	private String option1;
	/**
	 * Enters the command line through ${FILE}, after the options; when empty, hg log is run
	 * without a file argument.
	 */
	@ParameterDescriptor(name = "FILE", description = "Enter the files which you want to have the revision history displayed.", order=20, in = true, out = false, defaultValueAsString = "", nullable = true)
	private String file2;

	/**
	 * Written only by populateOutputParameters; the names here are the placeholders used in the
	 * failure message.
	 */
	@ParameterDescriptor(name = "Execution Output", in = false, out = true, description = "This output parameter holds the standard output of the command execution.")
	private String executionoutput1;
	@ParameterDescriptor(name = "Error Output", in = false, out = true, description = "This output parameter holds the standard error output of the command execution.")
	private String erroroutput2;
	/**
	 * Remains null when no exit code comes back, in which case getOutput sets no filter value for
	 * it.
	 */
	@ParameterDescriptor(name = "Exit Code", in = false, out = true, description = "This output parameter holds the returned exit code of the command execution.")
	private Integer exitcode3;
	
	public String getoption1() {
		return option1;
	}

	public void setoption1(String option1) {
		this.option1 = option1;
	}

	public String getfile2() {
		return file2;
	}

	public void setfile2(String file2) {
		this.file2 = file2;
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
	 * The try covers configuration, command preparation and execution; output capture and result
	 * building follow it. An exception returns from the catch, so the output fields are not
	 * refreshed and the result text is the exception's toString.
	 */
	@Override
	public ActionResult execute() {
		CLIAction cliConfiguration = null;
		CliCommand cliCommand = null;
		ExecutionResult executionResult = null;
		try {
			// getInput copies the input values here, so option1 and file2 must be set before
			// execute runs.
			cliConfiguration = getCLIAction();
			// Prepare command.
			cliCommand = CommandLineExecutorHelper.getExecutionCommand(cliConfiguration);
			// Display the execution command and execution directory in RDK
			// debug.
			log.debug("Command to execute  : " + cliCommand.getCommand());
			log.debug("Execution directory : " + cliCommand.getExecDir());
			executionResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			log.debug("Execution result: " + executionResult.getStandardOutput());
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}
		log.info("Populating Output Params");
		// Has to precede getActionResult, whose check and message read the fields filled here.
		populateOutputParameters(executionResult);
		return getActionResult(cliConfiguration);
	}

	/**
	 * Stores the execution result in the output fields. A null or empty result changes none of
	 * them, and an empty stream leaves its own field as it was.
	 */
	private void populateOutputParameters(ExecutionResult executionResult) {
		if (executionResult == null) {
			return;
		}
		if (executionResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}
		Pattern pattern = null;
		Matcher matcher = null;
		log.info("Standard Input " + executionResult.getStandardOutput());
		log.info("Standard Error " + executionResult.getStandardError());
		if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
			String stdOut = executionResult.getStandardOutput();
			try {
				// Because [\s\S] matches every character including newlines and * is greedy, the
				// first find begins at index 0 and takes the whole log text; "rev1\nrev2" gives
				// group() "rev1\nrev2".
				pattern = Pattern.compile("[\\s\\S]*");
				matcher = pattern.matcher(stdOut);
				String myInternalOutParam = null;
				if (matcher.find()) {
					myInternalOutParam = matcher.group();
				} else {
					log.info("Cound not find a match for " + stdOut + " with [\\s\\S]*");
				}
				// A null match would be stored as the text "null" by String.valueOf.
				executionoutput1 = String.valueOf(myInternalOutParam);
				log.info("Got output " + executionoutput1);
			} catch (PatternSyntaxException ex) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", ex);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
		if (StringUtils.isNotEmpty(executionResult.getStandardError())) {
			String stdErr = executionResult.getStandardError();
			try {
				// The same whole-text capture, now for standard error.
				pattern = Pattern.compile("[\\s\\S]*");
				matcher = pattern.matcher(stdErr);
				String myInternalOutParam = null;
				if (matcher.find()) {
					myInternalOutParam = matcher.group();
				} else {
					log.info("Cound not find a match for " + stdErr + " with [\\s\\S]*");
				}
				erroroutput2 = String.valueOf(myInternalOutParam);
				log.info("Got output " + erroroutput2);
			} catch (PatternSyntaxException ex) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", ex);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}
		// Only a present exit code is stored, so a null one keeps whatever exitcode3 held before.
		if (executionResult.getExitCode() != null) {
			exitcode3 = executionResult.getExitCode();
		}
	}

	/**
	 * Returns success with the configuration's success message unless ErrorHelper finds exitcode3
	 * not equal to "0". In that case the template is filled with input values from getInput, then
	 * output values from getOutput, and <br/> is appended; that suffix guarantees a non-empty
	 * message, which replaces the success result with a failure.
	 */
	private ActionResult getActionResult(CLIAction cliConfiguration) {
		// execute reaches this only with the configuration getCLIAction returned; the guard covers
		// other callers.
		if (cliConfiguration == null) {
			return new ActionResult(false, "Action is null");
		}
		ActionResult actionResult = new ActionResult(true, cliConfiguration.getSuccessMessage());
		StringBuilder result = new StringBuilder();
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
			result.append(ReplacementsHelper
					.replaceOutputParameters(
							ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}",
									getInput()),
							getOutput()))
					.append("<br/>");
		}
		// An empty message means the error condition did not hold and the success result stands.
		String msg = result.toString();
		if (StringUtils.isNotEmpty(msg)) {
			actionResult = new ActionResult(false, msg);
		}
		return actionResult;
	}

	/**
	 * A new list on each call, taken from the current input fields, so the failure message shows
	 * the values the command used. The Name values OPTION and FILE are the ${...} placeholders in
	 * the command templates.
	 */
	private List<InputParam> getInput() {
		inputParameters = new ArrayList<InputParam>();
		InputParam param = null;
		param = new InputParam();
		param.setName("OPTION");
		param.setVariableName("option");
		param.setType(VarType.String);
		param.setValue(option1);
		inputParameters.add(param);
		param = new InputParam();
		param.setName("FILE");
		param.setVariableName("file");
		param.setType(VarType.String);
		param.setValue(file2);
		inputParameters.add(param);
		return inputParameters;

	}

	/**
	 * Built once and cached; the filter values are copies of the output fields at the first call,
	 * so calling it before populateOutputParameters or on a second execute of the same instance
	 * keeps the earlier values.
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();
			OutputParam param = null;
			param = new OutputParam();
			param.setName("Execution Output");
			param.setVariableName("executionoutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			param.setFilterValue(executionoutput1);
			outputParameters.add(param);
			param = new OutputParam();
			param.setName("Error Output");
			param.setVariableName("erroroutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			param.setFilterValue(erroroutput2);
			outputParameters.add(param);
			param = new OutputParam();
			param.setName("Exit Code");
			param.setVariableName("exitcode");
			param.setType(VarType.Integer);
			param.setFilterType(FilterType.REGEX);
			if (exitcode3 != null) {
				param.setFilterValue(exitcode3.toString());
			}
			outputParameters.add(param);
		}
		return outputParameters;
	}

	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition condition = null;
		List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();
		condition = new ErrorCondition();
		condition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
		condition.setParameter("Exit Code");
		condition.setValue("0");
		condition.setOperation(Operations.NOT_EQUALS);
		return errorConditions;
	}

	/**
	 * One template for Windows, run from %TEMP%, and one for Linux, run from /tmp/, both running
	 * hg log with ${OPTION} and ${FILE}, waiting for the process, with a timeout of 30 and without
	 * overwriting output.
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> commands = new ArrayList<CliCommand>();
		CliCommand cliCommand = null;
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		cliCommand.setCommand("hg log ${OPTION} ${FILE}");
		cliCommand.setExecDir("%TEMP%");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		commands.add(cliCommand);
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.LINUX);
		cliCommand.setCommand("hg log ${OPTION} ${FILE}");
		cliCommand.setExecDir("/tmp/");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		commands.add(cliCommand);
		return commands;
	}

	/**
	 * Collects the default OS shell, both command templates and the current input values into the
	 * configuration that execute passes to CommandLineExecutorHelper.
	 */
	private CLIAction getCLIAction() {
		CLIAction cliConfiguration = new CLIAction();
		cliConfiguration.setShellType(Shell.DEFAULT_OS);
		cliConfiguration.setCliCommands(getCliCommands());
		cliConfiguration.setInputParamList(getInput());
		cliConfiguration.setName("Mercurial - log");
		cliConfiguration.setDescription("Print the revision history of the specified files or the entire project.");
		cliConfiguration.setCategory("Mercurial");
		return cliConfiguration;
	}
}
