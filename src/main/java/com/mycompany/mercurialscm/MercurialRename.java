/*
 * Runs Mercurial's rename command, marking SOURCE files for deletion and DEST as their copy, with
 * optional OPTION text, and exposes standard output, standard error and exit code as output
 * parameters. execute first builds a CLIAction holding both OS command templates and the current
 * inputs. CommandLineExecutorHelper turns that action into a single command and runs it, and the
 * returned ExecutionResult is copied into the output fields. getActionResult then reads those
 * fields, so they must be filled first. The outcome is a success built from the action's success
 * message, a failure built from a message template when the exit code check trips, or a failure
 * carrying the exception text when building or running throws.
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

@ActionDescriptor(name  = "Mercurial - rename",
                  description = "Mark dest as copies of sources; mark sources for deletion. If dest is a directory, copies are put in that directory. If dest is a file, there can only be one source.",
                  category = "SCM.Mercurial")
public class MercurialRename extends Action {
  private static final long serialVersionUID = 1L;
  private static final Logger log = Logger.getLogger(MercurialRename.class);
  private static final String SCAPE_CHAR = "\\";

  /**
   * Rebuilt by every getInput call from the current OPTION, SOURCE and DEST values.
   */
  private List<InputParam> inputParameters = null;
  /**
   * Filled once by getOutput and reused afterwards, keeping the output values present when it was
   * first built.
   */
  private List<OutputParam> outputParameters = null;

  /**
   * Optional input that fills the ${OPTION} slot of the command template.
   */
  @ParameterDescriptor(name = "OPTION",
      description = "Enter the options as you would on the command line",
      out = false,
      in = true,
      nullable = true,
      order = 10,
      defaultValueAsString = "")
  private String option1;

  public String getoption1() {
     return this.option1;
  }

  public void setoption1(String option1){
     this.option1 = option1;
  }

  /**
   * Required input that fills the ${SOURCE} slot of the command template.
   */
  @ParameterDescriptor(name = "SOURCE",
      description = "Enter the file(s) to rename",
      out = false,
      in = true,
      nullable = false,
      order = 20,
      defaultValueAsString = "")
  private String source2;

  public String getsource2() {
     return this.source2;
  }

  public void setsource2(String source2){
     this.source2 = source2;
  }

  /**
   * Marked nullable, unlike SOURCE; fills the ${DEST} slot placed last in the command.
   */
  @ParameterDescriptor(name = "DEST",
      description = "Enter the destination of the copies.",
      out = false,
      in = true,
      nullable = true,
      order = 30,
      defaultValueAsString = "")
  private String dest3;

  public String getdest3() {
     return this.dest3;
  }

  public void setdest3(String dest3){
     this.dest3 = dest3;
  }

  // output params region ----------------------------------------------------------------------------------

   
  @ParameterDescriptor(name = "Execution Output", description =
          "This output parameter holds the standard output of the command execution.",
          out = true,
          in = false)
  private String executionoutput1;

  public String getexecutionoutput1() {
    return executionoutput1;
  }

  public void setexecutionoutput1(String executionoutput1) {
    this.executionoutput1 = executionoutput1;
  }
  
  /**
   * Gets the full standard error text after a run, and stays null if nothing was written there.
   */
  @ParameterDescriptor(name = "Error Output", description =
          "This output parameter holds the standard error output of the command execution.",
          out = true,
          in = false)
  private String erroroutput2;

  public String geterroroutput2() {
    return erroroutput2;
  }

  public void seterroroutput2(String erroroutput2) {
    this.erroroutput2 = erroroutput2;
  }
  
  /**
   * Updated only when the execution result holds a non-null exit code; getActionResult tests it
   * against "0".
   */
  @ParameterDescriptor(name = "Exit Code", description =
          "This output parameter holds the returned exit code of the command execution.",
          out = true,
          in = false)
  private Integer exitcode3;

  public Integer getexitcode3() {
    return exitcode3;
  }

  public void setexitcode3(Integer exitcode3) {
    this.exitcode3 = exitcode3;
  }
  // end output params region ------------------------------------------------------------------------------

  @Override
  public ActionResult execute() {
    ExecutionResult response = null;
    CLIAction action;
    CliCommand executionCommand;
    // One try covers building, choosing and running the command, so any exception there returns a
    // failed ActionResult with the exception's toString text before any output field is set.
    try {
      action = getCLIAction();
      executionCommand = CommandLineExecutorHelper.getExecutionCommand(action);
      log.debug("Command to execute  : " + executionCommand.getCommand());
      log.debug("Execution directory : " + executionCommand.getExecDir());
      // Both command entries are configured to wait for the process to finish, with a timeout of
      // 30.
      response = CommandLineExecutorHelper.executeCommand(executionCommand);
      log.debug("Execution result: " + response.getStandardOutput());
    } catch (Exception ex) {
      log.error("Action execution failed.", ex);
      return new ActionResult(false, ex.toString());
    }
      
    log.info("Populating Output Params");

    // Has to precede getActionResult, which builds its failure message from exitcode3 and the
    // captured output text.
    populateOutputParameters(response);
    return getActionResult(action);
  }

  /**
   * Moves the result's standard output, standard error and exit code into the output fields,
   * skipping any source that is null or empty.
   */
  private void populateOutputParameters(ExecutionResult response) { 
    if (response == null) {
      return;
    }
    // An empty result copies nothing, so all three fields keep whatever values they held before.
    if (response.isEmpty()) {
      log.debug("Execution result is empty: skip populate parameters phasis!");
      return;
    }
    Pattern pattern;
    Matcher matcher;

    log.info("Standard Input " + response.getStandardOutput());
    log.info("Standard Error " + response.getStandardError());      
    
    if (StringUtils.isNotEmpty(response.getStandardOutput())) {
      String standardOutput = response.getStandardOutput();
      try {
        // The pattern accepts any character including line breaks, so find() matches from index 0
        // to the end and the stored value is the whole output; for example "moving a.txt to
        // b.txt\n" is kept as is.
        pattern = Pattern.compile("[\\s\\S]*");
        matcher = pattern.matcher(standardOutput);
        String match = null;
        if (matcher.find()) {
          match = matcher.group();
        } else {
          log.info("Cound not find a match for " + standardOutput + " with " + "[\\s\\S]*");
        }
        // A null match would be stored as the text "null", since String.valueOf converts null that
        // way.
        this.executionoutput1 = String.valueOf(match);
        log.info("Got output " + this.executionoutput1);
      } catch (PatternSyntaxException e) {
          log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
      } catch (Exception e) {
          log.error("Caught exception during populating output parameter: Execution Output", e);
      }
    }
    
    // Repeats the whole-text capture for standard error.
    if (StringUtils.isNotEmpty(response.getStandardError())) {
      String standardError = response.getStandardError();
      try {
        pattern = Pattern.compile("[\\s\\S]*");
        matcher = pattern.matcher(standardError);
        String match = null;
        if (matcher.find()) {
          match = matcher.group();
        } else {
          log.info("Cound not find a match for " + standardError + " with " + "[\\s\\S]*");
        }
        this.erroroutput2 = String.valueOf(match);
        log.info("Got output " + this.erroroutput2);
      } catch (PatternSyntaxException e) {
          log.error("Caught exception during populating output parameter: Error Output. Bad pattern", e);
      } catch (Exception e) {
          log.error("Caught exception during populating output parameter: Error Output", e);
      }
    }

    // Without a non-null exit code, any previous value stays in place.
    if (response.getExitCode() != null) {
      this.exitcode3 = response.getExitCode();
    }
  }

  /**
   * This method return the proper answer based in the error conditions (to terminate the action execution)
   *
   * @param action the action
   * @return A success message or the error message previously defined
   */
  private ActionResult getActionResult(CLIAction action) {
    // With no action there is no success message to use, so a failure "Action is null" is returned
    // at once.
    if (null == action) {
      return new ActionResult(false, "Action is null");
    }

    // The default is success; it is replaced only if the exit code check below appends text.
    ActionResult actionResult = new ActionResult(true, action.getSuccessMessage());
    StringBuilder stringBuilder = new StringBuilder();
    // If ErrorHelper finds the exit code not equal to "0", the template gets input placeholders
    // replaced from getInput, then output placeholders from getOutput, and "<br/>" is added.
    if (ErrorHelper.testErrorCondition(this.exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {
        stringBuilder.append(ReplacementsHelper.replaceOutputParameters(ReplacementsHelper
            .replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}", getInput()),
            getOutput())).append("<br/>");
    }
    String propString = stringBuilder.toString();
    // A non-empty message marks the run as failed and becomes the result text; otherwise the
    // success result stands.
    if (StringUtils.isNotEmpty(propString)) {
      actionResult = new ActionResult(false, propString);
    }
    return actionResult;
  }

  /**
   * Each call builds a new list in the same order as the command's placeholders: OPTION, SOURCE,
   * DEST.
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
    param.setName("SOURCE");
    param.setVariableName("source");
    param.setType(VarType.String);
    param.setValue(source2);
    inputParameters.add(param);

     
    param = new InputParam();
    param.setName("DEST");
    param.setVariableName("dest");
    param.setType(VarType.String);
    param.setValue(dest3);
    inputParameters.add(param);

    return inputParameters;
  }

  /**
   * Each output's filter value is its captured text, or the exit code's decimal string; a null
   * exitcode3 at the first call leaves the Exit Code filter value unset.
   */
  private List<OutputParam> getOutput() {
    // The list is built only once, so later calls return values captured at the first call, which
    // in execute follows populateOutputParameters.
    if (outputParameters == null) {
      outputParameters = new ArrayList<OutputParam>();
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
      if (this.exitcode3 != null) {
        outputParam.setFilterValue(exitcode3.toString());
      }
      outputParameters.add(outputParam);
      
    }
    return outputParameters;
  }

  /**
   * Sets up a condition for Exit Code NOT_EQUALS "0", using the same message template that
   * getActionResult fills.
   */
  private List<ErrorCondition> getErrorConditions() {
    List<ErrorCondition> errorConditionList = null;
    ErrorCondition errorCondition = null;
    errorConditionList = new ArrayList<ErrorCondition>();
    errorCondition = new ErrorCondition();
    errorCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
    errorCondition.setParameter("Exit Code");
    errorCondition.setValue("0");
    errorCondition.setOperation(Operations.NOT_EQUALS);
  return errorConditionList;
  }

  /**
   * Holds one entry for Windows and one for Linux; both run the same hg rename template and differ
   * only in working directory.
   */
  private List<CliCommand> getCliCommands() {
    List<CliCommand> cliCommandList = null;
    CliCommand cliCommand = null;
    cliCommandList = new ArrayList<CliCommand>();
    cliCommand = new CliCommand();
    cliCommand.setOsType(OS.WINDOWS);
   
    // ${OPTION}, ${SOURCE} and ${DEST} use the names given to the inputs in getInput, and DEST
    // comes last, after the sources.
    String commandText = "hg rename ${OPTION} ${SOURCE} ${DEST}";

    cliCommand.setCommand(commandText);
    // Written in Windows environment-variable form; the Linux entry uses /tmp/.
    cliCommand.setExecDir("%TEMP%");
    cliCommand.setWaitForProcessToFinish(true);
    cliCommand.setOverwriteOutput(false);
    cliCommand.setTimeout(30);
    cliCommandList.add(cliCommand);

    cliCommand = new CliCommand();
    cliCommand.setOsType(OS.LINUX);
   
    String commandText2 = "hg rename ${OPTION} ${SOURCE} ${DEST}";

    cliCommand.setCommand(commandText2);
    cliCommand.setExecDir("/tmp/");
    cliCommand.setWaitForProcessToFinish(true);
    cliCommand.setOverwriteOutput(false);
    cliCommand.setTimeout(30);
    cliCommandList.add(cliCommand);

    return cliCommandList;
  }

  /**
   * Gathers the default OS shell, both command entries and the current inputs into the action
   * handed to CommandLineExecutorHelper; outputs are attached only later, in getActionResult.
   */
  private CLIAction getCLIAction() {
    CLIAction action = new CLIAction();
    action.setShellType(Shell.DEFAULT_OS);
    action.setCliCommands(getCliCommands());
    // getInput runs here, so the action uses the input values present when execute is called.
    action.setInputParamList(getInput());
    action.setName("Mercurial - rename");
    action.setDescription("Mark dest as copies of sources; mark sources for deletion. If dest is a directory, copies are put in that directory. If dest is a file, there can only be one source.");
    action.setCategory("Mercurial");
    return action;
  }
}
