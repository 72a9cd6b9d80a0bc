/*
 * Starts process instances, lists deployed process models and fetches a model's extend attributes,
 * each through a SOAP request sent by a WsClient with the reply parsed by dom4j. To start a
 * process, the caller's parameters, plus a participant mapped by type to TO_USER, orgcode or
 * roleclass, are copied into a start message. That message is embedded in an ExecuteProcess
 * request addressed to the model, and the new instance ID is read back. Caught exceptions are
 * rethrown as WFException carrying the stack trace text.
 */
package com.melvirel.objects;

import com.melvirel.exception.ExceptionUtil;
import com.melvirel.message.StartMsg;
import com.melvirel.webservice.WsClient;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.objects.Participant;
import com.unicom.ucloud.workflow.objects.ProcessModel;
import com.unicom.ucloud.workflow.objects.ProcessModelParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/** 
 * 流程模板
 */

public class MELVIREL_PROCESS_MODEL
{
  /**
   * startProcess sets receiver to the model ID and adds the start message's root element under
   * message.
   */
  private final static String EXCUTE_PROCESS_REQ = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><ExecuteProcess xmlns=\"http://schemas.melvirel.com/bpm/execution/1.0\"><type>definition</type><receiver></receiver><message></message><source>Run from uCloud Application</source></ExecuteProcess></SOAP:Body></SOAP:Envelope>";
  /**
   * Asks for every model with details, including a Description read from the given XPath.
   * getProcessModeLists maps each reply tuple's processname and description.
   */
  private final static String GET_ALL_PROCESS_MODES_REQ = "<SOAP:Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
    + "<GetAllProcessModels xmlns=\"http://schemas.melvirel.com/bpm/deployment/1.0\"><modelSpace>all</modelSpace><detail>true</detail><details><detail id=\"Description\" xpath=\"processinstance/processmodel/package/modelProperties/dataObject/documentProperties/description\"/>"
    + "</details></GetAllProcessModels></SOAP:Body></SOAP:Envelope>";
  private final static String soap_getProcessExtendAttributes = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
    + "<GetProcessExtendAttributes xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
    + "<PROCESS_MODEL_ID>&&&PROCESS_MODEL_ID&&&</PROCESS_MODEL_ID></GetProcessExtendAttributes></SOAP:Body></SOAP:Envelope>";

  /**
   * A type "1", "3" or "2" participant is written into processModelParams as TO_USER, orgcode or
   * roleclass before the parameters are copied. A non-empty jobID is required; without it a
   * WFException is thrown and nothing is sent.
   */
  public static String startProcess(String processModelId, ProcessModelParams processModelParams, Participant participant, WsClient wsclient) throws WFException
  {
    boolean isBO_IDexsit = false;
    try
    {
      Document start_msg = StartMsg.getStartMsgTemplate();
      if(participant != null)
      {
        if(participant.getParticipantType().equals("1"))
        {
          processModelParams.setParameter("TO_USER", participant.getParticipantID());
        }
        if(participant.getParticipantType().equals("3"))
        {
          processModelParams.setParameter("orgcode", participant.getParticipantID());
        }
        if(participant.getParticipantType().equals("2"))
        {
          processModelParams.setParameter("roleclass", participant.getParticipantID());
        }
      }
      Set set = processModelParams.getParameters().keySet();
      for(Iterator iterator = set.iterator(); iterator.hasNext();)
      {
        String key = (String)iterator.next();
        // Every parameter is copied into the start message, whatever its key, and each value is
        // cast to String.
        String value = (String)processModelParams.getParameter(key);
        if(key.equals("jobID") && value.length()>0)
          isBO_IDexsit = true;
        StartMsg.setData(start_msg, key, value);
      }
      if(isBO_IDexsit == false)
        throw new WFException("jobID can not be null! ");

      // 初始化XML对象
      Document d = DocumentHelper.parseText(EXCUTE_PROCESS_REQ);
      Element ReceiverElement = (Element) d.selectSingleNode(".//*[local-name()='receiver']");
      // The template is parsed anew on each call, so the constant string is never altered.
      ReceiverElement.setText(processModelId);
      Element MsgElement = (Element) d.selectSingleNode(".//*[local-name()='message']");
      MsgElement.add(start_msg.getRootElement());// 增加到message中
      String response = wsclient.sendRequest(d.asXML());
      // 获取新建的流程实例ID
      d = DocumentHelper.parseText(response);
      // The reply's instance_id text is the new instance ID. A reply without that element throws
      // NullPointerException, which the generic catch wraps.
      return d.selectSingleNode(".//*[local-name()='instance_id']").getText();
    }
    catch (DocumentException e)
    {
      throw new WFException(ExceptionUtil.getStackTrace(e), e);// 如果解析XML文档时出现问题抛出异常
    }
    catch (Exception e)
    {
      throw new WFException(ExceptionUtil.getStackTrace(e), e);
    }
  }

  public static List<ProcessModel> getProcessModeLists(String Appid, WsClient wsclient) throws WFException
  {
    // Only the app the client is bound to may be listed, so Appid must equal wsclient.getAppid().
    if(!Appid.equals(wsclient.getAppid()))
      throw new WFException("You don't have permission to query process models from app: " + Appid);

    List<ProcessModel> list = new ArrayList<ProcessModel>();
    try
    {
      // 初始化SOAP请求，检索全部流程模板，处理结果以XML形式储存
      String response = wsclient.sendRequest(GET_ALL_PROCESS_MODES_REQ);
      // 解析XML文档
      Document document = DocumentHelper.parseText(response);
      // 返回查找到的流程模板元素
      List<Node> nodelist = document.selectNodes(".//*[local-name()='tuple']");
      for(Iterator iterator = nodelist.iterator(); iterator.hasNext();)
      {
        ProcessModel process_model = new ProcessModel();
        Node node = (Node)iterator.next();
        // processname becomes the model ID and the description detail becomes the model name; the
        // model description is always set empty.
        process_model.setProcessModelID(node.selectSingleNode(".//*[local-name()='processname']").getText());
        process_model.setProcessModelName(node.selectSingleNode(".//*[local-name()='description']").getText());
        process_model.setProcessModelDes("");
        list.add(process_model);
      }
    }
    catch (Exception e)
    {
      throw new WFException(ExceptionUtil.getStackTrace(e), e);
    }
    return list;
  }

  public static String getProcessExtendAttributes(String processModelID, WsClient wsclient) throws WFException
  {
    String request = soap_getProcessExtendAttributes;
    request = request.replaceAll("&&&PROCESS_MODEL_ID&&&", processModelID);
    try
    {
      String response = wsclient.sendRequest(request);
      Document document = DocumentHelper.parseText(response);
      // Returns the ProcessExtendAttributes element of the reply serialized as an XML string. A
      // reply without that element throws NullPointerException, which is wrapped as WFException.
      return document.selectSingleNode(".//*[local-name()='ProcessExtendAttributes']").asXML();
    }
    catch (Exception e)
    {
      throw new WFException(ExceptionUtil.getStackTrace(e), e);
    }
  }
}
