// Stand-in for the maker's entity store: the entity interface (properties, blobs, links).
package jetbrains.exodus.entitystore;

import java.io.InputStream;
import java.util.List;

/**
 * Declares fewer methods than the Xodus Entity, which also has getRawProperty and a setBlob taking
 * a File.
 */
public interface Entity extends Comparable<Entity> {
  EntityStore getStore();
  EntityId getId();
  String toIdString();
  String getType();

  Comparable getProperty(String name);
  boolean setProperty(String name, Comparable value);
  boolean deleteProperty(String name);
  List<String> getPropertyNames();

  InputStream getBlob(String name);
  String getBlobString(String name);
  long getBlobSize(String name);
  void setBlob(String name, InputStream blob);
  boolean setBlobString(String name, String value);
  boolean deleteBlob(String name);
  List<String> getBlobNames();

  Entity getLink(String name);
  EntityIterable getLinks(String name);
  boolean setLink(String name, Entity target);
  boolean addLink(String name, Entity target);
  boolean deleteLink(String name, Entity target);
  void deleteLinks(String name);
  List<String> getLinkNames();

  boolean delete();
}
