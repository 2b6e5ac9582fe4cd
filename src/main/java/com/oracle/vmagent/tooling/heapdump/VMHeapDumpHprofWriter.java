/*
 * Turns a parsed VMHeapDump into HPROF class and object dumps, then writes them out as an HPROF
 * file or prints them as text. The constructor runs prepare(), which walks the nodes in address
 * order, builds array, instance and class dumps, and marks the objects the root node references as
 * roots. It then fills in superclass dumps, links them, and turns chains of internal blueprints
 * into superclass chains before each class dump mimics its fields. Symbols are shared by name
 * through getSymbol, so every class and field name appears once. write() and print() only emit
 * what prepare built.
 */
package com.oracle.vmagent.tooling.heapdump;

import com.oracle.vmagent.tooling.heapdump.hprof.HPROFArrayClassDump;
import com.oracle.vmagent.tooling.heapdump.hprof.HPROFBasicType;
import com.oracle.vmagent.tooling.heapdump.hprof.HPROFClassDump;
import com.oracle.vmagent.tooling.heapdump.hprof.HPROFClassField;
import com.oracle.vmagent.tooling.heapdump.hprof.HPROFHelper;
import com.oracle.vmagent.tooling.heapdump.hprof.HPROFInstanceDump;
import com.oracle.vmagent.tooling.heapdump.hprof.HPROFObjectArrayDump;
import com.oracle.vmagent.tooling.heapdump.hprof.HPROFObjectDump;
import com.oracle.vmagent.tooling.heapdump.hprof.HPROFPrimitiveArrayDump;
import com.oracle.vmagent.tooling.heapdump.hprof.HPROFSymbol;
import com.oracle.vmagent.tooling.heapdump.hprof.HPROFWriter;
import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.util.QueueSet;
import com.oracle.vmagent.vmmodel.vmobject.ArrayClass;
import com.oracle.vmagent.vmmodel.vmobject.FarClass;
import com.oracle.vmagent.vmmodel.vmobject.JavaClass;
import com.oracle.vmagent.vmmodel.vmobject.ObjectArrayClass;
import com.oracle.vmagent.vmmodel.vmobject.TypeArrayClass;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class VMHeapDumpHprofWriter extends VMHeapDumpWriter implements HPROFHelper {

	/**
	 * Class dump ID of the synthetic class loader entry, whose superclass is the root Java class.
	 */
	static final int CLASS_LOADER_ID = 0xCAFEBABE;

	static final String CLASS_LOADER_NAME = "java/lang/ClassLoader";

	/**
	 * Set on a Java class address to form its class dump ID.
	 */
	static final int JAVA_CLASS_MASK = 1;

	/**
	 * Insertion order is kept, so objects are emitted in node address order and classes in the
	 * order they were first needed.
	 */
	private final LinkedHashMap<Integer, HPROFObjectDump> objects;

	private final LinkedHashMap<Integer, HPROFClassDump> classes;

	private final HashMap<String, HPROFSymbol> symbols;

	private final HashSet<VMHeapDumpNode> roots;

	private final JavaClass rootClass;

	public VMHeapDumpHprofWriter(final VMHeapDump dump, final String hdpath, final String name) throws FileNotFoundException {
		super(dump, hdpath, name);
		this.rootClass = dump.getVMModel().getRootJavaClass();
		this.objects = new LinkedHashMap<Integer, HPROFObjectDump>();
		this.classes = new LinkedHashMap<Integer, HPROFClassDump>();
		this.symbols = new HashMap<String, HPROFSymbol>();
		this.roots = new HashSet<VMHeapDumpNode>();
		this.prepare();
	}

	@Override
	public HPROFClassDump getClassDump(final int classId) {
		return classes.get(classId);
	}

	@Override
	public HPROFSymbol getSymbol(final String name) {
		HPROFSymbol symbol = symbols.get(name);
		if (symbol == null) {
			symbol = new HPROFSymbol(name);
			symbols.put(name, symbol);
		}
		return symbol;
	}

	/**
	 * All array classes get the root Java class as their superclass. An existing dump with the
	 * same ID is reused, and a mismatch is only logged.
	 */
	private HPROFClassDump getArrayClassDump(final ArrayClass akc) {
		final int arrayId = getJavaClassDumpId(akc);
		final String arrayName = akc.getName();
		final boolean inHeap = this.heapContains(akc);
		HPROFClassDump akd = classes.get(arrayId);
		final int javaLangObject = getJavaClassDumpId(rootClass);
		if (akd == null) {
			HPROFSymbol symbol = this.getSymbol(arrayName);
			akd = new HPROFArrayClassDump(arrayId, javaLangObject, symbol, inHeap);
			classes.put(arrayId, akd);
		} else {
			if (!(akd instanceof HPROFArrayClassDump) || !akd.getName().sameWith(arrayName) || akd.getSuperId() != javaLangObject) {
				Logger.error("Conflicting array class dumps with ID 0x%08x:\n  %s\n  %s\n", arrayId, akd.getName(), arrayName);
			}
		}
		return akd;
	}

	/**
	 * Names a synthetic field by its type and count; for example, the third OBJECT field is
	 * "<ref3>".
	 */
	@Override
	public HPROFClassField getClassField(final int count, final HPROFBasicType type) {
		String name = null;
		switch (type) {
			case OBJECT: {
				name = "<ref" + count + ">";
				break;
			}
			case LONG: {
				name = "<longPadding" + count + ">";
				break;
			}
			case BYTE: {
				name = "<bytePadding" + count + ">";
				break;
			}
			default: {
				break;
			}
		}
		return new HPROFClassField(this.getSymbol(name), type);
	}

	/**
	 * Example: a class at 0x1000 gets ID 0x1001. A null class gets 0, which elsewhere means no
	 * superclass.
	 */
	private int getJavaClassDumpId(final JavaClass jk) {
		return (jk != null ? jk.getAddress() | JAVA_CLASS_MASK : 0);
	}

	/**
	 * Hashes a key built from the blueprint address in hex, the size, the reference count and the
	 * name. For example, 0x2a0, 16, 2 and "Foo" give the key "2a0:16:2:Foo".
	 */
	private int getInternalClassDumpId(final VMObject blueprint, final String name, final int size, final int refCount) {
		final String key = String.format("%x:%d:%d:%s", blueprint != null ? blueprint.getAddress() : 0, size, refCount, name);
		return key.hashCode();
	}

	/**
	 * The first dump for an ID wins. A later call can only fill in a super ID that is still zero,
	 * and a zero super ID passed in is treated as a match. Any other difference is logged and the
	 * stored dump is returned unchanged.
	 */
	private HPROFClassDump getClassDump(final int id, int superId, final String name, final int refCount, final int instSize, final boolean inHeap) {
		HPROFClassDump kd = classes.get(id);
		if (kd == null) {
			HPROFSymbol classNameSymbol = getSymbol(name);
			kd = new HPROFClassDump(id, superId, classNameSymbol, refCount, instSize, inHeap);
			classes.put(id, kd);
		} else {
			if (kd.getSuperId() == 0) {
				kd.setSuperId(superId);
			}
			if (superId == 0) {
				superId = kd.getSuperId();
			}
			if (!kd.getName().sameWith(name) || kd.getSuperId() != superId || kd.getRefCount() != refCount || kd.getInstanceSize() != instSize || kd.isInHeap() != inHeap) {
				Logger.error("Conflicting class dumps with ID 0x%08x:\n" + "  %s: super=0x%08x, inst_size=%d, refs=%d, in_heap=%b\n" + "  %s: super=0x%08x, inst_size=%d, refs=%d, in_heap=%b\n",
						id, kd.getName(), kd.getSuperId(), kd.getInstanceSize(), kd.getRefCount(), kd.isInHeap(), name, superId, instSize, refCount, inHeap);
			}
		}
		return kd;
	}

	/**
	 * Example: a plain FarClass whose text is "class Foo" becomes "far_class Foo". Subclasses of
	 * FarClass do not get the prefix.
	 */
	private String getInternalClassName(final VMObject vmObj) {
		String className = vmObj.toString();
		if (className.startsWith("instance of ")) {
			className = className.substring("instance of ".length());
		} else if (className.startsWith("class ")) {
			className = className.substring("class ".length());
		}
		if (vmObj.getClass().equals(FarClass.class) && !className.startsWith("far_class")) {
			className = "far_class " + className;
		}
		return className;
	}

	private void prepare() {
		final VMHeapDumpNode rootNode = vmHeapDump.getRootNode();
		final VMHeapDumpNode topNode = vmHeapDump.getTopNode();
		final HashSet<JavaClass> jkSet = new HashSet<JavaClass>();
		final HashMap<VMObject, Integer> blueprintMap = new HashMap<VMObject, Integer>();
		// Objects directly referenced from the root placeholder become GC roots. A set makes the
		// per-node check cheap.
		this.roots.addAll(rootNode.getRefs());
		getClassDump(CLASS_LOADER_ID, getJavaClassDumpId(rootClass), CLASS_LOADER_NAME, 0, rootClass.getInstanceSize(), false);
		Iterator<VMHeapDumpNode> nodesIpr = vmHeapDump.getNodes().iterator();
		while (nodesIpr.hasNext()) {
			final VMHeapDumpNode node = nodesIpr.next();
			// Skips the root and top placeholders and nodes outside the heap range.
			if (!this.heapContains(node) || node == rootNode || node == topNode) {
				continue;
			}
			final VMObject vmObj = node.getObj();
			final FarClass blueprint = vmObj.getBlueprint();
			final int objSize = vmObj.getSize();
			final int nodeRefCount = node.getRefs().size();
			HPROFObjectDump od = null;
			if (blueprint instanceof ArrayClass) {
				// Uses the first array length attribute. Without one, the array is written with
				// length 0.
				int length = -1;
				Iterator<VMHeapDumpAttr> attrsIpr = node.getAttrs().iterator();
				while (attrsIpr.hasNext()) {
					final VMHeapDumpAttr attr = attrsIpr.next();
					if (attr.getType() == VMHeapDump.ARRAY_LENGTH_ATTR) {
						length = attr.getIntValue();
						break;
					}
				}
				if (length < 0) {
					Logger.error("Array instance without length attribute: " + vmObj);
					length = 0;
				}
				if (blueprint instanceof TypeArrayClass) {
					final TypeArrayClass akClass = (TypeArrayClass) blueprint;
					final HPROFBasicType hbt = HPROFBasicType.get(akClass.getElemType());
					this.getArrayClassDump(akClass);
					od = new HPROFPrimitiveArrayDump(node, hbt, length);
					jkSet.add(akClass);
				} else if (blueprint instanceof ObjectArrayClass) {
					final ObjectArrayClass akClass = (ObjectArrayClass) blueprint;
					final HPROFClassDump akd = this.getArrayClassDump(akClass);
					od = new HPROFObjectArrayDump(node, akd.getId(), length);
					jkSet.add(akClass);
				} else {
					throw new IllegalArgumentException("Invalid array class: " + blueprint);
				}
			} else {
				int kdID, superID, instSize, nRefs;
				String kdName;
				boolean inHeap;
				if (blueprint instanceof JavaClass) {
					final JavaClass jk = (JavaClass) blueprint;
					kdName = jk.getName();
					kdID = getJavaClassDumpId(jk);
					superID = getJavaClassDumpId(jk.getSuperClass());
					instSize = jk.getInstanceSize();
					nRefs = jk.getRefCount();
					inHeap = this.heapContains(blueprint);
					jkSet.add(jk);
					if (instSize != objSize) {
						Logger.error("Java object inconsistent with its class 0x%08x: obj_size=%d, instance_size=%d", vmObj.getAddress(), objSize, instSize);
					}
				} else {
					// Objects whose blueprint is not a Java class get an internal class whose ID
					// depends on the blueprint, name, size and reference count. So same-shaped
					// objects share one dump, and it gets a superclass in the blueprint pass
					// below.
					kdName = getInternalClassName(vmObj);
					kdID = getInternalClassDumpId(blueprint, kdName, objSize, nodeRefCount);
					blueprintMap.put(vmObj, Integer.valueOf(kdID));
					superID = 0;
					inHeap = false;
					instSize = objSize;
					nRefs = nodeRefCount;
				}
				final HPROFClassDump kd = getClassDump(kdID, superID, kdName, nRefs, instSize, inHeap);
				od = new HPROFInstanceDump(node, kd);
			}
			objects.put(od.getId(), od);
			if (roots.contains(node)) {
				od.setRoot();
			}
		}
		// For each Java class that was used, adds dumps for its ancestors. Each walk stops at an
		// ancestor that was itself used, since that class starts its own walk, or at the top of
		// the hierarchy.
		Iterator<JavaClass> jksIpr = jkSet.iterator();
		while (jksIpr.hasNext()) {
			final JavaClass jk = jksIpr.next();
			JavaClass sjk = jk.getSuperClass();
			while (sjk != null && !jkSet.contains(sjk)) {
				getClassDump(getJavaClassDumpId(sjk), getJavaClassDumpId(sjk.getSuperClass()), sjk.getName(), sjk.getRefCount(), sjk.getInstanceSize(), this.heapContains(sjk));
				sjk = sjk.getSuperClass();
			}
		}
		// Links each dump to its super dump object. An unknown super ID is logged and leaves the
		// link null.
		Iterator<HPROFClassDump> kdsIpr = classes.values().iterator();
		while (kdsIpr.hasNext()) {
			final HPROFClassDump kd = kdsIpr.next();
			int superId = kd.getSuperId();
			if (superId == 0) {
				continue;
			}
			HPROFClassDump superDump = classes.get(superId);
			if (superDump == null) {
				Logger.error("Unknow super class 0x%08x of the class 0x%08x", superId, kd.getId());
			}
			kd.setSuperDump(superDump);
		}
		// For each internal class, follows the object's blueprint chain and makes each blueprint's
		// dump the superclass of the one before it. Blueprints without a dump get one with size 0
		// and no references, and are queued so their own chains are processed too.
		QueueSet<VMObject> vmQueue = new QueueSet<VMObject>(blueprintMap.keySet());
		while (!vmQueue.isEmpty()) {
			VMObject vmObj = vmQueue.poll();
			VMObject blueprint = vmObj.getBlueprint();
			Integer kdId = blueprintMap.get(vmObj);
			HPROFClassDump kd = classes.get(kdId);
			// Stops at a self-blueprinted object, at a null blueprint, or at a dump that already
			// has a super ID.
			while (blueprint != vmObj && blueprint != null && kd.getSuperId() == 0) {
				vmObj = blueprint;
				blueprint = vmObj.getBlueprint();
				Integer ikdId = blueprintMap.get(vmObj);
				HPROFClassDump superKd;
				if (ikdId != null) {
					superKd = classes.get(ikdId);
				} else {
					String kdName = getInternalClassName(vmObj);
					ikdId = getInternalClassDumpId(blueprint, kdName, 0, 0);
					superKd = getClassDump(ikdId.intValue(), 0, kdName, 0, 0, false);
					blueprintMap.put(vmObj, ikdId);
					vmQueue.add(vmObj);
				}
				kd.setSuperDump(superKd);
				kd = superKd;
			}
		}
		// Runs only after every super dump link above is set.
		kdsIpr = this.classes.values().iterator();
		while (kdsIpr.hasNext()) {
			kdsIpr.next().mimicFields(this);
		}
	}

	/**
	 * HPROF layout: the header, UTF-8 symbol records, class load records, then one heap dump
	 * record holding class roots, class dumps, object roots and object dumps, in that order.
	 */
	@Override
	public void write() throws IOException {
		HPROFWriter odw = new HPROFWriter(vmHeapDumpFile);
		odw.write_header();
		Iterator<HPROFSymbol> smbsIpr = symbols.values().iterator();
		while (smbsIpr.hasNext()) {
			smbsIpr.next().writeUTF8(odw);
		}
		Iterator<HPROFClassDump> clsIpr = this.classes.values().iterator();
		while (clsIpr.hasNext()) {
			clsIpr.next().writeClassLoad(odw);
		}
		odw.start_record(HPROFWriter.HPROF_HEAP_DUMP);
		Iterator<HPROFClassDump> clsrtsIpr = this.classes.values().iterator();
		while (clsrtsIpr.hasNext()) {
			clsrtsIpr.next().writeRootSubtags(odw);
		}
		Iterator<HPROFClassDump> cldpIpr = this.classes.values().iterator();
		while (cldpIpr.hasNext()) {
			cldpIpr.next().writeClassDump(odw);
		}
		Iterator<HPROFObjectDump> objrtsIpr = this.objects.values().iterator();
		while (objrtsIpr.hasNext()) {
			objrtsIpr.next().writeRootSubtags(odw);
		}
		Iterator<HPROFObjectDump> objdpIpr = this.objects.values().iterator();
		while (objdpIpr.hasNext()) {
			objdpIpr.next().writeObjectDump(odw);
		}
		odw.end_record();
		// Ends with a record of tag 14 whose body is a zero u4 followed by a zero u2.
		odw.start_record(14);
		odw.write_u4(0);
		odw.write_u2(0);
		odw.end_record();
		odw.close();
	}

	/**
	 * Writes a text listing of symbols, classes and objects to the same output file that write()
	 * uses.
	 */
	public void print() throws IOException {
		PrintStream ps = new PrintStream(this.vmHeapDumpFile);
		Iterator<HPROFSymbol> smbsIpr = this.symbols.values().iterator();
		while (smbsIpr.hasNext()) {
			smbsIpr.next().print(ps);
		}
		Iterator<HPROFClassDump> cldsIpr = this.classes.values().iterator();
		while (cldsIpr.hasNext()) {
			cldsIpr.next().print(ps);
		}
		Iterator<HPROFObjectDump> odsIpr = this.objects.values().iterator();
		while (odsIpr.hasNext()) {
			odsIpr.next().print(ps);
		}
		ps.close();
	}

}
