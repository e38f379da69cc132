/*
 * Stand-in for the jdeserialize library (org.unsynchronized), which no registry serves: it reads a
 * Java serialization stream without loading the classes it names, here to recover a saved credit
 * card alias (ObjectSerializer's workaround for data whose classes no longer match). It parses the
 * stream's objects, strings, enums and arrays with their fields, and picks the card's fields by
 * name.
 */
package org.unsynchronized;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each element read from the stream is appended to a handle list, so back-references resolve by
 * subtracting 0x7E0000. Objects become field maps, merged under lower-cased names with outer
 * fields first. Card fields are then picked as the first name containing a given word. This stub
 * returns a CreditCard from tryParse, unlike the jdeserialize library, which builds a generic
 * object tree.
 */
public class jdeserialize {

    /** The fields of a saved credit card alias. */
    public static class CreditCard {
        public String type;
        public String alias;
        public String number;
        public int year;
        public int month;
        public String name;
    }

    private static final int TC_NULL = 0x70, TC_REFERENCE = 0x71, TC_CLASSDESC = 0x72, TC_OBJECT = 0x73,
            TC_STRING = 0x74, TC_ARRAY = 0x75, TC_CLASS = 0x76, TC_BLOCKDATA = 0x77, TC_ENDBLOCKDATA = 0x78,
            TC_BLOCKDATALONG = 0x7A, TC_LONGSTRING = 0x7C, TC_ENUM = 0x7E;
    private static final int SC_WRITE_METHOD = 0x01;

    private static final class ClassDesc {
        String name;
        int flags;
        final List<String> fieldNames = new ArrayList<>();
        final List<Character> fieldTypes = new ArrayList<>();
        ClassDesc superClass;
    }

    private static final class Enum {
        final String constant;

        Enum(String constant) {
            this.constant = constant;
        }
    }

    private final DataInputStream in;
    private final List<Object> handles = new ArrayList<>();

    private jdeserialize(byte[] bytes) {
        in = new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads the serialized object and takes the card's fields from it (and the objects it holds).
     *
     * @throws IOException if the bytes are no serialization stream, or hold no card alias
     */
    public static CreditCard tryParse(byte[] bytes) throws IOException {
        jdeserialize parser = new jdeserialize(bytes);
        if (parser.in.readUnsignedShort() != 0xACED || parser.in.readUnsignedShort() != 5) {
            throw new IOException("not a Java serialization stream");
        }
        Object content = parser.readContent();
        if (!(content instanceof Map)) {
            throw new IOException("no object in the stream");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        flatten(content, fields);
        CreditCard card = new CreditCard();
        card.type = text(fields, "type");
        card.alias = text(fields, "alias");
        card.number = text(fields, "number");
        card.name = text(fields, "holder");
        if (card.name == null) {
            card.name = text(fields, "name");
        }
        card.month = number(fields, "month");
        card.year = number(fields, "year");
        if (card.alias == null || card.type == null) {
            throw new IOException("no card alias in the stream");
        }
        return card;
    }

    /** All fields of the object and of the objects it holds, the outer ones first. */
    @SuppressWarnings("unchecked")
    private static void flatten(Object object, Map<String, Object> into) {
        for (Map.Entry<String, Object> field : ((Map<String, Object>) object).entrySet()) {
            into.putIfAbsent(field.getKey().toLowerCase(Locale.ROOT), field.getValue());
        }
        for (Object value : ((Map<String, Object>) object).values()) {
            if (value instanceof Map) {
                flatten(value, into);
            }
        }
    }

    private static String text(Map<String, Object> fields, String part) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getKey().contains(part)) {
                if (field.getValue() instanceof String) {
                    return (String) field.getValue();
                }
                if (field.getValue() instanceof Enum) {
                    return ((Enum) field.getValue()).constant;
                }
            }
        }
        return null;
    }

    private static int number(Map<String, Object> fields, String part) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getKey().contains(part) && field.getValue() instanceof Integer) {
                return (Integer) field.getValue();
            }
        }
        return 0;
    }

    private Object readContent() throws IOException {
        int tc = in.readUnsignedByte();
        switch (tc) {
            case TC_NULL:
                return null;
            case TC_REFERENCE:
                return handles.get(in.readInt() - 0x7E0000);
            case TC_STRING:
                return handle(in.readUTF());
            case TC_LONGSTRING: {
                byte[] utf = new byte[(int) in.readLong()];
                in.readFully(utf);
                return handle(new String(utf, java.nio.charset.StandardCharsets.UTF_8));
            }
            case TC_CLASSDESC:
                return readClassDesc(tc);
            case TC_CLASS: {
                ClassDesc desc = readClassDesc(in.readUnsignedByte());
                return handle(desc);
            }
            case TC_ENUM: {
                readClassDesc(in.readUnsignedByte());
                int index = handles.size();
                handles.add(null);
                Enum constant = new Enum((String) readContent());
                handles.set(index, constant);
                return constant;
            }
            case TC_ARRAY:
                return readArray();
            case TC_OBJECT:
                return readObject();
            case TC_BLOCKDATA:
                in.skipBytes(in.readUnsignedByte());
                return null;
            case TC_BLOCKDATALONG:
                in.skipBytes(in.readInt());
                return null;
            // Proxy class descriptors, exceptions and resets reach this throw in this stub,
            // whereas the jdeserialize library parses them.
            default:
                throw new IOException("unsupported stream element 0x" + Integer.toHexString(tc));
        }
    }

    private <T> T handle(T object) {
        handles.add(object);
        return object;
    }

    private ClassDesc readClassDesc(int tc) throws IOException {
        if (tc == TC_NULL) {
            return null;
        }
        if (tc == TC_REFERENCE) {
            return (ClassDesc) handles.get(in.readInt() - 0x7E0000);
        }
        if (tc != TC_CLASSDESC) {
            throw new IOException("unsupported class descriptor 0x" + Integer.toHexString(tc));
        }
        ClassDesc desc = new ClassDesc();
        desc.name = in.readUTF();
        // The stub discards the version UID that the library keeps on its class descriptor.
        in.readLong(); // serialVersionUID
        handle(desc);
        desc.flags = in.readUnsignedByte();
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            char type = (char) in.readUnsignedByte();
            desc.fieldTypes.add(type);
            desc.fieldNames.add(in.readUTF());
            if (type == 'L' || type == '[') {
                readContent(); // the field's class name
            }
        }
        skipAnnotation();
        desc.superClass = readClassDesc(in.readUnsignedByte());
        return desc;
    }

    private Map<String, Object> readObject() throws IOException {
        ClassDesc desc = readClassDesc(in.readUnsignedByte());
        Map<String, Object> fields = handle(new LinkedHashMap<>());
        List<ClassDesc> hierarchy = new ArrayList<>();
        for (ClassDesc c = desc; c != null; c = c.superClass) {
            hierarchy.add(0, c);
        }
        for (ClassDesc c : hierarchy) {
            for (int i = 0; i < c.fieldNames.size(); i++) {
                fields.put(c.fieldNames.get(i), readValue(c.fieldTypes.get(i)));
            }
            // Custom writeObject data is skipped here, unlike the library, which keeps it as the
            // instance's annotations.
            if ((c.flags & SC_WRITE_METHOD) != 0) {
                skipAnnotation();
            }
        }
        return fields;
    }

    private Object readArray() throws IOException {
        ClassDesc desc = readClassDesc(in.readUnsignedByte());
        List<Object> values = handle(new ArrayList<>());
        int size = in.readInt();
        char type = desc.name.charAt(1);
        for (int i = 0; i < size; i++) {
            values.add(readValue(type));
        }
        return values;
    }

    private Object readValue(char type) throws IOException {
        switch (type) {
            case 'B': return in.readByte();
            case 'C': return in.readChar();
            case 'D': return in.readDouble();
            case 'F': return in.readFloat();
            case 'I': return in.readInt();
            case 'J': return in.readLong();
            case 'S': return in.readShort();
            case 'Z': return in.readBoolean();
            default: return readContent();
        }
    }

    private void skipAnnotation() throws IOException {
        while (true) {
            in.mark(1);
            if (in.readUnsignedByte() == TC_ENDBLOCKDATA) {
                return;
            }
            in.reset();
            readContent();
        }
    }
}
