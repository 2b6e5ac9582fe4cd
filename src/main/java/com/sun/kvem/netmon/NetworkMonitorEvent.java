/*
 * Plain data holder for one network monitor event: a message descriptor, connection and command
 * type bytes, two int, one long and three string parameters, and a raw byte buffer, all held in
 * public mutable fields.
 */
package com.sun.kvem.netmon;

public class NetworkMonitorEvent {

    public int messageDescriptor;

    public byte connectionType;

    public byte commandType;

    public int intParam1;

    public int intParam2;

    public long longParam1;

    public String stringParam1;

    public String stringParam2;

    public String stringParam3;

    public byte[] buffer;

    /**
     * Leaves every field at its default value, zero for the numbers and null for the strings and
     * the buffer.
     */
    public NetworkMonitorEvent() {
    }

    /**
     * Parameter order differs from field order: connectionType comes before messageDescriptor, and
     * command is stored in commandType; the buffer array is kept by reference.
     */
    public NetworkMonitorEvent(final byte connectionType,
            final int messageDescriptor, final byte command, final int i1,
            final int i2, long longParam1, final String s1, final String s2,
            final String s3, final byte[] buffer) {
        this.connectionType = connectionType;
        this.commandType = command;
        this.intParam1 = i1;
        this.intParam2 = i2;
        this.longParam1 = longParam1;
        this.stringParam1 = s1;
        this.stringParam2 = s2;
        this.stringParam3 = s3;
        this.buffer = buffer;
        this.messageDescriptor = messageDescriptor;
    }

    @Override
    public String toString() {
        // The buffer contents are not part of the returned text.
        return "Network Monitor Event: md = " + messageDescriptor +
                ", connectionType = " + connectionType +
                ", commandType = " + commandType + ", i1 = " + intParam1 +
                ", i2 = " + intParam2 + ", l1 = " + longParam1 + ", s1 = " +
                stringParam1 + ", s2 = " + stringParam2 + ", s1 = " +
                stringParam3;
    }
}
