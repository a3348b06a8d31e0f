/*
 * Runs the Mercurial "hg branch" command as a platform action and turns what the process returns
 * into output parameters and a pass/fail ActionResult. execute builds a CLIAction from the per-OS
 * templates in getCliCommands and the input list from getInput, and hands it to
 * CommandLineExecutorHelper. It then copies standard output, standard error and the exit code into
 * the three output fields. getActionResult reads those fields afterwards, so it depends on
 * populateOutputParameters having run first. A non-zero exit code turns the result into a failure
 * whose message embeds the output values.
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

@ActionDescriptor(name = "Mercurial - branch", description = "Set or show the current branch name.", category = "SCM.Mercurial")
public class MercurialBranch extends Action
{

  private static final long serialVersionUID = 1L;
  
// SYSTEM FIELDS 
   private static final Logger log = Logger.getLogger(MercurialBranch.class);
   private static final String SCAPE_CHAR = "\\";
   
   /**
    * Replaced by every call to getInput, so it always reflects the current OPTIONS and NAME values
    * instead of an earlier snapshot.
    */
   private List<InputParam> inputParameters = null;
   /**
    * Filled lazily by getOutput and then kept, so later changes to the output fields do not reach
    * the filter values already stored in it.
    */
   private List<OutputParam> outputParameters = null;

   
              

 // INPUT PARAMETERS       
        @ParameterDescriptor(name = "OPTIONS", description = "Enter the options as you would from the command line", out = false, in = true, nullable = true, order = 10,defaultValueAsString="")
        private String options1;
        
        /**
         * Substituted after OPTIONS into the "hg branch ${OPTIONS} ${NAME}" template, which is the
         * same for both operating systems.
         */
        @ParameterDescriptor(name = "NAME", description = "Enter the name of the branch.   If this parameter is omitted, the current branch name will be used.", out = false, in = true, nullable = true, order = 20,defaultValueAsString="")
        private String name2;
        


        // OUTPUT PARAMETERS
        @ParameterDescriptor(name = "Execution Output", description = "This output parameter holds the standard output of the command execution.", out = true, in = false)
        private String executionoutput1;
        

        /**
         * Written only when the process produced standard error text; otherwise it keeps its
         * previous value, which is null on a new instance.
         */
        @ParameterDescriptor(name = "Error Output", description = "This output parameter holds the standard error output of the command execution.", out = true, in = false)
        private String erroroutput2;
        

        /**
         * Taken from the execution result only when that result has a non-null exit code;
         * getActionResult compares it against "0" to decide whether the run failed.
         */
        @ParameterDescriptor(name = "Exit Code", description = "This output parameter holds the returned exit code of the command execution.", out = true, in = false)
        private Integer exitcode3;
        


   /**
    * Getters and Setters
    */
     
             public String getoptions1()
            {
                return options1;
            }

            public void setoptions1(final String options1)
            {
                this.options1 = options1;
            }

            public String getname2()
            {
                return name2;
            }

            public void setname2(final String name2)
            {
                this.name2 = name2;
            }

            public String getexecutionoutput1()
        {
            return executionoutput1;
        }

        public void setexecutionoutput1(final String executionoutput1)
        {
            this.executionoutput1 = executionoutput1;
        }

        public String geterroroutput2()
        {
            return erroroutput2;
        }

        public void seterroroutput2(final String erroroutput2)
        {
            this.erroroutput2 = erroroutput2;
        }

        public Integer getexitcode3()
        {
            return exitcode3;
        }

        public void setexitcode3(final Integer exitcode3)
        {
            this.exitcode3 = exitcode3;
        }
        

          /**
           * Performs one run: describe the action, obtain the command for this host, execute it,
           * populate the outputs, then judge the outcome. Any exception while describing or
           * executing yields a failed result holding the exception text. In that case the output
           * fields are not populated and keep whatever they held before.
           */
          @Override
    public ActionResult execute()
    {
        CLIAction cliAction = null;
        ExecutionResult executionResult = null;
        
        try
        {
            cliAction = getCLIAction();
            // The helper reduces the action to one command to run; its text and working directory
            // are logged before the process starts.
            CliCommand command = CommandLineExecutorHelper.getExecutionCommand(cliAction);
            
            log.debug("Command to execute  : " + command.getCommand());
            log.debug("Execution directory : " + command.getExecDir());
            
            executionResult = CommandLineExecutorHelper.executeCommand(command);
            log.debug("Execution result: " + executionResult.getStandardOutput());
        }
        catch (Exception e)
        {
            log.error("Action execution failed." , e);
            return new ActionResult(false, e.toString());
        }
        
        
        log.info("Populating Output Params");
                
        // Has to precede getActionResult, which reads exitcode3 and the output fields to decide
        // failure and to build the failure message.
        populateOutputParameters(executionResult);

        

        return getActionResult(cliAction);
    }

    /**
     * Moves the raw process result into the output fields. A null or empty result returns at once
     * and leaves all three untouched. Each stream has its own try block, so an exception while
     * handling standard output still lets standard error and the exit code be set.
     */
    private void populateOutputParameters(ExecutionResult executionResult)
    {
        
        if (executionResult == null)
        {
            return;
        }
        
        if (executionResult.isEmpty())
        {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }
        log.info("Standard Input "+executionResult.getStandardOutput());
        log.info("Standard Error "+executionResult.getStandardError());
               
        
        if (StringUtils.isNotEmpty(executionResult.getStandardOutput()))
        {
            
            String stdOut =executionResult.getStandardOutput();
           
            
            try 
            {
                  
                  // [\s\S] matches any character, line breaks included, and * allows any length.
                  // find therefore succeeds at position 0 and group returns the entire text;
                  // output "default\n" is stored as "default\n".
                  String regex = "[\\s\\S]*"; 
                  
                  Pattern pattern = Pattern.compile(regex);
                  
                  Matcher matcher = pattern.matcher(stdOut);
                  String matchedFilter =null;
               
               if (matcher.find()) 
               {
                   matchedFilter =  matcher.group();
               } 
               else 
               {
                  log.info("Cound not find a match for "+ stdOut+" with "+regex);
               }
               
               this.executionoutput1 = String.valueOf(matchedFilter); 
               
               log.info("Got output "+this.executionoutput1);
               
            }    
         
            catch (PatternSyntaxException ex) 
            {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", ex);
            } 
            
            catch (Exception e)
            {
               log.error("Caught exception during populating output parameter: Execution Output", e);
            }            
            
            
        }
                
        // Tested separately from standard output, so a run that only wrote errors still fills
        // Error Output.
        if (StringUtils.isNotEmpty(executionResult.getStandardError()))
        {
            String stdErr =executionResult.getStandardError();
           
            
            try 
            {
                  
                  // The same match-everything pattern, so Error Output receives the complete
                  // standard error text.
                  String regex = "[\\s\\S]*"; 
                  Pattern pattern = Pattern.compile(regex);
                  
                  Matcher matcher = pattern.matcher(stdErr);
                  String matchedFilter =null;
               
               if (matcher.find()) 
               {
                   matchedFilter =  matcher.group();
               } 
               else 
               {
                  log.info("Cound not find a match for "+ stdErr+" with "+regex);
               }
                this.erroroutput2 = String.valueOf(matchedFilter);
                log.info("Got output "+this.erroroutput2);
            }
            catch (PatternSyntaxException ex) 
            {
                log.error("Caught exception during populating output parameter: Error Output. Bad pattern", ex);
            } 
            catch (Exception e)
            {
               log.error("Caught exception during populating output parameter: Error Output", e);
            }    
        
        }
        // When no exit code is reported, exitcode3 stays as it was and getActionResult tests that
        // value.
        if ((executionResult.getExitCode() != null))
        {
            
            this.exitcode3 = executionResult.getExitCode();   
            
        }
 
    }
    

    /**
     * Starts from a success result and switches to a failure only when the exit-code check adds
     * text to errorMessage. The null check covers direct calls; from execute a built action always
     * arrives here.
     */
    private ActionResult getActionResult(CLIAction cliAction)
    {
        if (cliAction == null)
        {
            return new ActionResult(false, "Action is null");
        }
        
        ActionResult actionResult = new ActionResult(true, cliAction.getSuccessMessage());
        
        StringBuilder errorMessage = new StringBuilder();
        // When exitcode3 differs from "0", the message template is filled in two passes, input
        // values first and output values second.
        if (ErrorHelper.testErrorCondition(exitcode3,Operations.valueOf("NOT_EQUALS"),"0"))
        {
            // The placeholders ${Exit Code}, ${Error Output} and ${Execution Output} use the names
            // given to the output parameters in getOutput. The appended "<br/>" guarantees the
            // message is non-empty whenever this branch runs.
            errorMessage.append(ReplacementsHelper.replaceOutputParameters(
                    ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}", getInput()),
                    getOutput())).append("<br/>");
        }

        String errorMsg = errorMessage.toString();
        

        // Text is present only if the exit-code branch ran, so exit code 0 keeps the success
        // result with the action's success message.
        if (StringUtils.isNotEmpty(errorMsg))
        {
            actionResult = new ActionResult(false, errorMsg);
        }

        return actionResult;
    }

    /**
     * Creates a new list on every call from the present field values and stores it in
     * inputParameters. The names OPTIONS and NAME are the ones the ${...} placeholders in the
     * command templates refer to.
     */
    private List<InputParam> getInput()
    {

        inputParameters = new ArrayList<>();
        InputParam inputParam = null;
        
        
        //OPTIONS
        inputParam = new InputParam();
        inputParam.setName("OPTIONS");
        inputParam.setVariableName("options");
        inputParam.setType(VarType.String);
        inputParam.setValue(options1);
        inputParameters.add(inputParam);
        
        
        //NAME
        inputParam = new InputParam();
        inputParam.setName("NAME");
        inputParam.setVariableName("name");
        inputParam.setType(VarType.String);
        inputParam.setValue(name2);
        inputParameters.add(inputParam);
        
        return inputParameters;
    }

    /**
     * Builds the list on the first call only, taking each field's value at that moment as the
     * filter value. The Exit Code entry has no filter value while exitcode3 is null.
     * getActionResult calls this after populateOutputParameters, so the first build sees the
     * values from the run.
     */
    private List<OutputParam> getOutput()
    {
        if (outputParameters == null)
        {
            outputParameters = new ArrayList<>();
            OutputParam outputParam = null;

            // OUTPUT PARAMETERS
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
            // Guarded because toString cannot be called on a null Integer.
            if (exitcode3 != null)
            {
                outputParam.setFilterValue(exitcode3.toString());
            }
            outputParameters.add(outputParam);

        }

        return outputParameters;
    }

    private List<ErrorCondition> getErrorConditions()
    {
        ErrorCondition errorCondition = null;
        

        List<ErrorCondition> errorConditions = new ArrayList<>();

        // Built but not added to the returned list
        errorCondition = new ErrorCondition();
        errorCondition.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
        errorCondition.setParameter("Exit Code");
        errorCondition.setValue("0");
        errorCondition.setOperation(Operations.NOT_EQUALS);

        return errorConditions;
    }


    /**
     * Supplies one command per operating system, both built on the "hg branch" template. They
     * differ only in working directory: the %TEMP% variable on Windows versus /tmp/ on Linux. Each
     * waits for the process to end and uses a timeout of 30.
     */
    private List<CliCommand> getCliCommands()
    {
        List<CliCommand> cliCommands = new  ArrayList<>();
                
        CliCommand cliCommand = null;

        
        // WINDOWS COMMAND 
        cliCommand = new CliCommand();
        cliCommand.setOsType(OS.WINDOWS);
        cliCommand.setCommand("hg branch ${OPTIONS} ${NAME}");
        cliCommand.setExecDir("%TEMP%");
        cliCommand.setWaitForProcessToFinish(true);
        cliCommand.setOverwriteOutput(false);
        cliCommand.setTimeout(30);
        cliCommands.add(cliCommand);

        // LINUX COMMAND 
        cliCommand = new CliCommand();
        cliCommand.setOsType(OS.LINUX);
        cliCommand.setCommand("hg branch ${OPTIONS} ${NAME}");
        cliCommand.setExecDir("/tmp/");
        cliCommand.setWaitForProcessToFinish(true);
        cliCommand.setOverwriteOutput(false);
        cliCommand.setTimeout(30);
        cliCommands.add(cliCommand);
        

        return cliCommands;
    }

    

    /**
     * Assembles the description passed to CommandLineExecutorHelper: default OS shell, both
     * command variants and the current inputs. It is built afresh on each execute, so values set
     * before execute are the ones used.
     */
    private CLIAction getCLIAction()
    {

        CLIAction cliAction = new CLIAction();
        cliAction.setShellType(Shell.DEFAULT_OS);
        cliAction.setCliCommands(getCliCommands());
        cliAction.setInputParamList(getInput());
        cliAction.setName("Mercurial - branch");
        cliAction.setDescription("Set or show the current branch name.");
        cliAction.setCategory("Mercurial");
        return cliAction;
    }

    }
