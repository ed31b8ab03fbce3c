package jetbrains.charisma.context;

/** A piece of data about an entity that a request collects for the live-update clients. */
public interface ContextData {
}
