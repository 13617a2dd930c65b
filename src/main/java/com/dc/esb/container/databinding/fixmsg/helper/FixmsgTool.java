/*
 * Converts between a fixed-layout byte message and an SDO tree in both directions, driven by an
 * XML definition of nested fixmap and field nodes. assemble walks the definition recursively
 * through wormInFixmap, parses each field with FixMsgFieldParse at a running byte offset, stores
 * each value in a tree built from the template, and writes length and start attributes back into
 * the definition. disassemble walks the definition and a filled SDO side by side through
 * wormOutFixmap, padding fields with adjustValueAttr and addCompensation and prefixing length
 * headers where configured. Both methods set the shared encoding field from the definition root
 * before any field is read or written.
 */
package com.dc.esb.container.databinding.fixmsg.helper;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sdo.impls.DataObjectHelperImpl;
import com.dc.esb.container.sdo.interfaces.DataObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;

public class FixmsgTool{
	
    private static MyLog log = MyLogHelper.getFactory().getLog(FixmsgTool.class);
    /**
     * Empty fixmsg root that assemble loads as the result tree and fills with fixmap and field
     * nodes.
     */
    private static final String baseTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
                                "<fixmsg xmlns=\"http://com/dc/esb/databinding/fixmsg/metadata\"/>";
    /**
     * Attribute names read from definition nodes; STARTATTR and TOTALLENATTR are written back to
     * them during assemble.
     */
    private static String TYPEATTR = "type";
    private static String LENATTR = "length";
    private static String HEADERLENATTR = "headerLen";
    private static String TOTALLENATTR = "totalLen";
    private static String ENCODINGATTR = "encoding";
    private static String STARTATTR = "startPoint";
    private static String VALUEATTR = "value";
    private static String ALIGNATTR = "align";
    private static String COMPATTR = "compensation";
    private static String HASHEADERATTR = "hasLenHeader";
    /**
     * Holds the result tree after a successful assemble, but the loaded definition tree after
     * disassemble.
     */
    private DataObject fixSDO = null;
    /**
     * Replaced by the definition root's encoding attribute on each assemble, and on each
     * disassemble that finds fixmaps; used for every byte/string conversion.
     */
    private String encoding = "UTF-8";
    /**
     * Sum of field lengths across every obtainValueAttr call on this instance; the shown code only
     * adds to it.
     */
    int totalLen = 0;

    public FixmsgTool() {
    }

    /**
     * 获取最近一次组包或分包使用的SDO
     * @return
     *  DataObject 结果SDO
     */
    public DataObject getFixSDO() {
        return fixSDO;
    }

    /**
     * 组包方法，生成FixSDO，内含Fix配置内容并存放数据
     * @param defineFile
     *  String Fix配置文件路径
     * @param fixMessage
     *  byte[] 二进制Fix数据流
     * @return
     *  DataObject 内含Fix配置内容并存放数据的结果集合SDO
     */
    public DataObject assemble(String defineFile, byte[] fixMessage) {
        DataObject result = null;

        try {
            if(log.isDebugEnabled())log.debug("开始按照Fix定义规则: " + defineFile + " 创建FixSDO");
            DataObject dataObject =
                DataObjectHelperImpl.load(new FileInputStream(defineFile));
            // Must be set before the walk because wormInFixmap and the field parser decode bytes
            // with it.
            result = DataObjectHelperImpl.load(baseTemplate);
            encoding = dataObject.getRoot().getAttrValue("encoding");
            // A null message still yields the empty template tree, not null.
            if(fixMessage != null){
                int startPoint = 0;
                List<DataObject> fixmapList =
                    dataObject.getSDOList("fixmap");
                if (fixmapList != null && fixmapList.size() > 0) {
                    for(DataObject fixmap : fixmapList){
                        DataObject fixmapMeta = result.createDataObject("fixmap");
                        // Each top-level fixmap begins where the previous one ended: its returned
                        // length, header included, moves the offset on.
                        startPoint += wormInFixmap(fixmap, fixmapMeta, fixMessage, startPoint);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an unknown child node or a parse error wrapped at runtime,
            // turns the whole result into null and leaves fixSDO as it was.
            e.printStackTrace();
            result = null;
        }
        if (result != null){
            if(log.isDebugEnabled())log.debug("创建FixSDO完毕");
            fixSDO = result;
        } else {
            if(log.isErrorEnabled())log.error("创建FixSDO失败");
        }

        return result;
    }

    /**
     * 分包方法，根据FixSDO和Fix定义文件产生fix报文流
     * @param defineFile
     *  String 存有Fix数据定义的xml文件的路径
     * @param fixMetaSDO
     *  DataObject 存有Fix数据的SDO，用以把其内数据封装到与Fix文件相对应的数据结构中
     * @return
     *  byte[] 二进制Fix数据流
     */
    public byte[] disassemble(String defineFile, DataObject fixMetaSDO) {
        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            fixSDO = DataObjectHelperImpl.load(new FileInputStream(defineFile));
            List<DataObject> fixmaps =
                fixSDO.getSDOList("/fixmsgdefine/fixmap");
            if (fixmaps != null && fixmaps.size() > 0) {
                encoding = fixSDO.getRoot().getAttrValue(ENCODINGATTR);
                for(int i=0; i<fixmaps.size(); i++){
                    wormOutFixmap(fixmaps.get(i),
                                  fixMetaSDO.getDataObject("/fixmsg/fixmap["+(i+1)+"]"),
                                  baos);
                }
            }
            result = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // An IndexOutOfBoundsException from an over-long field or header reaches here, so the
            // caller gets null, not a truncated stream.
            result = null;
        } finally {
            try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

        return result;
    }

    /**
     * 解析fix数据流中的某一个字段，设置Fix定义中的长度、起始位置属性及结果SDO中的Value属性
     * @param field
     *  DataObject fix定义SDO树内部属性
     * @param fieldMeta
     *  DataObject 结果SDO树内部属性
     * @param startPoint
     *  int 起始偏移量
     * @param fixMessage
     *  byte[] 原始fix数据流
     * @return
     *  int Field的长度
     */
    private int obtainValueAttr(DataObject field,
                                                 DataObject fieldMeta,
                                                 int startPoint,
                                                 byte[] fixMessage) {
        String type = field.getAttrValue(TYPEATTR);
        String lenStr = field.getAttrValue(LENATTR);
		// A missing or empty length attribute gives 0, and the parser is then left to report the
		// real length.
		int length = (lenStr != null && !"".equals(lenStr)) ? Integer.parseInt(lenStr) : 0;

        // An unknown type name makes Enum.valueOf throw IllegalArgumentException, which assemble
        // turns into a null result.
        FixmessageType fixmsgType = FixmessageType.valueOf(type);
        FixMsgFieldParse parse = new FixMsgFieldParse(fixmsgType, length ,encoding);
        try {
            FixmessageValue value = parse.parse(fixMessage,startPoint);
            // The parser's measured length replaces the configured one, so the offset advances by
            // what was actually consumed.
            length = parse.getLength();
            String objValue = String.valueOf(value.getValue());
            if("llvar".equalsIgnoreCase(type) || "lllvar".equalsIgnoreCase(type)){
                //此处为了完善ll及lll类型的长度
                length = (length+"").getBytes(encoding).length + length;
            }
            totalLen += length;
            // Length and start are recorded on the definition node; only the value goes into the
            // result node.
            field.setAttrValue(LENATTR, length + "");
            field.setAttrValue(STARTATTR, startPoint + "");
            fieldMeta.setAttrValue(VALUEATTR, objValue);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Checked exceptions are rethrown unchecked so the whole assemble aborts.
            throw new RuntimeException(e);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return length;
    }

    /**
     * 增补Value值的左/右侧填充内容
     * @param compensation
     *  String 填充内容
     * @param align
     *  String 对齐方式，right或left
     * @param length
     *  int 要求的长度
     * @param nowLength
     *  int 当前长度
     * @param uncomp
     *  String 待填充的值
     * @return
     *  String 填充后的值，无法整除填充时为null
     */
    private String addCompensation(String compensation, String align, int length, int nowLength, String uncomp) throws UnsupportedEncodingException {
        String result = null;
        int compCount = -1;

        // Byte width of one padding unit in the current encoding; padding must fill the gap with
        // whole units.
        int compLen = compensation.getBytes(encoding).length;
        // Java's UTF-16 encoder prefixes a 2-byte byte-order mark, which would otherwise be
        // counted as part of each unit.
        if("utf-16".equalsIgnoreCase(encoding)){// UTF-16编码会额外带2字节的字节序标记
            compLen = compLen - 2;
        }
        // Example: length 6, nowLength 2 and compensation "0" in UTF-8 give compCount 4; a gap of
        // 3 with a 2-byte unit returns null.
        if((length-nowLength) % compLen == 0){
            compCount = (length-nowLength) / compLen;
        }else{
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < compCount; i++) {
            sb.append(compensation);
        }
        // "right" places the padding before the value so the value sits at the right end, e.g.
        // "0000" + "12"; "left" puts it after.
        if("right".equalsIgnoreCase(align)){
            result = sb.append(uncomp).toString();
        } else if("left".equalsIgnoreCase(align)) {
            result = new String(uncomp + sb.toString());
        } else {
            throw new IllegalArgumentException("非法的align属性: align="+align);
        }

        return result;
    }

    /**
     * 把某一个fixmap的内容写入输出流
     * @param fixmap
     * @param fixmapMeta
     * @param baos
     * @return
     *  int 写入的长度
     */
    private int wormOutFixmap(DataObject fixmap, DataObject fixmapMeta, ByteArrayOutputStream baos) {
        // Children are written to a temporary buffer first, because the length header must precede
        // them and depends on their total size.
        ByteArrayOutputStream tempBaos = new ByteArrayOutputStream();
        int totalLen = 0;
        int requiredLen = 0;
        String align = "";
        String compensation = "";
        String type = "";
        String value = "";
        byte[] tempContent = null;
        byte[] tempHeader = null;
        List<DataObject> children = fixmap.getClildrenList();

        try {
            if (children != null && children.size() > 0) {
                int fixmapCount = 0;
                for (int i=0; i<children.size(); i++) {
                    DataObject child = children.get(i);
                    if ("fixmap".equals(child.getName())) {
                        fixmapCount++;
                        // Nested fixmaps are matched by their 1-based position among fixmap
                        // siblings.
                        totalLen += wormOutFixmap(child,
                                                  fixmapMeta.getDataObject("fixmap["+fixmapCount+"]"),
                                                  tempBaos);
                    } else if ("field".equals(child.getName())) {
                        // Field index counts only field siblings: for children [field, fixmap,
                        // field], i=2 with fixmapCount 1 gives field[2].
                        value = fixmapMeta.getDataObject("field["+(i-fixmapCount+1)+"]").getAttrValue("value");
                        // A null or empty value writes no bytes at all, not even padding.
                        if(value !=null && value.length() > 0){
                            value = adjustValueAttr(child, value);
                            tempContent = value.getBytes(encoding);
                            totalLen += tempContent.length;
                            tempBaos.write(tempContent);
                        }
                    }
                }
                tempContent = tempBaos.toByteArray();
            }
            // The header is the decimal byte count of the content, written only when hasLenHeader
            // is true and some content was produced.
            if("true".equalsIgnoreCase(fixmap.getAttrValue(HASHEADERATTR)) && totalLen != 0){
                requiredLen = Integer.parseInt(fixmap.getAttrValue(HEADERLENATTR));
                tempHeader = String.valueOf(totalLen).getBytes(encoding);
                int nowHeaderLen = tempHeader.length;
                if(nowHeaderLen > requiredLen){
                    throw new IndexOutOfBoundsException("headerLen长度越界");
                }else if(nowHeaderLen != requiredLen){
                    align = fixmap.getAttrValue(ALIGNATTR);
                    compensation = fixmap.getAttrValue(COMPATTR);
                    // Example: 57 content bytes, headerLen 4, compensation "0" and align right
                    // give "0057".
                    tempHeader = addCompensation(compensation, align, requiredLen, nowHeaderLen, String.valueOf(totalLen)).getBytes(encoding);
                }
                baos.write(tempHeader);
                // The returned length includes the header, so an enclosing header counts it too.
                totalLen += tempHeader.length;
            }
            if(tempContent != null){
                baos.write(tempContent);
            }
        } catch (IndexOutOfBoundsException e) {
            // Length overflows propagate to the caller; other exceptions are only printed, and the
            // method returns the length written so far.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
				tempBaos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

        return totalLen;
    }

    /**
     * 按照Fix配置，解析fix报文中的各个字段，生成SDO树
     * @param fixmap
     * @param fixmapMeta
     * @param fixMessage
     * @param startPoint
     * @return
     * @throws Exception
     */
    private int wormInFixmap(DataObject fixmap, DataObject fixmapMeta, byte[] fixMessage, int startPoint) throws Exception {
        int totalLen = 0;

        // The header is kept as raw decoded text in the fixmap's value attribute; it is not used
        // to size the content.
        if("true".equalsIgnoreCase(fixmap.getAttrValue(HASHEADERATTR))){
            int headerLen = Integer.parseInt(fixmap.getAttrValue(HEADERLENATTR));
            String headerValue = new String(fixMessage, startPoint, headerLen, encoding);
            fixmapMeta.setAttrValue("value", headerValue);
            startPoint += headerLen;
            totalLen += headerLen;
        }
        List<DataObject> children = fixmap.getClildrenList();
        int fixmapCount = 0;
        if (children != null && children.size() > 0) {
            for(int i=0; i<children.size(); i++){
                DataObject child = children.get(i);
                if ("fixmap".equals(child.getName())) {
                    fixmapCount++;
                    // The nested call starts at the current offset and returns how many bytes it
                    // consumed, header included, so this level can continue after it.
                    int fixmapLen = wormInFixmap(fixmap.getDataObject("fixmap["+fixmapCount+"]"), 
                                                 fixmapMeta.createDataObject("fixmap"),
                                                 fixMessage,
                                                 startPoint);
                    startPoint += fixmapLen;
                    totalLen += fixmapLen;
                } else if ("field".equals(child.getName())) {
                    // Same sibling-position rule as in wormOutFixmap, since field and fixmap
                    // children are interleaved.
                    DataObject field = fixmap.getDataObject("field["+(i-fixmapCount+1)+"]");
                    int fieldLen = obtainValueAttr(field,
                                                    fixmapMeta.createDataObject("field"),
                                                    startPoint,
                                                    fixMessage);
                    startPoint += fieldLen;
                    totalLen += fieldLen;
                } else {
                    // Only fixmap and field children are allowed; anything else aborts the whole
                    // assemble.
                    throw new Exception("Unrecognized node: " + child.getName());
                }
            }
        }
        // Stores the bytes consumed by this fixmap, header included, back into the definition
        // node.
        fixmap.setAttrValue(TOTALLENATTR, String.valueOf(totalLen));
        return totalLen;
    }

    /**
     * 按照Fix配置，调整某字段的长度
     * @param fieldSDO
     * @param value
     * @return
     */
    public String adjustValueAttr(DataObject fieldSDO, String value){
        String result = value;
        String type = fieldSDO.getAttrValue(TYPEATTR);
        int requiredLength = 0;

        try {
            // Variable types gain a decimal prefix of the character count ("ABC" becomes "3ABC")
            // and keep requiredLength 0, so they always take the too-long branch below.
            if("llvar".equalsIgnoreCase(type) || "lllvar".equalsIgnoreCase(type)){
                result = String.valueOf(value.length()) + value;
            } else {
                result = value;
                requiredLength = Integer.parseInt(fieldSDO.getAttrValue(LENATTR));
            }
            int nowLength = result.getBytes(encoding).length;
            if(requiredLength != nowLength){
                // Shorter fixed fields are padded to the configured byte length; a null result
                // means the gap could not be filled with whole units.
                if(requiredLength > nowLength){//按compensation填充
                    String compensation = fieldSDO.getAttrValue(COMPATTR);
                    String align = fieldSDO.getAttrValue(ALIGNATTR);
                    result = addCompensation(compensation, align, requiredLength, nowLength, result);
                } else {
                    // Variable fields pass while llvar stays under 101 bytes or lllvar under 1002;
                    // a fixed field longer than its definition always throws.
                    if(!("llvar".equalsIgnoreCase(type) && nowLength < 101) && !("lllvar".equalsIgnoreCase(type) && nowLength < 1002)){
                        throw new IndexOutOfBoundsException("赋值长度超过定义的字段长，"
                                                        + "sourceValue= " + result + "; encoding=" + encoding +
                                                        "; nowLength=" + nowLength + "; requiredLength=" + requiredLength +
                                                        "; type=" + type);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An unsupported encoding gives back the untouched input value.
            result = value;
        } catch (IndexOutOfBoundsException ee){
            ee.printStackTrace();
            throw ee;
        }
        
        return result;
    }
    
    /**
     * Main方法，用以自测
     * @param args
     */
    public static void main(String[] args) throws Exception {
        FixmsgTool creator = new FixmsgTool();
        // Sample message text, with extra digits appended, fed through assemble and then
        // disassemble to compare the output with the input.
        String message = "0196RQ30100000000000220081030        12:24:30        00101 1  00426                          0000                                                  83116029071034420336                20080601200807011";
        message += "101111111111";
        DataObject sdo = creator.assemble("E:\\devuser\\test\\fixmsg.xml" ,message.getBytes());
        System.out.println(DataObjectHelperImpl.save(sdo));
        byte[] result = creator.disassemble("E:\\devuser\\test\\fixmsg.xml", sdo);
        System.out.println(new String(result));
    }
}
