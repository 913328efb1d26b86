/*
 * Reads serialized item data through BukkitObjectInputStream with a filter that the constructor
 * installs and Java calls as the stream is decoded. check first applies the size limits, then
 * reduces an array type to its element class, passes primitives, and tests the class name against
 * the denylist before the allowlist, so a denied sub-package beats its allowed parent. A REJECTED
 * result makes the read fail with an InvalidClassException, and refused class names are logged.
 */
package de.pririlor.muteessentials.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectStreamClass;

import org.bukkit.Bukkit;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * ObjectInputStream for stored item data. Only classes matching an allowlist (and not a
 * denylist) are accepted, proxy classes are rejected, and depth, references, array length
 * and stream size are limited.
 */
public final class SafeItemInput extends BukkitObjectInputStream {

    private static final int MAX_DEPTH = 64;
    private static final int MAX_REFERENCES = 16_384;
    private static final int MAX_ARRAY_LENGTH = 8_192;
    private static final long MAX_BYTES = 4L * 1024 * 1024; // 4 MiB

    private static final String[] ALLOWED_PREFIXES = {
            "org.bukkit.", "io.papermc.", "com.destroystokyo.", "net.kyori.",
            "java.lang.", "java.util.", "java.math.", "java.time."
    };

    private static final String[] DENIED_PREFIXES = {
            "java.lang.reflect.", "java.lang.invoke.", "java.util.function.", "java.util.concurrent."
    };

    public SafeItemInput(InputStream in) throws IOException {
        super(in);
        // The filter must be set before the first read; Java refuses to replace it once reading
        // has begun.
        setObjectInputFilter(SafeItemInput::check);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new InvalidClassException("Proxy classes are not accepted in stored item data");
    }

    private static ObjectInputFilter.Status check(ObjectInputFilter.FilterInfo info) {
        // Crossing any one limit, such as an array of 8193 elements or more than 4 MiB read,
        // rejects the whole stream without logging.
        if (info.depth() > MAX_DEPTH || info.references() > MAX_REFERENCES
                || info.arrayLength() > MAX_ARRAY_LENGTH || info.streamBytes() > MAX_BYTES) {
            return ObjectInputFilter.Status.REJECTED;
        }

        Class<?> type = info.serialClass();
        // Calls without a class, such as back-references, are left to the limit checks above.
        if (type == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        // An int[][] reduces to int and a String[] to java.lang.String before the name checks.
        while (type.isArray()) {
            type = type.getComponentType();
        }
        if (type.isPrimitive()) {
            return ObjectInputFilter.Status.ALLOWED;
        }

        String name = type.getName();
        for (String denied : DENIED_PREFIXES) {
            if (name.startsWith(denied)) {
                reject(name);
                return ObjectInputFilter.Status.REJECTED;
            }
        }
        for (String allowed : ALLOWED_PREFIXES) {
            if (name.startsWith(allowed)) {
                return ObjectInputFilter.Status.ALLOWED;
            }
        }
        reject(name);
        return ObjectInputFilter.Status.REJECTED;
    }

    private static void reject(String name) {
        Bukkit.getLogger().warning("[MuteEssentials] Refused to load the class " + name
                + " from stored item data. If this is a legitimate item, please report it.");
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        return super.resolveClass(desc);
    }
}
