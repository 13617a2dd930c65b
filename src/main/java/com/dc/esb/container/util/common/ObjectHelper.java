/*
 * Converts between objects and byte arrays using Java serialization, with shortcuts for Strings
 * and raw byte arrays, and copies objects. The readers return the input array itself when it
 * cannot be read as a serialized stream, so callers can pass either serialized objects or plain
 * payloads. The writers pass a byte array through unchanged unless isSerializableByte says it
 * already looks serialized. getPackageName and isDefautPackage read a type name from a stream's
 * leading bytes or from a Class and test it against the listed names. copyObject tries the cheap
 * copy in copyObjectLite before a full serialize and deserialize round trip.
 */
package com.dc.esb.container.util.common;

import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

/**
 * 对象字节数组转换帮助类
 */
public class ObjectHelper {
    // 系统默认包名称
    private static String[] defaultPageNames = new String[]{"[B", "[L","java","javax","org.w3c.dom","org.apache.tuscany.sdo.impl","com.dc.eai.data","com.dc.esb.nm"};
    /**
     * Classes that copyObjectLite returns as is, or accepts as array component types to copy
     * element by element; short, char and their wrappers are absent, so their arrays always take
     * the serialization path in copyObject.
     */
    private static Set<Class> basicTypes = new HashSet<Class>();
    static{
        basicTypes.add(String.class);
        basicTypes.add(byte.class);
        basicTypes.add(int.class);
        basicTypes.add(float.class);
        basicTypes.add(double.class);
        basicTypes.add(long.class);
        basicTypes.add(boolean.class);
        basicTypes.add(Byte.class);
        basicTypes.add(Integer.class);
        basicTypes.add(Float.class);
        basicTypes.add(Double.class);
        basicTypes.add(Long.class);
        basicTypes.add(Boolean.class);
    }
    
    /**
     * 获得对象方法
     * 
     * @param bytes
     *            Object序列化后的byte[]
     * @return object 还原后的Object对象
     */
    public static Object byteArrayToObject(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        Object object = null;
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(bytes);
            // The ObjectInputStream constructor already reads the stream header, so a zero-length
            // array ends here with EOFException and that same empty array is returned.
            ObjectInputStream ois = new ObjectInputStream(bais);
            object = ois.readObject();
        } catch (ClassNotFoundException eCls) {
            eCls.printStackTrace();
        } catch (java.io.EOFException e2) {
            object = bytes;
        } catch (java.io.InvalidClassException e3) {
            e3.printStackTrace();
        } catch (java.io.StreamCorruptedException e4) {
            // Bytes that do not start with a valid stream header, such as plain text, land here
            // and are returned unchanged.
            e4.printStackTrace();
            object = bytes;
        } catch (IOException e) {
            e.printStackTrace();
            object = bytes;
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return object;
    }

    
    /**
     * 获得对象方法
     * 
     * @param bytes
     *            Object序列化后的byte[]
     * @return object 还原后的Object对象
     */
    public static Object byteArrayToObject(byte[] bytes, ClassLoader classLoader) {
        if (bytes == null) {
            return null;
        }

        Object object = null;
        ByteArrayInputStream bais = null;
        // Copied into a final local so the anonymous stream subclass below can capture it.
        final ClassLoader loader = classLoader;
        try {
            bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(java.io.ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    try {
                        // Looks the class up in the given loader without running its static
                        // initializers, and falls back to the stream's default lookup when that
                        // loader cannot find it; the handlers below mirror the single-argument
                        // overload.
                        return Class.forName(desc.getName(), false, loader);
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            };
            object = ois.readObject();
        } catch (ClassNotFoundException eCls) {
            eCls.printStackTrace();
        } catch (java.io.EOFException e2) {
            object = bytes;
        } catch (java.io.InvalidClassException e3) {
            e3.printStackTrace();
        } catch (java.io.StreamCorruptedException e4) {
            e4.printStackTrace();
            object = bytes;
        } catch (IOException e) {
            e.printStackTrace();
            object = bytes;
        } 

        return object;
    }



    /**
     * 判断byte[]数组是否为可序列化对象
     * 
     * @param bts
     * @return
     */
    public static boolean isSerializableByte(byte[] bts) {
        // Fewer than four bytes, or null, is reported as not serialized.
        if (bts != null && bts.length >= 4) {
            int ch1 = bts[0] & 0xFF;
            int ch2 = bts[1] & 0xFF;
            int ch3 = bts[2] & 0xFF;
            int ch4 = bts[3] & 0xFF;
            // Rebuilds the first two big-endian 16-bit words; the cast to short makes a high byte
            // of 0x80 or more negative, so it can match the signed constant below.
            short sh1 = (short) ((ch1 << 8) + (ch2 << 0));
            short sh2 = (short) ((ch3 << 8) + (ch4 << 0));
            // Only this exact pair of leading words returns true; objectToByteArray uses the
            // result to decide whether a byte array passes through unchanged.
            if (sh1 == (-21267) && sh2 == 5) {
                return true;
            }
        }

        return false;
    }


    /**
     * 获取byte代表的类的所在的包名
     * 
     * @param bytes
     */
    public static String getPackageName(byte[] bytes) {
        String pagekageName = null;
        // Reads fixed offsets, so bytes must hold at least eight bytes plus the name length. When
        // the byte at offset 4 equals 116, String's package is returned without reading further.
        int flag = bytes[4];
        if (flag == 116) {
            pagekageName = String.class.getPackage().getName();
        } else {
            // Otherwise the byte at offset 7 is the length of the name starting at offset 8,
            // decoded with the platform default charset.
            int length = bytes[7];
            byte[] bytesss = new byte[length];
            System.arraycopy(bytes, 8, bytesss, 0, length);
            pagekageName = new String(bytesss);
            // If "[L" occurs anywhere, the first two characters are dropped, e.g.
            // "[Ljava.lang.String;" becomes "java.lang.String;".
            if (pagekageName.indexOf("[L") != -1) {
                pagekageName = pagekageName.substring(2);
            }
        }

        return pagekageName;
    }

    
    /**
     * 获取对象所在的包名
     * 
     * @param object
     */
    public static String getPackageName(Class object) {
        String pagekageName = null;
        Class type = object;
        // Arrays use their component type's package; primitive components have no package, so
        // int[] yields "java.lang".
        if (type.isArray() == false) {
            pagekageName = type.getPackage().getName();
        } else {
            if (type.getComponentType().getPackage() == null) {
                pagekageName = "java.lang";
            } else {
                pagekageName = type.getComponentType().getPackage().getName();
            }
        }

        return pagekageName;
    }

    
    /**
     * 判断String代表的类是否在系统默认包下
     * 
     * @param pagekageName
     */
    public static boolean isDefautPackage(String pagekageName) {
        boolean isresult = false;
        // Matches by substring, not prefix: any listed entry occurring anywhere counts, e.g.
        // "com.example.javatools" matches "java".
        for (String pName : defaultPageNames) {
            int index = pagekageName.indexOf(pName);
            if (index != -1) {
                isresult = true;
                break;
            }
        }

        return isresult;
    }


    /**
     * 判断byte[]代表的类是否在系统默认包下
     * 
     * @param bytes
     */
    public static boolean isDefautPackage(byte[] bytes) {
        // The result may be a full class name rather than a package; the substring match below
        // handles both. The same offset preconditions apply.
        String pagekageName = getPackageName(bytes);

        boolean isresult = false;
        for (String pName : defaultPageNames) {
            int index = pagekageName.indexOf(pName);
            if (index != -1) {
                isresult = true;
                break;
            }
        }

        return isresult;
    }


    /**
     * 对象转换成byte[]
     * 
     * @param object
     *            待转的对象
     * @return bytes 转的到对象字节数组
     */
    public static byte[] objectToByteArray(Object object) {
        if (object == null) {
            return null;
        }

        // Strings skip serialization and are encoded with the configured container encoding,
        // defaulting to UTF-8 when the property is missing or empty.
        if (object instanceof String) {
            String encoding = ESBConfig.getConfig().
                    getProperty("esb.container.default.encoding");
            if (encoding == null || "".equals(encoding)) {
                encoding = "UTF-8";
            }
            try {
                return String.valueOf(object).getBytes(encoding);
            } catch (UnsupportedEncodingException e1) {
                // An unsupported encoding falls through to serializing the String object below.
                e1.printStackTrace();
            }
        } else if (object instanceof byte[]) {
            // An array that already looks serialized is serialized again, so byteArrayToObject on
            // the result gives back an array with the original contents.
            if (!isSerializableByte((byte[]) object)) {
                return (byte[]) object;
            }
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes = null;
        ObjectOutputStream objectOutputStream;
        try {
            objectOutputStream = new ObjectOutputStream(bos);
            objectOutputStream.writeObject(object);

            bytes = bos.toByteArray();
        } catch (IOException e1) {
            // A write failure, such as a non-serializable object, leaves bytes null, so null is
            // returned.
            e1.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }
    
    /**
	 * 
	 * @see ObjectHelper.objectToByteArray(Object object);
	 * @param object
	 * @return
	 */
	public static byte[] objectToByte(Object object){
		// Unlike objectToByteArray, Strings and byte arrays are always serialized and no
		// configuration is read.
		if(object == null){
			return null;
		}
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream;
		try {
			objectOutputStream = new ObjectOutputStream(bo);
			objectOutputStream.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	     return bo.toByteArray();
	}
    
    /**
     * 复制对象，通过序列化
     * @param classLoader
     * @param object
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object copyObject(ClassLoader classLoader,  Object object) throws IOException, ClassNotFoundException{
        // object must not be null, since copyObjectLite calls getClass on it; only objects it
        // cannot copy take the round trip below.
        Object obj = copyObjectLite(classLoader, object);
        if(obj != null)
            return obj;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        oos.flush();
        oos.close();
        
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        
        // Classes resolve through the stream's default lookup; classLoader only reaches
        // copyObjectLite.
        ObjectInputStream ois = new ObjectInputStream(bais);
        return ois.readObject();
    }
    
    /**
     * 在基本类及其数组上复制对象，不进行序列化
     * @param classLoader
     * @param object
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object copyObjectLite(ClassLoader classLoader,  Object object) throws IOException, ClassNotFoundException{
        // A String or boxed value is returned itself, as such values are immutable; the primitive
        // classes in the set never match here, since getClass on an object never returns them.
        if(basicTypes.contains(object.getClass()))
            return object;
       
        Class c;
        // For an array whose component type is in the set, a new array of the same type and length
        // is filled, e.g. int[]{1, 2} gives a separate int[]{1, 2}, while a String[] copy shares
        // its String elements.
        if((c = object.getClass().getComponentType()) != null){
            if(basicTypes.contains(c)){
                int len = Array.getLength(object);
                Object ret = Array.newInstance(c, len);
                for(int i = 0; i < len; ++i){
                    Array.set(ret, i, Array.get(object, i));
                }
                return ret;
            }
        }
        // Null tells copyObject to serialize instead, e.g. for char[], int[][] or any other class.
        return null;
    }

    /**
     * 将指定对象转换成字节数组
     * 
     * @param content
     * @param encoding
     * @return
     */
    public static byte[] toBytes(Object content, String encoding) {
        byte[] bytes = null;
        // Byte arrays are returned without objectToByteArray's header check; Strings use the
        // caller's encoding and give null if it is unsupported.
        if (content instanceof byte[]) {
            bytes = (byte[]) content;
        } else if (content instanceof String) {
            try {
                bytes = ((String) content).getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (content instanceof java.io.Serializable) {
            // Anything else that is not serializable, including null, yields null.
            bytes = objectToByteArray(content);
        }
        
        return bytes;
    }
}
