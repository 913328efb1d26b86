/*
 * Exposes org.json's streaming writer under this package; it appends JSON text to the given
 * Appendable.
 */
package de.pririlor.muteessentials.json;

/**
 * Compile-time view of org.json's JSONWriter under this package. The jar doesn't hold this
 * class: pom.xml shades org.json into it and relocates org.json's own JSONWriter to this name.
 */
public class JSONWriter extends org.json.JSONWriter {
    public JSONWriter(Appendable writer) {
        super(writer);
    }
}
