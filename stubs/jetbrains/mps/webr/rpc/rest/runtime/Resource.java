/*
 * Stand-in for the maker's web framework (webr): marks a REST resource class.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

public interface Resource {
}
