package update;

/**
 * Format of the update description that DialogSpec points at.
 */
public enum ParserFormat {
    XML
}
