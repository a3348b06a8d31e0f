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

/*<ACTIONCLOSER>*/
/**
 * com.mycompany.mercurialscm.MercurialGrep
 * Action Name: Mercurial - grep
 * Action Description: Search for a pattern in specified files and revisions.
 */
@ActionDescriptor(
    name = "Mercurial - grep",
    description = "Search for a pattern in specified files and revisions.",
    category = "SCM.Mercurial"
)
public class MercurialGrep extends Action
{
    //version id for serializable class
    private static final long serialVersionUID = 1l;

    //Logger instance for current class
    private static final Logger log = Logger.getLogger(MercurialGrep.class);

    // Constant for "\\" character
    private static final String SCAPE_CHAR = "\\";

    //this is the direct - in parameters list
    private List<InputParam> inputParameters = null;

    // Main RTM bean output representation
    private List<OutputParam> outputParameters = null;

    // Main RTM bean parameters
    // Enter the options as you would on the command line.
    @ParameterDescriptor(
        name = "OPTION",
        description = "Enter the options as you would on the command line.",
        out = false,
        in = true,
        nullable = true,
        order = 10,
        defaultValueAsString = "")
    private String option1;
    // Enter a Python/Perl regexps pattern.
    @ParameterDescriptor(
        name = "PATTERN",
        description = "Enter a Python/Perl regexps pattern.",
        out = false,
        in = true,
        nullable = false,
        order = 20,
        defaultValueAsString = "")
    private String pattern2;
    // Enter the files to search in.
    @ParameterDescriptor(
        name = "FILE",
        description = "Enter the files to search in.",
        out = false,
        in = true,
        nullable = true,
        order = 30,
        defaultValueAsString = "")
    private String file3;

    // Output parameters
    // This output parameter holds the standard output of the command execution.
    @ParameterDescriptor(
        name = "Execution Output",
        description = "This output parameter holds the standard output of the command execution.",
        out = true,
        in = false)
    private String executionoutput1;
    // This output parameter holds the standard error output of the command execution.
    @ParameterDescriptor(
        name = "Error Output",
        description = "This output parameter holds the standard error output of the command execution.",
        out = true,
        in = false)
    private String erroroutput2;
    // This output parameter holds the returned exit code of the command execution.
    @ParameterDescriptor(
        name = "Exit Code",
        description = "This output parameter holds the returned exit code of the command execution.",
        out = true,
        in = false)
    private Integer exitcode3;

    // Getters and Setters
    public String getoption1()
    {
        return this.option1;
    }

    public void setoption1(final String option1)
    {
        this.option1 = option1;
    }

    public String getpattern2()
    {
        return this.pattern2;
    }

    public void setpattern2(final String pattern2)
    {
        this.pattern2 = pattern2;
    }

    public String getfile3()
    {
        return this.file3;
    }

    public void setfile3(final String file3)
    {
        this.file3 = file3;
    }

    public String getexecutionoutput1()
    {
        return this.executionoutput1;
    }

    public void setexecutionoutput1(final String executionoutput1)
    {
        this.executionoutput1 = executionoutput1;
    }

    public String geterroroutput2()
    {
        return this.erroroutput2;
    }

    public void seterroroutput2(final String erroroutput2)
    {
        this.erroroutput2 = erroroutput2;
    }

    public Integer getexitcode3()
    {
        return this.exitcode3;
    }

    public void setexitcode3(final Integer exitcode3)
    {
        this.exitcode3 = exitcode3;
    }

    // Main RTM bean execute method
    @Override
    public ActionResult execute()
    {
        CLIAction action = null;
        ExecutionResult result = null;
        try {
            action = getCLIAction();
            final CliCommand command = CommandLineExecutorHelper.getExecutionCommand(action);
            log.debug("Command to execute  : " + command.getCommand());
            log.debug("Execution directory : " + command.getExecDir());
            result = CommandLineExecutorHelper.executeCommand(command);
            log.debug("Execution result: " + result.getStandardOutput());
        }
        catch (Exception e)
        {
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.toString());
        }
        /// processing phasis to set action's parameters
        log.info("Populating Output Params");
        populateOutputParameters(result);
        return getActionResult(action);
    }

    /**
     * Populate action output
     *
     * @param result execution result
     */
    private void populateOutputParameters(final ExecutionResult result){
        if(result == null){
            //nothing to do here
            return;
        }
        if (result.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        log.info("Standard Input "+result.getStandardOutput());
        log.info("Standard Error "+result.getStandardError());

        if (StringUtils.isNotEmpty(result.getStandardOutput())) {
            final String genOutput = result.getStandardOutput();
            try {
                //parsing
                final String patternStr = "[\\s\\S]*";
                final Pattern pattern = Pattern.compile(patternStr);
                final Matcher m = pattern.matcher(genOutput);
                String out = null;
                if (m.find()) {
                    out = m.group();
                } else {
                    log.info("Cound not find a match for " + genOutput + " with " + patternStr);
                }
                /// populate output
                executionoutput1 = String.valueOf(out);
                log.info("Got output " + executionoutput1);
            }
            catch (PatternSyntaxException pe)
            {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pe);
            }
            catch (Exception e)
            {
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }

        if (StringUtils.isNotEmpty(result.getStandardError())) {
            final String genOutput = result.getStandardError();
            try {
                //parsing
                final String patternStr = "[\\s\\S]*";
                final Pattern pattern = Pattern.compile(patternStr);
                final Matcher m = pattern.matcher(genOutput);
                String out = null;
                if (m.find()) {
                    out = m.group();
                } else {
                    log.info("Cound not find a match for " + genOutput + " with " + patternStr);
                }
                /// populate output
                erroroutput2 = String.valueOf(out);
                log.info("Got output " + erroroutput2);
            }
            catch (PatternSyntaxException pe)
            {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", pe);
            }
            catch (Exception e)
            {
                log.error("Caught exception during populating output parameter: Error Output", e);
            }
        }

        if(result.getExitCode() != null) {
            exitcode3 = result.getExitCode();
        }
    }

    /**
     * Command Line implementation final action result generation
     *
     * @param action generated action instnace
     * @return action result
     */
    private ActionResult getActionResult(final CLIAction action) {
        if(action == null){
            return new ActionResult(false, "Action is null");
        }
        //creating action result object
        ActionResult result = new ActionResult(true, action.getSuccessMessage());
        //message
        StringBuilder message = new StringBuilder();

        //testing error conditions
        if(ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
            //test parameters if any
            String errorMessage = ReplacementsHelper.replaceInputParameters(
                    "Execution failed ${Exit Code} ${Error Output} ${Execution Output}"
                        , getInput());
            errorMessage = ReplacementsHelper.replaceOutputParameters(errorMessage, getOutput());
            message.append(errorMessage).append("<br/>");
        }

        //generate message
        String errorMessage = message.toString();
        if (StringUtils.isNotEmpty(errorMessage))
        {
            //update result
            result = new ActionResult(false, errorMessage);
        }
        return result;
    }

    /**
     * Initializes the list of input parameters.
     */
    private List<InputParam> getInput() {
        //creating input parameters
        inputParameters = new ArrayList<InputParam>();

        InputParam param = null;


        // Enter the options as you would on the command line.
        param = new InputParam();
        param.setName("OPTION");
        param.setVariableName("option");
        param.setType(VarType.String);
        param.setValue(option1);
        inputParameters.add(param);

        // Enter a Python/Perl regexps pattern.
        param = new InputParam();
        param.setName("PATTERN");
        param.setVariableName("pattern");
        param.setType(VarType.String);
        param.setValue(pattern2);
        inputParameters.add(param);

        // Enter the files to search in.
        param = new InputParam();
        param.setName("FILE");
        param.setVariableName("file");
        param.setType(VarType.String);
        param.setValue(file3);
        inputParameters.add(param);

        return inputParameters;
    }

    /**
     * Initializes the list of output parameters.
     */
    private List<OutputParam> getOutput() {
        if(outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();

            OutputParam param = null;


            // This output parameter holds the standard output of the command execution.
            param = new OutputParam();
            param.setName("Execution Output");
            param.setVariableName("executionoutput");
            param.setType(VarType.String);
            param.setFilterType(FilterType.REGEX);
            param.setFilterValue(executionoutput1);
            outputParameters.add(param);

            // This output parameter holds the standard error output of the command execution.
            param = new OutputParam();
            param.setName("Error Output");
            param.setVariableName("erroroutput");
            param.setType(VarType.String);
            param.setFilterType(FilterType.REGEX);
            param.setFilterValue(erroroutput2);
            outputParameters.add(param);

            // This output parameter holds the returned exit code of the command execution.
            param = new OutputParam();
            param.setName("Exit Code");
            param.setVariableName("exitcode");
            param.setType(VarType.Integer);
            param.setFilterType(FilterType.REGEX);
            if(exitcode3 != null) {
                param.setFilterValue(exitcode3.toString());
            }
            outputParameters.add(param);
        }
        return outputParameters;
    }

    /**
     * Initializes the list of error conditions.
     */
    private List<ErrorCondition> getErrorConditions() {
        //initialize error conditions object
        ErrorCondition errorCondition = null;
        //list of error conditions
        List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();

        //error condition ErrorCondition - The condition for indicating an error result
        errorCondition = new ErrorCondition();
        //message
        errorCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
        errorCondition.setParameter("Exit Code");
        errorCondition.setValue("0");
        errorCondition.setOperation(Operations.NOT_EQUALS);
        // the condition is built but not added, so the list stays empty
        return errorConditions;
    }

    /**
     * Initializes the list of commands.
     */
    private List<CliCommand> getCliCommands() {
        //OS based Cli Commands to execute
        List<CliCommand> executionCommands = new ArrayList<CliCommand>();
        //holds CLI Command
        CliCommand command = null;
        //Windows command
        //hg grep ${OPTION} ${PATTERN} ${FILE}
        command = new CliCommand();
        command.setOsType(OS.WINDOWS);
        command.setCommand("hg grep ${OPTION} ${PATTERN} ${FILE}");
        command.setExecDir("%TEMP%");
        command.setWaitForProcessToFinish(true);
        command.setOverwriteOutput(false);
        command.setTimeout(30);
        //add Windows command to the list of commands
        executionCommands.add(command);
        //Linux/Unix command
        //hg grep ${OPTION} ${PATTERN} ${FILE}
        command = new CliCommand();
        command.setOsType(OS.LINUX);
        command.setCommand("hg grep ${OPTION} ${PATTERN} ${FILE}");
        command.setExecDir("/tmp/");
        command.setWaitForProcessToFinish(true);
        command.setOverwriteOutput(false);
        command.setTimeout(30);
        //add Linux/Unix command to the list of commands
        executionCommands.add(command);
        return executionCommands;
    }

    /**
     * Instantiates the command line action
     */
    private CLIAction getCLIAction() {
        //create CLI action
        CLIAction action = new CLIAction();
        action.setShellType(Shell.DEFAULT_OS);
        action.setCliCommands(getCliCommands());
        action.setInputParamList(getInput());
        //Action metadata
        action.setName("Mercurial - grep");
        action.setDescription("Search for a pattern in specified files and revisions.");
        action.setCategory("Mercurial");
        return action;
    }
}
/*</ACTIONCLOSER>*/
