/*
 * Narrows the inherited parser settings to JSON: clone returns a new default instance, and the
 * nesting-depth setter returns this subclass's type.
 */
package de.pririlor.muteessentials.json;

/**
 * Configuration object for JSON parsing.
 */
public class JSONParserConfiguration extends ParserConfiguration {

    @Override
    protected JSONParserConfiguration clone() {
        return new JSONParserConfiguration();
    }

    @Override
    public JSONParserConfiguration withMaxNestingDepth(final int maxNestingDepth) {
       return super.withMaxNestingDepth(maxNestingDepth);
    }
}
