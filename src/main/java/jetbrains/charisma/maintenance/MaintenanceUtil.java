/*
 * Turns a byte count into a short readable size by dividing by 1024 for each larger unit.
 */
package jetbrains.charisma.maintenance;

public class MaintenanceUtil {
  /** 512 gives "512 B", 2048 gives "2.0 KB". A null size gives "". */
  public static String formatFileSize(Long size) {
    if (size == null) {
      return "";
    }
    String[] units = {"B", "KB", "MB", "GB", "TB"};
    double value = size;
    int unit = 0;
    // Stops at TB: 2^50 bytes is divided four times and gives "1024.0 TB", not a further unit.
    while (value >= 1024 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    return unit == 0 ? size + " B" : String.format(java.util.Locale.ENGLISH, "%.1f %s", value, units[unit]);
  }
}
