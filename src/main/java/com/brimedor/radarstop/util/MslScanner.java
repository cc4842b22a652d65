/*
 * Checks a binary header held in a byte array and fills a Result. scanBuffer() reads little-endian
 * fields at fixed offsets and compares one against BO_FLAG. It checks a stored checksum against
 * checksum() over the first 20 bytes and reads a version field. It returns true only when both
 * checks pass.
 */
package com.brimedor.radarstop.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MslScanner {

	public static class Result {
		public boolean checksum_ok;
		public boolean endianess_ok;
		public int version;
	}
	
	/**
	 * Adds each unsigned byte times 0x75 to the running total; example: one byte 0x02 adds 0xEA.
	 */
	private static final long checksum(byte[] buf, int offset, int count, long initial) {
		for (int i = 0; i < count; i++) {
			int b = buf[offset + i] & 0xff;
			initial = (initial+b*0x75) & 0xffffffff; 
		}
		return initial;
	}
	
	/**
	 * The flag is the 16-bit field at 0x0e and the stored checksum is the int at 0x14. Buffers
	 * shorter than 0x44 bytes hit BufferUnderflowException and return false, possibly with some
	 * Result fields already set.
	 */
	public static final boolean scanBuffer(byte[] buf, Result res) {
		try {
			res.version = 0;
			res.checksum_ok = false;
			res.endianess_ok = false;
			ByteBuffer bb = ByteBuffer.wrap(buf);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.position(0x0e);
			res.endianess_ok = ((bb.getShort() & 0xffff) == BO_FLAG);
			bb.getInt();
			long common_chk = (bb.getInt() & 0xffffffffL);
			long calc_chk = checksum(buf, 0, 20, 0);
			res.checksum_ok = (common_chk == calc_chk);
			// After reading the checksum the position is 0x18; adding 0x10 and 0x18 moves it to
			// 0x40, where the version int is read.
			bb.position(bb.position() + 0x10 + 0x18);
			res.version = bb.getInt();
			return (res.checksum_ok && res.endianess_ok);
		} catch (BufferUnderflowException e) {
			return false;
		}
	}
	
	private static final int BO_FLAG = 0xfffe;
}
