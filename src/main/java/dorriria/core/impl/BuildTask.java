package dorriria.core.impl;

import dorriria.api.common.Scope;

/**
 * Each task is an IDE task or a build task, and has the scope its builders run in; new constants
 * must be added to both switches below or they throw Error.
 */
public enum BuildTask
{
	/**
	 * Wipe out old files, and modify project setup with generated files - of known element type
	 */
	eclipse_setup,
	eclipse_unsetup,

	build_release,
	build_clean,
	release_source;

	public boolean isIDE(){switch(this){
		case eclipse_setup:
		case eclipse_unsetup:		
			return true;
		case build_release:
		case build_clean:	
		case release_source:		
			return false;
	default:throw new Error();
	}
	}

	public Scope getScope(){switch(this){
		case eclipse_setup:
		case eclipse_unsetup:
		case release_source:		
			return Scope.POKE;
		case build_release:
		case build_clean:	
			return Scope.MAIN;
	default:throw new Error();
	}
	}

	public Scope getBuilderScope(){
		return getScope(); //ATM equal
	}
}
