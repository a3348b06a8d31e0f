// Stand-in for the Nolio platform's action result: whether the action succeeded, and its message.
package com.nolio.platform.shared.api;

public class ActionResult {

	private final boolean success;
	private final String message;

	public ActionResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
