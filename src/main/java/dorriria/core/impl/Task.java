/*
 * Lists the tasks the tool can run and classifies each one: the two eclipse tasks count as IDE
 * tasks, and each task maps to a scope, MAIN for the build tasks and POKE otherwise.
 */
package dorriria.core.impl;

import dorriria.api.common.Scope;

public enum Task {

	eclipse_setup,
	eclipse_unsetup,
	build_release,
	build_clean,
	release_source;

	public boolean isIDE() {
		switch (this) {
		case eclipse_setup:
		case eclipse_unsetup:
			return true;
		case build_release:
		case build_clean:
		case release_source:
			return false;
		default:
			throw new Error();
		}
	}

	public Scope getScope() {
		switch (this) {
		case eclipse_setup:
		case eclipse_unsetup:
		case release_source:
			return Scope.POKE;
		case build_release:
		case build_clean:
			return Scope.MAIN;
		default:
			throw new Error();
		}
	}

	/**
	 * Delegates to getScope, so a task's builder scope equals its own scope.
	 */
	public Scope getBuilderScope() {
		return getScope();
	}

}
