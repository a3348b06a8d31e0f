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

@ActionDescriptor(
	name = "Mercurial - commit",
	description = "Commit changes to the given files into the repository.",
	category = "SCM.Mercurial")
public class MercurialCommit extends Action {

	/**
	 * Macro Description: Commit changes to the given files into the repository
	 */
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(MercurialCommit.class);
	private static final String SCAPE_CHAR = "\\";
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;

	/**
	*
	 OPTION
	 Enter the options as you would at the command line. 
	*
	*/
	@ParameterDescriptor(name = "OPTION", description = "Enter the options as you would at the command line.", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
	private String option1;

	/**
	*
	 FILE
	 Enter the specified files to commit. 
  If this parameter is omitted, all changes reported by "hg status" will be committed. 
	*
	*/
	@ParameterDescriptor(name = "FILE", description = "Enter the specified files to commit.   If this parameter is omitted, all changes reported by \"hg status\" will be committed.", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
	private String file2;

	/**
	*
	 Execution Output
	 This output parameter holds the standard output of the command execution. 
	*
	*/
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private String executionoutput1;

	/**
	*
	 Error Output
	 This output parameter holds the standard error output of the command execution. 
	*
	*/
	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private String erroroutput2;

	/**
	*
	 Exit Code
	 This output parameter holds the returned exit code of the command execution. 
	*
	*/
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private Integer exitcode3;


	/**
	* OPTION Getter
	*/
	public String getoption1() {
		return this.option1;
	}

	/**
	* OPTION Setter
	*/
	public void setoption1(String option1) {
		this.option1 = option1;
	}

	/**
	* FILE Getter
	*/
	public String getfile2() {
		return this.file2;
	}

	/**
	* FILE Setter
	*/
	public void setfile2(String file2) {
		this.file2 = file2;
	}

	/**
	* Execution Output Getter
	*/
	public String getexecutionoutput1() {
		return this.executionoutput1;
	}

	/**
	* Execution Output Setter
	*/
	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	/**
	* Error Output Getter
	*/
	public String geterroroutput2() {
		return this.erroroutput2;
	}

	/**
	* Error Output Setter
	*/
	public void seterroroutput2(String erroroutput2) {
		this.erroroutput2 = erroroutput2;
	}

	/**
	* Exit Code Getter
	*/
	public Integer getexitcode3() {
		return this.exitcode3;
	}

	/**
	* Exit Code Setter
	*/
	public void setexitcode3(Integer exitcode3) {
		this.exitcode3 = exitcode3;
	}




	@Override
	public ActionResult execute() {

		// Runs the generated CLI action.

		CLIAction cliAction = null;
		ExecutionResult executionResult = null;

		try {
			cliAction = getCLIAction();
			CliCommand executionCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);

			log.debug("Command to execute  : " + executionCommand.getCommand());
			log.debug("Execution directory : " + executionCommand.getExecDir());

			executionResult = CommandLineExecutorHelper.executeCommand(executionCommand);

			log.debug("Execution result: " + executionResult.getStandardOutput());

		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}

		log.info("Populating Output Params");
		this.populateOutputParameters(executionResult);

		return this.getActionResult(cliAction);
	}

	/**
	 * Populates action's output parameters with values from an ExecutionResult instance.
	 *
	 * @param executionResult
	 *            execution result instance, holding the values.
	 *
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
		log.info("Standard Input " + executionResult.getStandardOutput());
		log.info("Standard Error " + executionResult.getStandardError());
		if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
			String executionOutputBuffer = executionResult.getStandardOutput();
			try {// Sample RegEx pattern: [\\s\\S]*
				pattern = Pattern.compile("[\\s\\S]*");
				Matcher m = pattern.matcher(executionOutputBuffer);

				String filterTemp = null;
				if (m.find()) {
					filterTemp = m.group();
				} else {
					log.info("Cound not find a match for " + executionOutputBuffer + " with [\\s\\S]*");
				}

				this.executionoutput1 = String.valueOf(filterTemp);
				log.info("Got output " + executionoutput1);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
		if (StringUtils.isNotEmpty(executionResult.getStandardError())) {
			String errorOutputBuffer = executionResult.getStandardError();
			try {// Sample RegEx pattern: [\\s\\S]*
				pattern = Pattern.compile("[\\s\\S]*");
				Matcher m = pattern.matcher(errorOutputBuffer);

				String filterTemp = null;
				if (m.find()) {
					filterTemp = m.group();
				} else {
					log.info("Cound not find a match for " + errorOutputBuffer + " with [\\s\\S]*");
				}

				this.erroroutput2 = String.valueOf(filterTemp);
				log.info("Got output " + erroroutput2);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}
		}
		if (executionResult.getExitCode() != null) {
			this.exitcode3 = executionResult.getExitCode();
		}
	}

	/**
	 * Builds action's result.
	 *
	 * @param action
	 *            an instance of {@link CLIAction} for which we return the
	 *            result
	 * @return an instance of {@link ActionResult}
	 */
	private ActionResult getActionResult(CLIAction action) {
		if (action == null) {
			return new ActionResult(false, "Action is null");
		}

		ActionResult actionResult = new ActionResult(true, action.getSuccessMessage());

		StringBuilder failureMessage = new StringBuilder();

		boolean testErrorCondition = ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0");
		if (testErrorCondition) {
			String tempErrorMessage = "Execution failed ${Exit Code} ${Error Output} ${Execution Output}";
			tempErrorMessage = ReplacementsHelper.replaceInputParameters(tempErrorMessage, getInput());
			tempErrorMessage = ReplacementsHelper.replaceOutputParameters(tempErrorMessage, getOutput());
			failureMessage.append(tempErrorMessage).append("<br/>");
		}

		String failureMessageStr = failureMessage.toString();
		if (StringUtils.isNotEmpty(failureMessageStr)) {
			actionResult = new ActionResult(false, failureMessageStr);
		}

		return actionResult;
	}

	/**
	 * Prepares input parameters for the {@link CLIAction} instance.
	 *
	 * @return an {@link List} instance with input parameters for current
	 *         {@link CLIAction}
	 */
	private List<InputParam> getInput() {

		inputParameters = new ArrayList<>();
		InputParam inputParam = null;
		inputParam = new InputParam();
		inputParam.setName("OPTION");
		inputParam.setVariableName("option");
		inputParam.setType(VarType.String);
		inputParam.setValue(option1);
		inputParameters.add(inputParam);
		inputParam = new InputParam();
		inputParam.setName("FILE");
		inputParam.setVariableName("file");
		inputParam.setType(VarType.String);
		inputParam.setValue(file2);
		inputParameters.add(inputParam);

		return inputParameters;
	}

	/**
	 * Prepares output parameters for the {@link CLIAction} instance.
	 *
	 * @return an {@link List} instance with output parameters for current
	 *         {@link CLIAction}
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
			if (this.exitcode3 != null) {
				outputParam.setFilterValue(this.exitcode3.toString());
			}
			outputParameters.add(outputParam);
		}
		return outputParameters;
	}

	/**
	 * Prepares all error conditions for the {@link CLIAction} instance.
	 *
	 * @return an {@link List} instance with error conditions for current
	 *         {@link CLIAction}
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition errCond = null;
		List<ErrorCondition> errCondList = new ArrayList<>();

		errCond = new ErrorCondition();
		errCond.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
		errCond.setParameter("Exit Code");
		errCond.setValue("0");
		errCond.setOperation(Operations.NOT_EQUALS);

		return errCondList;
	}

	/**
	 * Prepares all command line commands for the {@link CLIAction} instance.
	 *
	 * @return an {@link List} instance with command line commands for current
	 *         {@link CLIAction}
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommandList = new ArrayList<>();

		// WINDOWS command
		CliCommand windowsCommand = null;
		windowsCommand = new CliCommand();
		windowsCommand.setOsType(OS.WINDOWS);
		windowsCommand.setCommand("hg commit ${OPTION} ${FILE}");
		windowsCommand.setExecDir("%TEMP%");
		windowsCommand.setWaitForProcessToFinish(true);
		windowsCommand.setOverwriteOutput(false);
		windowsCommand.setTimeout(30);
		cliCommandList.add(windowsCommand);

		// LINUX command
		CliCommand linuxCommand = null;
		linuxCommand = new CliCommand();
		linuxCommand.setOsType(OS.LINUX);
		linuxCommand.setCommand("hg commit ${OPTION} ${FILE}");
		linuxCommand.setExecDir("/tmp/");
		linuxCommand.setWaitForProcessToFinish(true);
		linuxCommand.setOverwriteOutput(false);
		linuxCommand.setTimeout(30);
		cliCommandList.add(linuxCommand);

		return cliCommandList;
	}

	/**
	 * Prepares {@link CLIAction} object for execution.
	 *
	 * @return a {@link CLIAction} object, prepares for execution
	 */
	private CLIAction getCLIAction() {
		CLIAction cliAction = new CLIAction();
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setName("Mercurial - commit");
		cliAction.setDescription("Commit changes to the given files into the repository.");
		cliAction.setCategory("Mercurial");

		return cliAction;
	}
}
