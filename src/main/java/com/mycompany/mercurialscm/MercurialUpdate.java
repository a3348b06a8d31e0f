/*
 * Runs `hg update` with caller-supplied options as a platform action, exposes the command's
 * standard output, standard error and exit code as output parameters, and fails the action when
 * the exit code is not zero. execute builds a CLIAction from per-OS command templates and the
 * OPTION input, lets CommandLineExecutorHelper choose and run the command, copies the
 * ExecutionResult into the output fields, then judges success. The output fields are shared state:
 * populateOutputParameters writes them, and getOutput and getActionResult read them, so that order
 * must hold.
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

@ActionDescriptor(name = "Mercurial - update", description = "Update the repository's working directory to the specified changeset. If no changeset is specified, update to the tip of the current named branch and move the current bookmark.", category = "SCM.Mercurial")
public class MercurialUpdate extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(MercurialUpdate.class);
    private static final String SCAPE_CHAR = "\\";
    /**
     * Rebuilt on every getInput call, so it always carries the current option value.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Built lazily and only once by getOutput, so its filter values are those present on the first
     * call.
     */
    private List<OutputParam> outputParameters = null;
        
    /**
     * Substituted into the ${OPTION} placeholder of both command templates; nullable with an empty
     * default, so a bare `hg update` may run.
     */
    @ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line.", out = false, in = true, defaultValueAsString = "", order = 10, nullable = true)
    private String option;
    
    /**
     * Accessors for the OPTION input; getInput reads the field directly rather than through them.
     */
    public String getoption1(){
        return this.option;
    }
    public void setoption1(String option){
        this.option = option;
    }
    
             
    /**
     * Filled from the command's standard output by populateOutputParameters; stays unset when the
     * run produced no output.
     */
    @ParameterDescriptor(name = "Execution Output",
            description = "This output parameter holds the standard output of the command execution.",
            out = true, in = false)
    private String executionOutput;
    
    public String getexecutionoutput1(){
        return this.executionOutput;
    }
    
    public void setexecutionoutput1(String executionOutput){
        this.executionOutput = executionOutput;
    }

    /**
     * Filled from standard error, and left untouched when that stream is empty.
     */
    @ParameterDescriptor(name = "Error Output",
            description = "This output parameter holds the standard error output of the command execution.",
            out = true, in = false)
    private String errorOutput;
    
    public String geterroroutput2(){
        return this.errorOutput;
    }
    
    public void seterroroutput2(String errorOutput){
        this.errorOutput = errorOutput;
    }

    /**
     * Stays null unless the ExecutionResult reports an exit code; getActionResult tests it against
     * "0".
     */
    @ParameterDescriptor(name = "Exit Code",
            description = "This output parameter holds the returned exit code of the command execution.",
            out = true, in = false)
    private Integer exitCode;
    
    public Integer getexitcode3(){
        return this.exitCode;
    }
    
    public void setexitcode3(Integer exitCode){
        this.exitCode = exitCode;
    }
    
    @Override
    public ActionResult execute() {
        ExecutionResult result = null;
        CLIAction action = null;
        
        // Any exception from building or running the command ends here with a failed result
        // carrying the exception text, so outputs are not populated and no exit-code check
        // happens.
        try {
            action = getCLIAction();
            
            // The helper picks the command for the current OS from the list built in
            // getCliCommands.
            CliCommand cmd = CommandLineExecutorHelper.getExecutionCommand(action);
            log.debug("Command to execute  : " + cmd.getCommand());
            log.debug("Execution directory : " + cmd.getExecDir());

            result = CommandLineExecutorHelper.executeCommand(cmd);
            log.debug("Execution result: " + result.getStandardOutput());

        } catch (Exception e) {
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.toString());
        }
        log.info("Populating Output Params");
        // Must come before getActionResult, which reads the output fields through getOutput and
        // tests exitCode.
        populateOutputParameters(result);

        return getActionResult(action);
    }
    
        
    /**
     * Copies each non-empty stream and a non-null exit code into the output fields; a null or
     * empty result leaves all three as they were.
     */
    private void populateOutputParameters(ExecutionResult aResult) {

        if (aResult == null) {
            return;
        }
        if (aResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }
        
        
        
        log.info("Standard Input " + aResult.getStandardOutput());
        log.info("Standard Error " + aResult.getStandardError());
        
        
       
        
        if (StringUtils.isNotEmpty(aResult.getStandardOutput())) {
            String cleanInput = aResult.getStandardOutput();
            // This pattern matches any run of characters including line breaks, so find succeeds
            // at position zero and group returns the whole stream, e.g. "updating to branch
            // default\n1 files updated" is kept intact.
            String expectedOutput = "[\\s\\S]*"; 
                 
            
            try {
                Pattern p = Pattern.compile(expectedOutput);
                Matcher m = p.matcher(cleanInput);
                String cleanResult = null;
                if (m.find()) {
                    cleanResult = m.group();
                } else {
                    log.info("Cound not find a match for " + cleanInput + " with "+ expectedOutput );
                    
                }
                          
                // Concatenating with "" turns the matched group into a plain String for the output
                // field.
                executionOutput = cleanResult + "" ;                

                log.info("Got output " +executionOutput);
                                
            } catch (PatternSyntaxException pse) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
                
            }catch (Exception ex) {
                log.error("Caught exception during populating output parameter: Execution Output", ex);
                
            }
        
        }   
        
        // Same extraction as above, applied to standard error and stored in errorOutput.
        if (StringUtils.isNotEmpty(aResult.getStandardError())) {
            String cleanInput = aResult.getStandardError();
            String expectedOutput = "[\\s\\S]*"; 
                 
            
            try {
                Pattern p = Pattern.compile(expectedOutput);
                Matcher m = p.matcher(cleanInput);
                String cleanResult = null;
                if (m.find()) {
                    cleanResult = m.group();
                } else {
                    log.info("Cound not find a match for " + cleanInput + " with "+ expectedOutput );
                    
                }
                          
                errorOutput = cleanResult + "" ;                

                log.info("Got output " +errorOutput);
                                
            } catch (PatternSyntaxException pse) {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", pse);
                
            }catch (Exception ex) {
                log.error("Caught exception during populating output parameter: Error Output", ex);
                
            }
        
        }   
        
        // Only a reported exit code is copied; a missing one keeps the previous value, possibly
        // null.
        if(aResult.getExitCode() != null){
            
             exitCode = aResult.getExitCode();
                          
        }
         
        
        
        
        
    }
    
    /**
     * Starts from a success result with the action's success message and swaps it for a failure
     * only when an error message was built; a null action fails at once.
     */
    private ActionResult getActionResult(CLIAction action) {

        if (action == null) {
            return new ActionResult(false, "Action is null");
        }

        ActionResult result = new ActionResult(true, action.getSuccessMessage());

        StringBuilder msg = new StringBuilder();
        
        
        
        // A non-zero exit code builds the failure text: input placeholders are resolved first,
        // then the output ones from getOutput. For exit code 1 the message becomes "Execution
        // failed" followed by the code, error text and output, then "<br/>"; for exit code 0
        // nothing is appended and the success result stands.
        if(ErrorHelper.testErrorCondition(exitCode, Operations.NOT_EQUALS, "0")){
            msg.append(ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}", getInput()), getOutput())).append("<br/>");
        }
        
        


        String message = msg.toString();
        // An empty buffer means no condition fired, so the success result from above is returned.
        if (StringUtils.isNotEmpty(message)) {
            result = new ActionResult(false, message);
        }

        return result;
    }
    
    /**
     * Describes the single OPTION input with its current value; the name must match the ${OPTION}
     * placeholder in the command templates.
     */
    private List<InputParam> getInput() {
        inputParameters = new ArrayList<>();
        InputParam tmpInputParam = null;
        
       
        tmpInputParam = new InputParam();
        tmpInputParam.setName("OPTION");
        tmpInputParam.setVariableName("option");
        tmpInputParam.setType(VarType.String);
        tmpInputParam.setValue(option);
        inputParameters.add(tmpInputParam);
       
        
        
        
        return inputParameters;
    }

    /**
     * Each output parameter's filter value holds the captured text or code, and the names match
     * the placeholders in the failure template. Because the list is cached, calling this before
     * populateOutputParameters would fix empty values for the rest of the instance's life.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList<>();
            OutputParam tmpOutputParam = null;
 
            tmpOutputParam = new OutputParam();
            tmpOutputParam.setName("Execution Output");
            tmpOutputParam.setVariableName("executionoutput");
            tmpOutputParam.setType(VarType.String);
  
            tmpOutputParam.setFilterType(FilterType.REGEX);
            tmpOutputParam.setFilterValue(executionOutput);
            outputParameters.add(tmpOutputParam);
            
          
            tmpOutputParam = new OutputParam();
            tmpOutputParam.setName("Error Output");
            tmpOutputParam.setVariableName("erroroutput");
            tmpOutputParam.setType(VarType.String);
  
            tmpOutputParam.setFilterType(FilterType.REGEX);
            tmpOutputParam.setFilterValue(errorOutput);
            outputParameters.add(tmpOutputParam);
            
         
         
            tmpOutputParam = new OutputParam();
            tmpOutputParam.setName("Exit Code");
            tmpOutputParam.setVariableName("exitcode");
            tmpOutputParam.setType(VarType.Integer);
  
            tmpOutputParam.setFilterType(FilterType.REGEX);
            // With no exit code the filter value is left unset rather than given a string.
            if (exitCode != null) {
            tmpOutputParam.setFilterValue(exitCode.toString());
            } 
            outputParameters.add(tmpOutputParam);
            
            
            
        }
        return outputParameters;
    }
    
    /**
     * Sets up a condition mirroring the check in getActionResult: exit code not equal to "0" with
     * the same message template.
     */
    private List<ErrorCondition> getErrorConditions() {
        ErrorCondition tmpCondition = null;
        List<ErrorCondition> conditions = new ArrayList<>();
        
        tmpCondition = new ErrorCondition();
        tmpCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
        tmpCondition.setParameter("Exit Code");
        tmpCondition.setValue("0");
        tmpCondition.setOperation(Operations.NOT_EQUALS);
        
        
        return conditions;
    }
    
    /**
     * One template per OS family, each with the same hg command, waiting for the process to finish
     * within a timeout of 30, run from the platform's temporary directory.
     */
    private List<CliCommand> getCliCommands() {
        List<CliCommand> clis = new ArrayList<>();
        CliCommand tmpCli = null;
        
        
        tmpCli = new CliCommand();
        tmpCli.setOsType(OS.WINDOWS);
        tmpCli.setCommand("hg update ${OPTION}");
        // %TEMP% is a Windows environment variable reference, so this directory depends on the
        // shell expanding it.
        tmpCli.setExecDir("%TEMP%");
        tmpCli.setWaitForProcessToFinish(true);
        tmpCli.setOverwriteOutput(false);
        tmpCli.setTimeout(30);
        clis.add(tmpCli);
        
        tmpCli = new CliCommand();
        tmpCli.setOsType(OS.LINUX);
        tmpCli.setCommand("hg update ${OPTION}");
        tmpCli.setExecDir("/tmp/");
        tmpCli.setWaitForProcessToFinish(true);
        tmpCli.setOverwriteOutput(false);
        tmpCli.setTimeout(30);
        clis.add(tmpCli);
        
        
        return clis;
    }
    
    /**
     * Assembles what the executor needs: shell choice, per-OS commands and the input list used to
     * fill their placeholders.
     */
    private CLIAction getCLIAction() {
        CLIAction cliAction = new CLIAction();

        // DEFAULT_OS leaves the shell choice to the executing host's platform.
        cliAction.setShellType(Shell.DEFAULT_OS);
        cliAction.setCliCommands(getCliCommands());
        cliAction.setInputParamList(getInput());
        
        cliAction.setName("Mercurial - update");
        cliAction.setDescription("Update the repository's working directory to the specified changeset. If no changeset is specified, update to the tip of the current named branch and move the current bookmark.");
        cliAction.setCategory("Mercurial");
        
        return cliAction;
    }
    
}
