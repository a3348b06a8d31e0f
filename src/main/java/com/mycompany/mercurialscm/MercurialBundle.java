/*
 * Runs the Mercurial `hg bundle` command, which writes the changesets not known to be in another
 * repository to a compressed changegroup file, as a platform action. Three inputs (options, file
 * name and destination) fill the ${OPTIONS} ${FILE} ${DEST} placeholders of the command template
 * through getInput. execute builds the CLIAction, runs the one command the helper selects, copies
 * stdout, stderr and exit code into the output fields, and getActionResult reports failure when
 * the exit code tests NOT_EQUALS against "0". Output fields must be populated before getOutput's
 * first call, because that call freezes their values into a cached list.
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

@ActionDescriptor(name="Mercurial - bundle", description= "Generate a compressed changegroup file collecting changesets not known to be in another repository.", category="SCM.Mercurial")
@SuppressWarnings("all")
public class MercurialBundle extends Action{

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MercurialBundle.class);

	private static final String SCAPE_CHAR = "\\";

	//Get the inputs
	private  List<InputParam> inputParameters =  null;
	private List<OutputParam> outputParameters = null;


	// Input Parameters
	@ParameterDescriptor(name="OPTIONS", description="Enter the options as you would from the command line", out=false, in=true, nullable=true, order=10, defaultValueAsString="")
	private String options1;
	/**
	 * Declared non-nullable, unlike OPTIONS and DEST; it fills the ${FILE} slot, which sits
	 * between the options and the destination in the command.
	 */
	@ParameterDescriptor(name="FILE", description="Enter the name of the changegroup file.", out=false, in=true, nullable=false, order=20, defaultValueAsString="")
	private String file2;
	/**
	 * Fills ${DEST}, the last slot of the command; the descriptor allows it to be null and gives
	 * an empty default.
	 */
	@ParameterDescriptor(name="DEST", description="Enter the destination repository.", out=false, in=true, nullable=true, order=30, defaultValueAsString="")
	private String dest3;

	// Output Parametes	
	@ParameterDescriptor(name="Execution Output", description="This output parameter holds the standard output of the command execution.", out=true, in=false)
	private String executionoutput1;
	@ParameterDescriptor(name="Error Output", description="This output parameter holds the standard error output of the command execution.", out=true, in=false)
	private String erroroutput2;
	@ParameterDescriptor(name="Exit Code", description="This output parameter holds the returned exit code of the command execution.", out=true, in=false)
	private Integer exitcode3;
	public String getoptions1() {
		return options1;
	}
	public void setoptions1(String options1) {
		this.options1 = options1;
	}
	public String getfile2() {
		return file2;
	}
	public void setfile2(String file2) {
		this.file2 = file2;
	}
	public String getdest3() {
		return dest3;
	}
	public void setdest3(String dest3) {
		this.dest3 = dest3;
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
	 * Building the action and running the command share one try block, so a failure in either
	 * returns a failed ActionResult with the exception text and skips output population.
	 */
	@Override
	public ActionResult execute() {
		CLIAction cliAction;
		ExecutionResult executionResult;

		try {
			cliAction       = getCLIAction();
			// Receives both OS-specific command definitions and returns the single CliCommand to
			// run.
			CliCommand cmd  = CommandLineExecutorHelper.getExecutionCommand(cliAction);
			log.debug("Command to execute  : " + cmd.getCommand());
			log.debug("Execution directory : " + cmd.getExecDir());
			executionResult = CommandLineExecutorHelper.executeCommand(cmd);
			log.debug("Execution result: " + executionResult.getStandardOutput());
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.toString());
		} 
		log.info("Populating Output Params");
		// Runs before getActionResult so that getOutput, first called there, sees the filled
		// fields.
		populateOutputParameters(executionResult);
		return getActionResult(cliAction);
	}
	/**
	 * Populate the output paramaters
	 * @param result
	 * If result is empty populating output is skipped
	 */
	private void populateOutputParameters(ExecutionResult result){

		// Returning early here leaves exitcode3 as it was, so the exit-code test in
		// getActionResult works on that earlier value.
		if(null == result){return;}
		if(result.isEmpty()){
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}
		Matcher localMatcher = null;

		log.info("Standard Input " + result.getStandardOutput());
		log.info("Standard Error " + result.getStandardError());
		// Execution Output
		if(StringUtils.isNotEmpty(result.getStandardOutput())){
			String output = result.getStandardOutput();
			try{	
				// The pattern matches any run of characters including newlines, so the first
				// find() returns the entire output; "adding changesets\n2 changesets found" is
				// copied whole.
				localMatcher = Pattern.compile("[\\s\\S]*").matcher(output);
				String regExValue = null;
				if (localMatcher.find()) {
					regExValue = localMatcher.group();	
				} else {
					log.info("Cound not find a match for " + output + " with " + "[\\s\\S]*");
				}
				this.executionoutput1 = String.valueOf(regExValue);
				log.info("Got output " + this.executionoutput1);

			}catch(PatternSyntaxException pse){
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern",pse);
			}catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output",e);
			}
		}
		// Error Output
		if(StringUtils.isNotEmpty(result.getStandardError())){
			String output = result.getStandardError();
			try{	
				// Stderr is captured the same way, whole and unchanged.
				localMatcher = Pattern.compile("[\\s\\S]*").matcher(output);
				String regExValue = null;
				if (localMatcher.find()) {
					regExValue = localMatcher.group();
				} else {
					log.info("Cound not find a match for " + output + " with " + "[\\s\\S]*");
				}
				this.erroroutput2 = String.valueOf(regExValue);
				log.info("Got output " + this.erroroutput2);
			}catch(PatternSyntaxException pse){
				log.error("Caught exception during populating output parameter: Error Output. Bad pattern",pse);
			}catch (Exception e) {
				log.error("Caught exception during populating output parameter: Error Output",e);
			}
		}
		// Exit Code 
		if (null != result.getExitCode()) {
			this.exitcode3 = result.getExitCode();
		}
	}
	private ActionResult getActionResult(CLIAction cliAction) {
		if (cliAction == null) {
			return new ActionResult(false, "Action is null");
		}
		ActionResult actionResult = new ActionResult(true, cliAction.getSuccessMessage());

		StringBuilder sb = new StringBuilder();
		// The test runs on exitcode3 after population; the template's ${Exit Code}, ${Error
		// Output} and ${Execution Output} are the names given to the output parameters in
		// getOutput, and the template passes through input replacement first, then output
		// replacement.
		if (ErrorHelper.testErrorCondition(this.exitcode3, Operations.valueOf("NOT_EQUALS"), "0")) {		
			sb.append(
					ReplacementsHelper.replaceOutputParameters(
							ReplacementsHelper.replaceInputParameters("Execution failed ${Exit Code} ${Error Output} ${Execution Output}", getInput()), 
							getOutput()))
			.append("<br/>"); 
		}		

		String errorMessage = sb.toString();

		// A non-empty builder exists only when the condition held, and its text then becomes the
		// failure message in place of the success message.
		if (!StringUtils.isEmpty(errorMessage)) {
			actionResult = new ActionResult(false, errorMessage);
		}
		return actionResult;
	}

	/**
	 * Define the Action input parameters.
	 * @return
	 *  	The action input parameters.
	 */
	private List<InputParam> getInput() {
		// Each call rebuilds all three parameters from the current fields, in the same OPTIONS,
		// FILE, DEST order as the placeholders in the command template.
		this.inputParameters = new ArrayList<InputParam>();
		InputParam in = null;

		in = new InputParam();
		in.setName("OPTIONS");
		in.setVariableName("options");
		in.setType(VarType.String);
		in.setValue(this.options1);
		this.inputParameters.add(in);

		in = new InputParam();
		in.setName("FILE");
		in.setVariableName("file");
		in.setType(VarType.String);
		in.setValue(this.file2);
		this.inputParameters.add(in);

		in = new InputParam();
		in.setName("DEST");
		in.setVariableName("dest");
		in.setType(VarType.String);
		in.setValue(this.dest3);
		this.inputParameters.add(in);

		return this.inputParameters;
	}

	/**
	 * Define the Action output parameters.
	 * @return
	 *  	The action output parameters.
	 */
	private List<OutputParam> getOutput() {
		// Lazily built once; a second execute on the same instance would reuse filter values
		// captured during the first.
		if (this.outputParameters == null) { 
			this.outputParameters = new ArrayList<OutputParam>();
			OutputParam out = null;

			out = new OutputParam();
			out.setName("Execution Output");
			out.setVariableName("executionoutput");
			out.setType(VarType.String);
			out.setFilterType(FilterType.REGEX);
			out.setFilterValue(this.executionoutput1);
			this.outputParameters.add(out);

			out = new OutputParam();
			out.setName("Error Output");
			out.setVariableName("erroroutput");
			out.setType(VarType.String);
			out.setFilterType(FilterType.REGEX);
			out.setFilterValue(this.erroroutput2);
			this.outputParameters.add(out);

			out = new OutputParam();
			out.setName("Exit Code");
			out.setVariableName("exitcode");
			out.setType(VarType.Integer);
			out.setFilterType(FilterType.REGEX);
			// A null exit code leaves the filter value unset.
			if (this.exitcode3 != null)
				out.setFilterValue(this.exitcode3.toString());
			this.outputParameters.add(out);

		}
		return this.outputParameters;
	}
	/**
	 * Define the Action prerequisites.
	 * @return
	 *  	list of error conditions to handle
	 */
	private List<ErrorCondition> getErrorConditions() {
		ErrorCondition prerequisite = null;
		List<ErrorCondition> errorConditions = new ArrayList<ErrorCondition>();

		prerequisite = new ErrorCondition();
		prerequisite.setMessage("Execution failed ${Exit Code} ${Error Output} ${Execution Output}");
		prerequisite.setParameter("Exit Code");
		prerequisite.setValue("0");
		prerequisite.setOperation(Operations.NOT_EQUALS);
		return errorConditions;

	}
	/**
	 * Define the Action CLI commands.
	 * @return
	 *  	list of Cli Action commands
	 */
	private List<CliCommand> getCliCommands() {
		List<CliCommand> cliCommands    = new ArrayList<CliCommand>();
		CliCommand       cliCommand     = null;

		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.WINDOWS);
		// Placeholders are filled from getInput by name; with OPTIONS "--all" and FILE "out.hg",
		// those values take the first two slots and DEST the third.
		cliCommand.setCommand("hg bundle ${OPTIONS} ${FILE} ${DEST}");
		// The command runs from the temp directory, so a relative FILE name is resolved there
		// rather than inside a repository.
		cliCommand.setExecDir("%TEMP%");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		// The same timeout value as the Linux entry.
		cliCommand.setTimeout(30);		
		cliCommands.add(cliCommand);

		cliCommand = new CliCommand();
		cliCommand.setOsType(OS.LINUX);
		cliCommand.setCommand("hg bundle ${OPTIONS} ${FILE} ${DEST}");
		cliCommand.setExecDir("/tmp/");
		cliCommand.setWaitForProcessToFinish(true);
		cliCommand.setOverwriteOutput(false);
		cliCommand.setTimeout(30);		
		cliCommands.add(cliCommand);

		return cliCommands;
	}

	/**
	 * Define the Action.
	 * @return
	 *  	CLI Action to execute
	 */
	private CLIAction getCLIAction() {
		// The input list is attached here, before execution, so the helper can resolve the three
		// placeholders in the command template.
		CLIAction action = new CLIAction();
		action.setShellType(Shell.DEFAULT_OS);
		action.setCliCommands(this.getCliCommands());
		action.setInputParamList(this.getInput());
		action.setName("Mercurial - bundle");
		action.setDescription("Generate a compressed changegroup file collecting changesets not known to be in another repository.");
		action.setCategory("Mercurial");
		return action;
	}
}
