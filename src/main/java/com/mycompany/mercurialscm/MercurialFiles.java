/*
 * Runs "hg forget" as a platform action. The annotated OPTION and FILE fields become input
 * parameters for the command template, and the command runs in a temporary directory. Its standard
 * output, standard error and exit code are copied into the three output fields. execute() goes
 * through getCLIAction, the executor helper that resolves and runs the command,
 * populateOutputParameters, then getActionResult. The output fields are state shared between these
 * steps: getActionResult and getOutput read them, so they must be filled before the result is
 * built.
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
 * Registers the action under the SCM.Mercurial category. Fields marked in = true are the action's
 * inputs and fields marked out = true are its outputs.
 */
@ActionDescriptor(
        name = "Mercurial - files",
        description = "Print files under Mercurial control in the working directory or specified revision whose names match the given patterns (excluding removed files).",
        category = "SCM.Mercurial"
)
public class MercurialFiles extends Action {
    private static final long serialVersionUID = 1L;

    private static final Logger log =
            Logger.getLogger(MercurialFiles.class);
    private static final String SCAPE_CHAR = "\\";
    /**
     * Replaced with a fresh list on every getInput call, so it holds the input values current at
     * that call.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Stays null until the first getOutput call builds it; later calls return that same list.
     */
    private List<OutputParam> outputParameters = null;

    /**
     * Option text for the ${OPTION} slot of the command template. It is nullable with an empty
     * default, so the action can be configured without options.
     */
    @ParameterDescriptor(
            name = "OPTION",
            description = "Enter the options as you would on the command line.",
            out = false,
            in = true,
            nullable = true,
            order = 10,
            defaultValueAsString = ""
    )
    private String option1;

    /**
     * Pattern text for the ${PATTERN} slot. Its order value of 20 is higher than OPTION's 10.
     */
    @ParameterDescriptor(
            name = "PATTERN",
            description = "If this parameter is omitted, prints the names of all files under " +
            "Mercurial control in the working copy.",
            out = false,
            in = true,
            nullable = true,
            order = 20,
            defaultValueAsString = ""
    )
    private String pattern2;

    /**
     * Gets the whole standard output when that output is non-empty; otherwise it keeps its
     * previous value, which is null on a new instance.
     */
    @ParameterDescriptor(
            name = "Execution Output",
            description = "This output parameter holds the standard output of the command execution.",
            out = true,
            in = false
    )
    private String executionoutput1;

    /**
     * Gets the whole standard error text when it is non-empty; otherwise it keeps its previous
     * value.
     */
    @ParameterDescriptor(
            name = "Error Output",
            description = "This output parameter holds the standard error output of the command execution.",
            out = true,
            in = false
    )
    private String erroroutput2;

    /**
     * Copied from the execution result only when the result carries a non-null exit code.
     * getActionResult tests it against "0".
     */
    @ParameterDescriptor(
            name = "Exit Code",
            description = "This output parameter holds the returned exit code of the command execution.",
            out = true,
            in = false
    )
    private Integer exitcode3;



    public String getoption1(){
        return this.option1;
    }
    public void setoption1(String option1){
        this.option1=option1;
    }
    public String getpattern2(){
        return this.pattern2;
    }
    public void setpattern2(String pattern2){
        this.pattern2=pattern2;
    }
    public String getexecutionoutput1(){
        return this.executionoutput1;
    }
    public void setexecutionoutput1(String executionoutput1){
        this.executionoutput1=executionoutput1;
    }
    public String geterroroutput2(){
        return this.erroroutput2;
    }
    public void seterroroutput2(String erroroutput2){
        this.erroroutput2=erroroutput2;
    }
    public Integer getexitcode3(){
        return this.exitcode3;
    }
    public void setexitcode3(Integer exitcode3){
        this.exitcode3=exitcode3;
    }

    /**
     * An exception while building or running the command returns a failed result holding the
     * exception text. In that case no output field is populated and getActionResult is not
     * reached.
     */
    @Override
    public ActionResult execute() {

        ExecutionResult res = null;
        CliCommand cli = null;
        CLIAction cliAction = null;

        try {
            // Built fresh on each run, so the command picks up the OPTION and PATTERN values held
            // at this moment.
            cliAction = getCLIAction();
            cli = CommandLineExecutorHelper.getExecutionCommand(cliAction);
            log.debug("Command to execute  : " + cli.getCommand());
            log.debug("Execution directory : " + cli.getExecDir());
            // The log line after this call reads from the result, so an exception there also ends
            // in the catch block below.
            res = CommandLineExecutorHelper.executeCommand(cli);
            log.debug("Execution result: " + res.getStandardOutput());
        } catch (Exception e) {
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.toString());
        }


        log.info("Populating Output Params");
        // Must run before getActionResult, which reads exitcode3 and the two output strings to
        // decide success and to build the failure message.
        populateOutputParameters(res);

        return getActionResult(cliAction);

    }


    /**
     * Copies the execution result into the output fields. A null or empty result leaves all three
     * unchanged. Each stream is copied only when it is non-empty, and the exit code only when it
     * is non-null.
     */
    private void populateOutputParameters(ExecutionResult res) {
        if (res == null) {
            return;
        }

        if (res.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        Matcher matcher = null;
        String applyOnStr = null;
        log.info("Standard Input " + res.getStandardOutput());
        log.info("Standard Error " + res.getStandardError());

        if (StringUtils.isNotEmpty(res.getStandardOutput())) {
            applyOnStr = res.getStandardOutput();

            try {
                // [\s\S]* matches any character, line breaks included, so find() matches from
                // index 0 and group() returns the entire text. For example, output
                // "a.txt\nsrc/b.txt" is stored exactly as it came.
                matcher = Pattern.compile("[\\s\\S]*").matcher(applyOnStr);
                String filterValueRegex = null;

                if (matcher.find()) {
                    filterValueRegex = matcher.group();
                } else {
                    log.info("Cound not find a match for " + applyOnStr + " with [\\s\\S]*");
                }

                executionoutput1 = String.valueOf(filterValueRegex);

                log.info("Got output " + executionoutput1);
            } catch (PatternSyntaxException e) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }

        if (StringUtils.isNotEmpty(res.getStandardError())) {
            applyOnStr = res.getStandardError();

            try {
                // Applies the same whole-text match as for standard output, here to standard
                // error.
                matcher = Pattern.compile("[\\s\\S]*").matcher(applyOnStr);
                String filterValueRegex = null;


                if (matcher.find()) {
                    filterValueRegex = matcher.group();
                } else {
                    log.info("Cound not find a match for " + applyOnStr + " with [\\s\\S]*");
                }

                erroroutput2 = String.valueOf(filterValueRegex);

                log.info("Got output " + erroroutput2);
            } catch (PatternSyntaxException e) {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Error Output", e);
            }
        }

        // A null exit code leaves exitcode3 at whatever value it held before.
        if (res.getExitCode() != null) {
            exitcode3 = res.getExitCode();
        }
    }

    /**
     * Starts from a success result that carries the action's success message and replaces it with
     * a failure when the exit-code test fires. A null action gives a failure with the text "Action
     * is null".
     */
    private ActionResult getActionResult(CLIAction action) {
        if (action == null) {
            return new ActionResult(false, "Action is null");
        }

        ActionResult ar = new ActionResult(true, action.getSuccessMessage());

        StringBuilder actionMsg = new StringBuilder();

        // Tests exitcode3 with the NOT_EQUALS operation against the string "0"; exitcode3 can
        // still be null here if the result had no exit code.
        boolean error = ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0");
        if (error) {
            // Input placeholders are replaced first, then output placeholders from getOutput, so
            // ${Exit Code}, ${Error Output} and ${Execution Output} take the values stored in the
            // output list. The trailing <br/> makes the message non-empty whenever this branch
            // runs.
            actionMsg.append(ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}", getInput()), getOutput())).append("<br/>");
        }

        String aMsg = actionMsg.toString();

        // Any text here means the error branch ran, so the success result is swapped for a failure
        // carrying that text.
        if (StringUtils.isNotEmpty(aMsg)) {
            ar = new ActionResult(false, aMsg);
        }

        return ar;
    }

    /**
     * Builds a new list from the current field values on each call. The names OPTION and PATTERN
     * are the same as the ${OPTION} and ${PATTERN} placeholders in the command templates.
     */
    private List<InputParam> getInput() {

        inputParameters = new ArrayList<InputParam>();
        InputParam param = null;

        param = new InputParam();
        param.setName("OPTION");
        param.setVariableName("option");
        param.setType(VarType.String);
        param.setValue(option1);
        inputParameters.add(param);

        param = new InputParam();
        param.setName("PATTERN");
        param.setVariableName("pattern");
        param.setType(VarType.String);
        param.setValue(pattern2);
        inputParameters.add(param);

        return inputParameters;
    }

    /**
     * Only the first call builds the list, so the filter values are the output fields as they
     * stood at that call. Every entry is tagged with the REGEX filter type.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {

            outputParameters = new ArrayList<OutputParam>();
            OutputParam out = null;


            out = new OutputParam();
            out.setName("Execution Output");
            out.setVariableName("executionoutput");
            out.setType(VarType.String);
            out.setFilterType(FilterType.REGEX);
            out.setFilterValue(executionoutput1);
            outputParameters.add(out);

            out = new OutputParam();
            out.setName("Error Output");
            out.setVariableName("erroroutput");
            out.setType(VarType.String);
            out.setFilterType(FilterType.REGEX);
            out.setFilterValue(erroroutput2);
            outputParameters.add(out);

            out = new OutputParam();
            out.setName("Exit Code");
            out.setVariableName("exitcode");
            out.setType(VarType.Integer);
            out.setFilterType(FilterType.REGEX);
            // With no exit code recorded, the Exit Code entry is added without a filter value.
            if (exitcode3 != null) {
                out.setFilterValue(exitcode3.toString());
            }
            outputParameters.add(out);
        }
        return outputParameters;
    }

    private List<ErrorCondition> getErrorConditions() {

        List<ErrorCondition> errors = null;
        ErrorCondition error = null;

        errors = new ArrayList<ErrorCondition>();

        error = new ErrorCondition();
        error.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
        error.setParameter("Exit Code");
        error.setValue("0");
        error.setOperation(Operations.NOT_EQUALS);

        return errors;
    }

    /**
     * Returns one entry for Windows and one for Linux. Both run the same hg files template, wait
     * for the process to finish and use a timeout value of 30. They differ only in the working
     * directory.
     */
    private List<CliCommand> getCliCommands() {

        List<CliCommand> cliCommands = new ArrayList<CliCommand>();
        CliCommand command = null;

        command = new CliCommand();
        command.setOsType(OS.WINDOWS);
        command.setCommand("hg files ${OPTION} ${PATTERN}");
        // %TEMP% is the Windows environment-variable form; the Linux entry uses the literal /tmp/
        // path instead.
        command.setExecDir("%TEMP%");
        command.setWaitForProcessToFinish(true);
        command.setOverwriteOutput(false);
        command.setTimeout(30);
        cliCommands.add(command);

        command = new CliCommand();
        command.setOsType(OS.LINUX);
        command.setCommand("hg files ${OPTION} ${PATTERN}");
        command.setExecDir("/tmp/");
        command.setWaitForProcessToFinish(true);
        command.setOverwriteOutput(false);
        command.setTimeout(30);
        cliCommands.add(command);



        return cliCommands;
    }


    /**
     * Combines the per-OS command list and the current inputs into the CLIAction that
     * CommandLineExecutorHelper resolves into one command. The shell type is left to the OS
     * default.
     */
    private CLIAction getCLIAction() {

        CLIAction cliAction = new CLIAction();

        cliAction.setShellType(Shell.DEFAULT_OS);

        cliAction.setCliCommands(getCliCommands());

        // getInput also replaces the inputParameters field as a side effect.
        cliAction.setInputParamList(getInput());


        cliAction.setName("Mercurial - files");
        cliAction.setDescription("Print files under Mercurial control in the working directory or specified revision whose names match the given patterns (excluding removed files).");
        cliAction.setCategory("Mercurial");

        return cliAction;
    }

}
