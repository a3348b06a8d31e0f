/*
 * Runs the Mercurial version command as a platform action and exposes its stdout, stderr and exit
 * code as output parameters. execute assembles a CLIAction from two OS-specific command templates
 * plus the OPTION input, has CommandLineExecutorHelper select and execute one, then stores the
 * process results in fields. getActionResult judges success from the stored exit code, so the
 * fields must be populated first; any exit code other than 0 yields a failed result whose message
 * includes the exit code and both output streams.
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

@ActionDescriptor(name = "Mercurial - version", description = "Output version and copyright information",
        category = "SCM.Mercurial")
public class MercurialVersion extends Action {
  private static final long serialVersionUID = 1L;
  private static final Logger log = Logger.getLogger(MercurialVersion.class);
  private static final String SCAPE_CHAR = "\\";
  /**
   * Replaced with a fresh list each time getInput runs.
   */
  private List<InputParam> inputParameters = null;
  /**
   * Null until getOutput first runs; from then on the same list is reused.
   */
  private List<OutputParam> outputParameters = null;

  /**
   * Its name matches the ${OPTION} placeholder in the command templates below.
   */
  @ParameterDescriptor(name = "OPTION", description = "Enter the options as you would on the command line.", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
  private String option1;

  @ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
  private String executionoutput1;

  @ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
  private String erroroutput2;

  /**
   * Kept as Integer so a missing exit code can leave it null.
   */
  @ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
  private Integer exitcode3;


  public String getoption1() {
    return option1;
  }

  public void setoption1(String option1) {
    this.option1 = option1;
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
   * Building or running the command inside the try means any failure, including a null execution
   * result, returns a failed ActionResult with the exception text and skips output population.
   */
  @Override
  public ActionResult execute() {
    ExecutionResult result = null;
    CLIAction cliAction;
    try {
      cliAction = getCLIAction();
      CliCommand executionCommand = CommandLineExecutorHelper.getExecutionCommand(cliAction);
      log.debug("Command to execute  : " + executionCommand.getCommand());
      log.debug("Execution directory : " + executionCommand.getExecDir());

      result = CommandLineExecutorHelper.executeCommand(executionCommand);

      log.debug("Execution result: " + result.getStandardOutput());
    } catch (Exception e) {
      log.error("Action execution failed.", e);
      return new ActionResult(false, e.toString());
    }

    log.info("Populating Output Params");
    // Has to run before getActionResult, since that method tests exitcode3 as written here.
    populateOutputParameters(result);

    return getActionResult(cliAction);
  }

  /**
   * Null or empty results return early and leave the output fields untouched.
   */
  private void populateOutputParameters(ExecutionResult result) {
    if(result == null) {
      return;
    }

    if(result.isEmpty()) {
      log.debug("Execution result is empty: skip populate parameters phasis!");
      return;
    }

    String group = null;
    Matcher outputMatcher;
    log.info("Standard Input " + result.getStandardOutput());
    log.info("Standard Error " + result.getStandardError());

    // An empty stdout does not overwrite executionoutput1.
    if(StringUtils.isNotEmpty(result.getStandardOutput())) {
      String standardOutput = result.getStandardOutput();
        try {
          // This pattern accepts any characters including line breaks, so the greedy find spans
          // the entire output, for example both lines of a two-line version banner.
          outputMatcher = Pattern.compile("[\\s\\S]*").matcher(standardOutput);
          group = null;

          if (outputMatcher.find()) {
            group = outputMatcher.group();
          } else{
            log.info("Cound not find a match for "+standardOutput+" with " +"[\\s\\S]*");
          }
          executionoutput1 = String.valueOf(group);
          log.info("Got output "+executionoutput1);
        } catch (PatternSyntaxException e) {
          log.error("Caught exception during populating output parameter: " + "Execution Output"
              + ". Bad pattern", e);
        } catch(Exception e) {
          log.error("Caught exception during populating output parameter: " + "Execution Output", e);
        }
      }
    

    // stderr is captured the same way into erroroutput2.
    if(StringUtils.isNotEmpty(result.getStandardError())) {
      String standardError = result.getStandardError();
        try {
          outputMatcher = Pattern.compile("[\\s\\S]*").matcher(standardError);
          group = null;

          if (outputMatcher.find()) {
            group = outputMatcher.group();
          } else{
            log.info("Cound not find a match for "+standardError+" with " +"[\\s\\S]*");
          }
          erroroutput2 = String.valueOf(group);
          log.info("Got output "+erroroutput2);
        } catch (PatternSyntaxException e) {
          log.error("Caught exception during populating output parameter: " + "Error Output"
              + ". Bad pattern", e);
        } catch(Exception e) {
          log.error("Caught exception during populating output parameter: " + "Error Output", e);
        }
      }
    

    // Only a reported exit code replaces the stored one.
    if(result.getExitCode() != null) {
      exitcode3 = result.getExitCode();
    }
  }

  /**
   * Returns success with the action's success message unless the exit-code test produces error
   * text.
   */
  private ActionResult getActionResult(CLIAction action) {
    if(action == null) {
      return new ActionResult(false, "Action is null");
    }
    ActionResult result = new ActionResult(true, action.getSuccessMessage());
    StringBuilder errorMessages = new StringBuilder();
    // For exit code 0 the NOT_EQUALS test fails and no message is added; for 255 it holds and the
    // failure template is filled.
    if (ErrorHelper.testErrorCondition(exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
      errorMessages.append(ReplacementsHelper.replaceOutputParameters(
          ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}", getInput()), getOutput()))
          .append("<br/>");
    }

    String errorMessagesResult = errorMessages.toString();
    // Non-empty error text means the action is reported as failed with that text.
    if (StringUtils.isNotEmpty(errorMessagesResult)) {
      result = new ActionResult(false, errorMessagesResult);
    }
    return result;
  }

  /**
   * Builds the one input parameter, OPTION, carrying the current value of option1.
   */
  private List<InputParam> getInput() {
    inputParameters = new ArrayList<InputParam>();
    InputParam inputParam;

    inputParam = new InputParam();
    inputParam.setName("OPTION");
    inputParam.setVariableName("option");
    inputParam.setType(VarType.String);
    inputParam.setValue(option1);
    inputParameters.add(inputParam);

    return inputParameters;
  }

  /**
   * Built once per instance; filter values are taken from the fields at the first call and not
   * refreshed afterwards.
   */
  private List<OutputParam> getOutput() {
    if(outputParameters == null) {
    outputParameters = new ArrayList<OutputParam>();
    OutputParam outputParam;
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
    // An absent exit code leaves this entry without a filter value but it is still listed.
    if(exitcode3 != null) {
      outputParam.setFilterValue(exitcode3.toString());    
    }
    outputParameters.add(outputParam);
    }
    return outputParameters;
  }

  private List<ErrorCondition> getErrorConditions() {
    ErrorCondition error;
    List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();
    error = new ErrorCondition();
    error.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
    error.setParameter("Exit Code");
    error.setValue("0");
    error.setOperation(Operations.NOT_EQUALS);
    return errorConditions;
  }

  /**
   * Windows and Linux variants of the same command, differing only in OS type and execution
   * directory.
   */
  private List<CliCommand> getCliCommands() {
    List<CliCommand> cliCommands = new ArrayList<CliCommand>();
    CliCommand cliCommand;
    cliCommand = new CliCommand();
    cliCommand.setOsType(OS.WINDOWS);
    cliCommand.setCommand("hg version ${OPTION}");
    cliCommand.setExecDir("%TEMP%");
    cliCommand.setWaitForProcessToFinish(true);
    cliCommand.setOverwriteOutput(false);
    cliCommand.setTimeout(30);
    cliCommands.add(cliCommand);
    cliCommand = new CliCommand();
    cliCommand.setOsType(OS.LINUX);
    cliCommand.setCommand("hg version ${OPTION}");
    cliCommand.setExecDir("/tmp/");
    cliCommand.setWaitForProcessToFinish(true);
    cliCommand.setOverwriteOutput(false);
    cliCommand.setTimeout(30);
    cliCommands.add(cliCommand);
    return cliCommands;
  }


  /**
   * Bundles the command list and current input into the CLIAction that execute passes to the
   * executor helper.
   */
  private CLIAction getCLIAction() {
    CLIAction action = new CLIAction();
    action.setShellType(Shell.DEFAULT_OS);
    action.setCliCommands(getCliCommands());
    action.setInputParamList(getInput());
    action.setName("Mercurial - version");
    action.setDescription("Output version and copyright information");
    action.setCategory("Mercurial");
    return action;
  }

}
