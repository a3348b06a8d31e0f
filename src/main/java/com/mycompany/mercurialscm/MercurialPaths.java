/*
 * Runs the Mercurial paths command as a platform action and turns its result into the action's
 * output parameters. execute builds a CLIAction from the Windows and Linux command templates and
 * the current NAME and OPTION values, then passes it to CommandLineExecutorHelper to resolve and
 * run one command. Standard output, standard error and exit code are copied into fields, and only
 * then is success judged from the exit code. Only exit code 0 counts as success; any other code
 * fails with a message built from the parameter placeholders.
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
* Show aliases for remote repositories.
*/
@ActionDescriptor(name = "Mercurial - paths", description = "Show definition of symbolic path name NAME. If no name is given, show definition of all available names.", category = "SCM.Mercurial")
public class MercurialPaths extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(MercurialPaths.class);
    private static final String SCAPE_CHAR = "\\";
    /**
     * Rebuilt on every getInput call from the current name and option values.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Built by getOutput on its first call and reused afterwards, so it holds the output field
     * values present at that first call.
     */
    private List<OutputParam> outputParameters = null;

    /**
     * Both inputs may be null or empty; they reach the command through the input list under the
     * names NAME and OPTION, which match the placeholders in the command template.
     */
    @ParameterDescriptor(name = "NAME", description = "Enter the symbolic path name NAME defined in your configuration file.", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
    private String name;

    @ParameterDescriptor(name = "OPTION", description = "Type the options as you would on the command line.", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
    private String option;

    /**
     * The output fields stay null until populateOutputParameters sets them from a non-empty
     * execution result.
     */
    @ParameterDescriptor(name = "Execution Output", out = true, in = false, description = "This output parameter holds the standard output of the command execution.")
    private String executionOutput;
    @ParameterDescriptor(name = "Error Output", out = true, in = false, description = "This output parameter holds the standard error output of the command execution.")
    private String errorOutput;
    @ParameterDescriptor(name = "Exit Code", out = true, in = false, description = "This output parameter holds the returned exit code of the command execution.")
    private Integer exitCode;

    public String getname1() {
        return name;
    }

    public void setname1(String name) {
        this.name = name;
    }

    public String getoption2() {
        return option;
    }

    public void setoption2(String option) {
        this.option = option;
    }

    public String getexecutionoutput1() {
        return executionOutput;
    }

    public void setexecutionoutput1(String executionOutput) {
        this.executionOutput = executionOutput;
    }

    public String geterroroutput2() {
        return errorOutput;
    }

    public void seterroroutput2(String errorOutput) {
        this.errorOutput = errorOutput;
    }

    public Integer getexitcode3() {
        return exitCode;
    }

    public void setexitcode3(Integer exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * Any exception while building or running the command ends the action with a failure carrying
     * the exception text, and no output field is set. On normal completion the outputs are filled
     * first, because getActionResult decides success from exitCode.
     */
    @Override
    public ActionResult execute() {
        CLIAction cliAction = null;
        ExecutionResult executionResult = null;
        try {
            cliAction = getCLIAction();
            CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);
            log.debug("Command to execute  : " + cliCommand.getCommand());
            log.debug("Execution directory : " + cliCommand.getExecDir());
            executionResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            log.debug("Execution result: " + executionResult.getStandardOutput());
        } catch (Exception ex) {
            log.error("Action execution failed.", ex);
            return new ActionResult(false, ex.toString());
        }
        log.info("Populating Output Params");
        populateOutputParameters(executionResult);
        return getActionResult(cliAction);
    }

    /**
     * Each output is written only when its source is present: an empty stdout or stderr leaves
     * that field unchanged, and a null exit code keeps the current exitCode.
     */
    private void populateOutputParameters(ExecutionResult executionResult) {
        // A null or empty result leaves all three output fields untouched, so exitCode stays null
        // on a fresh instance.
        if (executionResult == null) {
            return;
        } else if (executionResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        Matcher found = null;
        log.info("Standard Input " + executionResult.getStandardOutput());
        log.info("Standard Error " + executionResult.getStandardError());
        if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
            String in = executionResult.getStandardOutput();
            try {
                // The pattern matches any run of characters, line breaks included, so find
                // succeeds at index 0 and the group is the whole text; a listing of several paths
                // is copied into the field line for line.
                found = Pattern.compile("[\\s\\S]*").matcher(in);
                String filteredValue = null;
                if (found.find()) {
                    filteredValue = found.group();
                } else {
                    log.info("Cound not find a match for " + in + " with [\\s\\S]*");
                }
                // String.valueOf turns a null into the text "null" rather than leaving the field
                // null.
                executionOutput = String.valueOf(filteredValue);
                log.info("Got output " + executionOutput);
            } catch (PatternSyntaxException ex) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", ex);
            } catch (Exception ex) {
                log.error("Caught exception during populating output parameter: Execution Output", ex);
            }
        }
        // Standard error is copied the same way, whether or not standard output was present.
        if (StringUtils.isNotEmpty(executionResult.getStandardError())) {
            String in = executionResult.getStandardError();
            try {
                found = Pattern.compile("[\\s\\S]*").matcher(in);
                String filteredValue = null;
                if (found.find()) {
                    filteredValue = found.group();
                } else {
                    log.info("Cound not find a match for " + in + " with [\\s\\S]*");
                }
                errorOutput = String.valueOf(filteredValue);
                log.info("Got output " + errorOutput);
            } catch (PatternSyntaxException ex) {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", ex);
            } catch (Exception ex) {
                log.error("Caught exception during populating output parameter: Error Output", ex);
            }
        }

        if (executionResult.getExitCode() != null) {
            exitCode = executionResult.getExitCode();
        }

    }

    /**
     * Returns a failure when no action was built. Otherwise it starts from success with the
     * action's success message, and replaces that with a failure whose text is the filled-in error
     * message.
     */
    private ActionResult getActionResult(final CLIAction cliAction) {
        if (cliAction == null) {
            return new ActionResult(false, "Action is null");
        }
        ActionResult actionResult = new ActionResult(true, cliAction.getSuccessMessage());
        // Worked cases: exit 0 leaves the builder empty, so the result is success. Exit 1 passes
        // the not-equals test, so the filled message is appended with a trailing <br/> and the
        // action fails.
        StringBuilder errorConditionMessage = new StringBuilder();

        if (ErrorHelper.testErrorCondition(exitCode, Operations.valueOf("NOT_EQUALS"), "0")) {
            // Input placeholders are resolved first against getInput, then output placeholders
            // against getOutput, which by this point holds the populated values.
            String message = ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}", getInput()), getOutput());
            errorConditionMessage.append(message).append("<br/>");
        }
        String postConditionErrors = errorConditionMessage.toString();
        // A non-empty builder means the condition fired, which turns the result into a failure.
        if (StringUtils.isNotEmpty(postConditionErrors)) {
            actionResult = new ActionResult(false, postConditionErrors);
        }

        return actionResult;
    }

    /**
     * Builds a fresh list on each call, so the values match the fields at that moment. The names
     * NAME and OPTION must stay the same as the placeholders in the command and message templates.
     */
    private List<InputParam> getInput() {
        inputParameters = new ArrayList<>();
        InputParam inputParam = null;

        inputParam = new InputParam();
        inputParam.setName("NAME");
        inputParam.setVariableName("name");
        inputParam.setType(VarType.String);
        inputParam.setValue(name);
        inputParameters.add(inputParam);

        inputParam = new InputParam();
        inputParam.setName("OPTION");
        inputParam.setVariableName("option");
        inputParam.setType(VarType.String);
        inputParam.setValue(option);
        inputParameters.add(inputParam);

        return inputParameters;
    }

    /**
     * Each entry carries its field's current value as the filter value.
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
            outputParam.setFilterValue(executionOutput);
            outputParameters.add(outputParam);

            outputParam = new OutputParam();
            outputParam.setName("Error Output");
            outputParam.setVariableName("erroroutput");
            outputParam.setType(VarType.String);
            outputParam.setFilterType(FilterType.REGEX);
            outputParam.setFilterValue(errorOutput);
            outputParameters.add(outputParam);

            outputParam = new OutputParam();
            outputParam.setName("Exit Code");
            outputParam.setVariableName("exitcode");
            outputParam.setType(VarType.Integer);
            outputParam.setFilterType(FilterType.REGEX);
            // When no exit code was recorded, the Exit Code entry is added without a filter value.
            if (exitCode != null) {
                outputParam.setFilterValue(exitCode.toString());
            }
            outputParameters.add(outputParam);

        }
        return outputParameters;
    }

    private List<ErrorCondition> getErrorConditions() {
        ErrorCondition errorCondition = null;
        List<ErrorCondition> errorConditions = new ArrayList<>();

        // Describes the rule "fail when Exit Code differs from 0", with the same message template
        // and test that getActionResult uses.
        errorCondition = new ErrorCondition();
        errorCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
        errorCondition.setParameter("Exit Code");
        errorCondition.setValue("0");
        errorCondition.setOperation(Operations.NOT_EQUALS);

        return errorConditions;
    }

    /**
     * Provides one template per OS type. Both share the same command text and differ only in
     * working directory. With NAME empty the command reduces to hg paths plus any options, which
     * lists every defined path name.
     */
    private List<CliCommand> getCliCommands() {
        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand cliCommand = null;

        cliCommand = new CliCommand();

        cliCommand.setOsType(OS.WINDOWS);
        cliCommand.setCommand("hg paths ${OPTION} ${NAME}");
        cliCommand.setExecDir("%TEMP%");
        // The helper waits for the process to finish, so the exit code and outputs are complete
        // when execute reads them.
        cliCommand.setWaitForProcessToFinish(true);
        cliCommand.setOverwriteOutput(false);
        cliCommand.setTimeout(30);
        cliCommands.add(cliCommand);

        cliCommand = new CliCommand();

        cliCommand.setOsType(OS.LINUX);
        cliCommand.setCommand("hg paths ${OPTION} ${NAME}");
        cliCommand.setExecDir("/tmp/");
        cliCommand.setWaitForProcessToFinish(true);
        cliCommand.setOverwriteOutput(false);
        cliCommand.setTimeout(30);
        cliCommands.add(cliCommand);

        return cliCommands;
    }

    /**
     * Assembles the action given to the executor helper: the shell is left to the OS default, and
     * the input list supplies the values for the template placeholders.
     */
    private CLIAction getCLIAction() {
        CLIAction cliAction = new CLIAction();
        cliAction.setShellType(Shell.DEFAULT_OS);
        cliAction.setCliCommands(getCliCommands());
        cliAction.setInputParamList(getInput());
        cliAction.setName("Mercurial - paths");
        cliAction.setDescription("Show definition of symbolic path name NAME. If no name is given, show definition of all available names.");
        cliAction.setCategory("Mercurial");
        return cliAction;
    }

}
