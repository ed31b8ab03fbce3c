/*
 * Stand-in for the maker's web framework (webr): what a job processor does with a job's failure.
 */
package webr.framework.controller;

public interface JobExceptionHandler {
  void handle(Job job, Throwable t);
}
