package com.dc.eai.conv.packconv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.NewOutputPacket;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

import org.junit.Test;

/** A reply packed into the growing output packet (as NewConvertUtil does) and read back. */
public class StandardCBSIPackageConverterTest {

	private static Field field(FieldType type, String value) {
		// Every field is declared with length 10; the 11-digit long below still comes back whole.
		Field f = new Field(new FieldAttr(type, 10));
		f.setValue(value);
		return f;
	}

	@Test
	public void packedTreeUnpacksToTheSameTree() {
		CompositeData ret = new CompositeData();
		// Non-ASCII text checks that multi-byte characters survive packing and unpacking.
		ret.addField("RET_CODE", field(FieldType.FIELD_STRING, "交易成功"));
		Array rets = new Array();
		rets.addStruct(ret);
		CompositeData head = new CompositeData();
		head.addArray("RET", rets);
		head.addField("SEQ_NO", field(FieldType.FIELD_LONG, "12345678901"));
		// An empty INT value is expected back as null.
		head.addField("EMPTY", field(FieldType.FIELD_INT, ""));
		CompositeData data = new CompositeData();
		data.addStruct("SYS_HEAD", head);

		StandardCBSIPackageConverter conv = new StandardCBSIPackageConverter();
		NewOutputPacket out = new NewOutputPacket(4, 3);
		conv.pack(out, data, new IOConfig());
		// Only the first getOffset() bytes are the package; the buffer may be longer.
		byte[] bytes = new byte[out.getOffset()];
		System.arraycopy(out.getBuff(), 0, bytes, 0, out.getOffset());

		CompositeData back = new CompositeData();
		conv.unpack(new InputPacket(bytes), back, new IOConfig());
		CompositeData backHead = back.getStruct("SYS_HEAD");
		assertEquals("交易成功", backHead.getArray("RET").getStruct(0).getField("RET_CODE").getValue());
		assertEquals(Long.valueOf(12345678901L), backHead.getField("SEQ_NO").getValue());
		assertNull(backHead.getField("EMPTY").getValue());
		// Equal text forms check the whole tree, including names, order and the array.
		assertEquals(data.toString(), back.toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void truncatedPackageIsRefused() {
		CompositeData data = new CompositeData();
		data.addField("A", field(FieldType.FIELD_STRING, "abc"));
		NewOutputPacket out = new NewOutputPacket();
		new StandardCBSIPackageConverter().pack(out, data, new IOConfig());
		// Without its last two bytes the package must make unpack throw IllegalArgumentException.
		byte[] bytes = new byte[out.getOffset() - 2];
		System.arraycopy(out.getBuff(), 0, bytes, 0, bytes.length);
		new StandardCBSIPackageConverter().unpack(new InputPacket(bytes), new CompositeData(), new IOConfig());
	}
}
