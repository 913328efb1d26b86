/*
 * Lets this plug-in's code build an org.json object from JSON source text through the inherited
 * constructor.
 */
package de.pririlor.muteessentials.json;

/**
 * Compile-time view of org.json's JSONObject under this package. The jar doesn't hold this
 * class: pom.xml shades org.json into it and relocates org.json's own JSONObject to this name.
 */
public class JSONObject extends org.json.JSONObject {
    public JSONObject(String source) {
        super(source);
    }
}
