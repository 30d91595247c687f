/*
 * Maps positions to strings sparsely: a lookup returns the value stored at the nearest position at
 * or below the one asked for. One entry therefore covers a run of positions until the next entry.
 * The map operations are synchronized, and the whole object can be written to and read back from a
 * stream with Java serialization.
 */
package com.evdelin.cache.window;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TreeMap;

public final class SparseStrings implements Serializable {
	
	private final TreeMap<Integer, String> entries;
	private int size;
	private final String name;
	
	public SparseStrings(String name) {
		this.name = name;
		this.entries = new TreeMap<Integer, String>();
	}	
	
	synchronized public void put(int pos, String value) {
		// size counts distinct positions, so replacing the value at an existing position does not
		// grow it.
		if (!entries.containsKey(pos)) size++;
		entries.put(pos, value);
	}
	
	public int getSize() {
		return size;
	}
	
	public String getName() {
		return name;
	}
		
	synchronized public String get(int pos) {
		// With entries at 0 and 10, get(7) returns the value at 0 and get(12) the value at 10; a
		// position before the first entry, or an entry holding null, yields "?".
		Integer key = entries.floorKey(pos);
		if (key == null) return "?";
		String value =  entries.get(key);
		if (value == null) return "?";
		return value;
	}
	
	synchronized public void clear() {
		entries.clear();
		size = 0;
	}
	
	/**
	 * Returns false and reports an assertion failure if serialization throws; closing the object
	 * stream also closes out.
	 */
	public boolean writeTo(OutputStream out) {
        ObjectOutput oOut;
        try {
	        oOut = new ObjectOutputStream(out);
	        oOut.writeObject(this);
	        oOut.close();
	        return true;
			
		} catch (Exception e) {
			Logger2.error("PL-S", e.toString());
			BaseApplication.assertFailWith(e);
			return false;
		}	
	}
	
	public static SparseStrings fromBytes(byte[] bytes) {
		return readFrom(new ByteArrayInputStream(bytes));
	}
	
	/**
	 * Returns null on any read or cast failure instead of throwing.
	 */
	public static SparseStrings readFrom(InputStream in) {
		ObjectInput oIn;
        try {
			oIn = new ObjectInputStream(in);
		    SparseStrings o = (SparseStrings) oIn.readObject();
		    oIn.close();
		    return o;
			
		} catch (Exception e) {
			Logger2.error("PL-DS", e.toString());
			return null;
		}	
		
	}
	
}
