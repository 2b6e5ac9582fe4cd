/*
 * Rebuilds a reference graph of the VM heap from a word stream read over the agent transport.
 * read() takes the heap top address and a fixed start word, then reads a series of records, each
 * made of a node-start word, attribute words with their payloads, and reference words, until a
 * node address passes the heap top. Nodes are created lazily by getNode, keyed by address, and
 * tied to the VMModel object or compiled method at that address. The root and top addresses get
 * placeholder nodes first, so references recorded from the root address land on the placeholder.
 * Byte and object counts are added to the transport's shared Statistics as words are consumed.
 */
package com.oracle.vmagent.tooling.heapdump;

import com.oracle.vmagent.proxy.VMModelUpdater;
import com.oracle.vmagent.proxy.transport.AgentTransport;
import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.util.Statistics;
import com.oracle.vmagent.util.Unsigned;
import com.oracle.vmagent.vmmodel.CompilerArea;
import com.oracle.vmagent.vmmodel.VMModel;
import com.oracle.vmagent.vmmodel.vmobject.FarClass;
import com.oracle.vmagent.vmmodel.vmobject.JavaClass;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

public class VMHeapDump {

	/**
	 * A word with this bit set starts a node; the node address is the word with the bit cleared.
	 */
	static final int HEAP_DUMP_NODE = 1;

	/**
	 * An attribute word has both low bits set, and every attribute code below has them set as
	 * well.
	 */
	static final int HEAP_DUMP_ATTR = 3;

	static final int TASK_BOUNDARY_ATTR = 7;

	static final int ARRAY_LENGTH_ATTR = 11;

	static final int CLASS_ADDR_ATTR = 15;

	static final int CLASS_ID_ATTR = 19;

	static final int STACK_THREAD_ATTR = 23;

	static final int SYMBOL_ATTR = 27;

	static final int STRING_ATTR = 31;

	/**
	 * Masks the low 16 bits of an attribute word, which pick its kind; the high 16 bits carry a
	 * small payload such as a length, class ID or character count.
	 */
	static final int MAX_HEAP_DUMP_ATTR = 0xFFFF;

	static final int ROOT_ADDR = 12;

	static final int NULL_ADDR = 0;

	private final AgentTransport transport;

	private final VMModelUpdater updater;

	private final Statistics stats;

	private final CompilerArea compilerArea;

	private final VMModel vmModel;

	/**
	 * Ordered by unsigned address, so iteration follows ascending heap addresses.
	 */
	private final SortedMap<Integer, VMHeapDumpNode> nodes;

	private int topHeapAddr;

	private VMHeapDumpNode rootNode;

	private VMHeapDumpNode topNode;

	int getHeapTop() {
		return this.topHeapAddr;
	}

	VMModel getVMModel() {
		return this.vmModel;
	}

	Collection<VMHeapDumpNode> getNodes() {
		return this.nodes.values();
	}

	VMHeapDumpNode getRootNode() {
		return this.rootNode;
	}

	VMHeapDumpNode getTopNode() {
		return this.topNode;
	}

	private int readWord() throws IOException {
		final int value = this.transport.readWord();
		this.stats.numHeapDumpBytes += 4;
		return value;
	}

	/**
	 * The symbol is read through the model updater, which counts its bytes as symbol bytes; that
	 * delta is also added to the heap dump byte count.
	 */
	private String readSymbol() throws IOException {
		final long beforeSymbolBytes = this.stats.numSymbolBytes;
		final String symbol = this.updater.readSymbol();
		this.stats.numHeapDumpBytes += this.stats.numSymbolBytes - beforeSymbolBytes;
		return symbol;
	}

	/**
	 * Reads two bytes per character. Each line break is replaced by a backslash followed by n, so
	 * "a\r\nb" becomes a, backslash, n, b.
	 */
	private String readString(final int numChars) throws IOException {
		final int numBytes = numChars * 2;
		final byte[] bytes = new byte[numBytes];
		this.transport.read(bytes, numBytes);
		this.stats.numHeapDumpBytes += numBytes;
		return new String(bytes, AgentTransport.isLittleEndian() ? "UTF-16LE" : "UTF-16").replaceAll("\\r\\n|\\r|\\n", "\\\\n");
	}

	public VMHeapDump(final VMModelUpdater updater, final AgentTransport transport) {
		super();
		this.updater = updater;
		this.transport = transport;
		this.vmModel = updater.getVMModel();
		this.stats = transport.getStatistics();
		this.compilerArea = this.vmModel.getCompilerArea();
		// Unsigned comparison: 0x80000000 sorts after 0x7FFFFFFF, which a plain Integer comparison
		// would place before it.
		this.nodes = new TreeMap<Integer, VMHeapDumpNode>(new Comparator<Integer>() {

			@Override
			public int compare(final Integer i, final Integer j) {
				if (i.intValue() == j.intValue()) {
					return +0;
				} else if (Unsigned.ADDR(i) < Unsigned.ADDR(j)) {
					return -1;
				} else {
					return +1;
				}
			}

		});
	}

	/**
	 * Address zero yields null and adds no node. Any other address gets one node, created on first
	 * use. Its object comes from the model, or from the compiler area when the model has none, and
	 * it may stay null.
	 */
	VMHeapDumpNode getNode(final int addr) {
		if (addr == NULL_ADDR) {
			return null;
		}
		VMHeapDumpNode node = this.nodes.get(addr);
		if (node == null) {
			VMObject vmObj = this.vmModel.getObject(addr);
			if (vmObj == null && this.compilerArea != null && this.compilerArea.contains(addr)) {
				vmObj = this.compilerArea.findMethod(addr);
			}
			node = new VMHeapDumpNode(addr, vmObj);
			this.nodes.put(addr, node);
		}
		return node;
	}

	/**
	 * Throws if the model already has an object at the address. Otherwise it stores a zero-size
	 * FarClass placeholder named "<root>" or "<top>", so later getNode calls for this address
	 * reuse it.
	 */
	private VMHeapDumpNode addFakeNode(final int addr, final String name) throws IllegalArgumentException {
		final VMObject vmObj = this.vmModel.getObject(addr);
		if (vmObj != null) {
			final String err = "Invalid " + name + " node of the Java heap dump: " + addr;
			this.updater.reportCriticalError(err);
			throw new IllegalArgumentException(err);
		} else {
			VMObject fakeClass = new FarClass(addr, null, "<" + name + ">");
			fakeClass.setSize(0);
			final VMHeapDumpNode node = new VMHeapDumpNode(addr, fakeClass);
			this.nodes.put(addr, node);
		}
		return this.getNode(addr);
	}

	public void read() throws IOException {
		// The stream opens with the heap top address, which bounds the read loop, followed by the
		// root node-start word.
		this.topHeapAddr = this.readWord();
		final int root = this.readWord();
		if (root != (ROOT_ADDR | HEAP_DUMP_NODE)) {
			this.updater.reportCriticalError("Invalid Java heap dump start: 0x%08x", root);
			return;
		}
		// The start word must be ROOT_ADDR with the node bit set, which is 13. Clearing that bit
		// gives 12, the first node address.
		int addr = root ^ 1;
		this.rootNode = this.addFakeNode(addr, "root");
		this.topNode = this.addFakeNode(this.topHeapAddr, "top");
		while (Unsigned.ADDR(addr) <= Unsigned.ADDR(this.topHeapAddr)) {
			this.stats.numHeapDumpObjects++;
			VMHeapDumpNode node = this.getNode(addr);
			int word;
			// Example: an array length of 5 arrives as 0x0005000B. Its low two bits are both set,
			// its low 16 bits are 11, and its high 16 bits give 5. Class address and stack thread
			// attributes take one extra word, and symbols and strings take variable-length data.
			// Unknown attributes are logged and reading goes on.
			for (word = this.readWord(); (word & HEAP_DUMP_ATTR) == HEAP_DUMP_ATTR; word = this.readWord()) {
				switch (word & MAX_HEAP_DUMP_ATTR) {
					case TASK_BOUNDARY_ATTR: {
						node.addAttr(TASK_BOUNDARY_ATTR, word >>> 16);
						break;
					}
					case ARRAY_LENGTH_ATTR: {
						node.addAttr(ARRAY_LENGTH_ATTR, word >>> 16);
						break;
					}
					case CLASS_ADDR_ATTR: {
						final int vclass = this.readWord();
						final VMObject vmObj = this.vmModel.getObject(vclass);
						if (vmObj instanceof JavaClass) {
							node.addAttr(CLASS_ADDR_ATTR, (JavaClass) vmObj);
						} else {
							Logger.error("Unknown or invalid class address 0x%08x", vclass);
						}
						break;
					}

					case CLASS_ID_ATTR: {
						final int cid = (word >>> 16);
						final JavaClass klass = this.vmModel.getJavaClass(cid);
						if (klass instanceof JavaClass) {
							node.addAttr(CLASS_ID_ATTR, klass);
						} else {
							Logger.error("Unknown or invalid class ID %d", cid);
						}
						break;
					}

					case STACK_THREAD_ATTR: {
						final int vstack = this.readWord();
						final VMObject vmObj = this.vmModel.getObject(vstack);
						if (vmObj instanceof VMThread) {
							node.addAttr(STACK_THREAD_ATTR, (VMThread) vmObj);
						} else {
							Logger.error("Unknown or invalid execution stack thread 0x%08x", vstack);
						}
						break;
					}

					case SYMBOL_ATTR: {
						final String symbol = this.readSymbol();
						node.addAttr(SYMBOL_ATTR, symbol);
						break;
					}

					case STRING_ATTR: {
						final int chars = word >>> 16;
						final String string = this.readString(chars);
						node.addAttr(STRING_ATTR, string);
						break;
					}
					default: {
						Logger.error("Unknown attribute of heap dump node 0x%08x", addr);
						break;
					}
				}
			}
			// Words with the low bit clear are addresses of referenced objects, added in stream
			// order. A zero word adds a null reference.
			while ((word & 1) == 0) {
				final VMHeapDumpNode ref = this.getNode(word);
				node.addRef(ref);
				word = this.readWord();
			}
			if ((word & 1) != 1) {
				this.updater.reportCriticalError("Invalid Java heap dump sequence: 0x%08x", word);
				return;
			} else {
				// The first word with the low bit set starts the next node. The loop stops once
				// that address is above the heap top in unsigned terms.
				addr = (word ^ 1);
			}
		}
	}

}
