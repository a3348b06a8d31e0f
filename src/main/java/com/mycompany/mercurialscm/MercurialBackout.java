/*
 * Runs the hg backout command as a platform action. The OPTION and REV inputs are placed into an
 * OS-specific command line, which is run through CommandLineExecutorHelper, and the command's
 * standard output, standard error and exit code are copied into the three output fields. execute
 * drives the whole path: getCLIAction gathers the command templates from getCliCommands and the
 * input values from getInput, the helper returns the CliCommand to run, populateOutputParameters
 * fills the fields, and getActionResult turns a non-zero exit code into a failed result.
 * getActionResult must run after populateOutputParameters, because it reads the fields that step
 * sets.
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
	name = "Mercurial - backout", 
	description = "Reverse effect of earlier changeset.", 
	category = "SCM.Mercurial")
public class MercurialBackout extends Action {

	///////////////////////////////////////////////////////////////////////////
    /*           			Constants      				/////////////////////// */
    ///////////////////////////////////////////////////////////////////////////

     
	private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(MercurialBackout.class);
	private static final String SCAPE_CHAR = "\\";

	///////////////////////////////////////////////////////////////////////////
    /*           	Input Parameters        		/////////////////////// */
    ///////////////////////////////////////////////////////////////////////////

    
    private  List<InputParam> inputParameters = null;
        
    /**
     * Free-form options placed verbatim before the revision. The parameter is nullable, so it may
     * be empty or null, and getInput passes it on as given.
     */
    @ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
    private String option1;

    /**
     * Required revision, substituted for ${REV} as the last argument of the command.
     */
    @ParameterDescriptor(name = "REV", description = "Revision to backout", out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
    private String rev2;

    ///////////////////////////////////////////////////////////////////////////
    /*           	   Output Parameters                    ////////////////// */
    ///////////////////////////////////////////////////////////////////////////
    private  List<OutputParam> outputParameters = null;

    /**
     * Set from standard output only when the command wrote something there. Otherwise it keeps its
     * previous value, which is null on a fresh instance.
     */
    @ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
    private String executionoutput1;
    
    @ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
    private String erroroutput2;
    
    /**
     * getActionResult compares this value with "0" to decide between success and failure.
     */
    @ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
    private Integer exitcode3;

    ///////////////////////////////////////////////////////////////////////////
    /*           	Getters and Setters Input Parameters        ///////////// */
    ///////////////////////////////////////////////////////////////////////////
  
    public String getoption1() { return this.option1; }
    public void setoption1(String option1) { this.option1 = option1; }
    
    public String getrev2() { return this.rev2; }
 	public void setrev2(String rev2) { this.rev2 = rev2; }

    ///////////////////////////////////////////////////////////////////////////
    /*           	Getters and Setters Output Parameters        ///////////// */
    ///////////////////////////////////////////////////////////////////////////
    public String getexecutionoutput1() { return this.executionoutput1; }
    public void setexecutionoutput1(String executionoutput1) {this.executionoutput1 = executionoutput1;}

    public String geterroroutput2() {return this.erroroutput2;}
    public void seterroroutput2(String erroroutput2) {this.erroroutput2 = erroroutput2;}
    
    public Integer getexitcode3() {return this.exitcode3;}
    public void setexitcode3(Integer exitcode3) {this.exitcode3 = exitcode3;}

	
	///////////////////////////////////////////////////////////////////////////
    /*           	Override Methods      ////////////////////////// */
    ///////////////////////////////////////////////////////////////////////////
    @Override
	public com.nolio.platform.shared.api.ActionResult execute() {
    	// Both stay null until they are assigned inside the try. If the try throws, the method
    	// returns before either is used.
    	ExecutionResult executionResult = null;
        CLIAction cLIAction = null;
        try {
        	// Any exception from building or running the command is caught below and becomes a
        	// failed ActionResult carrying e.toString(). In that case the output fields are left
        	// untouched.
        	cLIAction = this.getCLIAction();
            // The helper receives the Windows and Linux templates plus the input values, and
            // returns the single CliCommand that is run.
            CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(cLIAction);
            log.debug("Command to execute  : " + cliCommand.getCommand());
            log.debug("Execution directory : " + cliCommand.getExecDir());
            executionResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            log.debug("Execution result: " + executionResult.getStandardOutput());
        }catch (Exception e){
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.toString());
        }

        log.info("Populating Output Params");
        // Must come before getActionResult, which reads exitcode3 directly and reads the other two
        // fields through getOutput.
        populateOutputParameters(executionResult);

        // cLIAction is non-null here, because getCLIAction either returns a new object or throws
        // into the catch above.
        return getActionResult(cLIAction);
	}
    
    /**
     * Copies the process results into the output fields. A null or empty result leaves all three
     * fields as they were.
     */
    private void populateOutputParameters(ExecutionResult executionResult){

        if(executionResult == null){
            return;
        }

        if(executionResult.isEmpty()){
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        Matcher m = null;
        log.info("Standard Input "+executionResult.getStandardOutput());
        log.info("Standard Error "+executionResult.getStandardError());
        
        // Each stream is checked separately, so stdout can be stored while an empty or null stderr
        // is skipped.
        if(StringUtils.isNotEmpty(executionResult.getStandardOutput())){
            String varToExtract = executionResult.getStandardOutput();
            try{            
                // The pattern matches any run of characters, including line breaks, and find
                // starts at index 0, so the match is the whole text. For example, stdout "a\nb"
                // gives the group "a\nb", which means the else branch is not reached for non-empty
                // input.
                Pattern p = Pattern.compile("[\\s\\S]*");
                m = p.matcher(varToExtract);
                String result = null ;
                if(m.find()){
                	result = m.group();
                }
                else {
                    log.info("Cound not find a match for " + varToExtract + " with " + "[\\s\\S]*");
                }
                // String.valueOf would turn a null result into the text "null". Here result is the
                // full stream, so the field equals the raw output.
                this.executionoutput1 = String.valueOf(result);
                log.info("Got output " + this.executionoutput1);
            } catch (PatternSyntaxException patternSyntaxException){
            	log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", patternSyntaxException);
            } catch (Exception e) {
            	log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }
        // Same whole-text extraction as above, applied to standard error and stored in
        // erroroutput2.
        if(StringUtils.isNotEmpty(executionResult.getStandardError())){
        	String varToExtract = executionResult.getStandardError();
            try{            
                Pattern p = Pattern.compile("[\\s\\S]*");
                m = p.matcher(varToExtract);
                String result = null ;
                if(m.find()){
                	result = m.group();
                }
                else {
                    log.info("Cound not find a match for " + varToExtract + " with " + "[\\s\\S]*");
                }
                this.erroroutput2 = String.valueOf(result);
                log.info("Got output " + this.erroroutput2);
            } catch (PatternSyntaxException patternSyntaxException){
            	log.error("Caught exception during populating output parameter: Error Output. Bad pattern", patternSyntaxException);
            } catch (Exception e) {
            	log.error("Caught exception during populating output parameter: Error Output", e);
            }
        }

        // A missing exit code keeps exitcode3 unchanged instead of overwriting it with null.
        if (executionResult.getExitCode() != null) {
			this.exitcode3= executionResult.getExitCode();
		}
  
    }
    
    /**
     * Returns success with the action's success message unless the exit-code test fires. When it
     * fires, the result is a failure whose message is the filled-in template.
     */
    private com.nolio.platform.shared.api.ActionResult getActionResult(CLIAction cLIAction){

        if (cLIAction == null) {
            return new ActionResult(false, "Action is null");
        } else {
            com.nolio.platform.shared.api.ActionResult toReturn = new ActionResult(true, cLIAction.getSuccessMessage());
            StringBuilder errorMessage = new StringBuilder();
                   
                // True when exitcode3 differs from "0". For example, exit code 255 makes the
                // action fail, while 0 keeps the success result.
                if(ErrorHelper.testErrorCondition(this.exitcode3, Operations.valueOf("NOT_EQUALS"), "0")){
                	// The placeholders use the names of the output parameters built by getOutput.
                	// With exit code 255 the message is meant to read "Execution failed 255", then
                	// stderr, then stdout, followed by "<br/>".
                	errorMessage.append(ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}", this.getInput()),this.getOutput())).append("<br/>");
                }
            String toAppendError = errorMessage.toString();
            // The builder is non-empty only when the exit-code test fired, so this is the sole
            // trigger for replacing the success result.
            if (StringUtils.isNotEmpty(toAppendError)) {
                toReturn = new ActionResult(false, toAppendError);
            }
            
            return toReturn;
        }
    }

	/**
	 * Rebuilds the list and replaces inputParameters on every call, so the list reflects the
	 * current option1 and rev2.
	 */
	private List<InputParam> getInput() {

		    	this.inputParameters = new ArrayList<InputParam>();
			    InputParam input = null;



			    /***** option *****/
	
			    input = new InputParam();
			    // OPTION and REV match the ${OPTION} and ${REV} placeholders in the command
			    // templates and the descriptor annotation names.
			    input.setName("OPTION");
			    input.setVariableName("option");
			    input.setType(VarType.String);
			    input.setValue(this.option1);
			    this.inputParameters.add(input);


		    /***** rev *****/
	
			    input = new InputParam();
			    input.setName("REV");
			    input.setVariableName("rev");
			    input.setType(VarType.String);
			    input.setValue(this.rev2);
			    this.inputParameters.add(input);
			    
			    return this.inputParameters;

		    	
		    }  
	
	/**
	 * The list is built only on the first call, and later calls return it with the field values
	 * captured then. In execute the first call happens in getActionResult after
	 * populateOutputParameters, so the list carries the real outputs.
	 */
	private List<OutputParam> getOutput(){
        
		if(this.outputParameters == null){
        
		    this.outputParameters = new ArrayList<OutputParam>();
		    OutputParam output = null;
		    
		    /**** executionoutput ****/
		    
		    output = new OutputParam();
		    output.setName("Execution Output");
		    output.setVariableName("executionoutput");
		    output.setType(VarType.String);
		    output.setFilterType(FilterType.REGEX);
		    output.setFilterValue(this.executionoutput1);
		    this.outputParameters.add(output);
		    
		    /**** erroroutput ****/
		    
		    output = new OutputParam();
		    output.setName("Error Output");
		    output.setVariableName("erroroutput");
		    output.setType(VarType.String);
		    output.setFilterType(FilterType.REGEX);
		    output.setFilterValue(this.erroroutput2);
		    this.outputParameters.add(output);
		    
		    /**** exitcode ****/
		    
		    output = new OutputParam();
		    output.setName("Exit Code");
		    output.setVariableName("exitcode");
		    output.setType(VarType.Integer);
		    output.setFilterType(FilterType.REGEX);
            // A null exit code leaves this filter value unset rather than calling toString on
            // null.
            if (this.exitcode3 != null) {
			    output.setFilterValue(this.exitcode3.toString());
			}
		    this.outputParameters.add(output);

		}

      return this.outputParameters;
      
    }

	/**
	 * Sets up the same check that getActionResult hard-codes: the message template, the "Exit
	 * Code" parameter, the value "0" and NOT_EQUALS.
	 */
	private List<ErrorCondition> getErrorConditions() {
        List<ErrorCondition> errorConditions = null;
        ErrorCondition condition = null;

        errorConditions = new ArrayList<ErrorCondition>();
        
        condition = new ErrorCondition();
        condition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
        condition.setParameter("Exit Code");
        condition.setValue("0");
        condition.setOperation(Operations.NOT_EQUALS);

        return errorConditions;
    }

    

    /**
     * Builds one template per OS type. Both run the same command line and differ only in the
     * working directory.
     */
    private List<CliCommand> getCliCommands() {
        List<CliCommand> cliCommands = null;
        CliCommand linux = null;
        CliCommand windows = null;

        cliCommands = new ArrayList<CliCommand>();

        windows = new CliCommand();
        windows.setOsType(OS.WINDOWS);
        // ${OPTION} precedes ${REV}, so options follow the subcommand and come before the
        // revision.
        windows.setCommand("hg backout ${OPTION} ${REV}");
        windows.setExecDir("%TEMP%");
        windows.setWaitForProcessToFinish(true);
        windows.setOverwriteOutput(false);
        windows.setTimeout(30);
        cliCommands.add(windows);

        linux = new CliCommand();
        linux.setOsType(OS.LINUX);
        linux.setCommand("hg backout ${OPTION} ${REV}");
        linux.setExecDir("/tmp/");
        linux.setWaitForProcessToFinish(true);
        linux.setOverwriteOutput(false);
        linux.setTimeout(30);
        cliCommands.add(linux);



        return cliCommands;
    }

    /**
     * Assembles what the helper needs: the DEFAULT_OS shell type, both templates and the current
     * input values. The name and description repeat the class annotation, but the category lacks
     * its "SCM." prefix.
     */
    private CLIAction getCLIAction() {
        CLIAction cLIAction = new CLIAction();
        cLIAction.setShellType(Shell.DEFAULT_OS);
        cLIAction.setCliCommands(this.getCliCommands());
        cLIAction.setInputParamList(this.getInput());
        cLIAction.setName("Mercurial - backout");
        cLIAction.setDescription("Reverse effect of earlier changeset.");
        cLIAction.setCategory("Mercurial");

        return cLIAction;
    }
    
}
