/*
 * Stand-in for the maker's web framework (webr): a named worker thread that runs queued jobs one
 * at a time, each when its delay has passed, inside the web application container it was made in.
 */
package webr.framework.controller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BeanContainerAwareSingleThreadDelegatingJobProcessor {
  private final String name;
  private final BeanContainer container = WebLocalScope.getContainer();
  private final List<Object[]> pending = new ArrayList<>(); // {due millis (Long), Job}, ordered by due
  private JobExceptionHandler exceptionHandler;
  private Thread thread;
  private boolean finished;

  public BeanContainerAwareSingleThreadDelegatingJobProcessor(String name) {
    this.name = name;
  }

  public JobExceptionHandler getExceptionHandler() {
    return exceptionHandler;
  }

  public void setExceptionHandler(JobExceptionHandler exceptionHandler) {
    this.exceptionHandler = exceptionHandler;
  }

  public synchronized void start() {
    if (thread != null) {
      return;
    }
    finished = false;
    thread = new Thread(this::work, name);
    thread.setDaemon(true);
    thread.start();
  }

  /** Stops the worker after the job it is running; jobs still waiting are dropped. */
  public void finish() {
    Thread t;
    synchronized (this) {
      finished = true;
      pending.clear();
      t = thread;
      thread = null;
      notifyAll();
    }
    if (t != null && t != Thread.currentThread()) {
      try {
        t.join(10000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** Queues the job to run as soon as possible; false (and nothing queued) when a job with its id is already waiting. */
  public synchronized boolean queue(Job job) {
    if (find(job.getId(), false) != null) {
      return false;
    }
    add(System.currentTimeMillis(), job);
    return true;
  }

  /** Queues the job to run after delay ms, replacing a waiting job with the same id; returns the replaced job or null. */
  public synchronized Job queueIn(Job job, long delay) {
    Job old = find(job.getId(), true);
    add(System.currentTimeMillis() + Math.max(0, delay), job);
    return old;
  }

  private Job find(String id, boolean remove) {
    if (id == null) {
      return null;
    }
    for (Iterator<Object[]> it = pending.iterator(); it.hasNext(); ) {
      Job j = (Job) it.next()[1];
      if (id.equals(j.getId())) {
        if (remove) {
          it.remove();
        }
        return j;
      }
    }
    return null;
  }

  private void add(long due, Job job) {
    if (finished) {
      return;
    }
    int i = 0;
    while (i < pending.size() && (Long) pending.get(i)[0] <= due) {
      i++;
    }
    pending.add(i, new Object[]{due, job});
    notifyAll();
  }

  private void work() {
    WebLocalScope.setContainer(container);
    while (true) {
      Job job;
      synchronized (this) {
        while (true) {
          if (finished) {
            return;
          }
          long wait = pending.isEmpty() ? 0 : (Long) pending.get(0)[0] - System.currentTimeMillis();
          if (!pending.isEmpty() && wait <= 0) {
            break;
          }
          try {
            wait(pending.isEmpty() ? 0 : wait);
          } catch (InterruptedException e) {
            return;
          }
        }
        job = (Job) pending.remove(0)[1];
      }
      try {
        job.execute();
      } catch (Throwable t) {
        JobExceptionHandler h = exceptionHandler;
        if (h != null) {
          h.handle(job, t);
        } else {
          System.err.println(name + ": job " + job + " failed");
          t.printStackTrace();
        }
      }
    }
  }
}
