/*
 * Decodes a byte array to text, splits it on commas and trims each piece. next() returns the
 * pieces in order, remove() deletes the last one returned, and iterator() gives an independent
 * walk over the same list.
 */
package sasl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

//แยกข้อความจาก byte array ด้วย comma และตัดช่องว่างหัวท้ายของแต่ละส่วน
public final class CommaSeparatedIterator implements Iterator<String>, Iterable<String> {

	//รายการที่แยกแล้ว และตำแหน่งปัจจุบัน
	private final List<String> parts;
	private int position;

	public CommaSeparatedIterator(byte[] bytes)
	{
		// The platform default charset decodes the bytes.
		String byteString = new String(bytes);  // แปลง bytes -> string
		// split drops trailing empty strings, so "a,b," gives two parts. An empty array still
		// gives one empty part. "a, " keeps a blank part that trimming turns into "".
		parts = new ArrayList<>(Arrays.asList(byteString.split(",")));

        //ถ้าแต่ละส่วนมีช่องว่างหัวท้าย เอาช่องว่างออก
		for (int i =0; i<parts.size(); i++) parts.set(i, parts.get(i).trim());

		position = 0;
	}

	@Override
	public boolean hasNext()
	{
		return position < parts.size();
	}

	@Override
    //คืนค่าส่วนถัดไป
	public String next()
	{
		if (hasNext())
			return parts.get(position++);
		else
			throw new NoSuchElementException("No such element. Size is: " + parts.size());
	}

	@Override
	public Iterator<String> iterator() 
	{
		// This iterator does not move position, but removals made through it change what next()
		// returns.
		return parts.iterator();
	}

	@Override
	public void remove() // ลบค่าที่เพิ่งคืนไปจาก next()
	{
		//Iterator's remove method.
		if (position <= 0)
			throw new IllegalStateException("You can't delete an element before first next() method call");
		// Decrementing first removes the element just returned and leaves position on the next
		// unread one.
		parts.remove(--position);
	}
}
