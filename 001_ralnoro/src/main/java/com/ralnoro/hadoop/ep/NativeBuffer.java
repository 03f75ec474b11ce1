package com.ralnoro.hadoop.ep;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import org.apache.hadoop.io.Text;

import sun.misc.Unsafe;

/**
 * Growable byte buffer in off-heap memory, taken either from Unsafe or from the TK pool. The
 * garbage collector does not release it, so callers must call free.
 */
public class NativeBuffer implements NativeBufferInterface {

	/**
	 * Get the Unsafe (Native) class instance.
	 */
	private static Unsafe unsafe = null;

	// Get the only instance of the Unsafe class
	static {
		// Reads the Unsafe singleton by reflection. Any failure aborts class initialization, so
		// the class cannot be used at all.
		try {
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			unsafe = (Unsafe) field.get(null);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public static NativeBuffer allocateNative(int id, long capacity){
		return new NativeBuffer(id, capacity, false);
	}
	
	public static NativeBuffer allocateTKNative(int id, long capacity){
		return new NativeBuffer(id, capacity, true);
	}

	private NativeTextBuffer nativeTextBuffer;

	private int id;
	private int length;
	public  int rowArraySize;
	private int reallocCount;
	private long capacity;
	private long address;

	// Set to true when allocated from the TK memory pool
	private boolean isTKPool;

	private NativeBuffer(int id, long capacity, boolean isTKBuffer) {
		if (capacity < 0) {
			throw new IllegalArgumentException();
		}
		// A capacity of 0 allocates nothing and leaves address at 0. The stored capacity includes
		// the extra page: 10 bytes with 4096-byte pages gives 4106.
		if (capacity > 0L) {
			// Reserve one extra page beyond the requested size
			capacity = capacity + unsafe.pageSize();
			if (isTKBuffer) {
				this.address = EmbeddedProcess.tkmAlloc(capacity);
			} else {
				this.address = unsafe.allocateMemory(capacity);
			}
			if (address==0) {
				throw new RuntimeException("Failure in NativeBuffer: Unable to allocate native memory. Requested memory size=[" + capacity + "] bytes");
			}
		}
		this.id = id;
		this.isTKPool = isTKBuffer;
		this.capacity = capacity;
	}

	/**
	 * Sets capacity to exactly newSize, with no extra page. The memory may move, so callers must
	 * use the returned address, not one they saved earlier.
	 */
	public long realloc(long newSize) {
		reallocCount++;
		capacity = newSize;
		if (isTKPool) {
			address = EmbeddedProcess.tkmRealloc(address, newSize);
		} else {
			address = unsafe.reallocateMemory(address, newSize);
		}
		if (address == 0L) {
			throw new RuntimeException("NativeBuffer: Unable to re-allocate native memory.");
		}
		return address;
	}

	/**
	 * Memory goes back to the pool that allocated it. Length and row count are reset, but capacity
	 * keeps its old value.
	 */
	public void free() {
		if (isTKPool) {
			EmbeddedProcess.tkmRelease(address);
		} else {
			unsafe.freeMemory(address);
		}
		address = 0L;
		reset();
	}

	public void set(String string) {
		set(string.getBytes());
	}

	/**
	 * Does not grow the buffer, so the caller must make sure there is room at address + length.
	 */
	public void set(byte value) {
		unsafe.putByte(address + length, value);
		length++;
	}

	public void set(long indx, byte value) {
		unsafe.putByte(address + indx, value);
		length++;
	}

	public void set(byte[] src) {
		set(src, 0, src.length);
	}

	public void set(byte[] src, int offset, int len) {
		// The OR is negative if any term is negative. That catches a negative offset or len, an
		// int overflow of offset + len, and a range past the end of src.
		if ((offset | len | (offset + len) | (src.length - (offset + len))) < 0) {
			throw new IndexOutOfBoundsException();
		}
		long size = length + len;
		// Grows to exactly the needed size, so later appends reallocate again. For example, length
		// 4100 plus 33 bytes gives a capacity of 4133.
		if (size > capacity) {
			// We only need to realloc once for this entire append
			realloc(size);
		}
		int end = offset + len;
		for (int i = offset; i < end; i++) {
			unsafe.putByte(address + length, src[i]);
			length++;
		}
	}
	
	/**
	 * The native offset equals the array offset: the bytes at address + offset go to dst[offset]
	 * onward.
	 */
	public void get(byte[] dst, int offset, int len) {
		if ((offset | len | (offset + len) | (dst.length - (offset + len))) < 0) {
			throw new IndexOutOfBoundsException();
		}
		int end = offset + len;
		for (int i = offset; i < end; i++) {
			dst[i] = unsafe.getByte(address +i);
		}
	}

	public byte get(long indx) {
		return unsafe.getByte(address + indx);
	}

	public void reset() {
		this.length = 0;
		this.rowArraySize = 0;
	}

	public long getAddress() {
		return address;
	}

	public void setAddress(long newAddress) {
		this.address = newAddress;
	}

	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long value) {
		capacity = value;
	}

	public int getReallocCount() {
		return reallocCount;
	}

	public void setReallocCount(int count) {
		this.reallocCount = count;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int len) {
		length = len;
	}

	public int getRowArraySize() {
		return rowArraySize;
	}

	public void setRowArraySize(int rowArraySize) {
		this.rowArraySize = rowArraySize;
	}

	/**
	 * Built lazily, with one view per buffer. Synchronized so that concurrent callers get the same
	 * instance.
	 */
	public synchronized NativeTextBuffer getTextBuffer() {
		if (nativeTextBuffer == null) {
			nativeTextBuffer = new NativeTextBuffer(this);
		}
		return nativeTextBuffer;
	}

	/**
	 * Text view whose writes go into the enclosing native buffer, not into the storage inherited
	 * from Text.
	 */
	public class NativeTextBuffer extends Text implements NativeBufferInterface {
		
		private NativeBuffer nativeBuffer;

		public NativeTextBuffer(NativeBuffer natBuffer) {
			this.nativeBuffer = natBuffer;
		}

		@Override
		public void set(String string) {
			try {
				// With replace set to true, malformed input is substituted instead of thrown. Only
				// limit bytes are copied, because the backing array can be longer than the encoded
				// text.
				ByteBuffer bb = encode(string, true);
				this.nativeBuffer.set(bb.array(), 0, bb.limit());
			} catch (CharacterCodingException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(),e);
			}
		}
		
		@Override
		public void set(byte[] bytes) {
			nativeBuffer.set(bytes, 0, bytes.length);
		}

		public void set(Text text) {
			nativeBuffer.set(text.getBytes(), 0, text.getLength());
		}
		
		@Override
		public void set(byte[] bytes, int start, int len) {
			nativeBuffer.set(bytes, start, len);
		}
		
		/**
		 * Does nothing, so the content remains until the native buffer is reset.
		 */
		public void clear() {
		}
		
		@Override
		public void append(byte[] src, int offset, int len){
			nativeBuffer.set(src, offset, len);
		}
		
		@Override
		public void set(byte value) {
			nativeBuffer.set(value);
		}

		@Override
		public void set(long indx, byte value) {
			nativeBuffer.set(indx, value);
		}
	}
	
	/**
	 * Appends 40 copies of a 33-byte cycle of A to Z (1320 bytes), then compares the byte sums
	 * before and after.
	 */
	private static void testNativeBuffer(NativeBuffer buffer){
		int sum = 0;
		int length = 33;
		byte[] src = new byte[length];
		int i = 65;
		
		for(int r = 0; r < src.length; r++){
			if(i > 90){
				i = 65;
			}
			src[r] = (byte)i++;	
		}
		
		for(int d = 0; d < 40; d++){
			
		
			System.out.println("L=" + length + " Length/Capacity = "  + buffer.getLength() + " / " + buffer.getCapacity());
			for(int s = 0; s < src.length; s++){
				sum += src[s];
			}
			
			buffer.set(src, 0, src.length);
		}
		
		System.out.println("Original Checksum = " + sum);
		sum = 0;
		
		for(int x = 0; x < buffer.getLength(); x++){
			sum += buffer.get(x);
		}
		
		System.out.println("Current  Checksum = " + sum);
		
		buffer.free();
	}
	
	/**
	 * Test functionality of Native Memory.
	 */
	public static void main(String[] args) {
		// With 4096-byte pages, the 1320 bytes fit in 10 + 4096 without a realloc.
		testNativeBuffer(NativeBuffer.allocateNative(1, 10));
	}
}
