/*
 * Turns the agent's binary event stream into updates on the shared VMModel. Stream words that
 * carry an object address go to handleRawAddress: a known thread address switches threads, a known
 * method address records a method entry, and a far-class address starts a new object whose extra
 * words depend on that far class's type. Tagged records go to handleVMModelRecord, which handles
 * version, ROM layout, task events, GC, heap dumps, compiler-area tables and method exits. Method
 * records are held in methodsNeedSetClass until the next class record is added, and that class is
 * then set as their owner.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.tooling.heapdump.VMHeapDump;
import com.oracle.vmagent.tooling.heapdump.VMHeapDumpHprofWriter;
import com.oracle.vmagent.tooling.heapdump.VMHeapDumpPlainWriter;
import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.util.ROMBlocks;
import com.oracle.vmagent.util.ROMFileLoader;
import com.oracle.vmagent.util.Statistics;
import com.oracle.vmagent.vmmodel.CompilerArea;
import com.oracle.vmagent.vmmodel.ContextTree;
import com.oracle.vmagent.vmmodel.VMModel;
import com.oracle.vmagent.vmmodel.vmobject.ArrayClass;
import com.oracle.vmagent.vmmodel.vmobject.ClassInfo;
import com.oracle.vmagent.vmmodel.vmobject.FarClass;
import com.oracle.vmagent.vmmodel.vmobject.JavaClass;
import com.oracle.vmagent.vmmodel.vmobject.ObjectArrayClass;
import com.oracle.vmagent.vmmodel.vmobject.PrimitiveType;
import com.oracle.vmagent.vmmodel.vmobject.TypeArrayClass;
import com.oracle.vmagent.vmmodel.vmobject.VMMethod;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class VMModelUpdater extends AbstractVMModelUpdater {
    public VMModel getVMModel() {
        return vmModel;
    }

    /**
     * Sets the inherited criticalErrorHappened flag before logging, so a failure inside the logger
     * cannot leave the flag unset.
     */
    public void reportCriticalError(String descr) {
        criticalErrorHappened = true;
        Logger.error(descr);
    }

    public void reportCriticalError(String descrTemplate, Object ... params) {
        reportCriticalError(String.format(descrTemplate, params));
    }

    /**
     * Opens the debug log lazily in options.workDir on first use. If opening fails the error is
     * logged and null is returned, and the next call tries again because logStream is still null.
     */
    OutputStream getLogStream() {
        if (logStream == null) {
            try {
                File file = new File(options.workDir, options.vmModelLogFileName);
                logStream = new FileOutputStream(file);
                Logger.info("Profiler log file opened: " + file.getPath());
            } catch (Exception e) {
                Logger.error("Error opening profiler log file: " + e);
            }
        }
        return logStream;
    }

    /**
     * Takes every collaborator from the proxy, so the transport, options and model must already
     * exist when the proxy builds this updater. Statistics come from the transport, not from the
     * proxy.
     */
    public VMModelUpdater(ProxyImpl proxy) {
        this.proxy = proxy;
        this.transport = proxy.getTransport();
        this.options = proxy.getOptions();
        this.vmModel = proxy.getVMModel();
        this.stats = transport.getStatistics();
    }

    /**
     * Does nothing unless vmModelLogOn is set. Write errors are logged and swallowed so that
     * logging never stops stream processing.
     */
    private void vmModelLog(String format, Object ... args) {
        if (options.vmModelLogOn) {
            try {
                String s = String.format(format, args) + "\n";
                byte[] bytes = s.getBytes();
                OutputStream out = getLogStream();
                if (out != null)
                    out.write(bytes, 0, bytes.length);
            } catch (IOException e) {
                Logger.error("Error logging a message: " + e);
            }
        }
    }

    /**
     * A skippable block has its two low bits equal to 3, type ID 4 in bits 4-7 and its length in
     * the upper 16 bits. For example, 0x00100043 gives kind 3 and type 4, so 16 bytes are skipped.
     * Any other word yields 0.
     */
    int getBytesToSkip(int word) {
        int bytesToSkip = 0;
        int kind = word & 3;
        if (kind == 3) {
            int typeID = word >> 4 & 0xF;
            if (typeID == 4) {
                bytesToSkip = word >>> 16;
            }
        }
        return bytesToSkip;
    }

    @Override
    public void skipVMModelData(int word) {
        // The payload is read into a scratch buffer and discarded. A read failure is only logged,
        // not rethrown.
        int bytesToSkip = getBytesToSkip(word);
        assert bytesToSkip > 0;
        if (bytesToSkip > 0) {
            byte[] bytes = new byte[bytesToSkip];
            try {
                transport.read(bytes, bytesToSkip);
            } catch (IOException e) {
                Logger.error("Error reading data: " + e);
            }
        }
    }

    /**
     * The class object that vmModel.addJavaClass returns is used, which may differ from the
     * argument. Every method queued since the last class record is bound to it and the queue is
     * emptied, so METHOD records must come before the class record they belong to.
     */
    private void addSetJavaClass(int address, JavaClass javaClass) {
        stats.numClass++;
        javaClass = vmModel.addJavaClass(address, javaClass);
        for (VMMethod method : methodsNeedSetClass) {
            method.setClass(javaClass);
        }
        methodsNeedSetClass.clear();
    }

    /**
     * For a primitive array the element type comes from PrimitiveType by ID. For an object array
     * the element class must already be in the model; otherwise an error is logged and the
     * placeholder descriptor "[L??;" is used.
     */
    private ArrayClass getArrayClass(FarClass.Type type, int address, FarClass farClass, int elementClassId) {
        switch (type) {
            case TYPE_ARRAY_CLASS: {
                PrimitiveType elementType = PrimitiveType.get(elementClassId);
                return new TypeArrayClass(address, farClass, elementType);
            }
            case OBJ_ARRAY_CLASS: {
                JavaClass elementType = vmModel.getJavaClass(elementClassId);
                if (elementType != null) {
                    return new ObjectArrayClass(address, farClass, elementType);
                } else {
                    Logger.error("Unknown array element class: " + elementClassId);
                    return new ObjectArrayClass(address, farClass, "[L??;");
                }
            }
            default:
                throw new IllegalArgumentException("Invalid far class type " + type);
        }
    }

    @Override
    public void handleRawAddress(int word) throws IOException {
        // The word has already been consumed, so its stream offset is numBytesProcessed minus 4.
        if (options.debugModel(Options.PRINT_MODEL_BYTES))
            vmModelLog("[%x %08x]", stats.numBytesProcessed - 4, word);

        // Clearing the two low tag bits gives the address used as the lookup key.
        int address = word & ~3;
        VMObject obj = vmModel.getObject(address);

        if (obj instanceof VMThread) {
            stats.numThreadSwitch++;
            VMThread thread = (VMThread)obj;
            vmModel.threadSwitch(thread);
            if (options.vmModelLogOn)
                vmModelLog("ThreadSwitch: " + vmModel.getObject(word));
            return;
        }

        if (obj instanceof VMMethod) {
            stats.numMethodEntry++;
            // The masked index lets callBufferPosition keep increasing while the slots in
            // callBuffer are reused.
            callBuffer[callBufferPosition++ & VMConnectionProtocol.CALL_BUFFER_INDEX_MASK] = address;
            vmModel.methodEntry((VMMethod)obj);
            if (options.vmModelLogOn)
                vmModelLog("MethodEntry: " + vmModel.getObject(word));
            return;
        }

        // For anything other than a thread or method, the next word is the new object's header and
        // address. It is read before the type check so the stream stays in step even on error.
        int newHeader = transport.readWord();
        VMObject newObj = null;

        if (!(obj instanceof FarClass)) {
            String msg = String.format("%08x - %s is not a FarClass", address, obj);
            if (options.vmModelLogOn) vmModelLog(msg);
            reportCriticalError(msg);
            // A non-FarClass owner is a critical error, but an ownerless object is still created
            // and added so that later records keep being processed.
            newObj = new VMObject(newHeader, null);
        } else {
            FarClass farClass = (FarClass)obj;
            FarClass.Type farClsType = farClass.getType();
            switch (farClsType) {
                case FAR_CLASS:
                    newObj = new FarClass(newHeader, farClass, "far_class " + farClass);
                    break;
                case TYPE_ARRAY_CLASS:
                case OBJ_ARRAY_CLASS: {
                    // One word packs the array class ID in the low 16 bits and the element class
                    // or primitive ID in the high 16 bits. For example, 0x00050012 gives array ID
                    // 18 and element ID 5.
                    int w = transport.readWord();
                    int typeArrayId = w & 0xFFFF;
                    int elementId   = (w >>> 16) & 0xFFFF;
                    ArrayClass arrayClass = getArrayClass(farClsType, newHeader, farClass, elementId);
                    // Every array class gets the root Java class as its superclass.
                    arrayClass.setSuperClass(vmModel.getRootJavaClass());
                    addSetJavaClass(typeArrayId, arrayClass);
                    newObj = arrayClass;
                    break;
                }
                case METHOD: {
                    stats.numMethod++;
                    // A method record carries a name symbol followed by a signature symbol. The
                    // pair is joined as name plus descriptor, for example "run()V".
                    String name = readSymbol();
                    String signature = readSignature();
                    newObj = new VMMethod(newHeader, farClass, name + signature);
                    methodsNeedSetClass.add((VMMethod)newObj);
                    break;
                }
                case INSTANCE_CLASS: {
                    String name = readSymbol();
                    // w1 holds the super ID (low 16 bits) and the class ID (high 16 bits). w2
                    // holds the first field ID (low 16 bits), the instance size (bits 16-30) and a
                    // real-class flag (bit 31). For example, w2 = 0x80200003 gives field ID 3,
                    // size 32 and a real class.
                    int w1 = transport.readWord();
                    int w2 = transport.readWord();
                    int superId = w1 & 0xFFFF;
                    int typeId  = (w1 >>> 16) & 0xFFFF;
                    int minFieldId = w2 & 0xFFFF;
                    int size = (w2 >>> 16) & 0x7FFF;
                    boolean realKlass = (w2 >>> 31) != 0;

                    JavaClass javaClass = new JavaClass(newHeader, farClass, name, size, minFieldId);
                    if (!realKlass) javaClass.setFake();
                    // When the super ID equals the class's own ID there is no superclass, so none
                    // is set. Otherwise the superclass must already be in the model.
                    if (superId != typeId) {
                        JavaClass superClass = vmModel.getJavaClass(superId);
                        javaClass.setSuperClass(superClass);
                    }
                    addSetJavaClass(typeId, javaClass);
                    newObj = javaClass;
                    break;
                }

                case MIXED_OOP: {
                    // The low byte is the descriptor index into MIXED_OOP_TYPE_NAMES, and for
                    // threads the next byte is the task ID.
                    int w = transport.readWord();
                    int descr = w & 0xFF;
                    stats.numMiscBytes += 4;

                    // Thread
                    if (descr == MIXED_OOP_TYPE_THREAD) {
                        int taskId = (w >> 8) & 0xFF;
                        // Thread UIDs come from a running 64-bit counter that is post-incremented
                        // and narrowed to int, so they run 0, 1, 2 in arrival order.
                        int threadUID = (int) stats.numNewThread++;
                        if (taskId == VMModel.INVALID_TASK_ID)
                            taskId = VMModel.UNKNOWN_TASK_ID;
                        newObj = new VMThread(newHeader, farClass, taskId, threadUID);
                    } else
                        newObj = new VMObject(newHeader, farClass);

                    // Descriptors beyond the table get no optional name and are otherwise treated
                    // like any other mixed object.
                    if (descr < MIXED_OOP_TYPE_NAMES.length)
                        newObj.setOptionalName(MIXED_OOP_TYPE_NAMES[descr]);
                    break;
                }
                case CLASS_INFO:
                    newObj = new ClassInfo(newHeader, farClass);
                    break;
                default:
                    newObj = new VMObject(newHeader, farClass);
                    break;
            }
        }

        stats.numObject++;

        // Every branch above, including the error branch, reaches here, so each raw-address record
        // that is not a thread or method adds exactly one object.
        vmModel.addJavaHeapObject(newObj);

        if (options.vmModelLogOn)
            vmModelLog("%s: %08x %s", newObj.getOwner(), newHeader, newObj);
    }

    /**
     * A symbol has a header word with type ID 4 in bits 4-7 and its byte length in the upper 16
     * bits, followed by the bytes. For any other header, null is returned and nothing more is
     * read.
     */
    private byte[] readRawSymbol() throws IOException {
        int word = transport.readWord();
        int typeID = (word >> 4) & 0xF;
        if (typeID == 4) {
            int size = word >>> 16;
            byte[] buffer = new byte[size];
            transport.read(buffer, size);
            stats.numSymbol++;
            // The statistic counts the header plus the payload, with the running total rounded up
            // to a multiple of four. For example, starting at 0 a 5-byte symbol adds 9, then 12
            // after adding 3, and 12 after masking.
            stats.numSymbolBytes += 4 + size;
            stats.numSymbolBytes += 3;  // for alignment
            stats.numSymbolBytes &= ~3;
            return buffer;
        } else {
            Logger.error("Stream error. Symbol expected");
            return null;
        }
    }

    /**
     * Each byte becomes a four-character escape, so -1 becomes "\xFF" and the capacity estimate of
     * two characters per byte is only a starting size.
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("\\x%02X", b & 0xff));
        return sb.toString();
    }

    public String readSymbol() throws IOException {
        byte[] buffer = readRawSymbol();
        // A negative first byte means the high bit is set, so the whole symbol is shown as hex
        // escapes instead of being decoded with the default charset.
        if (buffer.length > 0 && buffer[0] < 0) {
            return byteArrayToHex(buffer);
        } else {
            return new String(buffer);
        }
    }

    /**
     * A class ID is two bytes, each with its high bit set and carrying 7 bits, high part first.
     * For example, 0x81 0x85 gives (1 << 7) | 5 = 133, and the largest ID is 16383.
     */
    private int decodeClassId(byte[] buffer, int pos) {
        byte b = buffer[pos++];
        byte bb = buffer[pos];
        assert (b & 0x80) != 0 : "high bit must be set";
        assert (bb & 0x80) != 0 : "low bit must be set";
        return ((b & 0x7f) << 7) | (bb & 0x7f);
    }

    /**
     * A positive byte is a one-character descriptor such as 'I' and uses 1 byte. Otherwise a
     * two-byte class ID is decoded and replaced by that class's descriptor, or "L??;" if it is
     * unknown. The return value is the number of bytes consumed.
     */
    private int appendTypeAt(StringBuilder sb, byte[] buffer, int pos) {
        byte b = buffer[pos];
        if (b > 0) {
            sb.append((char)b);
            return 1;
        } else {
            int typeId = decodeClassId(buffer, pos);
            JavaClass javaClass = vmModel.getJavaClass(typeId);
            sb.append(javaClass == null ? "L??;" : javaClass.getDescriptor());
            return 2;
        }
    }

    private String readSignature() throws IOException {
        byte[] buffer = readRawSymbol();
        // The return type starts at byte 2. If it is a one-byte primitive the parameters start at
        // 3; if it is a two-byte class ID they start at 4. Bytes 0 and 1 are not used here.
        int pos = (buffer[2] >= 0) ? 3 : 4;

        StringBuilder sb = new StringBuilder();
        sb.append('(');
        // Parameters run to the end of the buffer. The return type is appended after ')', so bytes
        // 2, 'I', 'J' with a return type of 'V' read as "(IJ)V".
        while (pos < buffer.length) {
            pos += appendTypeAt(sb, buffer, pos);
        }
        sb.append(')');
        appendTypeAt(sb, buffer, 2);
        return sb.toString();
    }

    /**
     * Replaces everything from the last '.' onward, or appends if there is no dot. For example,
     * "heap.txt" becomes "heap.hprof" and "heap" becomes "heap.hprof".
     */
    private String changeFileNameExt(String fileName, String newExt) {
        int p = fileName.lastIndexOf('.');
        String fileNameWithoutExt = (p < 0) ? fileName : fileName.substring(0, p);
        return fileNameWithoutExt + newExt;
    }

    @Override
    public void handleVMModelRecord(int word) throws IOException {
        // The record type is in bits 4-7, and each case below reads exactly the extra words its
        // record carries.
        int typeID = (word >> 4) & 0xF;
        if (options.debugModel(Options.PRINT_MODEL_BYTES))
            vmModelLog("[%x %08x]", stats.numBytesProcessed - 4, word);

        String dbgStr = "";

        switch (typeID) {

            case 2:
                dbgStr = "VM_DISPOSE";
                vmModel.vmDispose();
                stats.numMiscBytes += 4;
                break;

            case 12: // VM sleep
                vmModel.vmSleep();
                break;

            case 0: {
                // The version is in the upper 16 bits. A mismatch is only logged and processing
                // continues.
                int ver = word >>> 16;
                if (ver != PROTOCOL_VERSION)
                    Logger.error("Unexpected protocol version: " + ver);
                dbgStr = "VERSION " + ver;
                break;
            }

            case 6: {
                dbgStr = "TASK_EVENT";
                // Shifts bind tighter than &, so these read bits 16-23 as the task ID and bits
                // 24-31 as flags. Flag 0x10 means method profiling, 0x20 means object profiling
                // and the low nibble is the event. For example, flags 0x35 enable both kinds of
                // profiling with event 5.
                int taskId = 0xFF & word >> 16;
                int flags  = 0xFF & word >> 24;
                boolean methodProfiling = (flags & 0x10) > 0;
                boolean memoryProfiling = (flags & 0x20) > 0;
                int event = flags & 0xF;
                if (options.vmModelLogOn)
                    dbgStr += String.format("\n  task: #%d, flags=%d, event=%d\n" +
                                    "  profile: methods=%b, objects=%b",
                            taskId, flags, event, methodProfiling, memoryProfiling);
                switch (event) {
                    case TASK_EVENT_START: // task launch
                        vmModel.taskStart(taskId, methodProfiling, memoryProfiling);
                        if (methodProfiling) {
                            Logger.info("methods profiling started");
                            proxy.cpuProfilingStarted(taskId);
                        }
                        if (memoryProfiling) {
                            Logger.info("objects profiling started");
                            proxy.memoryProfilingStarted(taskId);
                        }
                        break;
                    case TASK_EVENT_SWITCH: // task switch
                        vmModel.taskSwitch(taskId);
                        break;
                    // On task exit, profiling listeners are told only about the kinds that are
                    // flagged in this record, and the context tree, if present, is notified last.
                    case TASK_EVENT_TERMINATE: // task exit
                        vmModel.taskStop(taskId);
                        if (methodProfiling) {
                            Logger.info("methods profiling finished");
                            proxy.cpuProfilingFinished(taskId);
                        }
                        if (memoryProfiling) {
                            Logger.info("objects profiling finished");
                            proxy.memoryProfilingFinished(taskId);
                        }
                        ContextTree contextTree = vmModel.getContextTree();
                        if (contextTree != null) {
                            contextTree.notifyTaskFinished(taskId);
                        }
                        break;
                }
                break;
            }

            case 10:
                dbgStr = "HEAP_DUMP";

                String heapDumpFileName = options.vmHeapDumpFileName;
                // With stamping on, an 8-digit hex value of the low 32 bits of the current
                // millisecond clock is inserted before the last '.', or appended when there is no
                // dot. For example, "heap.txt" becomes "heap_1a2b3c4d.txt".
                if (options.dumpStamp) {
                    int period = heapDumpFileName.lastIndexOf('.');
                    if (period < 0)
                        period = heapDumpFileName.length();
                    heapDumpFileName =
                            heapDumpFileName.substring(0, period) +
                                    String.format("_%08x", (int)System.currentTimeMillis()) +
                                    heapDumpFileName.substring(period);
                }

                VMHeapDump heapDump;
                try {
                    // The heap dump reads its own payload from the transport, so it consumes the
                    // rest of this record. Only FileNotFoundException and runtime exceptions are
                    // caught here; other IOExceptions propagate to the caller.
                    heapDump = new VMHeapDump(this, transport);
                    Logger.info("VM heap dump loading");
                    heapDump.read();
                    Logger.info("VM heap dump writing");
                    new VMHeapDumpPlainWriter(heapDump, options.dumpNullRefs, options.workDir, heapDumpFileName).write();
                    if (options.dumpHPROF)
                        new VMHeapDumpHprofWriter(heapDump, options.workDir, changeFileNameExt(heapDumpFileName, ".hprof")).write();
                    Logger.info("VM heap dump OK");
                } catch (FileNotFoundException | RuntimeException e) {
                    Logger.error("Cannot write heap dump " + e);
                }
                break;

            case 1: {
                dbgStr = "ROM_INFO";
                // The segment count is in the upper 16 bits, followed by one start/end word pair
                // per segment, stored as start and length.
                int numSegments = word >>> 16;

                stats.numMiscBytes += 4;
                ROMBlocks romBlocks = new ROMBlocks();

                for (int i = 0; i < numSegments; i++) {
                    int start = transport.readWord();
                    int end = transport.readWord();
                    stats.numMiscBytes += 8;
                    romBlocks.addSegment(i, start, end - start);
                }
                // The model is cleared before the ROM map is loaded, so ROM data from an earlier
                // session does not mix with the new map.
                vmModel.clean();

                // The CRC word selects the map file in the config directory by name. A failed load
                // is reported as critical, but the remaining words are still read so the stream
                // stays aligned.
                int crc = transport.readWord();
                boolean result = new ROMFileLoader(options.configDir, String.format("ROMMap_%08x.txt", crc), vmModel, romBlocks).load();
                if (result)
                    Logger.info("ROM data load OK");
                else
                    reportCriticalError("ROM data load ERROR");
                long lo = transport.readWord();
                long hi = transport.readWord();
                // The low word is masked so its sign does not spread into the upper half. For
                // example, lo = -1 must contribute 0xFFFFFFFF, not all ones.
                vmModel.setTimestampFrequency((hi << 32) | (lo & 0xFFFFFFFFL));
                stats.numMiscBytes += 8;

                if (options.vmModelLogOn)
                    dbgStr += "\n" + romBlocks.toString() + "\nROM data loaded succeed: " + result;

                int heapStart = transport.readWord();
                int heapSize = transport.readWord();
                vmModel.setHeapStart(heapStart);
                vmModel.setHeapCapacity(heapSize);
                stats.numMiscBytes += 8;

                if (options.vmModelLogOn)
                    dbgStr += "\nheap start: " + Integer.toHexString(heapStart) + ", heap capacity: " + (heapSize >> 10) + "KB";

                break;
            }

            case 11: {
                dbgStr = "COMPILER_AREA";

                int start = transport.readWord();
                int top = transport.readWord();
                int methodCount = transport.readWord();
                // The stream sends one fewer than the number of method triplets that follow, so
                // the count is incremented before it is used for both the area and the loop.
                ++methodCount;

                CompilerArea area = vmModel.setCompilerArea(start, top, methodCount);

                Logger.info("Compiler area loading:");
                Logger.info("  METHODS: %d", methodCount);
                Logger.info("  START:   0x%08x", start);
                Logger.info("  TOP:     0x%08x", top);

                for (int i = 0; i < methodCount; ++i) {
                    // Each entry is three words: method, code start and code end.
                    int method = transport.readWord();
                    int startAddress = transport.readWord();
                    int endAddress = transport.readWord();
                    area.addMethod(method, startAddress, endAddress);
                }

                Logger.info("Compiler area load OK");
                break;
            }

            case 5: {
                stats.numMethodExit++;
                dbgStr = "methodExit";
                vmModel.methodExit();
                break;
            }

            case 8: {
                // The size occupies bits 8-31; the low byte holds the record tag.
                int size = word >>> 8;
                dbgStr = "LAST_OBJECT_SIZE: " + size;
                vmModel.setLastObjectSize(size);
                break;
            }

            case 3: {
                // A GC record is the heap bounds followed by free start/end pairs, ended by a zero
                // start word. The bytes counted are 12 for the header and bounds, 8 per pair and 4
                // for the terminator.
                int heapStart = transport.readWord();
                int heapEnd = transport.readWord();
                int freeBytes = 0;
                stats.numGC++;
                stats.numGCBytes += 12;
                dbgStr = "";
                // The whole start/free/finish sequence runs under the model's GC lock, so other
                // code that takes the same lock never sees a half-applied collection.
                synchronized (vmModel.gcLock()) {
                    vmModel.gcStart(heapStart, heapEnd);
                    int start;
                    while ((start = transport.readWord()) != 0) {
                        int end = transport.readWord();
                        stats.numGCBytes += 8;
                        vmModel.gcFree(start, end);
                        if (options.vmModelLogOn)
                            dbgStr += String.format("GC: %08x .. %08x\n", start, end);
                        freeBytes += end - start;
                    }
                    stats.numGCBytes += 4;
                    vmModel.gcFinish();
                }
                if (options.vmModelLogOn)
                    dbgStr += String.format("GC: [%08x, %08x -> %08x] - %d bytes released",
                        heapStart, heapEnd, heapEnd - freeBytes, freeBytes);
                break;
            }

            default:
                // An unknown type only produces an "ERROR" log line; no further words are
                // consumed.
                dbgStr = "ERROR";
        }

        if (options.vmModelLogOn)
            vmModelLog(dbgStr);
    }

    private final Options options;
    private final ProxyImpl proxy;
    private final VMModel vmModel;
    private final Statistics stats;
    private final AgentTransport transport;
    /**
     * Holds methods whose owning class record has not yet arrived. It is drained by
     * addSetJavaClass.
     */
    private final Vector<VMMethod> methodsNeedSetClass = new Vector<VMMethod>();
    /**
     * Opened lazily by getLogStream and kept open for the updater's lifetime.
     */
    private OutputStream logStream;

    // Known types serialized in MIXED_OOPS job
    static final String[] MIXED_OOP_TYPE_NAMES = new String[] {
            "BufferedFile",     // 0
            "ClassParserState", // 1
            "FileDecoder",      // 2
            "Inflater",         // 3
            "JarFileParser",    // 4
            "JavaDebuggerContext", // 5
            "PacketDataBuffer",    // 6
            "PendingLink",         // 7
            "ROMizerHashEntry",    // 8
            "ROMLookupTable",   // 9
            "ROMVector",        // 10
            "Thread",           // 11
            "VirtualStackFrame", // 12
            "Task",              // 13
            "Transport",         // 14
            "WTKThreadRecord",   // 15
            "VMEvent",           // 16
            "VMEventModifier",   // 17
            "JniFrame",          // 18
            "ROMProfile",  // 19
    };

    // Used as an index in MIXED_OOP_TYPE_NAMES array
    static final int MIXED_OOP_TYPE_THREAD = 11;

    /**
     * Compared with the upper 16 bits of the version record.
     */
    private static final int PROTOCOL_VERSION = 1;
}
