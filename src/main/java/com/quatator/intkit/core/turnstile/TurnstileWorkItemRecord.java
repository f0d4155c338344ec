/*
 * Holds the outcome of one work item: its line-of-business code and derived description, status,
 * message, queue, ids, URL, transaction and entity name. toString renders the record as text and
 * toJSON renders it as a JSON object string. Two constructors share one body, and the shorter one
 * supplies a fixed account id. The description is computed only at construction, so later setter
 * calls leave lobDesc as it was unless setLobDesc is also called.
 */
package com.quatator.intkit.core.turnstile;

import com.quatator.domXML.widgets.LOBCode;
import com.quatator.service.text.StringUtilities;
import com.quatator.workitem.model.WorkItemType;

import org.json.JSONObject;

/**
 * This class represents a work item record handled by the turnstile
 *    
 */
public class TurnstileWorkItemRecord 
{
	private String lobCd;
	private String lobDesc;
	private int workitemid;
	private WorkItemType workitemType;
	private String status;
	private String message;
	private String queueId;
	private String conversionGuid;
	private String url;
	private String transactionName;
	private String entityName;
	private int accountid;
	
	public TurnstileWorkItemRecord(
			String lobCd,
			String status,
			String message,
			String queueId,
			String conversionGuid,
			int workitemid,
			String url,
			String transactionName,
			WorkItemType workItemType,
			String entityName){
		// Callers that have no account id get -1, which then appears as "-1" in toJSON and as
		// accountid=-1 in toString.
		this(lobCd,status,message,queueId,conversionGuid,workitemid,url,transactionName,workItemType,entityName,-1);
	}
		
	/**
	 * Creates a new Work Item response.
	 * @param lobCd
	 * @param status
	 * @param message
	 * @param queueId
	 * @param conversionGuid
	 * @param workitemid
	 * @param url
	 * @param transactionName
	 * @param workItemType
	 * @param entityName
	 * @param accountId
	 */
	public TurnstileWorkItemRecord(
			String lobCd,
			String status,
			String message,
			String queueId,
			String conversionGuid,
			int workitemid,
			String url,
			String transactionName,
			WorkItemType workItemType,
			String entityName,
			int accountId){
		super();
		this.lobCd = lobCd;
		// A null or blank-after-trim code skips the LOBCode lookup, so lobDesc stays null and
		// toJSON writes the text "null" for it.
		if(!StringUtilities.isEmptyOnTrim(lobCd)){
			this.lobDesc = LOBCode.getLOBType(lobCd).getDescription();
		}
		this.workitemid = workitemid;
		this.workitemType = workItemType;
		this.status = status;
		this.message = message;
		this.queueId = queueId;
		this.conversionGuid = conversionGuid;
		this.url = url;
		this.transactionName = transactionName;
		// A null entity name is stored as "", so both renderings show an empty value rather than
		// null; toJSON writes it as "".
		this.entityName = entityName != null ? entityName : "";
		this.accountid = accountId;
	}

	
	public String getLobCd() {
		return lobCd;
	}
	/**
	 * Changing the code here does not re-run the LOBCode lookup, so lobDesc keeps the description
	 * of the code given to the constructor.
	 */
	public void setLobCd(String lobCd) {
		this.lobCd = lobCd;
	}
	public int getWorkitemid() {
		return workitemid;
	}
	public void setWorkitemid(int workitemid) {
		this.workitemid = workitemid;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getQueueId() {
		return queueId;
	}
	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}
	public String getConversionGuid() {
		return conversionGuid;
	}
	public void setConversionGuid(String conversionGuid) {
		this.conversionGuid = conversionGuid;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getLobDesc() {
		return lobDesc;
	}
	public void setLobDesc(String lobDesc) {
		this.lobDesc = lobDesc;
	}
	public String getTransactionName() {
		return transactionName;
	}
	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}
	public WorkItemType getWorkitemType() {
		return workitemType;
	}
	public void setWorkitemType(WorkItemType workitemType) {
		this.workitemType = workitemType;
	}

	@Override
	/**
	 * @see Object#toString()
	 */
	public String toString() {
		// The label reads WorkItemResponse, and transactionName and workitemType are left out of
		// this text.
		return "WorkItemResponse [lobCd=" + lobCd + ", lobDesc=" + lobDesc
				+ ", entityName=" + entityName
				+ ", workitemid=" + workitemid + ", accountid="+this.accountid
				+ ", status=" + status + ", message=" + message + ", queueId="
				+ queueId + ", conversionGuid=" + conversionGuid + ", url="
				+ url + "]";
	}
	
	/**
	 * Only workitemid, accountid, lobCd, lobDesc, status, message, entityName and url are written;
	 * queueId, conversionGuid, transactionName and workitemType do not appear.
	 */
	public String toJSON(){
		// Text values are quoted and escaped as JSON strings, and null fields come out as the text
		// "null". Numeric ids are written as quoted strings, e.g. workitemid 42 becomes "42".
		return "{\"workitemid\":\""+workitemid+"\", \"accountid\":\""+accountid+"\", \"lobCd\":"+JSONObject.quote(String.valueOf(lobCd))+", \"lobDesc\":"+JSONObject.quote(String.valueOf(lobDesc))+", \"status\":"+JSONObject.quote(String.valueOf(status))+", \"message\":"+JSONObject.quote(String.valueOf(message))+", \"entityName\":"+JSONObject.quote(String.valueOf(entityName))+", \"url\":"+JSONObject.quote(String.valueOf(url))+"}";
	}
	
	public int getAccountid() {
		return accountid;
	}

	/**
	 * Overwrites the -1 default left by the shorter constructor.
	 */
	public void setAccountid(int accountid) {
		this.accountid = accountid;
	}
	
}
