/*
 * Runs hg add as a command-line action. execute builds a CLIAction from the OPTION and FILE fields
 * and from a Windows and a Linux command template, lets CommandLineExecutorHelper pick and run one
 * command, then copies standard output, standard error and the exit code into the three output
 * fields. getActionResult then judges the exit code, building a failure message from the input
 * list rebuilt by getInput and the output list cached by getOutput. populateOutputParameters must
 * run before getActionResult, because the output list takes its values from the output fields at
 * its first build. The lowercase getters and setters expose each annotated field.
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

@ActionDescriptor( 
					
		name = "Mercurial - add file",
		description = "Schedule files to be version controlled and added to the repository.  Add the specified files on the next commit.",
		category = "SCM.Mercurial"
)

public class MercurialAddFile extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MercurialAddFile.class);
	private static final String SCAPE_CHAR = "\\";

	/**
	 * Replaced with a fresh list on every getInput call, so it always carries the current OPTION
	 * and FILE values.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Built on the first getOutput call and reused after that, so its filter values are copies of
	 * the output fields at that moment.
	 */
	private List<OutputParam> outputParameters = null;

	/**
	 * Value for the ${OPTION} placeholder in both command templates; the empty default leaves only
	 * the file list after hg add.
	 */
	@ParameterDescriptor(	name = "OPTION", 
							description = "Enter the options as you would on a command line.", 
							out = false, 
							in = true, 
							nullable = true, 
							order = 10,
							defaultValueAsString = ""
						)
	private String option1;

	/**
	 * Value for the ${FILE} placeholder; left empty, the command is hg add with only the options,
	 * which in Mercurial schedules every untracked file.
	 */
	@ParameterDescriptor(	name = "FILE", 
							description = "list of files (separated by a space) to be added to the next commit.   Omission of this parameter "
							+ "will result in all files being added.", 
							out = false, 
							in = true, 
							nullable = true, 
							order = 20,
							defaultValueAsString = ""
							 
						)
	private String file2;

	/**
	 * Set only when the command wrote something to standard output, otherwise it stays as it was,
	 * null on a new instance.
	 */
	@ParameterDescriptor(	name = "Execution Output", 
							description = "This output parameter holds the standard output of the command execution.", 
							out = true, 
							in = false 
						)
	private String executionoutput1;

	@ParameterDescriptor(	name = "Error Output", 
							description = "This output parameter holds the standard error output of the command execution.", 
							out = true, 
							in = false 
						)
	private String erroroutput2;

	/**
	 * Stays null when the execution result has no exit code; getOutput then leaves the Exit Code
	 * filter value unset.
	 */
	@ParameterDescriptor(	name = "Exit Code", 
							description = "This output parameter holds the returned exit code of the command execution.",
							out = true, 
							in = false
						)
	private Integer exitcode3;

	/*
	 * Getters
	 */

	public String getoption1() {
		return option1;
	}

	public String getfile2() {
		return file2;
	}

	public String getexecutionoutput1() {
		return executionoutput1;
	}

	public String geterroroutput2() {
		return erroroutput2;
	}

	public Integer getexitcode3() {
		return exitcode3;
	}

	/*
	 * Setters
	 */

	public void setoption1(String option1) {
		this.option1 = option1;
	}

	public void setfile2(String file2) {
		this.file2 = file2;
	}

	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	public void seterroroutput2(String erroroutput2) {
		this.erroroutput2 = erroroutput2;
	}

	public void setexitcode3(Integer exitcode3) {
		this.exitcode3 = exitcode3;
	}

	/**
	 * Constructor
	 */
	public MercurialAddFile() {
		super();
	}

	/**
	 * Overridden execute() method of an Action that is called by Nolio to execute an Action.
	 */
	@Override
	public ActionResult execute() {
		// Any exception while building or running the command returns a failed result holding the
		// exception text and skips output population; otherwise outputs are filled and then judged
		// by exit code.
		CLIAction action = null;
		ExecutionResult result = null;

		try {

			action = this.getCLIAction();

			// The helper receives both OS templates and returns the single command that is run;
			// its command string and directory are logged first.
			CliCommand command = CommandLineExecutorHelper.getExecutionCommand(action);
			log.debug("Command to execute  : " + command.getCommand());
			log.debug("Execution directory : " + command.getExecDir());

			// Both templates set waitForProcessToFinish, so this call returns once the process
			// ends or the timeout of 30 set in getCliCommands runs out.
			result = CommandLineExecutorHelper.executeCommand(command);

			log.debug("Execution result: " + result.getStandardOutput());

		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}

		// read the results and populate the output params - ALWAYS
		log.info("Populating Output Params");
		// Must come before getActionResult, whose exit code check and output list read the fields
		// set here.
		populateOutputParameters(result);

		// helping method to add the messages
		return getActionResult(action);
	}

	/**
	 * Copies each non-empty stream into its output field and a non-null exit code into exitcode3;
	 * a null or empty result leaves all three fields untouched.
	 */
	private void populateOutputParameters(ExecutionResult executionResult) {
		// must check if the output is null. In some cases the execution has been
		// interrupted and a null result is returned
		if (executionResult == null) {
			return;
		}

		if (executionResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		Matcher m = null;

		log.info("Standard Input " + executionResult.getStandardOutput());
		log.info("Standard Error " + executionResult.getStandardError());

		if(StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
		
			String dataInput = executionResult.getStandardOutput();

			try {
				
				// The pattern accepts any character and may match zero of them, so find() succeeds
				// at position 0 and the greedy group takes the whole text; "adding a.txt\nadding
				// b.txt\n" comes back unchanged.
				Pattern ptrn = Pattern.compile("[\\s\\S]*"); // the whole text, line breaks included
				m = ptrn.matcher(dataInput);
				
				String executionOutputParameter = null;
				
				if(m.find()) {
					executionOutputParameter = m.group();
				} else {
					log.info("Cound not find a match for "+dataInput + " with "+ "[\\s\\S]*" );
				}

				executionoutput1 = String.valueOf(executionOutputParameter); // null becomes "null"
				log.info("Got output " + executionoutput1);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
		// Handled like standard output but stored in erroroutput2, which backs the ${Error Output}
		// placeholder.
		if(StringUtils.isNotEmpty(executionResult.getStandardError())) {		

			String dataInput = executionResult.getStandardError();

			try {
				
				Pattern ptrn = Pattern.compile("[\\s\\S]*"); // the whole text, line breaks included
				m = ptrn.matcher(dataInput);
				
				String errorOutputParameter = null;
				
				if(m.find()) {
					errorOutputParameter = m.group();
				} else {
					log.info("Cound not find a match for "+dataInput + " with "+ "[\\s\\S]*" );
				}

				erroroutput2 = String.valueOf(errorOutputParameter); // null becomes "null"
				log.info("Got output " + erroroutput2);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output", e);
			}

		}

		// A missing exit code keeps exitcode3 as it was, so the check in getActionResult sees null
		// on a new instance.
		if (executionResult.getExitCode() != null) {
			exitcode3 = executionResult.getExitCode();
		}
	}

	/*
	 * Build the action result based of the messages by action
	 * and messages by errors conditions
	 *
	 * @param   action -   current action
	 *
	 * @returns action result
	 */
	private ActionResult getActionResult(CLIAction action) {
		// Returns a failed result with a fixed message when there is no action to take a success
		// message from.
		if (action == null) {
			return new ActionResult(false, "Action is null");
		}
		// Starts as success with the action's success message; only a non-empty failure message
		// below replaces it.
		ActionResult result = new ActionResult(true, action.getSuccessMessage());
		StringBuilder messageBuilder = new StringBuilder();

		// Compares exitcode3 with "0" using NOT_EQUALS; when that holds, the template with ${Exit
		// Code}, ${Error Output} and ${Execution Output} goes to ReplacementsHelper with the input
		// list and then the output list, whose entries carry those same names.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
			messageBuilder.append(ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution failed   ${Exit Code} ${Error Output} ${Execution Output}",
					getInput()), getOutput())).append("<br/>");
		}
		String message = messageBuilder.toString();
		// The appended "<br/>" makes the message non-empty whenever the exit code condition held,
		// so the result becomes a failure exactly then.
		if (StringUtils.isNotEmpty(message)) {
			result = new ActionResult(false, message);
		}

		return result;
	}

	/**
	 * Returns the input parameters of the action.
	 *
	 * @return inputParameter
	 */
	private List<InputParam> getInput() {
		// The names OPTION and FILE must stay in step with the ${OPTION} and ${FILE} placeholders
		// in the command templates.
		inputParameters = new ArrayList<InputParam>();

		InputParam input;

		/*
		 * define input parameters
		 */

		input = new InputParam();
		input.setName("OPTION");
		input.setVariableName("option");
		input.setType(VarType.String);
		input.setValue(option1);
		inputParameters.add(input);

		input = new InputParam();
		input.setName("FILE");
		input.setVariableName("file");
		input.setType(VarType.String);
		input.setValue(file2);
		inputParameters.add(input);

		return inputParameters;
	}

	/**
	 * Returns the output parameters of the action.
	 *
	 * @return outputs
	 */
	private List<OutputParam> getOutput() {
		// Only the first call builds the list; later calls return it unchanged even if the output
		// fields have changed since.
		if (outputParameters == null) {
			
			outputParameters = new ArrayList<OutputParam>();

			OutputParam output;

			/*
			 * Define output parameters
			 */

			output = new OutputParam();
			output.setName("Execution Output");
			output.setVariableName("executionoutput");
			output.setType(VarType.String);
			output.setFilterType(FilterType.REGEX);
			output.setFilterValue(executionoutput1);
			outputParameters.add(output);

			output = new OutputParam();
			output.setName("Error Output");
			output.setVariableName("erroroutput");
			output.setType(VarType.String);
			output.setFilterType(FilterType.REGEX);
			output.setFilterValue(erroroutput2);
			outputParameters.add(output);

			output = new OutputParam();
			output.setName("Exit Code");
			output.setVariableName("exitcode");
			output.setType(VarType.Integer);
			output.setFilterType(FilterType.REGEX);
			// A null exit code leaves this entry without a filter value.
			if (exitcode3 != null) {
				output.setFilterValue(exitcode3.toString());
			}
			outputParameters.add(output);

		}
		return outputParameters;
	}

	/**
	 * Returns the error conditions of the action.
	 *
	 * @return error Conditions
	 */
	private List<ErrorCondition> getErrorConditions() {
		// Describes the same rule getActionResult checks directly: a non-zero Exit Code fails with
		// the message template naming all three outputs.
		List<ErrorCondition> errorConditions = new ArrayList<>();

		ErrorCondition error;

		/*
		 * define error conditions
		 */

		error = new ErrorCondition();
		error.setMessage("Execution failed   ${Exit Code} ${Error Output} ${Execution Output}");
		error.setParameter("Exit Code");
		error.setValue("0");
		error.setOperation(Operations.NOT_EQUALS);

		return errorConditions;
	}

	/**
	 * returns the list of cli commands to be executed, one per OS
	 *
	 * @return cliCommands instance
	 */
	private List<CliCommand> getCliCommands() {
		// One template per OS, both running hg add with the OPTION and FILE placeholders; they
		// differ only in working directory, %TEMP% on Windows and /tmp/ on Linux.
		List<CliCommand> commands = new ArrayList<CliCommand>();
		CliCommand command;

		/*
		 * Windows specific commands
		 */
		command = new CliCommand();
		command.setOsType(OS.WINDOWS);
		command.setCommand("hg add ${OPTION} ${FILE}");
		command.setExecDir("%TEMP%");
		command.setWaitForProcessToFinish(true);
		command.setOverwriteOutput(false);
		command.setTimeout(30);
		commands.add(command);

		/*
		 * Linux specific commands
		 */
		command = new CliCommand();
		command.setOsType(OS.LINUX);
		command.setCommand("hg add ${OPTION} ${FILE}");
		command.setExecDir("/tmp/");
		command.setWaitForProcessToFinish(true);
		command.setOverwriteOutput(false);
		command.setTimeout(30);
		commands.add(command);

		return commands;
	}

	/**
	 * Building the current action.
	 *
	 * @return cliAction instance
	 */
	private CLIAction getCLIAction() {
		// Shell.DEFAULT_OS together with the two OS templates lets the executor choose by host OS,
		// and the input list supplies the placeholder values.
		CLIAction action = new CLIAction();
		action.setShellType(Shell.DEFAULT_OS);
		action.setCliCommands(getCliCommands());
		action.setInputParamList(getInput());
		action.setName("Mercurial - add file");
		action.setDescription("Schedule files to be version controlled and added to the repository.  Add the specified files on the next commit.");
		action.setCategory("Mercurial");
		return action;
	}

}
