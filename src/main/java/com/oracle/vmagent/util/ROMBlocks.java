/*
 * Holds the start and end of up to twelve memory segments, indexed by id and named by rangeNames,
 * and rebases object addresses against them. Heap and data addresses are offsets into one segment,
 * while text addresses are offsets into the text segments placed end to end.
 */
package com.oracle.vmagent.util;

import com.oracle.vmagent.vmmodel.vmobject.VMObject;

public class ROMBlocks
{
	public static final int MAX_SEGMENTS_NUMBER = 12;
	static final int RANGE_HEAP = 0;
	static final int RANGE_DATA = 1;
	static final int RANGE_TEXT0 = 2;
	static final int RANGE_TEXT9 = MAX_SEGMENTS_NUMBER;
	static final String[] rangeNames = {"HEAP", "DATA", "TEXT0", "TEXT1", "TEXT2", "TEXT3", "TEXT4",
			"TEXT5", "TEXT6", "TEXT7", "TEXT8", "TEXT9"};
	
	/**
	 * Ids outside 0 to 11 give null.
	 */
	public static String getSegmentName(int segm_id) {
		return (segm_id < 0 || segm_id >= MAX_SEGMENTS_NUMBER) ? null : rangeNames[segm_id];
	}
	
	/**
	 * One slot per segment id; a slot stays null until addSegment fills it, and getSegmentLength
	 * and fixupObjectAddress need the slots they read to be filled.
	 */
	Range[] ranges = new Range[MAX_SEGMENTS_NUMBER];
	
	public static int getSegmId(String segmName) {
		for(int i = 0; i < rangeNames.length; i++) {
			if(rangeNames[i].equals(segmName))
				return i;
		}
		return -1;
	}
	
	public static boolean isJavaHeap(int segm_id) {
		return segm_id == RANGE_HEAP;
	}
	
	class Range
	{
		int start;
		int end;
		String name;

		Range(int start, int end, int segment)
		{
			this.start = start;
			this.end = end;
			this.name = rangeNames[segment];
		}

		public int length()
		{
			return end - start;
		}

		public String toString()
		{
			return name
			+ "[" + Integer.toHexString(start) + ".." + Integer.toHexString(end) + "]"
			+ " (length:" + length() + ")";
		}
	}

	public void addSegment(int segm_id, int start, int length)
	{
		// Out-of-range ids are ignored, and a repeat call for an id replaces its range.
		if (segm_id < 0 || segm_id >= MAX_SEGMENTS_NUMBER)
		{
			return;
		}
		ranges[segm_id] = new Range(start, start + length, segm_id);
	}

	public int getSegmentLength(int segm_id)
	{
		if (segm_id < 0 || segm_id >= MAX_SEGMENTS_NUMBER)
		{
			return -1;
		}
		return ranges[segm_id].length();
	}

	// heap and data addresses are segment-relative; text addresses span the text segments in order
	public void fixupObjectAddress(VMObject object, int segm_id)
	{
		if (segm_id == RANGE_HEAP || segm_id == RANGE_DATA)
		{
			object.fixup(object.getAddress() + ranges[segm_id].start);
			return;
		}
		// The address is an offset into TEXT0..TEXT9 laid end to end. With TEXT0 0x100 long, 0x140
		// becomes TEXT1's start plus 0x40. An offset equal to a segment's length maps to the
		// next segment's start.
		int address = object.getAddress();
		// An offset past every text segment leaves the loop with the total text length subtracted
		// and no segment start added.
		for (int i = RANGE_TEXT0; i < MAX_SEGMENTS_NUMBER; i++)
		{
			if (address < ranges[i].length())
			{
				address += ranges[i].start;
				break;
			}
			address -= ranges[i].length();
		}

		object.fixup(address);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("ROMBlocks {\n");
		for (int i = 0; i < MAX_SEGMENTS_NUMBER; i++)
		{
			sb.append("  " + ranges[i] + "\n");
		}
		sb.append("}");
		return sb.toString();
	}

}
