/*
 * Wraps a block of off-heap memory, taken either from Unsafe or from the EmbeddedProcess tkm
 * allocator, as an append-only byte buffer with a write length, a capacity and an id. Appends that
 * would pass capacity grow the block through realloc. free releases the block through the
 * allocator that made it and resets the counters. A lazily made inner Text subclass sends Text
 * setters to the outer buffer's appends, so Text callers write straight into native memory.
 */
package com.ralnoro.hadoop.ep;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import org.apache.hadoop.io.Text;

import sun.misc.Unsafe;

public class NativeBuffer implements NativeBufferInterface
{
	private static Unsafe unsafe = null;

	/**
	 * Reads the private theUnsafe field by reflection. Any failure is rethrown as a
	 * RuntimeException, so the class fails to initialize.
	 */
	static
	{
		try
		{
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			unsafe = (Unsafe) f.get(null);
		} catch (SecurityException e1)
		{
			e1.printStackTrace();
			throw new RuntimeException(e1);
		} catch (NoSuchFieldException e1)
		{
			e1.printStackTrace();
			throw new RuntimeException(e1);
		} catch (IllegalArgumentException e1)
		{
			e1.printStackTrace();
			throw new RuntimeException(e1);
		} catch (IllegalAccessException e1)
		{
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}
	}

	private NativeTextBuffer nativeTextBuffer;
	private int id;
	private int length;
	public int rowArraySize;
	private int reallocCount;
	/**
	 * Capacity in bytes, including the extra page added at construction.
	 */
	private long capacity;
	private long address;
	private boolean isTKPool;

	public static NativeBuffer allocateNative(int id, long capacity)
	{
		return new NativeBuffer(id, capacity, false);
	}
	
	public static NativeBuffer allocateTKNative(int id, long capacity)
	{
		return new NativeBuffer(id, capacity, true);
	}

	/**
	 * A size of 0 allocates nothing, leaving address and capacity at 0. For example, size 10 with
	 * a 4096-byte page allocates and records 4106 bytes.
	 */
	private NativeBuffer(int id, long size, boolean isTKPool)
	{
		if (size < 0)
			throw new IllegalArgumentException();

		if (size > 0)
		{
			// Add one page for buffer overrun
			// Extra page is used in set to prevent buffer overrun if pass
			// through byte by byte
			size += unsafe.pageSize();
			if (isTKPool)
				address = EmbeddedProcess.tkmAlloc(size);
			else
				address = unsafe.allocateMemory(size);
			if (address == 0)
				throw new RuntimeException(
						"Failure in NativeBuffer: Unable to allocate native memory. Requested memory size=["
								+ size + "] bytes");
		}

		this.id = id;
		this.isTKPool = isTKPool;
		capacity = size;
	}

	/**
	 * Capacity is updated before the call and takes exactly newSize, with no extra page added. The
	 * returned address replaces the old one, which the allocator may have moved.
	 */
	public synchronized long realloc(long newSize)
	{
		reallocCount++;

		capacity = newSize;
		if (isTKPool)
			address = EmbeddedProcess.tkmRealloc(address, newSize);
		else
			address = unsafe.reallocateMemory(address, newSize);
		if (address == 0)
			throw new RuntimeException(
					"NativeBuffer: Unable to re-allocate native memory.");
		return address;
	}

	/**
	 * Frees through the allocator chosen at construction. Address and length go to 0, but capacity
	 * keeps its last value.
	 */
	public synchronized void free()
	{
		if (isTKPool)
			EmbeddedProcess.tkmRelease(address);
		else
			unsafe.freeMemory(address);
		address = 0;
		reset();
	}

	public void set(String string)
	{
		set(string.getBytes());
	}
	
	/**
	 * A full buffer grows by one page, so bytes appended one at a time realloc once a page.
	 */
	public synchronized void set(byte value)
	{
		if (length >= capacity)
			realloc(capacity + unsafe.pageSize());
		unsafe.putByte(address + length, value);
		length++;
	}

	/**
	 * Writes at an absolute offset with no capacity check and always bumps length, whatever the
	 * index. The caller must keep indx within capacity.
	 */
	public void set(long indx, byte value)
	{
		unsafe.putByte(address + indx, value);
		length++;
	}

	public void set(byte[] src)
	{
		set(src, 0, src.length);
	}

	public synchronized void set(byte[] src, int offset, int len)
	{
		// The OR of the four values is negative if any one is. This rejects a negative offset or
		// len, an int overflow of offset+len, and a range past the array end.
		if ((offset | len | (offset + len) | (src.length - (offset + len))) < 0)
			throw new IndexOutOfBoundsException();

		// Grows to exactly the needed size. For example, length 4100, capacity 4106 and len 33
		// give a realloc to 4133.
		long size = length + len;
		if (size > capacity)
			realloc(size);

		int end = offset + len;
		for (int i = offset; i < end; i++)
		{
			unsafe.putByte(address + length, src[i]);
			length++;
		}
	}

	public void get(byte[] dst, int offset, int len)
	{
		if ((offset | len | (offset + len) | (dst.length - (offset + len))) < 0)
			throw new IndexOutOfBoundsException();
		int end = offset + len;
		for (int i = offset; i < end; i++)
		{
			// Reads from native offset i, the same index used in dst, so the native read starts at
			// offset, not at 0.
			dst[i] = unsafe.getByte(address + i);
		}
	}

	public byte get(long indx)
	{
		return unsafe.getByte(address + indx);
	}

	public synchronized void reset()
	{
		length = 0;
		rowArraySize = 0;
	}

	public long getAddress()
	{
		return address;
	}

	public synchronized void setAddress(long newAddress)
	{
		this.address = newAddress;
	}

	public long getCapacity()
	{
		return capacity;
	}

	public synchronized void setCapacity(long value)
	{
		this.capacity = value;
	}

	public int getReallocCount()
	{
		return reallocCount;
	}

	public synchronized void setReallocCount(int count)
	{
		this.reallocCount = count;
	}

	public int getId()
	{
		return id;
	}

	public synchronized void setId(int id)
	{
		this.id = id;
	}

	public int getLength()
	{
		return length;
	}

	public synchronized void setLength(int len)
	{
		this.length = len;
	}
	
	public int getRowArraySize()
	{
		return rowArraySize;
	}
	
	public synchronized void setRowArraySize(int rowArraySize)
	{
		this.rowArraySize = rowArraySize;
	}

	/**
	 * Synchronized so that each buffer creates only one text view.
	 */
	public synchronized NativeTextBuffer getTextBuffer()
	{
		if (nativeTextBuffer == null)
			nativeTextBuffer = new NativeTextBuffer(this);
		return nativeTextBuffer;
	}

	public class NativeTextBuffer extends Text implements NativeBufferInterface
	{
		private NativeBuffer nativeBuffer;

		public NativeTextBuffer(NativeBuffer natBuffer)
		{
			super();
			nativeBuffer = natBuffer;
		}

		@Override
		public void set(String string)
		{
			try
			{
				// The encoded bytes end at limit(), and the backing array may be longer, so only
				// limit() bytes are copied.
				ByteBuffer bb = encode(string, true);
				nativeBuffer.set(bb.array(), 0, bb.limit());
			} catch (CharacterCodingException e)
			{
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		public void set(byte[] bytes)
		{
			nativeBuffer.set(bytes, 0, bytes.length);
		}

		public void set(Text text)
		{
			nativeBuffer.set(text.getBytes(), 0, text.getLength());
		}

		public void set(byte[] bytes, int start, int len)
		{
			nativeBuffer.set(bytes, start, len);
		}

		/**
		 * Text's own state is left untouched. The native length is cleared only through the outer
		 * reset or free.
		 */
		@Override
		public void clear()
		{
			// NO OP
		}

		@Override
		public void append(byte[] src, int offset, int len)
		{
			nativeBuffer.set(src, offset, len);
		}

		@Override
		public void set(byte value)
		{
			nativeBuffer.set(value);
		}

		@Override
		public void set(long indx, byte value)
		{
			nativeBuffer.set(indx, value);
		}
	}

	/**
	 * Builds 33 bytes cycling through codes 65 to 90, appends them 40 times starting from a small
	 * capacity to force reallocs, then prints the sum of what was written next to the sum read
	 * back.
	 */
	private static void testNativeBuffer(NativeBuffer buffer)
	{

		int sum = 0;
		int length = 33;
		byte[] src = new byte[length];
		for (int i = 65, r = 0; r < length; i++, r++)
		{
			if (i > 90)
				i = 65;
			src[r] = (byte) i;
		}

		for (int d = 0; d < 40; d++)
		{
			System.out.println("L=" + length + " Length/Capacity = "
					+ buffer.getLength() + " / " + buffer.getCapacity());
			for (int s = 0; s < src.length; s++)
				sum += src[s];
			buffer.set(src, 0, src.length);
		}
		System.out.println("Original Checksum = " + sum);
		sum = 0;
		for (int x = 0; x < buffer.getLength(); x++)
			sum += buffer.get(x);
		System.out.println("Current  Checksum = " + sum);
		buffer.free();
	}

	public static void main(String[] args)
	{
		testNativeBuffer(allocateNative(1, 10));
	}

}
