package jetbrains.charisma.smartui.keyword;

import jetbrains.youtrack.api.parser.IField;

/** Base of the search fields of the search language. */
public abstract class BaseField implements IField {
}
