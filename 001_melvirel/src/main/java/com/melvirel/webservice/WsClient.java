package com.melvirel.webservice;

import com.melvirel.config.ConfigUtil;
import com.melvirel.webservice.util.HttpUtil;

public class WsClient {
	private boolean isLoggedon=false;
	private String SamlHeader="";
	private String SamlArtifact="";
	private boolean isDebug=false;
	private String app_id;
	private String url;
	private String User;
	private String Pwd;
	private String Org;
	private String MelvirelGateWay;
	private String timeout ;
	private String melvirel_gateway_url;
	private String melvirel_gateway_url_org;
	
	private void init(String userid,String pwd,String app_id,String app_pwd,String melvirel_url){
		this.url=melvirel_url;
		this.User=userid;
		this.Pwd=pwd;
		this.app_id=app_id;
		this.MelvirelGateWay=ConfigUtil.getMelvirelGateWay();
		this.timeout=ConfigUtil.getTimeOut();
		this.melvirel_gateway_url=new StringBuffer(url).append(MelvirelGateWay).toString();

	}
	
	public WsClient(String userid,String username,String app_id,String app_pwd,String melvirel_url) throws Exception{
		this.init(userid,ConfigUtil.getPwd(),app_id,app_pwd,melvirel_url);
		String ldaproot=UserChecker.checkUser(userid,username,app_id, this.melvirel_gateway_url);
		this.Org="o="+app_id+","+ldaproot;
		this.user_authenticate();
		melvirel_gateway_url_org=new StringBuffer(melvirel_gateway_url).append("?").append("organization=").append(Org).append("&").append("timeout=").append(timeout).toString();
		app_authenticate(app_id,app_pwd);
	}
	
	private void user_authenticate() throws Exception{
  		String requestString = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><wsse:UsernameToken><wsse:Username>MELVIREL_USER</wsse:Username><wsse:Password>MELVIREL_PASSWORD</wsse:Password></wsse:UsernameToken></wsse:Security></SOAP:Header><SOAP:Body><Request xmlns=\"urn:oasis:names:tc:SAML:1.0:protocol\" MajorVersion=\"1\" MinorVersion=\"1\"><AuthenticationQuery><Subject xmlns=\"urn:oasis:names:tc:SAML:1.0:assertion\"><NameIdentifier>MELVIREL_USER</NameIdentifier></Subject></AuthenticationQuery></Request></SOAP:Body></SOAP:Envelope>";
	  	requestString = requestString.replaceAll("MELVIREL_USER", this.User);
	  	requestString = requestString.replaceAll("MELVIREL_PASSWORD", this.Pwd);
	  	if(isDebug)
	  		System.out.println(requestString);

	  	String responseString=HttpUtil.sendRequest(requestString, this.melvirel_gateway_url);

	  	if (isDebug)
	        System.out.println(responseString);
	  	
	  	int iSavedAssertions = responseString.indexOf("samlp:Response");
	  	if (iSavedAssertions < 0){
	  		throw new Exception("Invalid user and password");
	  	}
	  	int startPosition = responseString.indexOf("<Signature");
	  	int endPosition = responseString.indexOf("</samlp:Response>");
	  	this.SamlHeader=responseString.substring(startPosition, endPosition);
	  	startPosition = responseString.indexOf("<samlp:AssertionArtifact xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\">") + "<samlp:AssertionArtifact xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\">".length();
	  	endPosition = responseString.indexOf("</samlp:AssertionArtifact>");
	  	this.SamlArtifact=responseString.substring(startPosition, endPosition);
	  	this.isLoggedon=true;
	}
	
	private String app_authenticate(String app_id,String app_pwd) throws Exception{
		String AuthenticateAppReq = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><AuthenticateApp xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><APP_ID>&&&APP_ID&&&</APP_ID><APP_PWD>&&&APP_PWD&&&</APP_PWD></AuthenticateApp></SOAP:Body></SOAP:Envelope>";
		String req=AuthenticateAppReq.replaceAll("&&&APP_ID&&&", app_id).replaceAll("&&&APP_PWD&&&", app_pwd);
	    String response=this.sendRequest(req);
	    int startPosition = response.indexOf("<return>") + "<return>".length();
	  	int endPosition = response.indexOf("</return>");
	    return response.substring(startPosition, endPosition);
	}
	
	public String sendRequest(String request) throws Exception{
		if (!this.isLoggedon){
			throw new Exception("Not Logon Melvirel Yet");
		}
		String addedRequest=request;
		if (isDebug)
            System.out.println(addedRequest);
		String response=HttpUtil.sendRequest(addedRequest, this.melvirel_gateway_url_org+"&SAMLart="+this.getSamlArtifact());
        if (isDebug)
            System.out.println(response);
        return response;
	}

	public String sendRequestToSystem(String request) throws Exception{
		if (!this.isLoggedon){
			throw new Exception("Not Logon Melvirel Yet");
		}
		String addedRequest=request;
		if (isDebug)
            System.out.println(addedRequest);
		String response=HttpUtil.sendRequest(addedRequest, this.melvirel_gateway_url+"?SAMLart="+this.getSamlArtifact());
        if (isDebug)
            System.out.println(response);
        return response;
	}
	
	private String addSoapHeader(String request){
		String addedString = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">MELVIREL_SAML_STRING</wsse:Security></SOAP:Header><SOAP:Body>MELVIREL_BODY_STRING</SOAP:Body></SOAP:Envelope>";
		int startPosition = request.indexOf("<SOAP:Body>") + "<SOAP:Body>".length();
	  	int endPosition = request.length()-"</SOAP:Body></SOAP:Envelope>".length();
		String bodyString=request.substring(startPosition, endPosition);
		addedString=addedString.replaceAll("MELVIREL_BODY_STRING", bodyString);
		addedString=addedString.replaceAll("MELVIREL_SAML_STRING", this.SamlHeader);
		return addedString;
	}
	
	public String getSamlArtifact(){
		return this.SamlArtifact;
	}
	
	public String getUser(){
		return this.User;
	}

	public String getAppid(){
		return this.app_id;
	}
	
	public String getMelvirelUrl(){
		return this.url;
	}
	public boolean getIsLoggedon(){
		return this.isLoggedon;
	}
	
	public String getOrganization(){
		return this.Org;
	}
	
	public void enableDebug(){
		this.isDebug=true;
	}
	
	public void disableDebug(){
		this.isDebug=false;
	}
	
}
