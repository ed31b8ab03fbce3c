/*
 * Stand-in for the maker's web framework (webr): a unit of background work for a job processor.
 * Two queued jobs with the same id are the same work.
 */
package webr.framework.controller;

public abstract class Job {
  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public abstract void execute() throws Throwable;

  public String toString() {
    return getClass().getSimpleName() + (id == null ? "" : "[" + id + "]");
  }
}
