package com.dc.eai.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

public class CompositeDataTest {

	private static Field field(FieldType type, String value) {
		// The third argument is the scale, read back as attribute "scale" below.
		Field field = new Field(new FieldAttr(type, 10, 2));
		field.setValue(value);
		return field;
	}

	@Test
	public void pathsReachAndBuildNestedStructsAndArrays() {
		CompositeData root = new CompositeData();
		Field name = field(FieldType.FIELD_STRING, "n");
		// The path creates the missing array "list", its struct at 0 and the nested array "item".
		root.addObject("list[0].item[1]", name);

		Array list = root.getArray("list");
		assertEquals(1, list.size());
		Array item = list.getStruct(0).getArray("item");
		// index past the end appends
		assertEquals(1, item.size());
		// So the field added at index 1 is read back at index 0.
		assertSame(name, root.getObject("list[0].item[0]"));

		Field other = field(FieldType.FIELD_STRING, "o");
		root.addObject("list[0].item[0]", other);
		assertSame(other, item.getField(0));
		// Consecutive indices nest arrays: element 0 of "grid" is itself an array.
		root.addObject("grid[0][0]", name);
		assertTrue(root.getArray("grid").getObject(0).isArray());
		assertSame(name, root.getObject("grid[0][0]"));

		// Indexes past the end, a missing struct, or a dot after an array name give null instead
		// of throwing.
		assertNull(root.getObject("list[3]"));
		assertNull(root.getObject("missing.x"));
		assertNull(root.getObject("list.x"));
	}

	@Test
	public void plainNamesWithDotsAreKeysAndOrderIsKept() {
		CompositeData cd = new CompositeData();
		Field length = field(FieldType.FIELD_INT, "3");
		// addField stores the dotted name as one key, and getObject still finds it by the whole
		// name.
		cd.addField("metadata.length", length);
		cd.addStruct("b", new CompositeData());
		cd.addField("a", field(FieldType.FIELD_STRING, "x"));
		assertSame(length, cd.getObject("metadata.length"));
		// getField gives null for a name that holds a struct.
		assertNull(cd.getField("b"));

		// Names come back in insertion order.
		Iterator<String> names = cd.iterator();
		assertEquals("metadata.length", names.next());
		assertEquals("b", names.next());
		assertEquals("a", names.next());
		// Reusing a name replaces the entry: the count stays 3 and "b" now holds a field.
		cd.addField("b", length);
		assertEquals(3, cd.size());
		assertTrue(cd.getObject("b").isField());
	}

	@Test
	public void arrayInsertShiftsLaterElements() {
		Array array = new Array();
		CompositeData first = new CompositeData();
		CompositeData second = new CompositeData();
		array.addStruct(first);
		array.addStruct(0, second);
		assertSame(second, array.getStruct(0));
		assertSame(first, array.getStruct(1));
	}

	@Test
	public void valuesAreConvertedToTheFieldType() {
		// Numeric text is trimmed; blank text gives null.
		assertEquals(Integer.valueOf(12), field(FieldType.FIELD_INT, " 12 ").getValue());
		assertEquals(Long.valueOf(7L), field(FieldType.FIELD_LONG, "7").getValue());
		assertEquals(Double.valueOf(1.5), field(FieldType.FIELD_DOUBLE, "1.5").getValue());
		assertNull(field(FieldType.FIELD_INT, " ").getValue());

		Field text = field(FieldType.FIELD_STRING, null);
		// A STRING field keeps a number as its text.
		text.setValue(5L);
		assertEquals("5", text.getValue());
		assertEquals(5, text.intValue());

		Field integer = field(FieldType.FIELD_INT, null);
		// An INT field drops the fraction: 2.9 becomes 2.
		integer.setValue(2.9);
		assertEquals(Integer.valueOf(2), integer.getValue());
		assertEquals("2", integer.strValue());
		assertEquals("int", integer.getAttribute("type"));
		assertEquals(2, integer.getAttribute("scale"));
	}

	@Test(expected = NumberFormatException.class)
	public void textThatIsNoNumberIsRefusedByANumericField() {
		// setValue already refuses the text, so the helper itself throws.
		field(FieldType.FIELD_DOUBLE, "abc");
	}

	@Test
	public void typeNamesRoundTrip() {
		for (FieldType type : FieldType.values())
			assertSame(type, FieldType.getEnum(type.getName().toUpperCase()));
		assertNull(FieldType.getEnum("blob"));
	}
}
