/*
 * Runs `hg annotate` as a platform action. execute builds a CLIAction from two command templates,
 * one for Windows and one for Linux, plus the OPTION and FILE input values. It passes that to
 * CommandLineExecutorHelper, which picks and runs one command, then copies standard output,
 * standard error and exit code into the three output fields. getActionResult turns a non-zero exit
 * code into a failed ActionResult whose message is filled from the input and output parameter
 * lists. The output fields are shared state, so populateOutputParameters has to run before
 * getActionResult, because getOutput reads them when it first builds its list.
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
        category = "SCM.Mercurial",
        description = "Show changeset information by line for each file.",
        name = "Mercurial - annotate"
)
public class MercurialAnnotate extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(MercurialAnnotate.class);
    private static final String SCAPE_CHAR = "\\";

    /**
     * inputParameters is rebuilt on every getInput call, while outputParameters is built once by
     * getOutput and then reused.
     */
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;

    /**
     * OPTION may be null and defaults to an empty string, so the command may carry no options.
     * getInput pairs this value with the name OPTION, which both command templates reference as
     * ${OPTION}.
     */
    @ParameterDescriptor(
            defaultValueAsString = "",
            description = "Enter the options as you would on a command line.",
            in = true,
            name = "OPTION",
            nullable = true,
            order = 10,
            out = false
    )

    private String option1;

    public String getoption1() {
        return this.option1;
    }

    public void setoption1(String val) {
        this.option1 = val;
    }

    /**
     * FILE is declared non-nullable. getInput pairs it with the name FILE, which both command
     * templates use as ${FILE}.
     */
    @ParameterDescriptor(
            defaultValueAsString = "",
            description = "Enter the file(s) to be annotated.",
            in = true,
            name = "FILE",
            nullable = false,
            order = 20,
            out = false
    )

    private String file2;

    public String getfile2() {
        return this.file2;
    }

    public void setfile2(String val) {
        this.file2 = val;
    }

    /**
     * Set by populateOutputParameters from standard output. If the output is empty the field keeps
     * its prior value, which is null on a fresh instance.
     */
    @ParameterDescriptor(
            description = "This output parameter holds the standard output of the command execution.",
            in = false,
            name = "Execution Output",
            out = true
    )

    private String executionoutput1;

    public String getexecutionoutput1() {
        return executionoutput1;
    }

    public void setexecutionoutput1(String val) {
        this.executionoutput1 = val;
    }

    /**
     * Filled from standard error under the same rules as executionoutput1. It is left untouched
     * when standard error is empty.
     */
    @ParameterDescriptor(
            description = "This output parameter holds the standard error output of the command execution.",
            in = false,
            name = "Error Output",
            out = true
    )

    private String erroroutput2;

    public String geterroroutput2() {
        return erroroutput2;
    }

    public void seterroroutput2(String val) {
        this.erroroutput2 = val;
    }

    /**
     * Copied from the execution result only when that result carries a non-null code.
     * getActionResult compares it against "0" to decide success.
     */
    @ParameterDescriptor(
            description = "This output parameter holds the returned exit code of the command execution.",
            in = false,
            name = "Exit Code",
            out = true
    )

    private Integer exitcode3;

    public Integer getexitcode3() {
        return exitcode3;
    }

    public void setexitcode3(Integer val) {
        this.exitcode3 = val;
    }

    /**
     * Any exception while building or running the command returns a failed ActionResult carrying
     * the exception text and skips output population. That includes a NullPointerException thrown
     * when a null execution result is logged.
     */
    @Override
    public ActionResult execute() {
        ExecutionResult execCommandResultDTO = null;
        CLIAction cliActionDTO;

        try {
            cliActionDTO = getCLIAction();
            CliCommand executionCommandDTO = CommandLineExecutorHelper.getExecutionCommand(cliActionDTO);
            log.debug("Command to execute  : " + executionCommandDTO.getCommand());
            log.debug("Execution directory : " + executionCommandDTO.getExecDir());
            execCommandResultDTO = CommandLineExecutorHelper.executeCommand(executionCommandDTO);
            log.debug("Execution result: " + execCommandResultDTO.getStandardOutput());

        } catch (Exception e) {
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.toString());
        }

        log.info("Populating Output Params");
        // This has to come before getActionResult so that exitcode3 and the output fields hold
        // this run's values when the failure message is built.
        populateOutputParameters(execCommandResultDTO);

        return getActionResult(cliActionDTO);
    }

    // Interprets the output of the Commandline execution and populates the acton output parameters
    private void populateOutputParameters(ExecutionResult execCommandResultDTO) {

        if (execCommandResultDTO == null) {
            return;
        }
        // An empty result leaves all three output fields as they were, so exitcode3 stays null on
        // a fresh instance and getActionResult tests that null.
        if (execCommandResultDTO.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        Pattern pattern = null;
        Matcher matcher;


        log.info("Standard Input " + execCommandResultDTO.getStandardOutput());
        log.info("Standard Error " + execCommandResultDTO.getStandardError());

        if (StringUtils.isNotEmpty(execCommandResultDTO.getStandardOutput())) {
            String execOutput = execCommandResultDTO.getStandardOutput();

            try {
                // "[\\s\\S]*" matches any run of characters, newlines included, so find() succeeds
                // at index 0 and group() returns the whole text. For example, "abc\ndef" is copied
                // unchanged into executionoutput1.
                pattern = Pattern.compile("[\\s\\S]*");
                matcher = pattern.matcher(execOutput);

                String matchedoutput = null;
                if (matcher.find()) {
                    matchedoutput = matcher.group();
                } else {
                    log.info("Cound not find a match for " + execOutput + " with " + "[\\s\\S]*");
                }
                executionoutput1 = String.valueOf(matchedoutput);
                log.info("Got output " + matchedoutput);

            } catch (PatternSyntaxException pe) {
                log.error("Caught exception during populating output parameter: " + "Execution Output" + ". Bad pattern", pe);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: " + "Execution Output", e);
            }
        }


        // Standard error goes through the same whole-text match as standard output. It fills
        // erroroutput2 only when the text is non-empty.
        if (StringUtils.isNotEmpty(execCommandResultDTO.getStandardError())) {
            String execOutput = execCommandResultDTO.getStandardError();

            try {
                pattern = Pattern.compile("[\\s\\S]*");
                matcher = pattern.matcher(execOutput);

                String matchedoutput = null;
                if (matcher.find()) {
                    matchedoutput = matcher.group();
                } else {
                    log.info("Cound not find a match for " + execOutput + " with " + "[\\s\\S]*");
                }
                erroroutput2 = String.valueOf(matchedoutput);
                log.info("Got output " + matchedoutput);

            } catch (PatternSyntaxException pe) {
                log.error("Caught exception during populating output parameter: " + "Error Output" + ". Bad pattern", pe);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: " + "Error Output", e);
            }
        }

        // A null exit code leaves exitcode3 unchanged rather than clearing it.
        if (execCommandResultDTO.getExitCode() != null) {
            exitcode3 = execCommandResultDTO.getExitCode();
        }

    }

    // Test for ErrorConditions and creates the appropriate ActionResult
    private ActionResult getActionResult(CLIAction cliActionDTO) {

        // execute reaches this method only after getCLIAction returned a new object, so this
        // branch guards other callers only.
        if (cliActionDTO == null) {
            return new ActionResult(false, "Action is null");
        }

        // The result starts as a success with the CLIAction's success message. It is replaced only
        // when an error message was collected below.
        ActionResult result = new ActionResult(true, cliActionDTO.getSuccessMessage());

        StringBuilder errorMessageBuilder = new StringBuilder();

        // There is a single error rule: exitcode3 NOT_EQUALS "0". An exit code of 1 triggers it
        // and 0 does not. The template's placeholders are filled by ReplacementsHelper, first from
        // getInput and then from getOutput, whose entries carry the names Exit Code, Error Output
        // and Execution Output.
        if (ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
            errorMessageBuilder.append(ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}",
                    getInput()), getOutput())).append("<br/>");
        }

        String errorMessage = errorMessageBuilder.toString();

        // Any appended message fails the action, even when its placeholders come out empty,
        // because the trailing "<br/>" alone makes the string non-empty.
        if (StringUtils.isNotEmpty(errorMessage)) {
            result = new ActionResult(false, errorMessage);
        }
        return result;
    }

    /**
     * The list is rebuilt on every call from the current option1 and file2, so setter changes made
     * between calls are picked up. The names OPTION and FILE must match the ${...} placeholders in
     * the command templates.
     */
    private List<InputParam> getInput() {

        this.inputParameters = new ArrayList<InputParam>();

        InputParam param = null;

        // Add input param #0
        param = new InputParam();
        param.setName("OPTION");
        param.setVariableName("option");
        param.setType(VarType.String);
        param.setValue(this.option1);

        inputParameters.add(param);

        // Add input param #1
        param = new InputParam();
        param.setName("FILE");
        param.setVariableName("file");
        param.setType(VarType.String);
        param.setValue(this.file2);

        inputParameters.add(param);

        return inputParameters;
    }

    /**
     * The list is built once and cached, and its filter values are copied from the fields at that
     * first call. A call made before populateOutputParameters would therefore keep null values for
     * every later call, including the one made for the failure message.
     */
    private List<OutputParam> getOutput() {

        if (this.outputParameters != null) {
            return this.outputParameters;
        }

        this.outputParameters = new ArrayList<OutputParam>();

        OutputParam param = null;

        // Add output param #0
        param = new OutputParam();
        param.setName("Execution Output");
        param.setVariableName("executionoutput");
        param.setType(VarType.String);
        param.setFilterType(FilterType.REGEX);
        param.setFilterValue(this.executionoutput1);

        outputParameters.add(param);

        // Add output param #1
        param = new OutputParam();
        param.setName("Error Output");
        param.setVariableName("erroroutput");
        param.setType(VarType.String);
        param.setFilterType(FilterType.REGEX);
        param.setFilterValue(this.erroroutput2);

        outputParameters.add(param);

        // Add output param #2
        param = new OutputParam();
        param.setName("Exit Code");
        param.setVariableName("exitcode");
        param.setType(VarType.Integer);
        param.setFilterType(FilterType.REGEX);
        // When exitcode3 is null the Exit Code entry gets no filter value.
        if (this.exitcode3 != null) {
            param.setFilterValue(this.exitcode3.toString());
        }

        outputParameters.add(param);

        return outputParameters;
    }

    private List<ErrorCondition> getErrorConditions() {

        ErrorCondition condition = null;
        List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();

        condition = new ErrorCondition();
        condition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
        condition.setParameter("Exit Code");
        condition.setValue("0");
        condition.setOperation(Operations.NOT_EQUALS);

        return errorConditions;
    }

    /**
     * The two templates differ only in OS type and execution directory: %TEMP% on Windows and
     * /tmp/ on Linux. Both wait for the process to finish, do not overwrite output, and use a
     * timeout of 30. Choosing between them is left to
     * CommandLineExecutorHelper.getExecutionCommand.
     */
    private List<CliCommand> getCliCommands() {

        List<CliCommand> cliCommands = new ArrayList<CliCommand>();
        CliCommand cliCommand;

        // Add commandline #0
        cliCommand = new CliCommand();
        cliCommand.setOsType(OS.WINDOWS);
        // ${OPTION} comes before ${FILE}, so options given in OPTION land ahead of the file
        // arguments on the command line.
        cliCommand.setCommand("hg annotate ${OPTION} ${FILE}");
        cliCommand.setExecDir("%TEMP%");
        cliCommand.setWaitForProcessToFinish(true);
        cliCommand.setOverwriteOutput(false);
        cliCommand.setTimeout(30);

        cliCommands.add(cliCommand);

        // Add commandline #1
        cliCommand = new CliCommand();
        cliCommand.setOsType(OS.LINUX);
        cliCommand.setCommand("hg annotate ${OPTION} ${FILE}");
        cliCommand.setExecDir("/tmp/");
        cliCommand.setWaitForProcessToFinish(true);
        cliCommand.setOverwriteOutput(false);
        cliCommand.setTimeout(30);

        cliCommands.add(cliCommand);

        return cliCommands;
    }

    /**
     * Returns the underlying Nolio Software Studio CLIAction representation
     *
     * @return The action as CLIAction
     */
    private CLIAction getCLIAction() {
        CLIAction cliActionDTO = new CLIAction();

        cliActionDTO.setShellType(Shell.DEFAULT_OS);
        // getInput refreshes the inputParameters field as a side effect of building this list.
        cliActionDTO.setCliCommands(getCliCommands());
        cliActionDTO.setInputParamList(getInput());
        cliActionDTO.setName("Mercurial - annotate");
        cliActionDTO.setDescription("Show changeset information by line for each file.");
        // The category set here is "Mercurial", while the class annotation declares
        // "SCM.Mercurial". The two are set independently.
        cliActionDTO.setCategory("Mercurial");

        return cliActionDTO;
    }
}
