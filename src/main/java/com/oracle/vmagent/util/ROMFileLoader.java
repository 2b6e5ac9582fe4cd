/*
 * Loads a text map of VM objects and links them into the model in two phases. load() opens the
 * stream and feeds each line to processLine() until one returns false. Header lines set the format
 * version, the current segment and a cut-off offset, and check each segment's length. Every other
 * line becomes a VMObject subclass that is placed in its segment and added to the model as a heap
 * or resident object. Links that may point forward in the file are queued, and load() applies them
 * only after the whole file is read: blueprints by address lookup in romObjects, and classes,
 * methods and superclasses through the needResolve callbacks.
 */
package com.oracle.vmagent.util;

import com.oracle.vmagent.vmmodel.VMModel;
import com.oracle.vmagent.vmmodel.vmobject.ArrayClass;
import com.oracle.vmagent.vmmodel.vmobject.ClassInfo;
import com.oracle.vmagent.vmmodel.vmobject.FarClass;
import com.oracle.vmagent.vmmodel.vmobject.JavaClass;
import com.oracle.vmagent.vmmodel.vmobject.ObjectArrayClass;
import com.oracle.vmagent.vmmodel.vmobject.TypeArrayClass;
import com.oracle.vmagent.vmmodel.vmobject.VMCompiledMethod;
import com.oracle.vmagent.vmmodel.vmobject.VMMethod;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parse and load romMap data
 */
public class ROMFileLoader {

    /**
     * A deferred link step run by load() after all lines are read; it returns false when the
     * object it needs to link to cannot be found.
     */
    @FunctionalInterface
    private interface Resolver {
        boolean resolve();
    }

    /**
     * Column indexes into the split fields of an object line; header lines reuse ADDRESS and
     * BLUEPRINT for their first and second arguments.
     */
    private final int OFFSET = 0, ADDRESS = 1, BLUEPRINT = 2, SIZE = 3, TYPE = 4;

    private String fileName;
    private String dirName;
    private BufferedReader buffReader;

    VMModel vmmodel;
    ROMBlocks blocks;

    public ROMFileLoader (String dirName, String fileName, VMModel vmmodel, ROMBlocks blocks) {
        this.dirName = dirName;
        this.fileName = fileName;
        this.vmmodel = vmmodel;
        this.blocks = blocks;
    }

    /**
     * Safe to call when open() never set a reader; a failing close is only logged.
     */
    void close() {
        if (buffReader == null)
            return;
        try {
            buffReader.close();
        } catch (IOException x) {
            Logger.info("ROMFileLoader close failed " + x.toString());
        }
    }

    /**
     * FileNotFoundException is rethrown for load() to pass on; any other failure is only logged,
     * and buffReader is left unset when the reader could not be built.
     */
    void open() throws FileNotFoundException {
        try {
            InputStream is = Configs.getConfigStream(dirName, fileName);
            buffReader = new BufferedReader(new InputStreamReader(is));
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (Exception x) {
            Logger.info("ROMFileLoader open failed: " + x.getMessage());
            try {
                if (buffReader != null)
                    buffReader.close();
            } catch (IOException e){
            }
        }
    }

    /**
     * Object counts per segment id, printed by load(); being static and never reset, they add up
     * across loader instances and repeated loads.
     */
    static final int [] objPerSegmStatistic = new int[ROMBlocks.MAX_SEGMENTS_NUMBER];

    /**
     * Values of the TYPE column that select how an object line is parsed.
     */
    static final String TYPE_METHOD           = "method";
    static final String TYPE_COMPILED_METHOD  = "compiled_method";
    static final String TYPE_CLASS_INFO       = "class_info";
    static final String TYPE_INSTANCE_CLASS   = "instance_class";
    static final String TYPE_OBJ_ARRAY_CLASS  = "obj_array_class";
    static final String TYPE_TYPE_ARRAY_CLASS = "type_array_class";
    static final String TYPE_FAR_CLASS        = "far_class";
    static final String TYPE_MIXED_OOP        = "mixed_oop";


    /**
     * Maps the last column of a far_class line to its enum value; any unrecognised name gives
     * OTHER.
     */
    FarClass.Type getFarClassType(String name) {
        switch (name) {
            case TYPE_METHOD:           return FarClass.Type.METHOD;
            case TYPE_COMPILED_METHOD:  return FarClass.Type.COMPILED_METHOD;
            case TYPE_CLASS_INFO:       return FarClass.Type.CLASS_INFO;
            case TYPE_INSTANCE_CLASS:   return FarClass.Type.INSTANCE_CLASS;
            case TYPE_OBJ_ARRAY_CLASS:  return FarClass.Type.OBJ_ARRAY_CLASS;
            case TYPE_TYPE_ARRAY_CLASS: return FarClass.Type.TYPE_ARRAY_CLASS;
            case TYPE_FAR_CLASS:        return FarClass.Type.FAR_CLASS;
            case TYPE_MIXED_OOP:        return FarClass.Type.MIXED_OOP;
            default:                    return FarClass.Type.OTHER;
        }
    }

    /**
     * Segment of the lines being read; -1 from ROMBlocks.getSegmId makes object lines be skipped
     * until the next Segment header.
     */
    int currentSegmId;
    /**
     * Starts at 0, so object lines before the first Segment header are dropped whenever their
     * offset is non-negative; each Segment header resets it to Integer.MAX_VALUE.
     */
    int ignoreStartingFrom;
    int fileFormatVersion;

    /**
     * Keyed by the ADDRESS column text; a duplicate address replaces the earlier entry, and the
     * map is emptied once load() finishes linking.
     */
    HashMap<String /* objaddr */, VMObject> romObjects = new HashMap<String, VMObject>();
    /**
     * Each object paired with the address text of its blueprint, resolved only after every line is
     * in romObjects.
     */
    List<Pair<String /* blueprint addr */, VMObject>> needFixBlueprint = new ArrayList<>();
    List<Resolver> needResolve = new ArrayList<>();


    /**
     * The only FormatVersion accepted; any other value stops the load at the first non-version
     * line.
     */
    static private final int FORMAT_VERSION = 2;

    /**
     * Returns false to stop loading; for example "FormatVersion 2" splits into ["FormatVersion",
     * "2"] and records version 2.
     */
    boolean processLine (String line) {
        // Splits on runs of one or more spaces after trimming, so "a   b" gives ["a", "b"].
        String[] items = line.trim().split("  *");
        if (items[OFFSET].equals("FormatVersion")) {
            fileFormatVersion = Integer.parseInt(items[ADDRESS]);
            // format version recorded, return true to keep loading
            return true;
        } else {
            // The check runs on every non-version line, so FormatVersion must come before any
            // other line; otherwise the field is still 0 and loading stops.
            if (fileFormatVersion != FORMAT_VERSION) {
                Logger.error("ERROR! Unsupported file format version: " + fileFormatVersion);
                // not supported format, return false to stop
                return false;
            }
        }

        if (items[OFFSET].equals("Segment")) {
            String segmentName = items[ADDRESS].trim();
            currentSegmId = ROMBlocks.getSegmId(segmentName);
            Logger.debug("ROMMap Loading: Segment " + segmentName);
            ignoreStartingFrom = Integer.MAX_VALUE;
        } else if (items[OFFSET].equals("IgnoreStartingFrom")) {
            String ignoreIoaStart = items[ADDRESS].trim();
            // The argument is hex; object lines at or past this offset are skipped until the next
            // Segment header.
            ignoreStartingFrom = Integer.valueOf(ignoreIoaStart, 16);
            Logger.debug("ROMMap Loading: IgnoreStartingFrom " + ignoreIoaStart);
        } else if (items[OFFSET].equals("EndSegment")) {
            String segmentName = items[ADDRESS].trim();
            int segmentId = ROMBlocks.getSegmId(segmentName);
            Logger.debug("ROMMap Loading: EndSegment " + segmentName);
            // Only segments known to ROMBlocks are checked. The size argument may carry a "size="
            // prefix, and "size=1a0" is read as hex 0x1a0 = 416, which must equal the attached
            // VM's segment length or loading stops.
            if (segmentId != -1) {
                String size = items[BLUEPRINT].trim();
                // check if matches
                if (size.startsWith("size=")) {
                    size = size.substring(5);
                }
                int segmentLength = blocks.getSegmentLength(segmentId);
                if (Integer.valueOf(size, 16).intValue() != segmentLength) {
                    Logger.error("ERROR! ROM data file is inconsistent with attached VM");
                    return false;
                }
            }
        } else {
            if (currentSegmId == -1) {
                // skip segment we are not supposed to load
                return true;
            }

            // Object offsets are hex, while the SIZE column below is parsed as decimal.
            int oioa = Integer.parseInt(items[OFFSET].trim(), 16);
            if (oioa >= ignoreStartingFrom) {
                return true;
            }
            String objAddr = items[ADDRESS].trim();
            String blueprintAddr = items[BLUEPRINT].trim();
            String kind = items[TYPE].trim();

            // Kind-specific columns are indexed from the end; the asserts on their count take
            // effect only when assertions are enabled.
            int last= items.length - 1;

            VMObject obj = null;

            switch (kind) {
                case TYPE_METHOD:
                    // The second-to-last column is the constant pool text and the last is a Java
                    // class id. The class is looked up later because its line may come after this
                    // one.
                    assert(last == 6): "Invalid method item";
                    String constantPool = items[last - 1].trim();
                    int javaClassId = Integer.parseInt(items[last].trim());
                    VMMethod method = new VMMethod(oioa, null, constantPool);
                    obj = method;

                    needResolve.add(new Resolver() {
                        @Override
                        public boolean resolve() {
                            JavaClass clazz = vmmodel.getJavaClass(javaClassId);
                            if (clazz != null) {
                                method.setClass(clazz);
                            } else {
                                Logger.error("Failed to find Java class of the method: " + javaClassId);
                                return false;
                            }
                            return true;
                        }
                    });

                    break;
                // The last column is the address of the VMMethod object, looked up in romObjects
                // after the whole file is read, so that method may appear later.
                case TYPE_COMPILED_METHOD:
                    assert (last == 5) : "Invalid compiled method item";
                    String methodAddr = items[last].trim();
                    VMCompiledMethod cm = new VMCompiledMethod(oioa);
                    obj = cm;
                    needResolve.add(new Resolver() {
                        @Override
                        public boolean resolve() {
                            boolean ret = true;
                            VMObject m = romObjects.get(methodAddr);
                            if (m == null) {
                                Logger.error("Failed to resolve compiled method: " + methodAddr);
                                ret = false;
                            } else if (!(m instanceof VMMethod)) {
                                Logger.error("Invalid compiled method: " + m);
                                ret = false;
                            } else {
                                cm.setMethod((VMMethod)m);
                            }
                            return ret;
                        }
                    });
                    break;
                // With last == 9, columns 5 to 9 hold the name, class id, superclass id, static
                // field count and static word count.
                case TYPE_INSTANCE_CLASS:
                    assert(last == 9): "Invalid Java instance class item";
                    String name = items[last - 4];
                    int classId = Integer.parseInt(items[last - 3]);
                    int superClassId = Integer.parseInt(items[last - 2]);
                    int staticFields = Integer.parseInt(items[last - 1]);
                    int staticWords = Integer.parseInt(items[last]);
                    JavaClass jc = new JavaClass(oioa, null, name, staticFields, staticWords);
                    obj = jc;
                    addJavaClass(jc, classId, superClassId);
                    break;
                // Both array kinds share the layout name, class id, superclass id in the last
                // three columns.
                case TYPE_OBJ_ARRAY_CLASS:
                case TYPE_TYPE_ARRAY_CLASS:
                    assert(last == 7): "Invalid Java array class item";
                    name = items[last - 2];
                    classId = Integer.parseInt(items[last - 1]);
                    superClassId = Integer.parseInt(items[last]);
                    ArrayClass ac = null;
                    if (TYPE_OBJ_ARRAY_CLASS.equals(kind)) {
                        ac = new ObjectArrayClass(oioa, null, name);
                    } else if (TYPE_TYPE_ARRAY_CLASS.equals(kind)) {
                        ac = new TypeArrayClass(oioa, null, name);
                    }
                    obj = ac;
                    addJavaClass(ac, classId, superClassId);
                    break;
                // The last column is the id of the Java class this object is linked to after
                // loading.
                case TYPE_CLASS_INFO:
                    assert(last == 5) : "Invalid class info item";
                    int infoClassId = Integer.parseInt(items[last]);
                    ClassInfo ci = new ClassInfo(oioa);
                    obj = ci;
                    needResolve.add(new Resolver() {
                        @Override
                        public boolean resolve() {
                            boolean ret = true;
                            JavaClass clazz = vmmodel.getJavaClass(infoClassId);
                            if (clazz != null) {
                                ci.setClass(clazz);
                            } else {
                                Logger.error("Failed to resolve class info: " + infoClassId);
                                ret = false;
                            }
                            return ret;
                        }
                    });
                    break;
                // The last column is the type name, which is kept as text and also mapped through
                // getFarClassType.
                case TYPE_FAR_CLASS:
                    String typeName = items[last];
                    obj = new FarClass(oioa, null, typeName, getFarClassType(typeName));
                    break;
                // Any other kind becomes a plain VMObject that only gets a blueprint, size and
                // address.
                default:
                    obj = new VMObject(oioa, null);
                    break;
            }
            // delay blueprint fixup
            needFixBlueprint.add(new Pair(blueprintAddr, obj));
            // Registered under its address so later blueprint and compiled-method lookups can find
            // it.
            romObjects.put(objAddr, obj);

            obj.setSize(Integer.parseInt(items[SIZE].trim()));
            // ROMBlocks places the object inside the current segment using its offset.
            blocks.fixupObjectAddress(obj, currentSegmId);
            objPerSegmStatistic[currentSegmId]++;
            // Objects in Java heap segments go to the heap list; all others are marked as ROM
            // objects and added as resident.
            if (ROMBlocks.isJavaHeap(currentSegmId)) {
                vmmodel.addJavaHeapObject(obj);
            } else {
                obj.setIsRomObject(true);
                vmmodel.addResidentObject(obj);
            }
        }

        return true;
    }

    /**
     * Registers the class at once so resolvers can find it by id. A class whose id equals its
     * superclass id is treated as a root and gets no superclass. A root id other than 0 is only
     * logged and does not fail the load.
     */
    private void addJavaClass(JavaClass jc, int classId, int superClassId) {
        vmmodel.addJavaClass(classId, jc);
        if (classId != superClassId) {
            needResolve.add(new Resolver() {
                @Override
                public boolean resolve() {
                    boolean ret = true;
                    JavaClass superClass = vmmodel.getJavaClass(superClassId);
                    if (superClass != null) {
                        jc.setSuperClass(superClass);
                    } else {
                        Logger.error("Failed to resolve super class: " + superClassId);
                        ret = false;
                    }
                    return ret;
                }
            });
        } else if (classId != 0) {
            Logger.error("Invalid root class ID: " + classId);
        }
    }

    /**
     * Returns true only if every line was processed and every blueprint fixup and resolver
     * succeeded; FileNotFoundException reaches the caller and any other exception yields false.
     */
    public boolean load() throws FileNotFoundException {
        String line;
        int n = 0;
        boolean ok = true;
        try {
            try {
                open();
            } catch (FileNotFoundException ex) {
                throw ex;
            }
            Logger.info("Loading ROM data from " + fileName);
            // Reading stops at the first line that processLine rejects, and the linking steps
            // below still run.
            while (ok && (line = buffReader.readLine()) != null) {
                n++;
                ok = processLine(line);
            }

            // Reset so that an exception during linking is reported without a line number.
            n = 0;

            Logger.info("ROM objects loaded:");
            for (int i = 0; i < ROMBlocks.MAX_SEGMENTS_NUMBER; i++) {
                if (objPerSegmStatistic[i] > 0) {
                    Logger.info("  " + ROMBlocks.getSegmentName(i) +":" + objPerSegmStatistic[i]);
                }
            }

            // The reader is not needed once all lines are read; the links below use only the
            // collected maps and lists.
            close();
            // all objects loaded
            // fix up blueprint and resolve pool
            for (Pair<String, VMObject> unfixed: needFixBlueprint) {
                // The blueprint must be a FarClass that was loaded from this file; every failure
                // is logged and the loop continues so all of them are reported.
                VMObject blueprint = romObjects.get(unfixed.a);
                if (blueprint == null || !(blueprint instanceof FarClass)) {
                    Logger.error("Failed to fixup blueprint of VM object: "+ unfixed.b);
                    ok = false;
                } else {
                    unfixed.b.setBlueprint((FarClass)blueprint);
                }
            }

            needFixBlueprint.clear();

            // Every resolver runs even after one fails, so all unresolved links are logged.
            for (Resolver resolve: needResolve) {
                if (!resolve.resolve()) {
                    ok = false;
                }
            }

            needResolve.clear();
            // Only the loader's lookup data is cleared; the objects stay in vmmodel.
            romObjects.clear();
        } catch (Exception e) {
            // Number and parse errors from any column end up here; n names the failing line while
            // reading and is 0 during linking.
            Logger.error("ROMFileLoader read failed%s: %s",
                    (n > 0) ? ", ln " + n : "", e);
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }
}

// END of ROMFileLoader.java
