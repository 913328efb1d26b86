// Stand-in for Bukkit's PersistentDataType: how a value is kept in a PersistentDataContainer.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type kept as it is. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        public Class<P> getPrimitiveType() {
            return type;
        }

        public P toPrimitive(P complex) {
            return complex;
        }

        public P fromPrimitive(P primitive) {
            return primitive;
        }
    }
}
