package com.oracle.host.serializer;

import static com.oracle.host.serializer.SerializationUtil.*;

import com.oracle.host.serializer.SerializerConfig.ClassStruct;
import com.oracle.host.serializer.SerializerConfig.StructField;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class implements object serialization and deserealization. Can serialize object trees of configured classes based
 * on fields. Methods guarantee recovering of loops in object graph and duplicate references within deserialized
 * objects.
 */
@SuppressWarnings("unused")
public class SerializeManager {
    /**
     * Signature and number of bytes required to fulfill data
     */
    public static class SerializedDataHeader {
        public long signature;
        public int numObjects;
        public int length;

        public SerializedDataHeader() {
            /* do nothing */
        }

        public SerializedDataHeader(final long signature, final int numObjects) {
            this.signature = signature;
            this.numObjects = numObjects;
        }

        public static int size() {
            return sizeof(long.class) + sizeof(int.class) + sizeof(int.class);
        }

        public void restore(final ByteBuffer buffer) {
            signature = buffer.getLong();
            numObjects = buffer.getInt();
            length = buffer.getInt();
        }

        public void dump(final ByteBuffer buffer) {
            buffer.putLong(signature);
            buffer.putInt(numObjects);
            buffer.putInt(length);
        }
    }

    private Object[] handles;
    private int[] ids;
    private Map<Integer, BindItem> bindTree;
    private SerializerConfig config;

    /**
     * Constructor
     */
    public SerializeManager(InputStream config) {
        this.config = new SerializerConfig(config);
    }

    /**
     * Transform object tree to byte array for ipc
     *
     * @param object Object to serialize
     * @return User specific byte array
     * @throws IllegalAccessException - IllegalAccessException
     * @throws NoSuchFieldException   - NoSuchFieldException
     */
    public synchronized byte[] serialize(final Object object) throws IllegalAccessException, NoSuchFieldException {
        final List<Object> objects = new ArrayList<Object>();
        final int contentLength = explore(object, objects);
        final int headerLength = getHeaderLength(objects.size());
        final byte[] buffer = dump(objects, contentLength + headerLength);
        // The precomputed size must match exactly what dump wrote. A mismatch means the graph
        // changed between explore and dump.
        if ((headerLength + contentLength) != buffer.length) {
            throw new ConcurrentModificationException();
        }
        return buffer;
    }

    /**
     * Explore object tree, populate cache and return total object tree
     *
     * @param object - object to serialize
     * @param cache  - cache
     * @return - number of bytes to complete serialization
     * @throws IllegalAccessException
     */
    public int explore(final Object object, final List<Object> cache) throws IllegalAccessException {
        if (null == object) {
            return 0;
        }

        int length = 0;
        // Each object is recorded once, so shared references and cycles end here and add their
        // bytes only the first time. The linear search uses identity, not equals.
        if (indexOf(cache, object) >= 0) {
            return length;
        }

        cache.add(object);

        final Class type = object.getClass();
        if (type.equals(String.class)) {
            final String string = (String) object;
            // Four-byte length prefix plus two bytes per char; "abc" needs 4 + 6 = 10 bytes.
            length += sizeof(int.class) + string.length() * 2;
        } else if (type.isArray()) {
            final int arrayLength = Array.getLength(object);
            final Class arrayType = type.getComponentType();
            if (arrayType.isPrimitive()) {
                length += sizeof(int.class) + (arrayLength * sizeof(arrayType));
            } else if (arrayType.equals(String.class)) {
                // size of string array
                length += sizeof(int.class);
                for (int i = 0; i < arrayLength; i++) {
                    // each object determines the lenght of additional data
                    String member = (String) Array.get(object, i);
                    // in order to create object reference ID 32bit is reserved
                    length += sizeof(int.class) + ((member != null) ? (member.length() * 2) : 0);
                }
            } else {
                length += sizeof(int.class);
                for (int i = 0; i < arrayLength; i++) {
                    // each object determines the lenght of additional data
                    final Object member = Array.get(object, i);

                    // in order to create object reference ID 32bit is reserved
                    length += sizeof(int.class) + explore(member, cache);
                }
            }
        } else {
            final String className = type.getName().replace(".", "/");
            // Only classes listed in the config may be serialized; others stop the whole call.
            if (!config.contains(className)) {
                throw new IllegalArgumentException("Illegal serialization type: "
                        + type);
            } else {
                for (Field field : getAllFields(type)) {
                    field.getType();
                    if (field.getType().isPrimitive()) {
                        length += sizeof(field.getType());
                    } else {
                        final Object member = field.get(object);
                        // ID in any case
                        length += sizeof(int.class) + explore(member, cache);
                    }
                }

                final ClassStruct struct = config.getClassStruct(className);
                // The padding bytes the config declares for this class are added so the size
                // matches dumpObject's output.
                length += struct.paddingSize();
            }
        }

        return length;
    }

    /**
     * Holds an object and its pending references to other deserialized objects.
     */
    private static class BindItem {
        Object object;
        Map<Object, Integer> refs = new HashMap<Object, Integer>();

        private BindItem(final Object object) {
            this.object = object;
        }
    }

    /**
     * Serializes from graph to byte array
     */
    private byte[] dump(final List<Object> cache, final int estimatedSize) throws IllegalAccessException, NoSuchFieldException {
        final int numObjects = cache.size();
        ByteBuffer buffer = ByteBuffer.allocate(estimatedSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // all subsequent memberPointer functions belongs to buffer,
        // need to prevent modification of original buffer
        int offset = SerializedDataHeader.size();
        // Duplicate buffers share the content but keep their own positions, so the id, type and
        // offset tables fill in parallel while the body is written through buffer.
        ByteBuffer id = (ByteBuffer)(buffer.duplicate()).position(offset);
        id.order(ByteOrder.LITTLE_ENDIAN);

        offset += numObjects * sizeof(int.class);
        ByteBuffer serType = (ByteBuffer)(buffer.duplicate()).position(offset);
        serType.order(ByteOrder.LITTLE_ENDIAN);

        offset += numObjects * sizeof(short.class);
        ByteBuffer pointer = (ByteBuffer)(buffer.duplicate()).position(offset);
        pointer.order(ByteOrder.LITTLE_ENDIAN);

        long signature = config.getSignature();
        int numObjs = cache.size();
        SerializedDataHeader header = new SerializedDataHeader(signature, numObjs);

        // header complete
        buffer.position(getHeaderLength(numObjects));

        for (Object member : cache) {
            // Word 1
            id.putInt(Integer.MAX_VALUE - indexOf(cache, member));
            // Word 2
            serType.putShort(typeof(member));
            // Word 3
            pointer.putInt(buffer.position());
            // Word 4
            dumpObject(buffer, member, cache);
        }

        // One extra offset after the last object marks where the data ends. getHeaderLength counts
        // a trailing int for it.
        pointer.putInt(buffer.position());
        // The header goes in last because the total length is known only after all bodies are
        // written.
        header.length = buffer.position();
        buffer.position(0);
        header.dump(buffer);
        return buffer.array();
    }

    /**
     * Object serialized type has a composition of built-in flag, array dimension and type id.
     *
     * @param object Object Object to serialize
     * @return type data
     */
    private short typeof(final Object object) {
        int typeArrayDim = 0;
        int typeBuiltin = 0;
        int typeValue = -1;

        final Class type = object.getClass();
        if (type.isArray()) {
            typeArrayDim++;
            final Class arrayComponentType = type.getComponentType();
            if (arrayComponentType.isPrimitive()) {
                typeBuiltin = 1;
                if (arrayComponentType.equals(byte.class)) {
                    typeValue = SERIALIZABLE_TYPE_BYTE;
                } else if (arrayComponentType.equals(char.class)) {
                    typeValue = SERIALIZABLE_TYPE_CHAR;
                } else if (arrayComponentType.equals(double.class)) {
                    typeValue = SERIALIZABLE_TYPE_DOUBLE;
                } else if (arrayComponentType.equals(float.class)) {
                    typeValue = SERIALIZABLE_TYPE_FLOAT;
                } else if (arrayComponentType.equals(int.class)) {
                    typeValue = SERIALIZABLE_TYPE_INT;
                } else if (arrayComponentType.equals(long.class)) {
                    typeValue = SERIALIZABLE_TYPE_LONG;
                } else if (arrayComponentType.equals(short.class)) {
                    typeValue = SERIALIZABLE_TYPE_SHORT;
                } else if (arrayComponentType.equals(boolean.class)) {
                    typeValue = SERIALIZABLE_TYPE_BOOLEAN;
                }
            } else if (arrayComponentType.equals(String.class)) {
                typeBuiltin = 1;
                typeValue = SERIALIZABLE_TYPE_STRING;
            } else {
                String className = arrayComponentType.getName().replace(".", "/");
                // Config class indexes become the 12-bit type id, so they must stay below 4096.
                typeValue = config.classIndex(className);
            }
        } else {
            if (type.equals(String.class)) {
                typeBuiltin = 1;
                typeValue = SERIALIZABLE_TYPE_STRING;
            } else {
                String className = type.getName().replace(".", "/");
                typeValue = config.classIndex(className);
            }
        }

        return SerializationUtil.MAKE_SERIALIZABLE_TYPE(typeBuiltin, typeArrayDim, typeValue);
    }

    /**
     * Dump object to byte array. Changes current offset increasing it for the object size
     *
     * @param buffer  Buffer to write
     * @param object  Object to serialize
     * @param objects Objects
     * @throws IllegalAccessException - IllegalAccessException
     * @throws NoSuchFieldException   - NoSuchFieldException
     */
    private void dumpObject(ByteBuffer buffer, final Object object, final List<Object> objects) throws IllegalAccessException, NoSuchFieldException {
        final Class type = object.getClass();
        if (type.equals(String.class)) {
            SerializationUtil.writeString(buffer, object);
        } else if (type.isArray()) {
            final int size = Array.getLength(object);
            final Class arrayType = type.getComponentType();
            if (arrayType.isPrimitive()) {
                SerializationUtil.writePrimitiveArray(buffer, object, size);
            } else if (arrayType.equals(String.class)) {
                SerializationUtil.writeStringArray(buffer, object, size);
            } else {
                buffer.putInt(size);
                for (int i = 0; i < size; i++) {
                    final Object member = Array.get(object, i);
                    // Null references are written as 0; other references go through indexOf, which
                    // uses identity, not equals.
                    final int refIndex = (null != member) ?
                            Integer.MAX_VALUE - indexOf(objects, member)
                            : 0;
                    buffer.putInt(refIndex);
                }
            }
        } else {
            final String name = type.getName().replace(".", "/");
            final ClassStruct classStruct = this.config.getClassStruct(name);
            // Fields are written in config order, not reflection order, and each padding entry
            // adds one zero byte.
            for (StructField field : classStruct.fields()) {
                if (field.isPadding()) {
                    // pad 1 byte
                    buffer.put((byte) 0);
                } else {
                    // getField only finds public fields.
                    final Field field1 = type.getField(field.name);
                    if (field1.getType().isPrimitive()) {
                        // if simple type then just place value to byte buffer
                        SerializationUtil.writePrimitive(buffer, field1.get(object));
                    } else {
                        final Object member = field1.get(object);
                        // write ID over the byte buffer
                        final int refIndex = (null != member) ?
                                Integer.MAX_VALUE - indexOf(objects, member)
                                : 0;
                        buffer.putInt(refIndex);
                    }
                }
            }
        }
    }

    /**
     * Compute header length for the given number of objects
     *
     * @param numObjects Number of objects
     * @return Header length
     */
    private static int getHeaderLength(final int numObjects) {
        /*
         word1 - signature
         word2 - number of objects
         word3 - overall length
         per object description:
         word1 - ref id
         word2 - object type
         word3 - offset to word1 of desired object
         word4 - object body
        */
        return SerializedDataHeader.size() +
                numObjects * (sizeof(short.class) + sizeof(void.class) + sizeof(int.class)) + sizeof(int.class);
    }

    /**
     * Restore object tree from serialized data
     *
     * @param bytes Serialized data
     * @return Deserialized object
     * @throws IllegalAccessException - IllegalAccessException
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException   - NoSuchFieldException
     */
    public synchronized Object deserialize(final byte[] bytes) throws IllegalAccessException, ClassNotFoundException, NoSuchFieldException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return deserialize(buffer);
    }

    /**
     * Deserialize from byte[]
     *
     * @param bytes            Array to deserialize
     * @param offsetInBuffer   Start position
     * @param maximalLengthHit Maximal bytes to read
     * @return Deserialized object
     * @throws IllegalAccessException - IllegalAccessException
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException   - NoSuchFieldException
     */
    public synchronized Object deserialize(final byte[] bytes, final int offsetInBuffer,
                                           final int maximalLengthHit) throws IllegalAccessException, ClassNotFoundException,
            NoSuchFieldException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offsetInBuffer, maximalLengthHit).slice();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return deserialize(buffer);
    }

    private Object deserialize(ByteBuffer buffer) throws IllegalAccessException, ClassNotFoundException, NoSuchFieldException {
        SerializedDataHeader header = new SerializedDataHeader();
        header.restore(buffer);
        if (header.signature != config.getSignature()) {
            throw new IllegalArgumentException("Invalid signature");
        }

        // A header with zero objects decodes to null.
        if (0 == header.numObjects) {
            return null;
        }

        // Checks against capacity; for the offset/length overload, capacity is the length of the
        // window.
        if (header.length > buffer.capacity()) {
            throw new IllegalArgumentException("Incomplete serialized data ("
                    + header.length + ">" + buffer.capacity() + ")");
        }

        // linked objects
        int numObjects = header.numObjects;
        // Bounds the count so the descriptor tables fit before handles is sized from untrusted
        // input.
        if (numObjects < 0 || numObjects > (buffer.capacity() - SerializedDataHeader.size())
                / (sizeof(int.class) + sizeof(short.class) + sizeof(void.class))) {
            throw new IllegalArgumentException("Invalid number of objects: " + numObjects);
        }

        // all created objects
        this.bindTree = new HashMap<Integer, BindItem>();
        this.handles = new Object[numObjects];

        // descriptor
        this.ids = getObjectsIds(buffer, numObjects);

        // Objects are restored in table order. References cannot be set yet because their targets
        // may come later, so they are recorded and applied in completeBinding.
        for (int i = 0; i < numObjects; i++) {
            this.handles[i] = restore(buffer, numObjects, i);
        }

        completeBinding();
        this.ids = null;
        this.bindTree = null;

        // Object 0 is the root, since explore adds the root to the cache first.
        return this.handles[0];
    }

    private static int[] getObjectsIds(final ByteBuffer buffer, final int numObjects) {
        final int offset = SerializedDataHeader.size();
        buffer.position(offset);

        int[] ids = new int[numObjects];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = buffer.getInt();
        }

        return ids;
    }

    @SuppressWarnings("all")
    private Object restore(final ByteBuffer buffer, final int numObjects, final int index)
            throws IllegalAccessException, ClassNotFoundException {
        // extract offset for the serialized object
        int offset = SerializedDataHeader.size() + numObjects * sizeof(void.class);

        // asShortBuffer and asIntBuffer start at the current position, and get(index) picks this
        // object's entry in the type and offset tables.
        short type = ((ByteBuffer) buffer.position(offset)).asShortBuffer().get(index);

        offset += (numObjects * sizeof(short.class));

        int valueOffset = ((ByteBuffer) buffer.position(offset)).asIntBuffer().get(index);

        // if value is object(not an array)
        if (0 == SerializationUtil.GET_ARRAY_DIM(type)) {
            if (!SerializationUtil.IS_BUILT_IN(type)) {
                ClassStruct struct = this.config.getClassStruct(SerializationUtil.GET_TYPE_ID(type));
                Object object = createObject(struct.name());
                for (Field field : getAllFields(object.getClass())) {
                    // offsets to provide read from buffer, remove void pointer
                    int offsetInBuffer = struct.getOffset(field.getName()) - sizeof(void.class);
                    if (field.getType().isPrimitive()) {
                        buffer.position(valueOffset + offsetInBuffer);

                        field.set(object,
                                SerializationUtil.readPrimitive(buffer, field.getType()));
                    } else {
                        buffer.position(valueOffset + offsetInBuffer);

                        // link between descriptor and real object offset
                        int objectId = buffer.getInt();
                        int ptrIndex = findId(this.ids, objectId);
                        bind(object, field.getName(), ptrIndex);
                    }
                }

                return object;
            } else {
                int type1 = SerializationUtil.GET_TYPE_ID(type);
                if (type1 == SERIALIZABLE_TYPE_STRING) {
                    int length = ((ByteBuffer) buffer.position(valueOffset)).getInt();
                    return SerializationUtil.readString(buffer, valueOffset + SerializationUtil.sizeof(int.class), length);
                } else {
                    throw new IllegalArgumentException("Invalid object type to deserialize");
                }
            }
        } else {
            if (!SerializationUtil.IS_BUILT_IN(type)) {
                int length = ((ByteBuffer) buffer.position(valueOffset)).getInt();
                offset += SerializationUtil.sizeof(int.class);
                // Each element is a four-byte id, so the length is bounded by the bytes left after
                // the prefix.
                if (length < 0 || length > buffer.remaining() / sizeof(int.class)) {
                    throw new IllegalArgumentException("Invalid array length: " + length);
                }

                Object objectArray = Array.newInstance(Class.forName(
                        this.config.getClassName(SerializationUtil.GET_TYPE_ID(type)).replace("/", ".")), length);

                for (int i = 0; i < length; i++) {
                    int objectId = buffer.getInt();
                    int ptrIndex = findId(this.ids, objectId);
                    bind(objectArray, i, ptrIndex);
                }
                return objectArray;
            } else {
                int length = ((ByteBuffer) buffer.position(valueOffset)).getInt();
                int place = valueOffset + sizeof(int.class);
                int type1 = SerializationUtil.GET_TYPE_ID(type);
                if (type1 == SERIALIZABLE_TYPE_STRING) {
                    return SerializationUtil.readStringArray(buffer, place, length);
                } else {
                    // A type id of 9 or more is outside BUILT_IN_ARRAY_SNI_TYPES and throws an
                    // index exception.
                    return SerializationUtil.readPrimitiveArray(buffer, place, SerializationUtil.convertSNIArrayType((SerializationUtil.BUILT_IN_ARRAY_SNI_TYPES[type1])), length);
                }
            }
        }
    }

    private void bind(final Object source, final Object memberName,
                      final int sourceIndex) {
        // Index -1 means findId found no match, which is also the case for the null id 0, so the
        // slot keeps its default.
        if (sourceIndex == -1) {
            return;
        }

        // Keyed by identity hash. Distinct objects with equal hashes move on to the next free key,
        // so each keeps its own BindItem.
        int sourceId = System.identityHashCode(source);
        while (this.bindTree.containsKey(sourceId) && this.bindTree.get(sourceId).object != source) {
            sourceId++;
        }
        final Integer hit = sourceId;
        if (!this.bindTree.containsKey(hit)) {
            this.bindTree.put(hit, new BindItem(source));
        }

        final BindItem bindItem = this.bindTree.get(hit);
        bindItem.refs.put(memberName, sourceIndex);
    }

    private void completeBinding() throws NoSuchFieldException,
            IllegalAccessException {
        for (Integer value : this.bindTree.keySet()) {
            final BindItem bindItem = this.bindTree.get(value);
            final Object source = bindItem.object;
            final Class sourceClass = source.getClass();
            for (Object memberName : bindItem.refs.keySet()) {
                // For arrays the member key is an Integer index; for objects it is a public field
                // name.
                if (source.getClass().isArray()) {
                    final Object target = this.handles[bindItem.refs.get(memberName)];
                    Array.set(source, (Integer) memberName, target);
                } else {
                    final Field field = sourceClass.getField((String) memberName);
                    final Object target = this.handles[bindItem.refs.get(memberName)];
                    field.set(source, target);
                }
            }
        }
    }

    private static Object createObject(final String className) {
        try {
            // Config names use slashes; Class.forName expects dots.
            return Class.forName(className.replace("/", ".")).newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        throw new RuntimeException("Can not create object by name:" + className);
    }

    /**
     * Index of the object in the list by identity, so distinct but equal objects stay apart
     */
    private static int indexOf(final List<Object> objects, final Object object) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                return i;
            }
        }
        return -1;
    }

    private static List<Field> getAllFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // Superclass fields come after the subclass's own, and static fields are skipped.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Ids are formed as base - id, so use reverse translation
     *
     * @param ids Identifier
     * @param id  Identifier
     * @return Id number
     */
    private static int findId(final int[] ids, final int id) {
        for (int i = 0; i < ids.length; i++) {
            if (id == ids[i]) {
                return i;
            }
        }

        // Returns -1 when the id is absent, including the null id 0.
        return -1;
    }
}
