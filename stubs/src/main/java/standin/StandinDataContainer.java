// Stand-in server's PersistentDataContainer: values by "namespace:key", kept in their primitive form.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandinDataContainer implements PersistentDataContainer {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key.toString(), type.toPrimitive(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key.toString());
        // A value stored under another primitive type gives null here, where Bukkit throws an
        // IllegalArgumentException.
        return type.getPrimitiveType().isInstance(v) ? type.fromPrimitive(type.getPrimitiveType().cast(v)) : null;
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key.toString()));
    }

    @Override
    public StandinDataContainer clone() {
        StandinDataContainer copy = new StandinDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinDataContainer d && d.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
