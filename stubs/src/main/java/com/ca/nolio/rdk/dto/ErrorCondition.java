// Stand-in for the Nolio RDK's error condition of an action: the message shown when a parameter compares to a value.
package com.ca.nolio.rdk.dto;

public class ErrorCondition {

	private String message;
	private String parameter;
	private String value;
	private Operations operation;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setOperation(Operations operation) {
		this.operation = operation;
	}
}
