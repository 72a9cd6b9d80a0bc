/*
 * Builds a TaskInstance from a dom4j node that holds one task record, matching child elements by
 * local name so namespace prefixes don't matter. Plain fields are read straight from the node,
 * dates go through DateUtil.convertDate and the status through StatusMapUtil.convertTaskState. The
 * nested forminputdata section supplies the start, condition and sub-process messages. getMap
 * flattens each into a name-to-text map, which is then wrapped as ProcessModelParams or
 * ProcessConditionMessages. Any failure is rethrown as a WFException carrying the stack trace
 * text.
 */
package com.melvirel.util;

import com.melvirel.exception.ExceptionUtil;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.objects.Participant;
import com.unicom.ucloud.workflow.objects.ProcessConditionMessages;
import com.unicom.ucloud.workflow.objects.ProcessModelParams;
import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

public class TaskUtil {
	
	public static TaskInstance convertTaskNodeToTaskInstance(Node TaskInstNode)
			throws WFException {
		try {
			// Each required element below is read with selectSingleNode(...).getText(), so a
			// missing one throws NullPointerException, which the catch turns into WFException; the
			// .// prefix searches all descendants and takes the first match in document order.
			TaskInstance taskinstance = new TaskInstance();
			
			//基本信息
			taskinstance.setActivityInstID(TaskInstNode
					.selectSingleNode(".//*[local-name()='ACTIVITY_INSTANCE_ID']")
					.getText());
			taskinstance.setActivityInstName(TaskInstNode
					.selectSingleNode(".//*[local-name()='ACTIVITY_INSTANCE_NAME']")
					.getText());
			taskinstance.setAppID(TaskInstNode.selectSingleNode(".//*[local-name()='APP_ID']").getText());
			// Empty date text yields null instead of failing; otherwise the text must fit
			// yyyy-MM-dd HH:mm:ss once T is replaced.
			taskinstance.setCompletionDate(DateUtil.convertDate(TaskInstNode.selectSingleNode(".//*[local-name()='COMPLETION_DATE']").getText()));
			taskinstance.setCreateDate(DateUtil.convertDate(TaskInstNode.selectSingleNode(".//*[local-name()='CREATE_DATE']").getText()));
			// DUE_DATE feeds both the end date here and the warning date further down.
			taskinstance.setEndDate(DateUtil.convertDate(TaskInstNode.selectSingleNode(".//*[local-name()='DUE_DATE']").getText()));
			taskinstance.setFormURL(TaskInstNode.selectSingleNode(".//*[local-name()='FORM_URL']").getText());
			taskinstance.setJobID(TaskInstNode.selectSingleNode(".//*[local-name()='BO_ID']").getText());
			taskinstance.setJobTitle(TaskInstNode.selectSingleNode(".//*[local-name()='BO_NAME']").getText());
			taskinstance.setParentTaskInstID(TaskInstNode.selectSingleNode(".//*[local-name()='PARENT_TASK_INSTANCE_ID']").getText());
			taskinstance.setProcessInstID(TaskInstNode
					.selectSingleNode(".//*[local-name()='PROCESS_INSTANCE_ID']")
					.getText());
			taskinstance.setProcessModelId(TaskInstNode.selectSingleNode(".//*[local-name()='PROCESS_MODEL_ID']").getText());
			taskinstance.setProcessModelName(TaskInstNode
					.selectSingleNode(".//*[local-name()='PROCESS_MODEL_NAME']")
					.getText());
			taskinstance.setProcessModelDes(TaskInstNode
					.selectSingleNode(".//*[local-name()='PROCESS_MODEL_NAME']")
					.getText());
			taskinstance.setActivityDefID(TaskInstNode.selectSingleNode(".//*[local-name()='ACTIVITY_ID']").getText());
			taskinstance.setSenderID(TaskInstNode.selectSingleNode(".//*[local-name()='SENDER_ID']").getText());
			taskinstance.setTaskInstID(TaskInstNode.selectSingleNode(".//*[local-name()='TASK_INSTANCE_ID']").getText());
			
			//Participants
			Participant participant = new Participant();
			// The task owner becomes the single participant, with type fixed at 1.
			participant.setParticipantType("1");
			participant.setParticipantID(TaskInstNode.selectSingleNode(".//*[local-name()='TASK_OWNER']").getText());
			List list = new ArrayList() ;
			list.add(participant) ;
			taskinstance.setParticipants(list) ;
			
			// WAITING, COMPLETED and INTERNAL_PAUSE become 1 to 3; any other status name becomes
			// 4.
			taskinstance.setCurrentState(StatusMapUtil.convertTaskState(TaskInstNode.selectSingleNode(".//*[local-name()='TASK_STATUS']").getText()));
			taskinstance.setWarningDate(DateUtil.convertDate(TaskInstNode.selectSingleNode(".//*[local-name()='DUE_DATE']").getText()));
			
			//Process Message
			Element StartMsgElement = (Element)TaskInstNode.selectSingleNode(".//*[local-name()='forminputdata']/*[local-name()='StartMsg_model']/*[local-name()='StartMsg']");
			// When StartMsg is absent, getTextFromElement returns empty strings, so these fields
			// become empty instead of throwing.
			taskinstance.setShard(MsgUtil.getTextFromElement(StartMsgElement, ".//*[local-name()='shard']")) ;
			taskinstance.setBusinessId(MsgUtil.getTextFromElement(StartMsgElement, ".//*[local-name()='businessId']")) ;
			taskinstance.setRootProcessInstId(MsgUtil.getTextFromElement(StartMsgElement, ".//*[local-name()='ROOT_PROCESS_INSTANCE_ID']")) ;
			
			String Start_TO_PRODUCT = MsgUtil.getTextFromElement(StartMsgElement, ".//*[local-name()='PRODUCT_ID']");
			String Start_TO_MAJOR = MsgUtil.getTextFromElement(StartMsgElement, ".//*[local-name()='MAJOR_ID']");						
			
			// The cast needs the task node to be an Element; otherwise a ClassCastException
			// surfaces as WFException.
			String Activity_PRODUCT = MsgUtil.getTextFromElement((Element)TaskInstNode, ".//*[local-name()='PRODUCT']");
			String Activity_MAJOR = MsgUtil.getTextFromElement((Element)TaskInstNode, ".//*[local-name()='MAJOR']");						
			
			// Start-message values win, and the task's own element is used only when the start
			// value is empty; for example, an empty PRODUCT_ID with PRODUCT 'A' gives 'A'.
			taskinstance.setPRODUCT_ID(Start_TO_PRODUCT.equals("") ? Activity_PRODUCT : Start_TO_PRODUCT) ;
			taskinstance.setMAJOR_ID(Start_TO_MAJOR.equals("") ? Activity_MAJOR : Start_TO_MAJOR) ;			
			
			// Every child of StartMsg becomes a parameter under its element name; with no
			// StartMsg, both getMap and the converter return null, so the message is set to null.
			taskinstance.setProcessMessage(convertMapToProcessModelParams(getMap(StartMsgElement))) ;
			Element ToPathElement = (Element)TaskInstNode.selectSingleNode(".//*[local-name()='TO_PATH']");
			if (ToPathElement != null)
				taskinstance.getProcessMessage().setParameter("TO_PATH", ToPathElement.getText());
			// TO_STEP_ID is always set to an empty string, after the optional TO_PATH copy.
			taskinstance.getProcessMessage().setParameter("TO_STEP_ID", "");			
			
			//Condition Message
			Element ConditionMsgElement = (Element)TaskInstNode.selectSingleNode(".//*[local-name()='forminputdata']/*[local-name()='ConditionMsg_model']/*[local-name()='ConditionMsg']");
			// The condition message stays unset when the form data has no ConditionMsg.
			if (ConditionMsgElement!=null)
				taskinstance.setProcessConditionMessage(convertMapToProcessConditionMessages(getMap(ConditionMsgElement))) ;
				
			//SubProcessMsg
			List subprocessMessageList = new ArrayList() ;
			Element SubProcessMsgElement = (Element)TaskInstNode.selectSingleNode(".//*[local-name()='forminputdata']/*[local-name()='SubProcessMsg_model']/*[local-name()='SubProcessMsg']");
			if (SubProcessMsgElement!=null){
				// Collects one parameter set per child of SubProcessMsg, in document order.
				Iterator iter = SubProcessMsgElement.elementIterator() ;
				while (iter.hasNext()){
					Element tmp = (Element)iter.next() ;
					Element t = (Element)tmp.selectSingleNode(".//*[local-name()='jobID']");
					// The first child with a missing or empty jobID ends the scan, so later
					// children are skipped even if they have a jobID.
					if (t==null || t.getText().equals(""))
						break ;
					else
						subprocessMessageList.add(convertMapToProcessModelParams(getMap(tmp))) ;
				}					
			}else 
				subprocessMessageList = null ;
					
			// The list is null when SubProcessMsg is absent, and empty when its first child lacks
			// a jobID.
			taskinstance.setSubprocessMessageList(subprocessMessageList) ;			
			return taskinstance;
		} catch (Exception e) {
			// Wraps checked and runtime failures alike, including parse errors and missing
			// elements, and keeps the original as the cause.
			throw new WFException(ExceptionUtil.getStackTrace((e)), e);
		}
	}
	
	/**
	 * Only direct children are read, each as its name mapped to its getText value; a repeated name
	 * keeps the last child's text, and a null element gives null.
	 */
	public static HashMap<String, Object> getMap(Element e) {
		if (e == null) return null ;
		HashMap<String, Object> hm = new HashMap<String, Object>();
		Iterator iter = e.elementIterator() ;
		while (iter.hasNext()) {
			Element tmp = (Element) iter.next();
			hm.put(tmp.getName(), tmp.getText());
		}
		return hm;
	}

	/**
	 * Copies each entry as a parameter, in HashMap iteration order; a value that is not a String
	 * makes the cast throw ClassCastException.
	 */
	public static ProcessModelParams convertMapToProcessModelParams(HashMap hm) {
		if (hm == null) return null ;
		ProcessModelParams p = new ProcessModelParams();
		Set set = hm.keySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = (String) hm.get(key);
			p.setParameter(key, value);
		}
		return p;
	}
	
	/**
	 * Works like convertMapToProcessModelParams but stores each entry as a condition.
	 */
	private static ProcessConditionMessages convertMapToProcessConditionMessages(HashMap hm){
		if (hm == null) return null ;
		ProcessConditionMessages p = new ProcessConditionMessages();
		Set set = hm.keySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = (String) hm.get(key);
			p.setCondition(key, value);
		}
		return p;
	}	
}
