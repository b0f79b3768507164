/*
 * Converts a subclass's fields to and from a C-struct-like little-endian byte layout via
 * reflection, in the order given by getDeclaredMemberNames. fromBinary reads each field at a
 * running offset, while toBinary collects each field's bytes in a list and joins them. Int members
 * sit on 4-byte boundaries and short members on 2-byte boundaries, with zero bytes in the gaps;
 * byte, boolean and byte[] members are unaligned. The protected helpers fill and read fixed-size
 * byte[] members.
 */
package com.landicorp.android.eptapi.utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class CStruct implements BinaryData,Cloneable,Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Names must be fields declared directly on the concrete class; names that are not found are
	 * skipped.
	 */
	protected abstract String[] getDeclaredMemberNames();

	@Override
	public boolean fromBinary(byte[] data)
	{
		// If data is too short, the reads throw ArrayIndexOutOfBoundsException, which is not
		// caught here.
		int offset = 0;
		String[] declaredMemberNames = getDeclaredMemberNames();
		for (int i = 0; i < declaredMemberNames.length; i++)
		{
			Field field = null;
			try
			{
				field = this.getClass().getDeclaredField(declaredMemberNames[i]);
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
				continue;
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
				continue;
			}

			boolean accessible = field.isAccessible();

			if (!accessible)
			{
				field.setAccessible(true);
			}

			// Other field types match no branch and take no bytes.
			Class<?> type = field.getType();
			try
			{
				// The array must be preallocated, because its length is the member's size.
				if (type.isAssignableFrom(byte[].class))
				{
					byte[] d = (byte[]) field.get(this);
					System.arraycopy(data, offset, d, 0, d.length);
					offset += d.length;
				}
				else if (type.isAssignableFrom(Byte.TYPE))
				{
					field.setByte(this, data[offset]);
					offset += 1;
				}
				else if (type.isAssignableFrom(Boolean.TYPE))
				{
					field.setBoolean(this, data[offset] != 0);
					offset += 1;
				}
				else if (type.isAssignableFrom(Integer.TYPE))
				{
					// Rounds up to a multiple of 4: offset 5 gives 5 % 4 = 1, so 3 padding bytes
					// and offset 8. A result of 4 means already aligned. The int is then read low
					// byte first.
					int paddingLen = 4 - offset % 4;
					if (paddingLen != 4)
					{
						offset += paddingLen;
					}
					field.setInt(
							this,
							((data[offset + 3] & 0xFF) << 24) | ((data[offset + 2] & 0xFF) << 16)
									| ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF));
					offset += 4;
				}
				else if (type.isAssignableFrom(Short.TYPE))
				{
					int paddingLen = 2 - offset % 2;
					if (paddingLen != 2)
					{
						offset += paddingLen;
					}
					field.setShort(this,
							(short) (((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF)));
					offset += 2;
				}
				if (!accessible){
					field.setAccessible(false);
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}

		}
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public byte[] toBinary()
	{
		String[] declaredMemberNames = getDeclaredMemberNames();
		// Pieces are joined at the end because the total size is known only after all members and
		// padding have been seen.
		List<byte[]> data = new ArrayList<byte[]>();
		int dataLen = 0;
		boolean useInt4Align = false;
		boolean useShort2Align = false;
		for (int i = 0; i < declaredMemberNames.length; i++)
		{
			String filedName = declaredMemberNames[i];
			Field field = null;
			try
			{
				field = this.getClass().getDeclaredField(filedName);
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
				continue;
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
				continue;
			}
			boolean accessible = field.isAccessible();

			if (!accessible)
			{
				field.setAccessible(true);
			}
			Class<?> type = field.getType();
			try
			{
				if (type.isAssignableFrom(byte[].class))
				{
					byte[] d = (byte[]) field.get(this);

					data.add(d);
					dataLen += d.length;
				}
				else if (type.isAssignableFrom(Byte.TYPE))
				{
					byte d = field.getByte(this);
					data.add(makeByteArray(d));
					dataLen += 1;
				}
				else if (type.isAssignableFrom(Boolean.TYPE))
				{
					boolean d = field.getBoolean(this);
					data.add(makeByteArray(d));
					dataLen += 1;
				}
				else if (type.isAssignableFrom(Integer.TYPE))
				{
					useInt4Align = true;
					// makePadding turns 4 into null, so an aligned dataLen gets no gap, while
					// dataLen 1 gets 3 zero bytes.
					int paddingLen = 4 - dataLen % 4;
					byte[] padding = makePadding(paddingLen, true);
					if (padding != null)
					{
						data.add(padding);
						dataLen += padding.length;
					}
					int d = field.getInt(this);
					data.add(makeByteArray(d));
					dataLen += 4;
				}
				else if (type.isAssignableFrom(Short.TYPE))
				{
					useShort2Align = true;
					int paddingLen = 2 - dataLen % 2;
					byte[] padding = makePadding(paddingLen, false);
					if (padding != null)
					{
						data.add(padding);
						dataLen += padding.length;
					}
					short d = field.getShort(this);
					data.add(makeByteArray(d));
					dataLen += 2;
				}
				if (!accessible){
					field.setAccessible(false);
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		// Trailing padding so the total size follows the widest member's alignment
		int paddingLen = 0;
		// For example, byte, int, byte gives 1 + 3 padding + 4 + 1 = 9, then 4 - 9 % 4 = 3
		// trailing bytes for a total of 12.
		if (useInt4Align)
		{
			paddingLen = 4 - dataLen % 4;
		}
		else if (useShort2Align)
		{
			paddingLen = 2 - dataLen % 2;
		}
		byte[] padding = makePadding(paddingLen, useInt4Align);
		if (padding != null)
		{
			data.add(padding);
			dataLen += paddingLen;
		}
		byte[] r = new byte[dataLen];
		int dataOffset = 0;

		for (byte[] d : data)
		{
			System.arraycopy(d, 0, r, dataOffset, d.length);
			dataOffset += d.length;
		}
		return r;
	}

	/**
	 * Writes the low byte first, the order fromBinary reads: 0x12345678 becomes 78 56 34 12.
	 */
	private byte[] makeByteArray(int d)
	{
		byte[] r = new byte[4];
		r[0] = (byte) ((d) & 0xFF);
		r[1] = (byte) ((d) >> 0x08);
		r[2] = (byte) ((d) >> 0x10);
		r[3] = (byte) ((d) >> 0x18);
		return r;
	}

	private byte[] makeByteArray(boolean d)
	{
		byte[] r = new byte[1];
		r[0] = (byte) (d ? 1 : 0);
		return r;
	}

	private byte[] makeByteArray(byte d)
	{
		byte[] r = new byte[1];
		r[0] = d;
		return r;
	}

	private byte[] makeByteArray(short d)
	{
		byte[] r = new byte[2];
		r[0] = (byte) ((d) & 0xFF);
		r[1] = (byte) ((d) >> 0x08);
		return r;
	}

	/**
	 * Null means no padding: either 0 or a full unit (4 with useInt4Align, else 2), which the
	 * callers' subtraction yields when already aligned.
	 */
	private byte[] makePadding(int paddingLen, boolean useInt4Align)
	{
		if (paddingLen == 0){
			return null;
		}
		else if (useInt4Align && paddingLen == 4){
			return null;
		}
		else if (!useInt4Align && paddingLen == 2){
			return null;
		}
		
		return new byte[paddingLen];
	}

	/**
	 * Encodes as GBK, truncating a longer value with no terminating zero and zero-filling the rest
	 * of a shorter one.
	 */
	protected void setString(byte[] member, String value) {
		try {
			byte[] bytes = value.getBytes("GBK");
			int copySize = Math.min(member.length, bytes.length);
			System.arraycopy(bytes, 0, member, 0, copySize);
			for(int i = copySize; i < member.length; i++) {
				member[i] = '\0';
			}
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	/**
	 * Returns the index of the first zero byte, or the full length if there is none.
	 */
	protected int strlen(byte[] value) {
		for(int i = 0; i < value.length; i++) {
			if(value[i] == '\0') {
				return i;
			}
		}
		return value.length;
	}
	
	protected String getString(byte[] strData) {
		return StringUtil.fromGBK(strData);
	}

	/**
	 * A null value zero-fills member; otherwise only min(lengths) bytes are copied and the rest of
	 * member keeps its old bytes.
	 */
	protected void setBytes(byte[] member, byte[] value) {
		if(member == null){
			return;
		}
		if(value==null){
			Arrays.fill(member, (byte)0);
			return;
		}
		int copySize = Math.min(member.length, value.length);
		System.arraycopy(value, 0, member, 0, copySize);
	}
}
