/*
 * Derives the key that matches a response packet to its cached Context. Packets starting with ')'
 * are read as 8583 messages: the first 41 bytes are skipped, and get8583msgkeyNew walks the bitmap
 * to build a 9-byte key. Other packets give trxType&source&seqNo, taken from offsets 0, 14 and 28
 * with lengths 4, 2 and 6, decoded as GBK. Null or empty input yields null, as does an exception
 * caught on either path.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolUtil;
import com.dc.esb.container.protocol.asynctx.KeyParser;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

public class CupKeyParser implements KeyParser
{
 	private static final String ENCODING = "GBK";
 	private static final MyLog log = MyLogHelper.getFactory().getLog(CupKeyParser.class);
	
	@Override
	public String parseKey(byte[] bytes, IBaseContext context)
	{
		if(log.isDebugEnabled())
			log.debug(ProtocolUtil.printToHex("开始解析报文的唯一key值:", bytes));
		if(bytes != null && bytes.length > 0)
			//以')'开头的为8583报文
			if(bytes[0] == ')')
				{
					try {
						// A packet shorter than 41 bytes makes the size negative; that exception
						// is caught below and the method returns null.
						byte[] buffer = new byte[bytes.length - 41];
						System.arraycopy(bytes, 41, buffer, 0, buffer.length);
						return get8583msgkeyNew(buffer);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			else
			{
				// Non-8583 packets need at least 34 bytes; shorter ones throw out of this method,
				// since only the encoding exception is caught.
				byte[] trxType = new byte[4];
				System.arraycopy(bytes, 0, trxType, 0, trxType.length);
				byte[] source = new byte[2];
				System.arraycopy(bytes, 14, source, 0, source.length);
				byte[] seqNo = new byte[6];
				System.arraycopy(bytes, 28, seqNo, 0, seqNo.length);
				try
				{
					CupKey cupKey = new CupKey(new String(trxType, ENCODING), new String(source, ENCODING), new String(seqNo, ENCODING));
					if(log.isDebugEnabled())
						log.debug("交易的唯一标示解析成功，key=" + cupKey);
					return cupKey.toString();
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		return null;
	}
    
    String get8583msgkeyNew(byte[] buffer) throws Exception
	{
		byte smtype[] = new byte[9];
		byte b[];
		b = new byte[2];
		// Lengths of fields 1 to 10 in order; 0 marks a variable field with a 2-digit length
		// prefix.
		int[] fdlen = { 8, 0, 6, 12, 12, 12, 10, 8, 8, 8};
		int ilen = 0, j = 0;
		byte tmp[] = new byte[2];
	
		{
			// Starting at offset 4, the first 2 bitmap bytes are copied, then 8 bitmap bytes are
			// skipped, so field data starts at offset 12.
			ilen = ilen + 4;
			//位图
			System.arraycopy(buffer, ilen, b, 0, 2);
			ilen += 8;
			for (int i = 1; i < 11; i++)
		    {
				// Tests the top bit of the current bitmap byte. The byte shifts left after each
				// field and j moves on after every 8, so field i is bit i. When field 7 is
				// present, the first 3 key bytes are copied from 7 bytes into its data.
				if ((b[j] & 0x80) > 0)
				{
					//set
					if(i == 7)//field 7
					{
						System.arraycopy(buffer, ilen+7, smtype, 0, 3);
					}
					if (fdlen[i-1] == 0)
					{
						System.arraycopy(buffer, ilen, tmp, 0, 2);
						// Example: a prefix of "06" skips 2 + 6 = 8 bytes.
						ilen +=(2+Integer.parseInt(new String(tmp, "GBK"))); 
					}
					else ilen += fdlen[i-1];
				}
		
				b[j] <<= 1;
				if (i % 8 == 0)
					j++;
		    }
		    // The last 6 key bytes follow the last present field among fields 1 to 10, filling all
		    // 9 key bytes.
		    System.arraycopy(buffer, ilen, smtype, 3, 6);
		}
		return new String(smtype, ENCODING);
	}
	
	private class CupKey
	{
		/**
		 * 交易类型
		 */
		private String trxtype;
		/**
		 * 报文来源
		 */
		private String source;
		/**
		 * 交易流水号.
		 */
		private String seqNo;
		
		
		public CupKey(String trxtype, String source,
				String seqNo)
		{
			super();
			this.trxtype = trxtype;
			this.source = source;
			this.seqNo = seqNo;
		}
		public String getTrxtype()
		{
			return trxtype;
		}
		public void setTrxtype(String trxtype)
		{
			this.trxtype = trxtype;
		}
		public String getSource()
		{
			return source;
		}
		public void setSource(String source)
		{
			this.source = source;
		}
		public String getSeqNo()
		{
			return seqNo;
		}
		public void setSeqNo(String seqNo)
		{
			this.seqNo = seqNo;
		}
		@Override
		public String toString()
		{
			// Joins the parts with '&'; trxtype A, source B and seqNo C give A&B&C.
			return trxtype + "&" + source + "&" + seqNo;
		}
	}
	
	/**
	 * Runs parseKey on a sample 8583 string with no context and prints the key parsed as a long.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException, MalformedURLException
	{
		String test8583 = "349906101990100000000)  0294000000000000000000000000000000000000000000";
		String parseKey = new CupKeyParser().parseKey(test8583.getBytes("GBK"), null);
		System.out.println(Long.parseLong(parseKey));
	}
}
