/*
 * Clones a Mercurial repository by running hg clone through the platform's command-line helpers
 * and records stdout, stderr and the exit code as outputs. execute() assembles a CLIAction from
 * getCliCommands() and getInput(), runs the chosen command, then calls populateOutputParameters()
 * and getActionResult(). The order matters: the second step sets the output fields that the third
 * step tests and substitutes into its failure message. getInput() rebuilds its list on each call.
 * getOutput() caches its list after the first call, and the output fields hold state across calls.
 */
package com.mycompany.mercurialscm;

import com.ca.nolio.rdk.dto.CLIAction;
import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ErrorCondition;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.Operations;
import com.ca.nolio.rdk.dto.OutputParam;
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

/**
 * Create a copy of an existing repository in a new directory.
 *
 */
@ActionDescriptor(name = "Mercurial - clone project", description = "Create a copy of an existing repository in a new directory.", category = "SCM.Mercurial")
public class MercurialCloneProject extends Action {

	private static final long serialVersionUID = 1L;


	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger(MercurialCloneProject.class);

	private static final String SCAPE_CHAR = "\\";

	/**
	 * inputParameters is rebuilt whenever getInput() runs, while outputParameters is created
	 * lazily once and then returned unchanged.
	 */
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;


	/**
	 * Text substituted for ${OPTION} in the clone command; nullable, so the command may carry no
	 * extra options.
	 */
	@ParameterDescriptor(name = "OPTION", description = "String containing the options as if you had typed them on the command line.", nullable = true, order = 10, defaultValueAsString = "", out = false, in = true)
	private String option1;
	public String getoption1() {
		return option1;
	}
	public void setoption1(String option1) {
		this.option1 = option1;
	}

	/**
	 * Fills ${SOURCE}, the repository to copy; it is the only non-nullable input of this action.
	 */
	@ParameterDescriptor(name = "SOURCE", description = "Location of the existing Mercurial repository", nullable = false, order = 20, defaultValueAsString = "", out = false, in = true)
	private String source2;
	public String getsource2() {
		return source2;
	}
	public void setsource2(String source2) {
		this.source2 = source2;
	}

	/**
	 * Fills ${DEST}; as the process runs in the execution directory set in getCliCommands, a
	 * relative path resolves there.
	 */
	@ParameterDescriptor(name = "DEST", description = "Local path or ssh:// URL used for the destination location for the newly cloned Mercurial repository.", nullable = true, order = 30, defaultValueAsString = "", out = false, in = true)
	private String dest3;
	public String getdest3() {
		return dest3;
	}
	public void setdest3(String dest3) {
		this.dest3 = dest3;
	}

	/**
	 * Written from standard output by populateOutputParameters and later read by getOutput for
	 * message substitution.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionoutput1;
	public String getexecutionoutput1() {
		return executionoutput1;
	}
	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String erroroutput2;
	public String geterroroutput2() {
		return erroroutput2;
	}
	public void seterroroutput2(String erroroutput2) {
		this.erroroutput2 = erroroutput2;
	}

	/**
	 * Integer rather than int so that null can stand for an exit code that was never reported;
	 * getActionResult bases failure on it.
	 */
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private Integer exitcode3;
	public Integer getexitcode3() {
		return exitcode3;
	}
	public void setexitcode3(Integer exitcode3) {
		this.exitcode3 = exitcode3;
	}

	/**
	 * A failure while building or running the command returns at once with the exception's text,
	 * skipping output population entirely.
	 */
	@Override
	public ActionResult execute() {
		ExecutionResult executionResult = null;
		CLIAction cliAction = null;
		try {
			cliAction = this.getCLIAction();
			// The helper turns the action's two OS-specific entries and its inputs into the one
			// CliCommand logged and executed below.
			CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);
			log.debug("Command to execute  : " + cliCommand.getCommand());
			log.debug("Execution directory : " + cliCommand.getExecDir());
			executionResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			log.debug("Execution result: " + executionResult.getStandardOutput());
		} catch (Exception e) {
			String errMsg = "Action execution failed.";
			log.error(errMsg, e);
			return new ActionResult(false, e.toString());
		}
		log.info("Populating Output Params");
		// Must precede getActionResult, which reads exitcode3 and the output fields set here.
		this.populateOutputParameters(executionResult);
		return getActionResult(cliAction);
	}

	private void populateOutputParameters(ExecutionResult executionResult) {

		// A null or empty execution result leaves the three output fields at their earlier values.
		if (executionResult == null) { return; }

		if (executionResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		OutputParam output = null;
		log.info("Standard Input " + executionResult.getStandardOutput());
		log.info("Standard Error " + executionResult.getStandardError());

		if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
			String subject = executionResult.getStandardOutput();
			try {
				// The pattern matches any run of characters, newlines included, and greedily
				// consumes the whole subject from the start; for example, stderr "abort: x\n"
				// yields "abort: x\n" unchanged.
				String patternString = "[\\s\\S]*";

				Pattern pattern = Pattern.compile(patternString);
				Matcher matcher = pattern.matcher(subject);

				String group = null;

				if (matcher.find()) {
					group = matcher.group();
				} else {
					log.info("Cound not find a match for " + subject + " with " + patternString);
				}
				// If group were null, String.valueOf would store the four-letter text "null"
				// rather than null.
				executionoutput1 = String.valueOf(group);
				log.info("Got output " + executionoutput1);
			} catch (PatternSyntaxException pse) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}

		if (StringUtils.isNotEmpty(executionResult.getStandardError())) {
			String subject = executionResult.getStandardError();
			try {
				String patternString = "[\\s\\S]*";

				Pattern pattern = Pattern.compile(patternString);
				Matcher matcher = pattern.matcher(subject);

				String group = null;

				if (matcher.find()) {
					group = matcher.group();
				} else {
					log.info("Cound not find a match for " + subject + " with " + patternString);
				}
				erroroutput2 = String.valueOf(group);
				log.info("Got output " + erroroutput2);
			} catch (PatternSyntaxException pse) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", pse);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}

		// The exit code overwrites exitcode3 only when it is present.
		if (executionResult.getExitCode() != null) {
			exitcode3 = executionResult.getExitCode();
		}

	}

	/**
	 * Returns success with the action's success message unless the exit-code test holds. A null
	 * cliAction yields a failure saying so.
	 */
	private ActionResult getActionResult(CLIAction cliAction) {
		if (cliAction == null) {
			return new ActionResult(false, "Action is null");
		}
		ActionResult actionResult = new ActionResult(true,
				cliAction.getSuccessMessage());
		String errorMessage;
		StringBuilder errorMessages = new StringBuilder();
		String replacedValue;
		replacedValue = "Execution failed ${Exit Code} ${Error Output} ${Execution Output}";
		
		

		
		
		// Compares exitcode3 with "0" using NOT_EQUALS; for example, exit code 255 produces the
		// substituted failure message, while 0 keeps success.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
			if (StringUtils.isBlank(replacedValue)) {
				replacedValue = "Execution failed ${Exit Code} ${Error Output} ${Execution Output}";
			}
			// Inputs are substituted before outputs; the output placeholders use the display names
			// registered in getOutput().
			replacedValue = ReplacementsHelper.replaceInputParameters(replacedValue, getInput());
			replacedValue = ReplacementsHelper.replaceOutputParameters(replacedValue, getOutput());
			// Appending "<br/>" guarantees a non-empty errorMessage whenever the condition held,
			// which triggers the failure result below.
			errorMessages.append(replacedValue).append("<br/>");
		}
		errorMessage = errorMessages.toString();
		if (StringUtils.isNotEmpty(errorMessage)) {
			actionResult = new ActionResult(false, errorMessage);
		}
		return actionResult;
	}

	/**
	 * Rebuilt on each call from the current field values; the names OPTION, SOURCE and DEST match
	 * the ${...} placeholders in the clone command.
	 */
	private List<InputParam> getInput() {
		inputParameters = new java.util.ArrayList<>();
		InputParam temp = null;


		temp = new InputParam();
		temp.setName("OPTION");
		temp.setVariableName("option");
		temp.setType(com.ca.nolio.rdk.dto.VarType.String);
		temp.setValue(option1);
		inputParameters.add(temp);


		temp = new InputParam();
		temp.setName("SOURCE");
		temp.setVariableName("source");
		temp.setType(com.ca.nolio.rdk.dto.VarType.String);
		temp.setValue(source2);
		inputParameters.add(temp);


		temp = new InputParam();
		temp.setName("DEST");
		temp.setVariableName("dest");
		temp.setType(com.ca.nolio.rdk.dto.VarType.String);
		temp.setValue(dest3);
		inputParameters.add(temp);


		return inputParameters;
	}

	/**
	 * Created only on the first call, so later calls return entries whose filter values are copies
	 * of the output fields as they were then. Exit Code has no filter value if exitcode3 was null
	 * at that point.
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters == null) {
			outputParameters = new java.util.ArrayList<>();
			OutputParam temp = null;

			temp = new OutputParam();
			temp.setName("Execution Output");
			temp.setVariableName("executionoutput");
			temp.setType(com.ca.nolio.rdk.dto.VarType.String);
			temp.setFilterType(com.ca.nolio.rdk.dto.FilterType.REGEX);
			temp.setFilterValue(executionoutput1);
			outputParameters.add(temp);

			temp = new OutputParam();
			temp.setName("Error Output");
			temp.setVariableName("erroroutput");
			temp.setType(com.ca.nolio.rdk.dto.VarType.String);
			temp.setFilterType(com.ca.nolio.rdk.dto.FilterType.REGEX);
			temp.setFilterValue(erroroutput2);
			outputParameters.add(temp);

			temp = new OutputParam();
			temp.setName("Exit Code");
			temp.setVariableName("exitcode");
			temp.setType(com.ca.nolio.rdk.dto.VarType.Integer);
			temp.setFilterType(com.ca.nolio.rdk.dto.FilterType.REGEX);
			if (exitcode3 != null) {
				temp.setFilterValue(exitcode3.toString());
			}
			outputParameters.add(temp);

		}
		return outputParameters;
	}

	/**
	 * States the same rule getActionResult applies inline: a non-zero exit code fails with the
	 * given message.
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition errorCondition = null;
		List<ErrorCondition> errorConditions = new ArrayList<>();
		errorCondition = new ErrorCondition();
		errorCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
		errorCondition.setParameter("Exit Code");
		errorCondition.setValue("0");
		errorCondition.setOperation(com.ca.nolio.rdk.dto.Operations.NOT_EQUALS);


		return errorConditions;
	}

	/**
	 * Returns a Windows entry and a Linux entry sharing one hg clone template. Each waits for the
	 * process, does not overwrite output and uses a timeout of 30; they differ in OS type and
	 * working directory.
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommands = new ArrayList<>();
		CliCommand temp = null;
		temp = null;
		CliCommand windowsCommand = null;
		temp = new CliCommand();
		temp.setOsType(com.ca.nolio.rdk.dto.OS.WINDOWS);
		temp.setCommand("hg clone ${OPTION} ${SOURCE} ${DEST}");
		// Uses the Windows %TEMP% variable as the working directory, so a relative DEST lands
		// beneath it.
		temp.setExecDir("%TEMP%");
		temp.setWaitForProcessToFinish(true);
		temp.setOverwriteOutput(false);
		temp.setTimeout(30);




		windowsCommand = temp;
		cliCommands.add(windowsCommand);

		temp = null;
		CliCommand linuxCommand = null;
		temp = new CliCommand();
		temp.setOsType(com.ca.nolio.rdk.dto.OS.LINUX);
		temp.setCommand("hg clone ${OPTION} ${SOURCE} ${DEST}");
		// On Linux the clone runs from /tmp/, and a relative or absent destination is placed
		// there.
		temp.setExecDir("/tmp/");
		temp.setWaitForProcessToFinish(true);
		temp.setOverwriteOutput(false);
		temp.setTimeout(30);


		linuxCommand = temp;
		cliCommands.add(linuxCommand);

		temp = null;

		return cliCommands;
	}

	/**
	 * Builds the action that execute() runs, using the default OS shell; its input list provides
	 * the values for the command's ${OPTION}, ${SOURCE} and ${DEST} placeholders.
	 */
	private CLIAction getCLIAction() {
		CLIAction action = new CLIAction();
		action.setShellType(com.ca.nolio.rdk.dto.Shell.DEFAULT_OS);
		action.setCliCommands(this.getCliCommands());
		action.setInputParamList(this.getInput());
		action.setName("Mercurial - clone project");
		action.setDescription("Create a copy of an existing repository in a new directory.");
		action.setCategory("Mercurial");

		return action;
	}
}
