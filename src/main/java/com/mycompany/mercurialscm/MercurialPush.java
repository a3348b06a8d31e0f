/*
 * Runs a Mercurial push as a platform action, built from the OPTION and DEST inputs and a command
 * template for Windows and for Linux. execute() builds a CLIAction and hands it to
 * CommandLineExecutorHelper, which returns the command to run and then runs it. Standard output,
 * standard error and the exit code are then copied into the annotated output fields.
 * getActionResult turns a non-zero exit code into a failure whose message is filled from the input
 * and output parameter lists. The order matters: the fields must be populated before
 * getActionResult runs, because the output list is built once from their values at that moment.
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

@ActionDescriptor(name = "Mercurial - push", description = "Push changesets from the local repository to the specified destination.", category = "SCM.Mercurial")
public class MercurialPush extends Action {
	private static final long serialVersionUID = 1L;
	private final static Logger log = Logger.getLogger(MercurialPush.class);

	private static final String SCAPE_CHAR = "\\";

	// the field used to store input parameters
	private List<InputParam> inputParameters = null;

	// the field used to store output parameters
	private List<OutputParam> outputParameters = null;

	/**
	 * Free-form option text that replaces ${OPTION} in both command templates; it is nullable and
	 * defaults to an empty string.
	 */
	@ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line", out = false, in = true,  nullable = true, order = 10, defaultValueAsString = "")
	private java.lang.String option1;

	/**
	 * Destination text that replaces ${DEST}, placed after the options in the command; it is
	 * nullable and defaults to an empty string.
	 */
	@ParameterDescriptor(name = "DEST", description = "Enter the specified destination repository.   If omitted, a default path will be used.", out = false, in = true,  nullable = true, order = 20, defaultValueAsString = "")
	private java.lang.String dest2;

	/**
	 * Set from standard output by populateOutputParameters; it stays null when that stream is
	 * empty.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
	private java.lang.String executionoutput1;

	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
	private java.lang.String erroroutput2;

	/**
	 * Null until a run reports an exit code; getActionResult compares it against "0".
	 */
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
	private java.lang.Integer exitcode3;

	// Accessors
	public java.lang.String getoption1() { return this.option1; } 
	public void setoption1(java.lang.String value) { this.option1 = value; } 
	public java.lang.String getdest2() { return this.dest2; } 
	public void setdest2(java.lang.String value) { this.dest2 = value; } 
	public java.lang.String getexecutionoutput1() { return this.executionoutput1; } 
	public void setexecutionoutput1(java.lang.String value) { this.executionoutput1 = value; } 
	public java.lang.String geterroroutput2() { return this.erroroutput2; } 
	public void seterroroutput2(java.lang.String value) { this.erroroutput2 = value; } 
	public java.lang.Integer getexitcode3() { return this.exitcode3; } 
	public void setexitcode3(java.lang.Integer value) { this.exitcode3 = value; } 

	@Override
	public ActionResult execute() {
		ExecutionResult executionResult = null;
		CLIAction cliAction = null;
		// Any exception while building or running the command returns a failed result carrying the
		// exception text. The output fields are then left untouched and getActionResult is never
		// reached.
		try {
			// getCLIAction reads option1 and dest2 at this point, so the setters must run before
			// execute.
			cliAction = getCLIAction();
			// The helper receives the CLIAction holding both the Windows and the Linux entries and
			// returns the single CliCommand to run.
			CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);
			log.debug("Command to execute  : " + cliCommand.getCommand());
			log.debug("Execution directory : " + cliCommand.getExecDir());
			// Execute the command and get the data of the command and store it in a result object

			executionResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			log.debug("Execution result: " + executionResult.getStandardOutput());
		} catch (Exception e) {
			// Log any exceptions
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		}

		// Populate the output parameters
		log.info("Populating Output Params");
		// This must come before getActionResult: both the exit-code test and the message
		// placeholders read the fields set here.
		populateOutputParameters(executionResult);

		return getActionResult(cliAction);
	}

	private void populateOutputParameters(ExecutionResult executionResult) {	
		// A null or empty result leaves all three output fields as they were.
		if (executionResult == null) {
			return;
		}

		if (executionResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}		
		String temp = null;
		log.info("Standard Input " + executionResult.getStandardOutput());
		log.info("Standard Error " + executionResult.getStandardError());
    	if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {		
    		temp = executionResult.getStandardOutput();
    		try {
    			// The pattern matches any run of characters, line breaks included, so find() from
    			// the start captures the whole non-empty stream. For example, "a\nb" is stored
    			// unchanged as "a\nb".
    			Pattern p = Pattern.compile("[\\s\\S]*");
           		String result = null;
    			Matcher m = p.matcher(temp);
    			if (m.find()) {
    				result = m.group();
    			} else {
    				log.info("Cound not find a match for " + temp + " with " + "[\\s\\S]*");
    			}				
           		executionoutput1 = String.valueOf(result);
           		log.info("Got output " + executionoutput1);
    		} catch (PatternSyntaxException  pse) {    			
               	log.error ("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
    		} catch (Exception  e) {    			
               	log.error ("Caught exception during populating output parameter: Execution Output", e);
    		}	
    	}
		temp = null;
    	// The error stream is handled separately from standard output: if it is empty,
    	// erroroutput2 keeps its earlier value even when executionoutput1 was just set.
    	if (StringUtils.isNotEmpty(executionResult.getStandardError())) {		
    		temp = executionResult.getStandardError();
    		try {
    			Pattern p = Pattern.compile("[\\s\\S]*");
           		String result = null;
    			Matcher m = p.matcher(temp);
    			if (m.find()) {
    				result = m.group();
    			} else {
    				log.info("Cound not find a match for " + temp + " with " + "[\\s\\S]*");
    			}				
           		erroroutput2 = String.valueOf(result);
           		log.info("Got output " + erroroutput2);
    		} catch (PatternSyntaxException  pse) {    			
               	log.error ("Caught exception during populating output parameter: Error Output. Bad pattern", pse);
    		} catch (Exception  e) {    			
               	log.error ("Caught exception during populating output parameter: Error Output", e);
    		}	
    	}
		// A null exit code keeps any value set earlier through setexitcode3.
		if(executionResult.getExitCode()!=null)
      	{
			exitcode3 = executionResult.getExitCode();
      	}
	}

	/**
	 * Starts from a success result carrying the action's success message and swaps it for a
	 * failure only when the message builder ends up non-empty.
	 */
	private com.nolio.platform.shared.api.ActionResult getActionResult(CLIAction cliAction) {
		if (cliAction == null) {
			return new ActionResult(false, "Action is null");
		}
		ActionResult actionResult = new com.nolio.platform.shared.api.ActionResult(true, cliAction.getSuccessMessage());
		StringBuilder messageBuilder = new StringBuilder();
		// This is the only error rule: the exit code compared NOT_EQUALS against "0". For exit
		// code 1 the filled template plus "<br/>" makes the result a failure; for 0 the builder
		// stays empty and the success result is returned.
		if(ErrorHelper.testErrorCondition(exitcode3, com.ca.nolio.rdk.dto.Operations.valueOf("NOT_EQUALS"), "0"))
		{
			// Input placeholders are replaced first using getInput(), then output placeholders
			// using getOutput(). The first call to getOutput() captures the field values set in
			// populateOutputParameters.
			messageBuilder.append(ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}",getInput()),getOutput())).append("<br/>");
		}
		String actionErrorMessages = messageBuilder.toString();
		if (StringUtils.isNotEmpty(actionErrorMessages)) {
			actionResult = new ActionResult(false, actionErrorMessages);
		}
		return actionResult;
	}

	// Initialize and post input parameter to pass it on to underlying commands executor
	private List<InputParam> getInput() {
		// The list is rebuilt on every call, so it always carries the current option1 and dest2.
		// Each name matches a ${...} placeholder in the command templates.
		inputParameters = new ArrayList<InputParam>();
		InputParam input;
		input = new InputParam();
		input.setName(("OPTION"));
		input.setVariableName("option");
		input.setType(VarType.String);
		input.setValue(option1);
		inputParameters.add(input);
		input = new InputParam();
		input.setName(("DEST"));
		input.setVariableName("dest");
		input.setType(VarType.String);
		input.setValue(dest2);
		inputParameters.add(input);
		return inputParameters;	
	}

	// Initialize and post output parameter to pass it on to underlying commands executor
	private List<OutputParam> getOutput() {
		//initialize output parameters if not already done
		if (outputParameters == null) {
			// The list is built once per instance, so filter values are captured from the fields
			// at the first call and later field changes do not reach it.
			outputParameters = new ArrayList<OutputParam>();
			OutputParam output;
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
			// A null exit code leaves the filter value unset instead of calling toString on null.
			if(exitcode3!=null)
			output.setFilterValue(exitcode3.toString());
			outputParameters.add(output);
		}
		return outputParameters;
	}

	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition errorCondition;
		errorCondition = null;
		ArrayList<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();
		errorCondition = new ErrorCondition();
		errorCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
		errorCondition.setParameter("Exit Code");
		errorCondition.setValue("0");
		errorCondition.setOperation(Operations.NOT_EQUALS);
		return errorConditions;
	}

	/**
	 * Returns one entry per OS with the same template. Only the working directory differs: %TEMP%
	 * on Windows, /tmp/ on Linux. Both wait for the process to finish, use a timeout of 30 and
	 * keep output unoverwritten.
	 */
	private List<CliCommand> getCliCommands() {        
		List<CliCommand> cmds = new ArrayList<CliCommand>();
		CliCommand cliCommand;
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		cliCommand.setCommand("hg push ${OPTION} ${DEST}");
		cliCommand.setExecDir("%TEMP%");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);	
		cliCommand.setTimeout(30);
		cmds.add(cliCommand);
		cliCommand = new CliCommand();		
		cliCommand.setOsType(OS.LINUX);
		cliCommand.setCommand("hg push ${OPTION} ${DEST}");
		cliCommand.setExecDir("/tmp/");
		cliCommand.setWaitForProcessToFinish(true);

		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		cmds.add(cliCommand);

		return cmds;
	}

	private CLIAction getCLIAction() { 
		CLIAction cliAction = new CLIAction();
		// Joins the shell choice, both per-OS commands and a freshly built input list into the
		// descriptor that the executor helper consumes.
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
		cliAction.setName("Mercurial - push");
		cliAction.setDescription("Push changesets from the local repository to the specified destination.");
		cliAction.setCategory("Mercurial");
		return cliAction;
	}
}
