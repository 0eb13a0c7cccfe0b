package dorriria.api.core;

import java.util.concurrent.Callable;

public interface IEBuildRunner
{
	/**
	 * Null on success; otherwise a Callable giving the error report.
	 */
	public Callable<String> run(String[] args);
}
