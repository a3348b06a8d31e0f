/*
 * Runs hg pull as a platform action, fills the OPTION and SOURCE inputs into the command line, and
 * reports the command's output. execute builds a CLIAction from getCliCommands and getInput and
 * has CommandLineExecutorHelper pick and run a command. populateOutputParameters copies standard
 * output, standard error and the exit code into the output fields. getActionResult then fails the
 * action on a nonzero exit code, with a message built from those fields. The fields are shared
 * state between these steps, so population must come before the result is judged.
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

/**
 * The name, description and category here are repeated as literals in getCLIAction; a change to
 * one should be matched in the other.
 */
@ActionDescriptor(
	name = "Mercurial - pull",
	description = "Pull changes from a remote repository to a local one.",
	category = "SCM.Mercurial")

public class MercurialPull extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MercurialPull.class);
	private static final String SCAPE_CHAR = "\\";
	private List<InputParam> inputParameters= null;
	/**
	 * Built by getOutput on its first call and kept afterwards, so it reflects the output fields
	 * only as they were at that first call.
	 */
	private List<OutputParam> outputParameters= null;         

	/**
	 * Value for the ${OPTION} placeholder in both command lines, passed along by the input list
	 * from getInput; nullable is true, so it may be empty.
	 */
	@ParameterDescriptor(
				name = "OPTION",
				description = "Enter the options as you would on the command line.",
				out = false,
				in = true,
				nullable = true,
				order = 10,
			defaultValueAsString = "")
	private String option1;
	
	/**
	 * Value for the ${SOURCE} placeholder; it is nullable, and it stays null until setsource2 is
	 * called.
	 */
	@ParameterDescriptor(
				name = "SOURCE",
				description = "Enter the remote repository name.   If omitted, the 'default' path will be used.",
				out = false,
				in = true,
				nullable = true,
				order = 20,
			defaultValueAsString = "")
	private String source2;
	
	
	/**
	 * Receives the entire standard output from populateOutputParameters and is read by getOutput
	 * when a failure message is formatted.
	 */
	@ParameterDescriptor(
				name = "Execution Output",
				description = "This output parameter holds the standard output of the command execution.",
				out = true,
				in = false)
	private String executionoutput1;
	@ParameterDescriptor(
				name = "Error Output",
				description = "This output parameter holds the standard error output of the command execution.",
				out = true,
				in = false)
	private String erroroutput2;
	/**
	 * Set from the execution result only when an exit code is present; any value other than 0
	 * makes getActionResult report failure.
	 */
	@ParameterDescriptor(
				name = "Exit Code",
				description = "This output parameter holds the returned exit code of the command execution.",
				out = true,
				in = false)
	private Integer exitcode3;

    public String getoption1() {
		return option1;
	}

	public void setoption1(String option1) {
		this.option1 = option1;
	}

	public String getsource2() {
    	return source2;
	}

	public void setsource2(String source2) {
		this.source2 = source2;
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
	
	
	// ========= IMPORTANT! - Do not change this method name ======================		 			               
	// This is the method the server calls to do the action						
	@Override
        public ActionResult execute() {
        	// Builds and runs the command, copies the result into the output fields, then judges
        	// success, in that order, because getActionResult reads what populateOutputParameters
        	// writes. An exception while building or running the command returns a failed result
        	// holding the exception text, and the output fields are left untouched.
        	ExecutionResult result = null;
		CLIAction cliAction = null;
            
		try {
                cliAction = this.getCLIAction();
				
                // The helper is given the action holding both OS-specific commands and returns the
                // one command that is then run.
                CliCommand cmd = CommandLineExecutorHelper.getExecutionCommand(cliAction);
				
                log.debug("Command to execute  : " + cmd.getCommand());
                log.debug("Execution directory : " + cmd.getExecDir());

				// execution done by the RDK
				result = CommandLineExecutorHelper.executeCommand(cmd);
				log.debug("Execution result: " + result.getStandardOutput());
		} catch (Exception e) {
				log.error("Action execution failed.", e);
            	return new ActionResult(false, e.toString());
		}
		log.info("Populating Output Params");

		// populate output params with regex
		populateOutputParameters(result);
        
		// Check the error conditions and return the result
		return getActionResult(cliAction);
        }

	/**
	 * Does nothing when the result is null or reports itself empty, so the output fields keep
	 * whatever values they already had.
	 */
	private void populateOutputParameters(ExecutionResult result) {

		if(result == null) { 
			return; 
		}

		if(result.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		Pattern pattern = null;
		Matcher matcher = null;

		log.info("Standard Input " + result.getStandardOutput());
		log.info("Standard Error " + result.getStandardError());

		// populate standard output
		if (StringUtils.isNotEmpty(result.getStandardOutput())) {
			// Reached only for non-empty standard output; otherwise executionoutput1 keeps its
			// previous value.
			String input = result.getStandardOutput();
            try {
				// compile the regex patern
				pattern = Pattern.compile("[\\s\\S]*");
				// create a matcher based on the pattern
				matcher = pattern.matcher(input);
				// The pattern [\s\S]* matches any characters including line breaks, and find on a
				// fresh matcher matches greedily from index 0, so the whole text is captured. For
				// example, "pulling from default\n" is stored as is.
				String match = null;
				// if the matcher has content, then match and capture groups
				if (matcher.find())
				   	// assign the current captured group (gc number 0)
					match = matcher.group();
				else 
					log.info("Cound not find a match for " + input + " with " + "[\\s\\S]*" );
           			this.executionoutput1 = String.valueOf(match);
           			log.info("Got output " + executionoutput1);
            } catch (PatternSyntaxException e) {
          			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern",e);
    		} catch (Exception e) {
          			log.error("Caught exception during populating output parameter: Execution Output", e);
      		}
		}
 
		// Applies the same whole-text capture to standard error and stores it in erroroutput2; an
		// empty stream leaves the field unchanged.
		if (StringUtils.isNotEmpty(result.getStandardError())) {
			String input = result.getStandardError();
          		try {
				// compile the regex patern
				pattern = Pattern.compile("[\\s\\S]*");
				// create a matcher based on the pattern
				matcher = pattern.matcher(input);
				String match = null;
				// if the matcher has content, then match and capture groups
				if (matcher.find())
				   	// assign the current captured group (gc number 0)
					match = matcher.group();
				else 
					log.info("Cound not find a match for " + input + " with " + "[\\s\\S]*" );
           			this.erroroutput2 = String.valueOf(match);
           			log.info("Got output " + erroroutput2);
       			} catch (PatternSyntaxException e) {
          			log.error("Caught exception during populating output parameter: Error Output. Bad pattern",e);
       			} catch (Exception e) {
          			log.error("Caught exception during populating output parameter: Error Output", e);
      		}
		}

   		// When the result has no exit code, exitcode3 keeps its prior value (null on a fresh
   		// instance), and that value is what the error test sees.
   		if (result.getExitCode() != null) {
   	        exitcode3 = result.getExitCode();
   		}
	}

	// Check the error conditions and return the result
	private ActionResult getActionResult(CLIAction cliAction) {
		if (cliAction == null) {
			return new ActionResult(false, "Action is null");
		}

		// Begins as a success with the action's success message and becomes a failure only if an
		// error message is built below.
		ActionResult result = new ActionResult(true, cliAction.getSuccessMessage());

		StringBuilder error = new StringBuilder();
	   	boolean errorCondition = false;

		String generatedMessage = "";

		// Failure is decided by one test, exit code NOT_EQUALS "0". Exit code 0 keeps success,
		// while exit code 255 sets errorCondition to true.
		errorCondition = ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"),"0");
		if (errorCondition) {
   	    	// Fills the template in two passes, input parameters and then output parameters. The
   	    	// three placeholder names match the names set in getOutput, so the second pass
   	    	// resolves them.
   	    	generatedMessage = ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}" , this.getInput());
   	        generatedMessage = ReplacementsHelper.replaceOutputParameters(generatedMessage , this.getOutput());
   	        // The trailing break tag keeps the message non-empty whenever the condition held,
   	        // which triggers the failure result below.
   	        error.append(generatedMessage).append("<br/>");
   		}

		String errorMessage = error.toString();

		if (StringUtils.isNotEmpty(errorMessage)) {
			result = new ActionResult(false, errorMessage);
		}


		return result;
	}

	
	// prepare and get input parameters to generate command line
	private List<InputParam> getInput() {
		// Rebuilt on each call from the current OPTION and SOURCE values, so the command line and
		// the failure message both use the latest inputs.
		inputParameters = new ArrayList<>();
		InputParam inputParam;
	
		inputParam = new InputParam();
		inputParam.setName("OPTION");

		inputParam.setVariableName("option");
		inputParam.setType(VarType.String);
	    inputParam.setValue(this.option1);
	
		inputParameters.add(inputParam);

		inputParam = new InputParam();
		inputParam.setName("SOURCE");

		inputParam.setVariableName("source");
		inputParam.setType(VarType.String);
	    inputParam.setValue(this.source2);
	
		inputParameters.add(inputParam);

		return inputParameters;
	}

	private List<OutputParam> getOutput() {
		// Only the first call creates the list; later calls return it as is, without re-reading
		// the output fields.
		if(this.outputParameters == null) {
			OutputParam outputParam;
			this.outputParameters = new ArrayList<>();
			outputParam = new OutputParam();
		     	outputParam.setName("Execution Output");

		     	outputParam.setVariableName("executionoutput");
		     	outputParam.setType(VarType.String);
		    	outputParam.setFilterType(FilterType.REGEX);
		     	// Copies the captured standard output into the filter value, so this must run
		     	// after populateOutputParameters to see the output.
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
				// Skips the filter value when there is no exit code, which avoids calling toString
				// on null.
				if (this.exitcode3 != null) {
		     		outputParam.setFilterValue(this.exitcode3.toString());
		 		}
		     
		     	outputParameters.add(outputParam);
		 		
		}

		return outputParameters;
	}
	
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition errorCondition = null;
		
		List<ErrorCondition> errorConditions = new ArrayList<>();
		
		errorCondition = new ErrorCondition();
		errorCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");

		errorCondition.setParameter("Exit Code");
        errorCondition.setValue("0");
        errorCondition.setOperation(Operations.valueOf("NOT_EQUALS"));
        		
		return errorConditions;
	}
		 		
	/**
	 * Builds two commands with the same hg pull line, one for Windows and one for Linux, differing
	 * only in working directory. ${OPTION} and ${SOURCE} match the input names from getInput.
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommands = new ArrayList<>();
		CliCommand cliCommand = null;
		 		
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		cliCommand.setCommand("hg pull ${OPTION} ${SOURCE}");
		// Runs from %TEMP% on Windows (and /tmp/ on Linux), so relative paths in OPTION or SOURCE
		// resolve against that directory.
		cliCommand.setExecDir("%TEMP%");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		// The process is waited for, with a timeout value of 30 handed to the helper.
		cliCommand.setTimeout(30);
		 		
		cliCommands.add(cliCommand);
		 		
		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.LINUX);
		cliCommand.setCommand("hg pull ${OPTION} ${SOURCE}");
		cliCommand.setExecDir("/tmp/");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);
		 		
		cliCommands.add(cliCommand);
		 		
		return cliCommands;
	}
		 		
	// prepare a representation of a cli action	 		
	private CLIAction getCLIAction() {		 		
		// Assembles the action from the command list and a fresh input list; no success message is
		// set here, although getActionResult later reads one.
		CLIAction cliAction = new CLIAction();

		cliAction.setShellType(Shell.DEFAULT_OS);
		cliAction.setCliCommands(this.getCliCommands());
		cliAction.setInputParamList(this.getInput());

		cliAction.setName("Mercurial - pull");
		cliAction.setDescription("Pull changes from a remote repository to a local one.");
		cliAction.setCategory("Mercurial");

		return cliAction;
    }
}
