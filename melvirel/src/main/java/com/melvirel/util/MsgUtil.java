/*
 * Small dom4j helpers that serialize a document to XML text, read an element's text by XPath, and
 * write element text with URL encoding for names that start with EXT.
 */
package com.melvirel.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.dom4j.Document;
import org.dom4j.Element;

public class MsgUtil {

	public static String convertDocToString(Document d) {
		return d.asXML() ;
	}

	/**
	 * Returns an empty string when the element is null or the XPath matches nothing, so callers
	 * can test for empty text instead of catching exceptions.
	 */
	public static String getTextFromElement(Element e , String xpath){
		if (e==null)
			return "" ;
		else{
			Element out = (Element)e.selectSingleNode(xpath) ;
			if (out==null)
				return "" ;
			else
				return out.getText() ;
		}
	}

	// 设置元素文本，名称以EXT开头的元素值做URL编码
	public static void setTextForElement(Element e, String value) throws UnsupportedEncodingException {
		if (e == null || value == null)
			return ;
		if (e.getName().startsWith("EXT"))
			e.setText(URLEncoder.encode(value, "UTF-8")) ;
		else
			e.setText(value) ;
	}
}
