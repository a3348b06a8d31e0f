/*
 * Runs `hg summary` as a platform action and reports its standard output, standard error and exit
 * code as output parameters, failing when the exit code is not 0. execute assembles a CLIAction
 * from per-OS command templates plus the OPTION input, and runs it through
 * CommandLineExecutorHelper. It then stores the process results in the output fields, and
 * getActionResult judges success from those fields. The call order matters: the fields must be
 * filled before getActionResult and getOutput read them. getOutput caches its list after the first
 * call.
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

@ActionDescriptor(name = "Mercurial - summary", description = "This generates a brief summary of the working directory state, including parents, branch, commit status, and available updates.", category = "SCM.Mercurial")
public class MercurialSummary extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(MercurialSummary.class);
    private static final String SCAPE_CHAR = "\\";
    /**
     * getInput replaces inputParameters on every call, while getOutput builds outputParameters
     * only once per instance.
     */
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;

    /**
     * Raw hg options copied into ${OPTION} of the summary command; nullable, and empty by default.
     */
    @ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line.", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
    private String option1;

    public String getoption1() {
        return option1;
    }

    public void setoption1(final String option1) {
        this.option1 = option1;
    }
    /**
     * Filled from standard output by populateOutputParameters when that output is non-empty;
     * otherwise left unchanged.
     */
    @ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
    private String executionoutput1;

    public String getexecutionoutput1() {
        return executionoutput1;
    }

    public void setexecutionoutput1(final String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }
    @ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
    private String erroroutput2;

    public String geterroroutput2() {
        return erroroutput2;
    }

    public void seterroroutput2(final String erroroutput2) {
        this.erroroutput2 = erroroutput2;
    }
    /**
     * Unchanged when the executor returns a null exit code, so it may stay null; in that case the
     * Exit Code output parameter has no filter value.
     */
    @ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
    private Integer exitcode3;

    public Integer getexitcode3() {
        return exitcode3;
    }

    public void setexitcode3(final Integer exitcode3) {
        this.exitcode3 = exitcode3;
    }

    @Override
    public ActionResult execute() {
        ExecutionResult execResult = null;
        CLIAction action;

        try {
            action = getCLIAction();
            final CliCommand executionCommand = CommandLineExecutorHelper.getExecutionCommand(action);
            log.debug("Command to execute  : " + executionCommand.getCommand());
            log.debug("Execution directory : " + executionCommand.getExecDir());
            execResult = CommandLineExecutorHelper.executeCommand(executionCommand);
            log.debug("Execution result: " + execResult.getStandardOutput());
        } catch (Exception e) {
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.toString());
        }

        log.info("Populating Output Params");
        // Fields are set here before getActionResult reads exitcode3 and the output values for its
        // message.
        this.populateOutputParameters(execResult);

        return this.getActionResult(action);
    }

    /**
     * A null or empty execution result returns early and leaves all three output fields as they
     * were.
     */
    private void populateOutputParameters(ExecutionResult executionResult) {
        if (executionResult == null) {
            return;
        }

        if (executionResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        Matcher matcher = null;
        String regex = "", str = "", group = "";

        log.info("Standard Input " + executionResult.getStandardOutput());
        log.info("Standard Error " + executionResult.getStandardError());

        if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
            try {
                str = executionResult.getStandardOutput();
                // The pattern accepts any sequence of characters, newlines included, so find() on
                // "parent: 3:abc tip\nbranch: default" yields that entire text as the group.
                regex = "[\\s\\S]*";
                matcher = Pattern.compile(regex).matcher(str);
                group = null;
                if (matcher.find()) {
                    group = matcher.group();
                } else {
                    // the regex do not match -> log a message in the server logs
                    log.info("Cound not find a match for " + str + " with " + regex);
                }
                executionoutput1 = String.valueOf(group);
                log.info("Got output " + executionoutput1);
            } catch (PatternSyntaxException pse) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }

        // Standard error goes through the same whole-text capture into erroroutput2, skipped when
        // stderr is empty.
        if (StringUtils.isNotEmpty(executionResult.getStandardError())) {
            try {
                str = executionResult.getStandardError();
                regex = "[\\s\\S]*";
                matcher = Pattern.compile(regex).matcher(str);
                group = null;
                if (matcher.find()) {
                    group = matcher.group();
                } else {
                    // the regex do not match -> log a message in the server logs
                    log.info("Cound not find a match for " + str + " with " + regex);
                }
                erroroutput2 = String.valueOf(group);
                log.info("Got output " + erroroutput2);
            } catch (PatternSyntaxException pse) {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", pse);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Error Output", e);
            }
        }

        // Only a non-null exit code replaces exitcode3.
        if (executionResult.getExitCode() != null) {
            exitcode3 = executionResult.getExitCode();
        }
    }

    /**
     * The helper compares exitcode3 with "0" using NOT_EQUALS. Exit code 0 keeps the success
     * result with the action's success message; any other code fills the message template and
     * returns failure.
     */
    private ActionResult getActionResult(CLIAction action) {
        if (action == null) {
            return new ActionResult(false, "Action is null");
        } else {
            ActionResult actionResult = new ActionResult(true, action.getSuccessMessage());
            StringBuilder sb = new StringBuilder();

            // Input placeholders are replaced first, then output ones. ${Exit Code}, ${Error
            // Output} and ${Execution Output} match the names given in getOutput. The appended
            // "<br/>" ends the message.
            if (ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
                sb.append(ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}", getInput()), getOutput())).append("<br/>");
            }

            final String errorMessage = sb.toString();
            if (StringUtils.isNotEmpty(errorMessage)) {
                actionResult = new ActionResult(false, errorMessage);
            }

            return actionResult;
        }
    }

    /**
     * Only OPTION is defined here, matching the single ${OPTION} placeholder in the summary
     * command.
     */
    private List<InputParam> getInput() {
        inputParameters = new ArrayList<InputParam>();
        InputParam ip = null;

        // OPTION Variable
        ip = new InputParam();
        ip.setName("OPTION");
        ip.setVariableName("option");
        ip.setType(VarType.String);
        ip.setValue(option1);
        inputParameters.add(ip);

        return inputParameters;
    }

    /**
     * Built once, then returned as is on later calls, so the filter values reflect the output
     * fields as they were at the first call, which getActionResult makes after population.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();
            OutputParam op = null;

            // executionOutput Output Variable
            op = new OutputParam();
            op.setName("Execution Output");
            op.setVariableName("executionoutput");
            op.setType(VarType.String);
            op.setFilterType(FilterType.REGEX);
            op.setFilterValue(executionoutput1);
            outputParameters.add(op);

            // errorOutput Output Variable
            op = new OutputParam();
            op.setName("Error Output");
            op.setVariableName("erroroutput");
            op.setType(VarType.String);
            op.setFilterType(FilterType.REGEX);
            op.setFilterValue(erroroutput2);
            outputParameters.add(op);

            // exitCode Output Variable
            op = new OutputParam();
            op.setName("Exit Code");
            op.setVariableName("exitcode");
            op.setType(VarType.Integer);
            op.setFilterType(FilterType.REGEX);
            // exitcode3 is converted to text for the filter value only when it is present.
            if (exitcode3 != null) {
                op.setFilterValue(exitcode3.toString());
            }
            outputParameters.add(op);
        }
        return outputParameters;
    }

    private List<ErrorCondition> getErrorConditions() {
        ErrorCondition ec = null;
        List<ErrorCondition> listErrorConditions = new ArrayList<ErrorCondition>();
        ec = new ErrorCondition();
        ec.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
        ec.setParameter("Exit Code");
        ec.setValue("0");
        ec.setOperation(Operations.NOT_EQUALS);
        return listErrorConditions;
    }

    /**
     * Two commands with the same hg summary template, one tagged WINDOWS and one tagged LINUX;
     * each runs in that system's temp directory and is waited on, so results are available
     * afterward.
     */
    private List<CliCommand> getCliCommands() {
        List<CliCommand> listCliCommands = new ArrayList<CliCommand>();
        CliCommand cc = null;
        CliCommand cc1 = null;

        // Command windows
        cc = new CliCommand();
        cc.setOsType(OS.WINDOWS);
        cc.setCommand("hg summary ${OPTION}");
        // %TEMP% is expanded by the Windows environment. The Linux entry uses the fixed /tmp/
        // path.
        cc.setExecDir("%TEMP%");
        cc.setWaitForProcessToFinish(true);
        cc.setOverwriteOutput(false);
        cc.setTimeout(30);


        listCliCommands.add(cc);
        // Command linux
        cc1 = new CliCommand();
        cc1.setOsType(OS.LINUX);
        cc1.setCommand("hg summary ${OPTION}");
        cc1.setExecDir("/tmp/");
        cc1.setWaitForProcessToFinish(true);
        cc1.setOverwriteOutput(false);
        cc1.setTimeout(30);

        listCliCommands.add(cc1);
        return listCliCommands;
    }

    /**
     * Collects the shell type, per-OS commands, OPTION input and descriptive fields used by
     * CommandLineExecutorHelper.getExecutionCommand in execute.
     */
    private CLIAction getCLIAction() {
        CLIAction cliAction = new CLIAction();
        cliAction.setShellType(Shell.DEFAULT_OS);
        cliAction.setCliCommands(this.getCliCommands());
        // getInput reads option1 now, so the option must be set before execute runs.
        cliAction.setInputParamList(this.getInput());
        cliAction.setName("Mercurial - summary");
        cliAction.setDescription("This generates a brief summary of the working directory state, including parents, branch, commit status, and available updates.");
        cliAction.setCategory("Mercurial");

        return cliAction;
    }
}
