// Stand-in for ProtocolLib's StructureModifier: reads and writes a packet's fields of one kind by index.
package com.comphenix.protocol.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class StructureModifier<T> {
    private final Object target;
    private final List<Field> fields = new ArrayList<>();
    private final Function<Object, T> wrap;
    private final Function<T, Object> unwrap;

    @SuppressWarnings("unchecked")
    public <F> StructureModifier(Object target, Class<F> fieldType, Function<F, T> wrap, Function<T, F> unwrap) {
        this.target = target;
        this.wrap = v -> v == null ? null : wrap.apply((F) v);
        this.unwrap = v -> v == null ? null : unwrap.apply(v);
        for (Field f : target.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && f.getType() == fieldType) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
    }

    public T read(int index) {
        try {
            return wrap.apply(field(index).get(target));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public StructureModifier<T> write(int index, T value) {
        try {
            field(index).set(target, unwrap.apply(value));
            return this;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field field(int index) {
        // An index out of range throws IllegalArgumentException in this stub, unlike ProtocolLib,
        // which throws its FieldAccessException.
        if (index < 0 || index >= fields.size()) throw new IllegalArgumentException("No field with index " + index + " exists");
        return fields.get(index);
    }
}
