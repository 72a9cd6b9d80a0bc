package com.melvirel.util;

import org.dom4j.Document;
import org.dom4j.Element;

public class MsgUtil {

	public static String convertDocToString(Document d) {
		return d.asXML() ;
	}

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
}
