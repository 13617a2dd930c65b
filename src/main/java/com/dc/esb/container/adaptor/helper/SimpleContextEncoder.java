/*
 * Encodes chosen delocalized context values into one string and decodes such strings back into a
 * context. Each value becomes a key=value=type, record, with type a digit taken from the
 * PropertyType switch. readString splits keys, values and records on tags that no backslash
 * escapes.
 */
package com.dc.esb.container.adaptor.helper;

import com.dc.esb.container.adaptor.helper.interfaces.IContextEncoder;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;

import java.util.LinkedList;
import java.util.List;

public class SimpleContextEncoder implements IContextEncoder {

	@Override
	public String encodeContext(ITransferableContext context, String keyString) {
		// keyString is a comma-separated list of names such as "a,b"; a null keyString makes
		// parserKey throw NullPointerException.
		List<String> keyList=this.parserKey(keyString);
		StringBuilder stringBuilder=new StringBuilder();
		for (String key : keyList) {
			String value=context.getDelocalizedValue(key);
			
			// '\', '=' and ',' in a value are escaped with '\', which decodeContext drops again.
			if(value ==null || value.equals(""))
				continue;
			PropertyType type = context.getPropertyType(key);
			// Key names are written without escaping, so they must not contain '=', ',' or '\' if
			// decodeContext is to split the record; key a with value x,y and type LOCALVAR gives
			// a=x\,y=1,.
			stringBuilder.append(key);
			stringBuilder.append("=");
			stringBuilder.append(value.replace("\\", "\\\\").replace("=", "\\=").replace(",", "\\,"));
			stringBuilder.append("=");
			switch (type) {
			case LOCALVAR:
				stringBuilder.append("1,");
				break;
			case PARAMVAR:
				stringBuilder.append("2,");
				break;
			case RETURNVAR:
				stringBuilder.append("3,");
				break;
			case PGLOBALVAR:
				stringBuilder.append("4,");
				break;
            case RGLOBALVAR:
                stringBuilder.append("5,");
                break;
            case CONSTANT:
				stringBuilder.append("0,");
				break;
			// Any other type is written as 6, which decodeContext sets without a type.
			default:
				stringBuilder.append("6,");
				break;
			}
		}
		return stringBuilder.toString();
	}
	
	private List<String> parserKey(String keyString){
		List<String> keyList=new LinkedList<String>();
		int index=0;
		int len=keyString.length();
		// A trailing comma adds no key because the loop stops once index reaches the length, but
		// an empty segment, as in a,,b, yields an empty key.
		while(len>index){
			String key =readString(keyString,',',index);
			index+=key.length()+1;
			keyList.add(key);
		}
		return keyList;
	}

	@Override
	public void decodeContext(ITransferableContext context, String ctx) {
		int index=0;
        int len=ctx.length();
        // A record cut off after its key or value ends the loop without setting anything; the type
        // must be numeric, or Integer.valueOf throws NumberFormatException.
        while(len>index){
        	String key=readString(ctx,'=',index);
        	index=key.length()+1+index;
        	if(ctx.length()<=index)
        		break;
        	String value=readString(ctx,'=',index);
        	index=value.length()+1+index;
        	// readString keeps escapes and they are removed only here, so x\,y becomes x,y.
        	value=value.replaceAll("\\\\(.)", "$1");
        	if(ctx.length()<=index)
        		break;
        	String typestr=readString(ctx,',',index);
        	index=typestr.length()+1+index;
        	int type=Integer.valueOf(typestr);
			switch (type) {
			case 1:
				context.setDelocalizedValue(key, value,PropertyType.LOCALVAR);
				break;
			case 2:
				context.setDelocalizedValue(key, value,PropertyType.PARAMVAR);
				break;
			case 3:
				context.setDelocalizedValue(key, value,PropertyType.RETURNVAR);
				break;
			case 4:
				context.setDelocalizedValue(key, value,PropertyType.PGLOBALVAR);
				break;
            case 5:
                context.setDelocalizedValue(key, value,PropertyType.RGLOBALVAR);
                break;
            case 0:
				context.setDelocalizedValue(key, value,PropertyType.CONSTANT);
				break;
			// Codes with no case, including 6, set the value without a property type.
			default:
				context.setDelocalizedValue(key, value);
				break;
			}
        }
	}
	
	/**
	 * Reads from index up to the next tag that no '\' escapes, or the end of the string, keeping
	 * the escapes; the caller advances past the tag by adding length plus one.
	 */
	private String readString(String ctx,char tag,int index){
		int len=ctx.length();
		StringBuilder strBuilder=new StringBuilder();
		while(index<len){
			char c=ctx.charAt(index);
			if(c == '\\' && index+1<len){
				strBuilder.append(c);
				c=ctx.charAt(++index);
			}else if(c == tag)
				break;
			strBuilder.append(c);
			index++;
		}
		return strBuilder.toString();
	}
}
