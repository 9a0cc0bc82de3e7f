/*
 * Sends an investor-id update to a SOAP service. The three inputs are joined with '|',
 * Base64-encoded by CryptoLibrary and posted through WSPuller.execute as operation
 * "updateInvetorId". The reply element "updateInvetorIdResponse" is decoded into the returned
 * string. A missing reply gives "FAILURE|" plus the text stored under "PG_ERROR".
 */
package com.pelrator.pg.webservice;

import com.pelrator.pg.util.CryptoLibrary;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPException;

public class WSClientExecutor {

	/**
	 * @param SOAPURL
	 * @param merchantCode merchant code
	 * @param investorIdNeedToBeDuplicate input investor id to be duplicate
	 * @param investorIdNeedToBeCopy base investor id to be copy from
	 */
	public static String updateInvestorId(String SOAPURL, String merchantCode, String investorIdNeedToBeDuplicate, String investorIdNeedToBeCopy){
		Map<String, String> soapWSDataMap = null;
		StringBuilder request = new StringBuilder();
		request.append(merchantCode).append("|").append(investorIdNeedToBeDuplicate).append("|").append(investorIdNeedToBeCopy);
		//encrypt request
		String encryptedString = CryptoLibrary.encrypt(request.toString().getBytes());
		soapWSDataMap = updateInvestorId(SOAPURL, "updateInvetorId", encryptedString);
		//decrypt response
		if (soapWSDataMap.get("updateInvetorIdResponse") == null)
			return "FAILURE|" + soapWSDataMap.get("PG_ERROR");
		String response =  new String(CryptoLibrary.decrypt(soapWSDataMap.get("updateInvetorIdResponse")));
		return response;
	}
	
	/**
	 * @param SOAPURL
	 * @param SOAPOperation
	 * @param encryptedString
	 * @return the response values keyed by element name
	 */
	private static Map<String, String> updateInvestorId(String SOAPURL, String SOAPOperation, String encryptedString){

		// The map's keys double as the element names that WSPuller reads from the reply.
		Map<String, String> soapWSDataMap = new HashMap<String, String>();
		List<String> requestData = new ArrayList<String>();
		soapWSDataMap.put("SOAP_OPERATION", SOAPOperation);
		soapWSDataMap.put("WSDL_URL", SOAPURL);
		// Registering the key with a null value is what lets readXML_UTF8 fill it from the reply.
		soapWSDataMap.put("updateInvetorIdResponse", null);
		requestData.add(encryptedString);
		try{
			soapWSDataMap = WSPuller.execute(soapWSDataMap, requestData);
		}catch(SOAPException ex){
			ex.printStackTrace();
			// PG_ERROR holds the cause chain's messages in List string form, such as "[outer,
			// inner]".
			soapWSDataMap.put("PG_ERROR", "" + WSPuller.getExceptionMessageChain(ex));
		}catch(MalformedURLException e){
			e.printStackTrace();
			soapWSDataMap.put("PG_ERROR", "" + WSPuller.getExceptionMessageChain(e));
		}catch(Exception e){
			e.printStackTrace();
			soapWSDataMap.put("PG_ERROR", "" + WSPuller.getExceptionMessageChain(e));
		}
		
		return soapWSDataMap;

	}
}
