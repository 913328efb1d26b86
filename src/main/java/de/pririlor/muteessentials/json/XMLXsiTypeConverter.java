package de.pririlor.muteessentials.json;

/**
 * Converts a string value into a value of type T.
 *
 * @param <T> the type to convert to
 */
public interface XMLXsiTypeConverter<T> {

    /**
     * Converts a string into a value of type &lt;T&gt;.
     *
     * @param value the string to convert
     *
     * @return The converted value
     */
    public T convert(String value);
}
