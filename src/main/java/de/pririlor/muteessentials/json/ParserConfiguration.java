package de.pririlor.muteessentials.json;

/**
 * Compile-time view of org.json's ParserConfiguration under this package. The jar doesn't hold
 * this class: pom.xml shades org.json into it and relocates org.json's own ParserConfiguration
 * to this name.
 */
public class ParserConfiguration extends org.json.ParserConfiguration {
}
