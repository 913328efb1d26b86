package de.pririlor.muteessentials.json;

import java.io.StringWriter;

/**
 * A JSONStringer is a JSONWriter that writes into a string. Calling its
 * toString() method returns the JSON text once it is complete.
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the
	 * JSONStringer instance. It will return <code>null</code> if the JSON text
	 * is not complete.
	 * @return The JSON text, or <code>null</code>.
	 */
	@Override
	public String toString() {
		// Only mode 'd' returns the written text. Any other mode means the JSON text is still
		// incomplete, so null is returned.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
