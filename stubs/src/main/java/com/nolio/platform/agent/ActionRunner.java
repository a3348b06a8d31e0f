// Stand-in for the Nolio agent's part: loads an action, fills its input fields by parameter name, runs it and prints its outputs.
package com.nolio.platform.agent;

import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public class ActionRunner {

	private static final String ACTION_PACKAGE = "com.mycompany.mercurialscm.";

	static {
		Logger.getRootLogger().addAppender(new ConsoleAppender(new SimpleLayout(), ConsoleAppender.SYSTEM_ERR));
		Logger.getRootLogger().setLevel(Level.WARN);
	}

	/** Usage: ActionRunner ActionClass [NAME=value ...]; exits 0 when the action succeeds, 1 otherwise. */
	public static void main(String[] args) throws ReflectiveOperationException {
		if (args.length == 0) {
			System.err.println("Usage: ActionRunner ActionClass [NAME=value ...]");
			System.exit(1);
		}
		String className = args[0].contains(".") ? args[0] : ACTION_PACKAGE + args[0];
		Action action = (Action) Class.forName(className).getDeclaredConstructor().newInstance();
		Map<String, String> inputs = new LinkedHashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] nameAndValue = args[i].split("=", 2);
			inputs.put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
		}
		ActionResult result;
		try {
			result = execute(action, inputs);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.exit(1);
			return;
		}
		System.out.println(result.isSuccess() ? "Result: success" : "Result: failure");
		System.out.println("Message: " + result.getMessage());
		outputs(action).forEach((name, value) -> System.out.println(name + ": " + value));
		System.exit(result.isSuccess() ? 0 : 1);
	}

	/** Sets the action's input fields by their parameter names, then executes it; an unknown name runs nothing. */
	public static ActionResult execute(Action action, Map<String, String> inputs) throws IllegalAccessException {
		Map<String, Field> fields = parameterFields(action, true);
		for (String name : inputs.keySet()) {
			if (!fields.containsKey(name)) {
				throw new IllegalArgumentException("Unknown parameter " + name + " for " + action.getClass().getSimpleName()
						+ "; its parameters are " + fields.keySet());
			}
		}
		for (Map.Entry<String, String> input : inputs.entrySet()) {
			fields.get(input.getKey()).set(action, input.getValue());
		}
		return action.execute();
	}

	/** The action's output parameters by name, in the order its fields are declared. */
	public static Map<String, Object> outputs(Action action) throws IllegalAccessException {
		Map<String, Object> outputs = new LinkedHashMap<>();
		for (Map.Entry<String, Field> output : parameterFields(action, false).entrySet()) {
			outputs.put(output.getKey(), output.getValue().get(action));
		}
		return outputs;
	}

	private static Map<String, Field> parameterFields(Action action, boolean in) {
		Map<String, Field> fields = new LinkedHashMap<>();
		for (Field field : action.getClass().getDeclaredFields()) {
			ParameterDescriptor descriptor = field.getAnnotation(ParameterDescriptor.class);
			if (descriptor != null && (in ? descriptor.in() : descriptor.out())) {
				field.setAccessible(true);
				fields.put(descriptor.name(), field);
			}
		}
		return fields;
	}
}
