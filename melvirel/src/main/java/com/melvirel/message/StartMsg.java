/*
 * Builds and edits a dom4j message document whose Start root holds one StartMsg element.
 * getStartMsgTemplate parses the empty skeleton, addData appends children under StartMsg, setData
 * updates an element or falls back to addData, removeData detaches one, and getData reads its
 * text. Every lookup matches by local name, so the template's default namespace needs no XPath
 * prefix. Values of names starting with EXT are URL-encoded on write, and getData returns them
 * still encoded.
 */
package com.melvirel.message;

import com.melvirel.util.StringUtil;

import java.net.URLEncoder;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * StartMsg消息对应的辅助类
 *
 */
public class StartMsg {

	/**
	 *  取得StartMsg空消息
	 * @return Document d
	 * @throws DocumentException
	 */
	public static Document getStartMsgTemplate() throws DocumentException {
		final String xml = "<Start xmlns=\"http://schemas.melvirel.com/default\"><StartMsg xmlns=\"http://schemas.melvirel.com/default\"></StartMsg></Start>";
		// Each call parses the literal anew, so every caller gets its own document to change.
		Document doc = DocumentHelper.parseText(xml);
		return doc;
	}

	 /**
	 *  在StartMsg节点下增加节点,添加数据
	 * @param d
	 * @param key
	 * @param value
	 */
	public static void addData(Document doc, String elementName, String elementValue)
			throws Exception {
		StringUtil.validateXmlContent(elementName, elementValue);
		Element StartMsgElement = (Element) doc.selectSingleNode(".//*[local-name()='StartMsg']");
		Element elem = StartMsgElement.addElement(elementName);
		// Names starting with EXT are form-encoded in UTF-8, e.g. "a b&c" is stored as "a+b%26c";
		// other values are stored as given.
		if(!elementName.startsWith("EXT")){
			elem.setText(elementValue);
		}else{
			elem.setText(URLEncoder.encode(elementValue,"UTF-8"));			
		}
	}

	/**
	 * 删除数据
	 * @param d
	 * @param key
	 */
	public static void removeData(Document doc, String elementName){ 
		// The search covers the whole document at any depth and takes the first element in
		// document order with that local name.
		final String fstring = ".//*[local-name()='" + elementName + "']";
		Element elem = (Element) doc.selectSingleNode(fstring);
		elem.getParent().remove(elem);		
	}
	
	/**
	 * 设置数据，有则更新，无则添加
	 * @param d
	 * @param key
	 * @param value
	 */
	public static void setData(Document doc, String elementName, String elementValue)
			throws Exception{
		
		StringUtil.validateXmlContent(elementName, elementValue);
		final String fstring = ".//*[local-name()='" + elementName + "']";
		Element elem = (Element) doc.selectSingleNode(fstring);
		// With no match, addData appends the element under StartMsg and runs the same validation
		// again.
		if (elem != null) {
			if(!elementName.startsWith("EXT")){
				elem.setText(elementValue);
			}else{
				elem.setText(URLEncoder.encode(elementValue,"UTF-8"));			
			}
		} else {
			addData(doc, elementName, elementValue);
		}
	}
	
	/**
	 * 取得Document d中key的值
	 * @param d
	 * @param key
	 */
	public static String getData(Document doc,String elementName) {
		final String fstring = ".//*[local-name()='" + elementName + "']";
		Element el = (Element) doc.selectSingleNode(fstring);
		return el.getText();
	}
}
