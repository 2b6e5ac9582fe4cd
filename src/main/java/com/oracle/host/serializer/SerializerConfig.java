/*
 * Parses the XML once, in the constructor, into a list of ClassStruct layouts plus a map from name
 * to list index, and that index is the class's type id. Name lookups go through classIndex, while
 * id lookups index the list directly. Each ClassStruct gives offsets as entries are added,
 * starting after a 4-byte header. Padding advances the offset one byte at a time and appears in
 * the field list as nameless entries. Any failure while reading comes out as
 * IllegalArgumentException.
 */
package com.oracle.host.serializer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Layout of the serializable classes, read from an XML config:
 * {@code <serializer signature="hex"><class name="a/b/C"><field name="f" type="I"/><padding size="3"/></class></serializer>}.
 * Class ids follow document order; field types are JVM descriptors and give the field sizes.
 */
public class SerializerConfig {
    /**
     * One entry of a class layout: a named field or one byte of padding (name is null).
     */
    public static class StructField {
        /**
         * Set only by add for named entries; it stays null for each padding byte.
         */
        public String name;

        public boolean isPadding() {
            return name == null;
        }
    }

    /**
     * Layout of one class: its fields in wire order and their offsets in the device object.
     */
    public static class ClassStruct {
        private final String name;
        private final List<StructField> fields = new ArrayList<StructField>();
        private final Map<String, Integer> offsets = new HashMap<String, Integer>();
        /**
         * Counts padding bytes, so it equals the number of nameless entries in fields.
         */
        private int paddingSize;
        // the device object header comes first
        private int size = 4;

        ClassStruct(final String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        public Iterable<StructField> fields() {
            return fields;
        }

        public int paddingSize() {
            return paddingSize;
        }

        /**
         * Offsets count from the object start, header included, so the first named field is at 4.
         */
        public int getOffset(final String fieldName) {
            final Integer offset = offsets.get(fieldName);
            if (offset == null) {
                throw new IllegalArgumentException("Unknown field " + fieldName + " in " + name);
            }
            return offset;
        }

        private void add(final Element entry) {
            if ("padding".equals(entry.getTagName())) {
                // Adds one entry per byte: size "3" adds three nameless entries and 3 to both
                // counters, while zero or a negative size adds nothing; a non-numeric size throws
                // NumberFormatException, which the constructor wraps.
                for (int i = Integer.parseInt(entry.getAttribute("size")); i > 0; i--) {
                    fields.add(new StructField());
                    paddingSize++;
                    size++;
                }
            } else {
                final StructField field = new StructField();
                field.name = entry.getAttribute("name");
                fields.add(field);
                // Recorded before size grows, so it is the field's start; a repeated name
                // overwrites the earlier offset while both entries stay in fields.
                offsets.put(field.name, size);
                final char type = entry.getAttribute("type").charAt(0);
                // Only the first descriptor character counts: B and Z take 1, S and C take 2, J
                // and D take 8, and anything else takes 4. For example, I, B, padding 3, J gives
                // offsets 4, 8, 12 and an end size of 20; no alignment is added beyond explicit
                // padding.
                size += (type == 'B' || type == 'Z') ? 1 : (type == 'S' || type == 'C') ? 2
                        : (type == 'J' || type == 'D') ? 8 : 4;
            }
        }
    }

    private final long signature;
    private final List<ClassStruct> classes = new ArrayList<ClassStruct>();
    private final Map<String, Integer> indexes = new HashMap<String, Integer>();

    /**
     * Reads the whole config from the stream.
     *
     * @param in XML config
     */
    public SerializerConfig(final InputStream in) {
        try {
            final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement();
            // Parses up to 16 hex digits as unsigned, so values above Long.MAX_VALUE come back
            // negative; a missing attribute yields an empty string and a NumberFormatException.
            signature = Long.parseUnsignedLong(root.getAttribute("signature"), 16);
            // Matches class elements at any depth in document order, and that order fixes the type
            // ids.
            final NodeList nodes = root.getElementsByTagName("class");
            for (int i = 0; i < nodes.getLength(); i++) {
                final Element element = (Element) nodes.item(i);
                final ClassStruct struct = new ClassStruct(element.getAttribute("name"));
                // Walks only direct children and skips text and comment nodes, so whitespace
                // between entries is ignored.
                for (Node entry = element.getFirstChild(); entry != null; entry = entry.getNextSibling()) {
                    if (entry instanceof Element) {
                        struct.add((Element) entry);
                    }
                }
                // With a duplicate class name the map keeps the later index, and the earlier
                // struct stays reachable only by id.
                indexes.put(struct.name, classes.size());
                classes.add(struct);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid serializer config", e);
        }
    }

    public long getSignature() {
        return signature;
    }

    public boolean contains(final String name) {
        return indexes.containsKey(name);
    }

    public int classIndex(final String name) {
        final Integer index = indexes.get(name);
        if (index == null) {
            throw new IllegalArgumentException("Illegal serialization type: " + name);
        }
        return index;
    }

    public ClassStruct getClassStruct(final String name) {
        return classes.get(classIndex(name));
    }

    public ClassStruct getClassStruct(final int typeId) {
        // An out-of-range id throws IndexOutOfBoundsException, unlike a name lookup, which throws
        // IllegalArgumentException.
        return classes.get(typeId);
    }

    public String getClassName(final int typeId) {
        return classes.get(typeId).name;
    }
}
