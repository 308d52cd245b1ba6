/*
 * Keeps the SA fields of one message keyed by numeric ID in a TreeMap, so getFields hands them out
 * in ascending ID order, and putString with null deletes a field instead of storing it. IDs are
 * shared objects, one for each number from 0 to 255.
 */
package ru.galtatra.protocol.sa;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SA protocol fields of one message, by ID.
 */
public class SAParam {

    // идентификатор поля SA протокола (0 ... 255)
    public static final class ID {
        private static final ID[] values = new ID[256];

        static {
            for (int i = 0; i < values.length; i++)
                values[i] = new ID(i);
        }

        /**
         * Must stay after the static block: static initializers run in textual order, so placed
         * earlier this would read a slot not yet filled and hold null.
         */
        public static final ID SAF_RECEIPT_DATA = valueOf(90); // образ чека

        private final int id;

        private ID(int id) {
            this.id = id;
        }

        public static ID valueOf(int id) {
            // A number outside 0..255 throws ArrayIndexOutOfBoundsException.
            return values[id];
        }

        public int getId() {
            return id;
        }
    }

    private final TreeMap<Integer, String> fields = new TreeMap<>();

    // null removes the field
    public void putString(ID id, String value) {
        if (value == null)
            fields.remove(id.getId());
        else
            fields.put(id.getId(), value);
    }

    public String getString(ID id) {
        return fields.get(id.getId());
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public void clear() {
        fields.clear();
    }

    /**
     * The fields in ID order.
     */
    public Map<Integer, String> getFields() {
        return Collections.unmodifiableMap(fields);
    }
}
