/*
 * Wraps Mercurial's "hg revert" as a platform action that takes an OPTION string and a NAME list
 * of files or directories. execute builds a CLIAction with a Windows and a Linux template of the
 * same command, lets CommandLineExecutorHelper choose and run one, and copies standard output,
 * standard error and the exit code into instance fields. getActionResult then checks the exit code
 * against "0" through ErrorHelper and, when the check holds, returns a failure whose message has
 * its ${...} placeholders filled from the input and output lists. The output fields are shared
 * state, so the result reflects whatever populateOutputParameters stored beforehand.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The descriptor repeats the name and description that getCLIAction sets, while getCLIAction uses
 * the category "Mercurial" instead of "SCM.Mercurial".
 */
@ActionDescriptor(name = "Mercurial - revert", description = "With no revision specified, revert the specified files or directories to the contents they had in the parent of the working directory. This restores the contents of files to an unmodified state and unschedules adds, removes, copies, and renames. If the working directory has two parents, you must explicitly specify a revision.", category = "SCM.Mercurial")
public class MercurialRevert extends Action {
	
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MercurialRevert.class);
	private static final String SCAPE_CHAR = "\\";
	
	/**
	 * Replaced by a new list each time getInput runs, so it tracks the current OPTION and NAME
	 * field values.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Filled lazily by the first getOutput call and never rebuilt, so its filter values are
	 * snapshots of the output fields taken at that call.
	 */
	private List<OutputParam> outputParameters = null;
	
//INPUT PARAMETERS
	
	@ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line.", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
	private String option1;
	
	/**
	 * Fills the ${NAME} placeholder of the revert command; declared nullable with an empty
	 * default, so the command may be built with no names given.
	 */
	@ParameterDescriptor(name = "NAME", description = "Enter the specified files or directories to be reverted.", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
	private String name2;
	
//OUTPUT PARAMETERS
	
	@ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.",  out = true, in = false)
	private String executionoutput1;
	
	/**
	 * Updated only when standard error is non-empty, so a run that writes nothing to stderr leaves
	 * the previous value.
	 */
	@ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.",  out = true, in = false)
	private String erroroutput2;
	
	/**
	 * Remains null if the executor returns no exit code, and getActionResult passes that null to
	 * the error test as it is.
	 */
	@ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.",  out = true, in = false)
	private Integer exitcode3;
	
	
	
//E N D OF PARAMETER DECLARATION/
	
	public String getoption1() {
		return option1;
	}
	public void setoption1(String option1) {
		this.option1 = option1;
	}
	public String getname2() {
		return name2;
	}
	public void setname2(String name2) {
		this.name2 = name2;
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
     * A failure anywhere in building, resolving or running the command returns a failed result
     * with e.toString() and skips output population entirely.
     */
    @Override
    public ActionResult execute() {
        CLIAction cliAction = null;
        ExecutionResult executionResult = null;
        try {
            cliAction = getCLIAction();
            // Gets one CliCommand out of the Windows and Linux variants placed on the action; only
            // that one is logged and executed.
            CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);
            log.debug("Command to execute  : " + cliCommand.getCommand());
            log.debug("Execution directory : " + cliCommand.getExecDir());
            executionResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            log.debug("Execution result: " + executionResult.getStandardOutput());
        } catch (Exception e) {
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.toString());
        }

        /**
        *  Populate the parameters
        */
        log.info("Populating Output Params");
        // Has to run before getActionResult, because the exit-code test and the message
        // placeholders read the fields it sets.
        populateOutputParameters(executionResult);
        /** E N D O F Populate the parameters */
        return getActionResult(cliAction);
    }
    
    /**
     * A null result or one that reports itself empty leaves all three output fields untouched.
     */
    private void populateOutputParameters(ExecutionResult executionResult) {
        if (executionResult == null) {
            return;
        }
        if (executionResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        String stdout = null;
        log.info("Standard Input " + executionResult.getStandardOutput());
        log.info("Standard Error " + executionResult.getStandardError());
        if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
            stdout = executionResult.getStandardOutput();
            
            try {
                 // The pattern accepts every character, line breaks included, so find() on
                 // non-empty text matches all of it; stdout "reverting a.txt\n" yields that same
                 // full string.
                 java.util.regex.Pattern p = java.util.regex.Pattern.compile("[\\s\\S]*");
                java.util.regex.Matcher m = p.matcher(stdout); // get a matcher object                                   
                String ret = null;
                if (m.find() == true) {
                   ret = m.group();
                } else {
                    log.info("Cound not find a match for " + stdout + " with " + "[\\s\\S]*");
                }	
                // When find() matches nothing, ret stays null and the field receives the literal
                // text "null".
                executionoutput1 = String.valueOf(ret);

                log.info("Got output " + executionoutput1);
            } catch (java.util.regex.PatternSyntaxException pex) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pex);
            } catch (Exception e) { 
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }
        // Repeats the full-text capture for standard error, reusing the stdout local to hold the
        // stderr text.
        if (StringUtils.isNotEmpty(executionResult.getStandardError())) {
            stdout = executionResult.getStandardError();
                        
            try {
                 java.util.regex.Pattern p = java.util.regex.Pattern.compile("[\\s\\S]*");
                java.util.regex.Matcher m = p.matcher(stdout); // get a matcher object                                   
                String ret = null;
                if (m.find() == true) {
                   ret = m.group();
                } else {
                    log.info("Cound not find a match for " + stdout + " with " + "[\\s\\S]*");
                }	
                erroroutput2 = String.valueOf(ret);

                log.info("Got output " + erroroutput2);
            } catch (java.util.regex.PatternSyntaxException pex) {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", pex);
            } catch (Exception e) { 
                log.error("Caught exception during populating output parameter: Error Output", e);
            }
        }
        // Only a non-null exit code overwrites exitcode3; otherwise the previous value stays.
        if (executionResult.getExitCode() != null) {
        	exitcode3 = executionResult.getExitCode();
        }
    }
	
    /**
     * Returns a failed result for a null action; otherwise it begins as a success and is replaced
     * by a failure only if the error buffer ends up non-empty.
     */
    private ActionResult getActionResult(CLIAction action) {
        if (action == null) {
            return new ActionResult(false, "Action is null");
        }

        ActionResult actionResult = new ActionResult(true, action.getSuccessMessage());
        StringBuilder errorMessages = new StringBuilder();
		// The test holds when exitcode3 is not equal to "0" under ErrorHelper's NOT_EQUALS; for
		// example, exit code 255 leads to the failure message, exit code 0 does not.
		if (ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0") == true) {
			
			String message = "Execution failed ${Exit Code} ${Error Output} ${Execution Output}";
			
			if (StringUtils.isNotEmpty(message) == true) {
				
				// Replaces placeholders in two passes: first from a newly built input list, then
				// from the output list cached by getOutput.
				message = ReplacementsHelper.replaceInputParameters(message, this.getInput());
				message = ReplacementsHelper.replaceOutputParameters(message, this.getOutput());
				
				
			}
			// Appending the message plus "<br/>" always makes errors non-empty, which is what
			// flips actionResult to failure below.
			errorMessages.append(message).append("<br/>");
		}
			
       
        String errors = errorMessages.toString();
        if (StringUtils.isNotEmpty(errors)) {
            actionResult = new ActionResult(false, errors);
        }

        return actionResult;
    }
	
	/**
	 * Builds two String entries whose names, "OPTION" and "NAME", match the placeholders used in
	 * the command text.
	 */
	private List<InputParam> getInput() {
		
		inputParameters = new ArrayList<InputParam>();
		
		InputParam inputParam = null;

			
			inputParam = new InputParam();
			inputParam.setName("OPTION");
			inputParam.setVariableName("option");
			inputParam.setType(VarType.String);
			
			inputParam.setValue(this.option1);

			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("NAME");
			inputParam.setVariableName("name");
			inputParam.setType(VarType.String);
			
			inputParam.setValue(this.name2);

			inputParameters.add(inputParam);
			
		
		return inputParameters;
	
	}
	
	
	/**
	 * Builds the Execution Output, Error Output and Exit Code entries only when the cache is null,
	 * and returns the cached list unchanged on every later call.
	 */
	private List<OutputParam> getOutput() {
		
		OutputParam outputParam = null;
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();
				
		outputParam = new OutputParam();
		outputParam.setName("Execution Output");
		outputParam.setVariableName("executionoutput");
		outputParam.setType(VarType.String);
		
		outputParam.setFilterType(FilterType.REGEX);
		
		outputParam.setFilterValue(this.executionoutput1);
		
		outputParameters.add(outputParam);
		
    
		outputParam = new OutputParam();
		outputParam.setName("Error Output");
		outputParam.setVariableName("erroroutput");
		outputParam.setType(VarType.String);
		
		outputParam.setFilterType(FilterType.REGEX);
		
		outputParam.setFilterValue(this.erroroutput2);
		
		outputParameters.add(outputParam);
		
    
		outputParam = new OutputParam();
		outputParam.setName("Exit Code");
		outputParam.setVariableName("exitcode");
		outputParam.setType(VarType.Integer);
		
		outputParam.setFilterType(FilterType.REGEX);
		
		// No exit code means the Exit Code entry is added with its filter value left unset.
		if (exitcode3 != null) {
			outputParam.setFilterValue(exitcode3.toString());
		}
		
		outputParameters.add(outputParam);
		
    
		}
		
		return outputParameters;
	}
	
	
	/**
	 * Sets up a condition identical to the check in getActionResult: Exit Code compared NOT_EQUALS
	 * with "0", with the same message template.
	 */
	private List<ErrorCondition> getErrorConditions() {
		List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();
		ErrorCondition condition = null;


		condition = new ErrorCondition();
		condition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
		condition.setParameter("Exit Code");
		condition.setValue("0");
		condition.setOperation(Operations.NOT_EQUALS);
		
		return errorConditions;
	}
	
	/**
	 * Returns the Windows entry first and the Linux entry second, both with the text "hg revert
	 * ${OPTION} ${NAME}".
	 */
	private List<CliCommand> getCliCommands() {
		
		List<CliCommand> cliCommands = new ArrayList<CliCommand>();

		CliCommand cliCommand = null;
		
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		
		cliCommand.setCommand("hg revert ${OPTION} ${NAME}");
		// The Windows entry runs in the %TEMP% directory, written in that OS's
		// environment-variable syntax.
		cliCommand.setExecDir("%TEMP%");
		
		cliCommand.setWaitForProcessToFinish(true);
		
		cliCommand.setOverwriteOutput(false);
		
		cliCommand.setTimeout(30);
		
		
		cliCommands.add(cliCommand);
		
		 cliCommand = new CliCommand();
		cliCommand.setOsType(OS.LINUX);
		
		cliCommand.setCommand("hg revert ${OPTION} ${NAME}");
		// The Linux entry runs in /tmp/; otherwise it matches the Windows entry, including wait,
		// overwrite and timeout settings.
		cliCommand.setExecDir("/tmp/");
		
		cliCommand.setWaitForProcessToFinish(true);
		
		cliCommand.setOverwriteOutput(false);
		
		cliCommand.setTimeout(30);
		

		 cliCommands.add(cliCommand);

		 return cliCommands;
	}
	
	/**
	 * Combines the command templates, a freshly built input list, and the name, description and
	 * category that identify this action.
	 */
	private CLIAction getCLIAction() {
		CLIAction cliAction = new CLIAction();
		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(getCliCommands());
		cliAction.setInputParamList(getInput());
        cliAction.setName("Mercurial - revert");
        cliAction.setDescription("With no revision specified, revert the specified files or directories to the contents they had in the parent of the working directory. This restores the contents of files to an unmodified state and unschedules adds, removes, copies, and renames. If the working directory has two parents, you must explicitly specify a revision.");
        cliAction.setCategory("Mercurial");

		return cliAction;
	}
	
	}
