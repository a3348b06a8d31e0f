/*
 * Runs `hg import` as a shell command with the user's options and patch names, then maps the
 * process result to output fields and an action result. execute builds an action description from
 * getCliCommands and getInput, the command-line helper reduces it to one command and runs it, and
 * populateOutputParameters copies stdout, stderr and the exit code into the output fields.
 * getActionResult reads those fields, so it has to run after them. A non-zero exit code turns the
 * result into a failure whose message is filled from the input and output parameter lists. An
 * exception while building or running the command ends the action early as a failure carrying the
 * exception text.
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
 * Imports patches into the repository
 */
@ActionDescriptor(
    name = "Mercurial - import",
    description = "Import a list of patches and commit them individually.",
    category = "SCM.Mercurial")
public class MercurialImport extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(MercurialImport.class);
    private static final String SCAPE_CHAR = "\\";

    /**
     * Replaced by a fresh list on every getInput call, so it holds the OPTION and PATCH values
     * current at that call.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Built once, on the first getOutput call, and reused after that, so its filter values are the
     * output fields as they stood at that moment.
     */
    private List<OutputParam> outputParameters = null;

    /**
     * Optional input that feeds ${OPTION}, which comes before the patch names in the command
     * template.
     */
    @ParameterDescriptor(
        name = "OPTION",
        description = "Enter the options as you would on the command line.",
        out = false,
        in = true,
        nullable = true,
        defaultValueAsString = "",
        order = 10)
    private String option1;

    /**
     * Required input (nullable = false) that feeds ${PATCH} at the end of the command template.
     */
    @ParameterDescriptor(
        name = "PATCH",
        description = "Enter the name of the patches.",
        out = false,
        in = true,
        nullable = false,
        defaultValueAsString = "",
        order = 20)
    private String patch2;

    /**
     * Set only when the command printed something to stdout; otherwise it stays null.
     */
    @ParameterDescriptor(
        name = "Execution Output",
        description = "This output parameter holds the standard output of the command execution.",
        in = false, 
        out = true)
    private String executionoutput1;

    /**
     * Set only when stderr is non-empty; otherwise it stays null.
     */
    @ParameterDescriptor(
        name = "Error Output",
        description = "This output parameter holds the standard error output of the command execution.",
        in = false, 
        out = true)
    private String erroroutput2;

    /**
     * Stays null unless the execution result reports an exit code; getActionResult compares it
     * against "0".
     */
    @ParameterDescriptor(
        name = "Exit Code",
        description = "This output parameter holds the returned exit code of the command execution.",
        in= false, 
        out = true)
        private Integer exitcode3;

    /**
     * The default constructor
     */
    public MercurialImport() {
    }

    public String getoption1() {
        return option1;
    }

    public void setoption1(String option1) {
        this.option1 = option1;
    }

    public String getpatch2() {
        return patch2;
    }

    public void setpatch2(String patch2) {
        this.patch2 = patch2;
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
     * The action's entry point
     */
    @Override
    public ActionResult execute() {
        // Both are declared outside the try so that the code after it can use them: the result is
        // used for the outputs, and cliAction is used for the final verdict.
        ExecutionResult result = null;
        CLIAction cliAction = null;
        
        try {
            cliAction = getCLIAction();
            
            // getExecutionCommand turns the action description into the single command that is
            // then logged and executed.
            CliCommand executionCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);
            log.debug("Command to execute  : " + executionCommand.getCommand());
            log.debug("Execution directory : " + executionCommand.getExecDir());

            //execute the selected cli command
            result = CommandLineExecutorHelper.executeCommand(executionCommand);
            // If executeCommand returned null, this dereference would throw and the catch below
            // would report a failed action.
            log.debug("Execution result: " + result.getStandardOutput());
        } catch (Exception e) {
            log.error("Action execution failed.", e);
            // Returning here skips populateOutputParameters, so on a fresh instance the output
            // fields stay null.
            return new ActionResult(false, e.toString());
        }

        log.info("Populating Output Params");
        // This must come before getActionResult, which tests exitcode3 and puts the output fields
        // into its message.
        populateOutputParameters(result);

        //evaluate error conditions & create action result
        return getActionResult(cliAction);
    }
    
    //fill Action's outputs
    private void populateOutputParameters(ExecutionResult result) {
        // A null result leaves all three output fields untouched.
        if (result == null) {
            return;
        }
        
        // An empty result also leaves every output unset, so getActionResult then sees a null exit
        // code.
        if (result.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }
        
        Matcher matcher = null;
        String tempMatch = null;
        
        log.info("Standard Input "+result.getStandardOutput());
        log.info("Standard Error "+result.getStandardError());

        //populate Execution Output
        if (StringUtils.isNotEmpty(result.getStandardOutput())) {
            String executionOutputResult = result.getStandardOutput();
            try {
                // The pattern matches any character, including line breaks, and it is greedy, so
                // find() succeeds at index 0 and group() is the whole stdout. For example,
                // "applying fix.diff\n" is captured unchanged. Because the pattern also matches
                // the empty string, the else branch cannot be taken for non-empty input.
                matcher = Pattern.compile("[\\s\\S]*").matcher(executionOutputResult);
                if(matcher.find())
                {
                    tempMatch = matcher.group();
                } else {
                   log.info("Cound not find a match for "+executionOutputResult+" with [\\s\\S]*" ); 
                }
                // tempMatch is set by the successful find above, so String.valueOf only converts
                // the captured text and never yields the text "null" here.
                executionoutput1 = String.valueOf(tempMatch);
                log.info("Got output "+executionoutput1);
            } catch (PatternSyntaxException e) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }    

        //populate Error Output
        if (StringUtils.isNotEmpty(result.getStandardError())) {
            String errorOutputResult = result.getStandardError();
            // tempMatch is reset so that the stdout capture cannot carry over into Error Output if
            // this find did not run.
            tempMatch = null;
            try {
                // This uses the same match-everything capture as stdout, so erroroutput2 receives
                // the full stderr text.
                matcher = Pattern.compile("[\\s\\S]*").matcher(errorOutputResult);
                
                if(matcher.find())
                {
                    tempMatch = matcher.group();
                } else {
                   log.info("Cound not find a match for "+errorOutputResult+" with [\\s\\S]*" ); 
                }
                erroroutput2 = String.valueOf(tempMatch);
                log.info("Got output "+erroroutput2);
                
            } catch (PatternSyntaxException e) {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Error Output", e);
            }
        }    

        //populate Exit Code
        if (result.getExitCode() != null) {
            exitcode3 = result.getExitCode();
        }
    }
    
    //set outputs based on error conditions
    private ActionResult getActionResult(CLIAction cliAction) {
        // From execute this is reached only after getCLIAction has succeeded, so the guard does
        // not fire on that path.
        if (cliAction == null) {
            return new ActionResult(false, "Action is null");
        }

        // The result starts as a success with the action's success message and is replaced only if
        // some error text was collected.
        ActionResult actionResult = new ActionResult(true, cliAction.getSuccessMessage());
        StringBuilder errorBuilder = new StringBuilder();

        //append error for Exit Code NOT_EQUALS 0
        if (ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
            // The ${...} names match the Name values built in getInput and getOutput. Input
            // placeholders are replaced first and output placeholders second. The trailing <br/>
            // separates this message from any later error text in the same builder.
            errorBuilder.append(ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}", getInput()), getOutput())).append("<br/>");
        }

        //test if there were any errors
        String errorMessage = errorBuilder.toString();
        // The builder is non-empty only when the exit-code test above appended a message.
        if (StringUtils.isNotEmpty(errorMessage)) {
            actionResult = new ActionResult(false, errorMessage);
        }
        
        return actionResult;
    }
    
    /**
     * The names "OPTION" and "PATCH" are the placeholders used in the command template and in the
     * error message, so renaming one requires renaming the others.
     */
    private List<InputParam> getInput() {
        inputParameters = new ArrayList();
        InputParam inputParam = null;
        
        inputParam = new InputParam();
        inputParam.setName("OPTION");
        inputParam.setVariableName("option");
        inputParam.setType(VarType.String);
        inputParam.setValue(option1);
        inputParameters.add(inputParam);

        inputParam = new InputParam();
        inputParam.setName("PATCH");
        inputParam.setVariableName("patch");
        inputParam.setType(VarType.String);
        inputParam.setValue(patch2);
        inputParameters.add(inputParam);

        return inputParameters;
    }
    
    /**
     * Each filter value is read from its field when the list is first built. For that reason the
     * first call has to follow populateOutputParameters, as it does through getActionResult.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList();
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
            // A null exit code leaves the filter value unset, which avoids calling toString on
            // null.
            if (exitcode3 != null) {
               outputParam.setFilterValue(exitcode3.toString());
            }
            outputParameters.add(outputParam);
        }

        return outputParameters;
    }

    private List<ErrorCondition> getErrorConditions() {
        List<ErrorCondition> errorConditions = null; 
        ErrorCondition errorCondition = null;
        
        errorConditions = new ArrayList();
        errorCondition = new ErrorCondition();
        errorCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
        errorCondition.setParameter("Exit Code");
        errorCondition.setValue("0");
        errorCondition.setOperation(Operations.NOT_EQUALS);
        
        return errorConditions;
    }

    /**
     * Builds one Windows and one Linux variant of the same command, each waiting for the process
     * with a timeout of 30. For example, OPTION "--no-commit" and PATCH "fix.diff" give "hg import
     * --no-commit fix.diff".
     */
    private List<CliCommand> getCliCommands() {
        List<CliCommand> cliCommands = new ArrayList();
        CliCommand cliCommand1 = null;
        CliCommand cliCommand3 = null;
        
        cliCommand1 = new CliCommand();
        cliCommand1.setOsType(OS.WINDOWS);
        cliCommand1.setCommand("hg import ${OPTION} ${PATCH}");
        // The working directory is the temp folder, written in Windows variable syntax here and as
        // /tmp/ in the Linux variant.
        cliCommand1.setExecDir("%TEMP%");
        cliCommand1.setWaitForProcessToFinish(true);
        cliCommand1.setOverwriteOutput(false);
        cliCommand1.setTimeout(30);
        cliCommands.add(cliCommand1);

        cliCommand3 = new CliCommand();
        cliCommand3.setOsType(OS.LINUX);
        cliCommand3.setCommand("hg import ${OPTION} ${PATCH}");
        cliCommand3.setExecDir("/tmp/");
        cliCommand3.setWaitForProcessToFinish(true);
        cliCommand3.setOverwriteOutput(false);
        cliCommand3.setTimeout(30);
        cliCommands.add(cliCommand3);

        return cliCommands;
    }

    //CLIAction header
    private CLIAction getCLIAction() {
        CLIAction cliAction = new CLIAction();
        cliAction.setShellType(Shell.DEFAULT_OS);
        cliAction.setCliCommands(getCliCommands());
        // This list supplies the values for the ${OPTION} and ${PATCH} placeholders in the command
        // templates.
        cliAction.setInputParamList(getInput());
        cliAction.setName("Mercurial - import");
        cliAction.setDescription("Import a list of patches and commit them individually.");
        cliAction.setCategory("Mercurial");
        
        return cliAction;
    }
}
