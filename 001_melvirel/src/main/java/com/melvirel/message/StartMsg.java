package com.melvirel.message;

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
	 public static Document getStartMsgTemplate() throws DocumentException{
		Document d = DocumentHelper.parseText("<Start xmlns=\"http://schemas.melvirel.com/default\">" +
											  "<StartMsg xmlns=\"http://schemas.melvirel.com/default\"></StartMsg>" +
											  "</Start>");
		Element e = (Element)d.selectSingleNode(".//*[local-name()='StartMsg']");
		return d;
	}

	 /**
	 *  在StartMsg节点下增加节点,添加数据
	 * @param d
	 * @param key
	 * @param value
	 */
	public static void addData(Document d,String key,String value){
		Element StartMsgElement =  (Element) d.selectSingleNode(".//*[local-name()='StartMsg']");
		Element e = StartMsgElement.addElement(key);
		e.setText(value);
	}

	/**
	 * 删除数据
	 * @param d
	 * @param key
	 */
	public static  void removeData(Document d,String key){
		Element e = (Element)d.selectSingleNode(".//*[local-name()='" + key + "']" );
		e.getParent().remove(e);
	}

	/**
	 * 设置数据，有则更新，无则添加
	 * @param d
	 * @param key
	 * @param value
	 */
	public static void setData(Document d,String key,String value){
		Element e = (Element)d.selectSingleNode(".//*[local-name()='" + key + "']" );
		if(e!=null){
			e.setText(value);
		}
		else {
			addData(d,key,value);
		}
	}

	/**
	 * 取得Document d中key的值
	 * @param d
	 * @param key
	 */
	public static String getData(Document d,String key){
		Element e = (Element)d.selectSingleNode(".//*[local-name()='" + key + "']" );
		return e.getText();
	}

}
