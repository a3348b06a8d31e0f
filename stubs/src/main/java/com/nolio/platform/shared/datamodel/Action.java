// Stand-in for the Nolio platform's action base class: the agent fills an action's input fields and calls execute().
package com.nolio.platform.shared.datamodel;

import com.nolio.platform.shared.api.ActionResult;

import java.io.Serializable;

public abstract class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract ActionResult execute();
}
