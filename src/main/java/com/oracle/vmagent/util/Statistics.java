/*
 * Accumulates counters of received data and profiling events, exposed as public long fields. add()
 * merges another instance into this one. dumpCounterStatictics() writes a count and byte table to
 * the log and then zeroes the counters through clean(). Each dump therefore covers only what was
 * counted since the previous dump.
 */
package com.oracle.vmagent.util;

import com.oracle.vmagent.proxy.transport.PacketStreamAgentTransport;

public class Statistics {

    /**
     * Set once at construction; clean() and add() leave it untouched.
     */
    public long timeStart = System.currentTimeMillis();

    public long numChannelRecord;
    public long numProfilerRecord;
    public long numBytesProcessed;
    public long numProfilerBytes;
    public long numChannelBytes;
    public long numHeapDumpObjects;
    public long numHeapDumpBytes;
    public long numThreadSwitch;
    public long numMethodEntry;
    public long numGC;
    public long numGCBytes;
    public long numMethodExit;
    public long numNewThread;
    public long numMiscBytes;
    public long numObject;
    public long numMethod;
    public long numClass;
    public long numSymbol;
    public long numSymbolBytes;
    public long numPacket;

    public long numCompressedMethodEntry;
    public long numCompressedMethodExit;

    /**
     * Zeroes all counters, timeStart excepted.
     */
    public void clean() {
        numChannelRecord = numProfilerRecord = 0;
        numBytesProcessed = numProfilerBytes = numChannelBytes = 0;
        numHeapDumpBytes = numHeapDumpObjects = 0;
        numThreadSwitch = 0;
        numMethodEntry = numGC = numGCBytes = 0;
        numMethodExit = 0;
        numNewThread = numMiscBytes = numObject =0;
        numMethod = numClass = 0;
        numSymbol = numSymbolBytes = numPacket = 0;
        numCompressedMethodEntry = numCompressedMethodExit = 0;
    }

    /**
     * A null argument is ignored; every counter is summed except numPacket, and timeStart is kept.
     */
    public void add(Statistics x) {
        if (x == null) {
            return;
        }

        numChannelRecord += x.numChannelRecord;
        numProfilerRecord += x.numProfilerRecord;
        numBytesProcessed += x.numBytesProcessed;
        numProfilerBytes += x.numProfilerBytes;
        numChannelBytes += x.numChannelBytes;
        numHeapDumpBytes += x.numHeapDumpBytes;
        numHeapDumpObjects += x.numHeapDumpObjects;
        numThreadSwitch += x.numThreadSwitch;
        numMethodEntry += x.numMethodEntry;
        numGC += x.numGC;
        numGCBytes += x.numGCBytes;
        numMethodExit += x.numMethodExit;
        numNewThread += x.numNewThread;
        numMiscBytes += x.numMiscBytes;
        numObject += x.numObject;
        numMethod += x.numMethod;
        numClass += x.numClass;
        numSymbol += x.numSymbol;
        numSymbolBytes += x.numSymbolBytes;

        numCompressedMethodEntry += x.numCompressedMethodEntry;
        numCompressedMethodExit += x.numCompressedMethodExit;
    }

    public void dumpCounterStatictics() {

        // Profiler bytes not attributed to a known record. Uncompressed method entries and exits
        // count 4 bytes each, thread switches 4, objects 8, and the remaining byte counters as
        // stored. Example: 100 bytes, 10 entries of which 4 are compressed (24), 5 exits (20), 2
        // switches (8) and 1 object (8) leave 40 unknown.
        long unknown = numProfilerBytes
            - (numMethodEntry - numCompressedMethodEntry) * 4
            - (numMethodExit - numCompressedMethodExit) * 4
            - numThreadSwitch * 4
            - numObject * 8
            - numGCBytes
            - numSymbolBytes
            - numHeapDumpBytes
            - numMiscBytes;

        StringBuilder builder = new StringBuilder();

        print(builder, "%n");
        print(builder, "                              count |        bytes%n");
        print(builder, "---------------------------------------------------%n");
        // Adds PACKET_HEADER_SIZE for every packet to the processed bytes.
        print(builder, "Total bytes received                | %,13d%n", numBytesProcessed + numPacket * PacketStreamAgentTransport.PACKET_HEADER_SIZE);
        print(builder, "  channel   records       %9d | %,13d%n", numChannelRecord, numChannelBytes);
        print(builder, "  profiling records       %9d | %,13d%n", numProfilerRecord, numProfilerBytes);
        print(builder, "  packet headers          %9d | %,13d%n", numPacket, numPacket * PacketStreamAgentTransport.PACKET_HEADER_SIZE);
        print(builder, "---------------------------------------------------%n");
        // The format has no line end because printCompressionRatio finishes the row.
        print(builder, "  method entry            %9d | %,13d", numMethodEntry,
                (numMethodEntry - numCompressedMethodEntry) * 4);
        printCompressionRatio(builder, numCompressedMethodEntry, numMethodEntry);
        print(builder, "  method exit             %9d | %,13d", numMethodExit,
                (numMethodExit - numCompressedMethodExit) * 4);
        printCompressionRatio(builder, numCompressedMethodExit, numMethodExit);
        print(builder, "  new objects             %9d | %,13d%n", numObject, numObject * 8);
        print(builder, "    new methods           %9d | %,13d (+Symbols)%n", numMethod, numMethod * 8);
        print(builder, "    new classes           %9d | %,13d (+Symbols)%n", numClass, numClass * 8);
        print(builder, "  GC                      %9d | %,13d%n", numGC, numGCBytes);
        print(builder, "  Symbols                 %9d | %,13d%n", numSymbol, numSymbolBytes);
        print(builder, "  new threads             %9d | %,13d%n", numNewThread, numNewThread * 8);
        print(builder, "  threads switch          %9d | %,13d%n", numThreadSwitch, numThreadSwitch * 4);
        print(builder, "  heap dump               %9d | %,13d%n", numHeapDumpObjects, numHeapDumpBytes);
        print(builder, "  misc                              | %,13d%n", numMiscBytes);
        // The row appears only when the known byte counts do not add up to numProfilerBytes.
        if (unknown != 0) {
            print(builder, "  UNKNOWN                           | %,13d%n", unknown);
        }
        print(builder,"---------------------------------------------------%n");

        Logger.info(builder.toString());

        // Resetting here is what makes each dump cover only the interval since the last one.
        clean();
    }

    /**
     * Ends the row with the percentage of uncompressed events; with 4 of 10 compressed it prints "
     * (60.0%)", and with none compressed only a newline.
     */
    private void printCompressionRatio(StringBuilder builder, long num, long total) {
        if (num == 0) {
            print(builder, "\n");
        } else {
            double ratio = (1.0 - (double) num / total) * 100.0;
            print(builder, " (%.1f%%)%n", ratio);
        }
    }

    /**
     * Formats with String.format and appends to the builder, so the whole table reaches the log as
     * one message.
     */
    private void print(StringBuilder string, String format, Object... args) {
        string.append(String.format(format, args));
    }
}
