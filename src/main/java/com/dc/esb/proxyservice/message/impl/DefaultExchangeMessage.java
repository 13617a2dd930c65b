/*
 * Message that keeps its headers and bodies in HashMaps keyed by string. deepCopy builds the copy
 * field by field: the id strings and the maps are new, but header values, body values and the
 * exception are shared with the original. deepCopy_bak copies through Java serialization instead,
 * which needs every stored value to be serializable. Messages sort by their Integer "index"
 * header, not by the index field.
 */
package com.dc.esb.proxyservice.message.impl;

import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultExchangeMessage implements ExchangeMessage {
	private String id;
	private Exception e;
    private boolean stop ;
    protected Map header = new HashMap();
    private Map body = new HashMap();
    private boolean firstMulticast = true;
	private boolean doBreak= false;
	
    /**
     * Newest id at the end of the list; popMainId removes from the end, and deepCopy pushes in
     * list order so the copy keeps the same order.
     */
    protected List<String> mainIdStack = new ArrayList<String>();
    private int index;
	private String serviceId;
	
    public DefaultExchangeMessage(int index) {
    	stop = false;
    	this.index = index;
    }

    /**
     * Writes this message to an in-memory object stream and reads it back, giving an independent
     * object graph. A non-serializable header or body value makes it fail; the error is printed
     * and null is returned.
     */
    public ExchangeMessage deepCopy_bak() {
        try {
            //序列化
            ByteArrayOutputStream baos = null;
            ObjectOutputStream oos = null;
            byte[] bs = null;
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            oos.flush();
            bs = baos.toByteArray();
            oos.close();
            baos.close();
            //反序列化
            ObjectInputStream ois = null;
            ByteArrayInputStream bais = null;
            bais = new ByteArrayInputStream(bs);
            ois = new ObjectInputStream(bais);
            ExchangeMessage newrs = (ExchangeMessage) ois.readObject();
            ois.close();
            bais.close();
            return newrs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public ExchangeMessage deepCopy() {
        try {
			// The copy gets the same index. firstMulticast and doBreak are not copied, so the copy
			// starts with firstMulticast true and doBreak false.
			ExchangeMessage newem = new DefaultExchangeMessage(this.index);
			// A null id or serviceId is carried over as null.
			newem.setId(this.getId() == null ? null : new String(this.getId()));
			newem.setStop(this.isStop());
			newem.setServiceId(this.serviceId == null ? null : new String(this.serviceId));
			if(this.e!=null){
				newem.setException(this.e);
			}
			// Each key is cast to String; a non-String key throws ClassCastException, which the
			// catch below turns into a null return.
			Iterator headerKeys = this.header.keySet().iterator();
			while(headerKeys.hasNext())
			{
				String key = (String)headerKeys.next();
				newem.setHeader(key, this.header.get(key));
			}
			Iterator bodyKeys = this.body.keySet().iterator();
			while(bodyKeys.hasNext())
			{
				String key = (String)bodyKeys.next();
				newem.setBody(key, this.body.get(key));
			}
			
			int idsize = this.mainIdStack.size();
			for(int k=0;k<idsize;k++){
				// Each id is rebuilt from its characters, giving equal but distinct strings.
				newem.pushMainId(String.valueOf(this.mainIdStack.get(k).toCharArray()));
			}
			return newem;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
    }

	public Object getBody(String key) {
		return body.get(key);
	}

	public Exception getException() {
		return e;
	}

	public Object getHeader(String key) {
		return header.get(key);
	}

	public String getId() {
		return id;
	}

	public boolean isStop() {
		return stop;
	}

	public void setBody(String key, Object value) {
		body.put(key, value);

	}

	public void setException(Exception e) {
		this.e=e;
	}

	public void setHeader(String key, Object value) {
		header.put(key, value);

	}

	public void setId(String id) {
		this.id=id;
	}

	public void setStop(boolean stop) {
		this.stop=stop;
	}

	@Override
	public int compareTo(ExchangeMessage o) {
		// Example: "index" headers 3 and 5 give -2, so the first message sorts earlier. A missing
		// header fails on unboxing with NullPointerException.
		return (Integer)(this.getHeader("index")) - (Integer)(o.getHeader("index"));
	}

	@Override
	public Map getHeaders() {
		// Returns the live map, so a caller's changes affect this message.
		return header;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public String getServiceId() {
		return serviceId;
	}

	@Override
	public void setServiceId(String serviceId) {
		this.serviceId=serviceId;
	}

	@Override
	public boolean getFirstMulticast() {
		return firstMulticast;
	}

	@Override
	public void setFirstMulticast(boolean firstMulticast) {
		this.firstMulticast = firstMulticast;
	}

	@Override
	public void setIndex(int index) {
		this.index=index;
	}

	@Override
	public String popMainId() {
		// Popping an empty stack returns null instead of throwing.
		int lastIndex = mainIdStack.size();
		if(lastIndex > 0){
			return mainIdStack.remove(lastIndex-1);
		}else{
			return null;
		}
	}

	@Override
	public void pushMainId(String key) {
		mainIdStack.add(key);
	}

	@Override
	public int getMainIdSize() {
		return mainIdStack.size();
	}

	@Override
	public List<String> getMainIds() {
		return mainIdStack;
	}

	@Override
	public void setHeaders(Map<String, Object> headers) {
		// Stores the given map itself, so later setHeader calls write into the caller's map.
		this.header = headers;
	}
	
	public Map getBodys(){
		return body;
	}

	@Override
	public boolean getDoBreak() {
		return doBreak ;
	}

	@Override
	public void setDoBreak(boolean doBreak) {
		this.doBreak = doBreak;
		
	}
}
