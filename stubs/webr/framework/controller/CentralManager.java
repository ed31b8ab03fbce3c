/*
 * Stand-in for the maker's web framework (webr): application-wide facts (bean "centralManager").
 */
package webr.framework.controller;

public class CentralManager {
  private String applicationName = "YouTrack";

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }
}
