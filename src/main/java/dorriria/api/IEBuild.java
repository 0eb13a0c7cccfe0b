package dorriria.api;

/**
 * The running build, as plugins see it.
 */
public interface IEBuild
{
}
