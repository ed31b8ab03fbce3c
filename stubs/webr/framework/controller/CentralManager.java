/*
 * Stand-in for the maker's web framework (webr): application-wide facts (bean "centralManager").
 */
package webr.framework.controller;

public class CentralManager {
  public String getApplicationName() {
    return "YouTrack";
  }
}
