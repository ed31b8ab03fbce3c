package jetbrains.charisma.smartui.watchFolder;

import org.springframework.stereotype.Component;

/** The star: each user's own tag for marking issues. */
@Component("starService")
public class StarService {
  public String getStarName() {
    // Fixed name, the same for every user and locale.
    return "Star";
  }
}
