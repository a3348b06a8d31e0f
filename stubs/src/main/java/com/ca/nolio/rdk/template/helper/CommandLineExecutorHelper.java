// Stand-in for the Nolio RDK's helper that prepares an action's command for this OS and runs it in the OS shell.
package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.CLIAction;
import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.OS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.SystemUtils;

public class CommandLineExecutorHelper {

	private static final OS CURRENT_OS = SystemUtils.IS_OS_WINDOWS ? OS.WINDOWS : OS.LINUX;

	/** Picks the action's command for this OS and puts each input parameter's value in place of ${NAME}. */
	public static CliCommand getExecutionCommand(CLIAction action) {
		for (CliCommand command : action.getCliCommands()) {
			if (command.getOsType() == CURRENT_OS) {
				command.setCommand(ReplacementsHelper.replaceInputParameters(command.getCommand(), action.getInputParamList()));
				return command;
			}
		}
		throw new IllegalArgumentException("No command for " + CURRENT_OS);
	}

	/**
	 * Runs the command in its exec dir and waits for it no longer than its timeout; a command that is not to be waited
	 * for is only started, and its result is empty.
	 */
	public static ExecutionResult executeCommand(CliCommand command) throws IOException, InterruptedException, TimeoutException {
		ProcessBuilder builder = CURRENT_OS == OS.WINDOWS
				? new ProcessBuilder("cmd", "/c", command.getCommand())
				: new ProcessBuilder("/bin/sh", "-c", command.getCommand());
		builder.directory(new File(command.getExecDir().replace("%TEMP%", System.getProperty("java.io.tmpdir"))));
		if (!command.isWaitForProcessToFinish()) {
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			return new ExecutionResult(null, null, null);
		}
		File stdout = File.createTempFile("command", ".out");
		File stderr = File.createTempFile("command", ".err");
		try {
			Process process = builder.redirectOutput(stdout).redirectError(stderr).start();
			process.getOutputStream().close();
			if (!process.waitFor(command.getTimeout(), TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new TimeoutException("Command did not finish in " + command.getTimeout() + " seconds: " + command.getCommand());
			}
			return new ExecutionResult(new String(Files.readAllBytes(stdout.toPath())), new String(Files.readAllBytes(stderr.toPath())),
					process.exitValue());
		} finally {
			stdout.delete();
			stderr.delete();
		}
	}
}
