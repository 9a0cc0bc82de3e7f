/*
 * Calls a SOAP endpoint described by a map of named values and reads the reply back into that same
 * map. execute takes the endpoint from "WSDL_URL" and builds the request with soapMessage. It
 * sends the request, turns the reply into text with printSOAPResponse, and lets readXML_UTF8
 * overwrite each map key with the text of the reply element of that name. Failures are mostly
 * recorded under "PG_ERROR" as a message chain from getExceptionMessageChain, and the map is
 * returned rather than an exception being thrown.
 */
package com.pelrator.pg.webservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class WSPuller
{

	public static Map<String, String> execute(Map<String, String> soapWSDataMap, List<String> requestData) throws SOAPException, MalformedURLException, Exception
	{

		SOAPConnectionFactory soapConnectionFactory = null;
		SOAPConnection soapConnection = null;
		String soapStringResponse = "";
		String locatorURL = null;
		URL endpoint = null;
		locatorURL = soapWSDataMap.get("WSDL_URL");
		soapConnectionFactory = SOAPConnectionFactory.newInstance();
		soapConnection = soapConnectionFactory.createConnection();

		try
		{
			// The handler logs the target and opens the connection through a fresh URL built from
			// the same text, so the protocol's default handler does the work.
			endpoint = new URL(null, locatorURL, new URLStreamHandler()
			{
				@Override
				protected URLConnection openConnection(URL url) throws IOException
				{
					URL target = new URL(url.toString());
					System.out.println("target " + target);
					URLConnection connection = target.openConnection();
					System.out.println("connection  " + connection);

					return (connection);
				}
			});

		}
		catch (Exception e)
		{
			// A malformed WSDL_URL ends here: the error is stored, the connection is closed, and
			// no request is sent.
			System.out.println("[EXCEPTION] - " + e);
			e.printStackTrace();
			soapWSDataMap.put("PG_ERROR", "" + getExceptionMessageChain(e));
			soapConnection.close();
			return soapWSDataMap;
		}

		try
		{
			SOAPMessage soapResponse = soapConnection.call(soapMessage(soapWSDataMap, requestData), endpoint);
			// A SOAP fault is recorded, but processing continues, so the reply is still parsed and
			// may fill other keys.
			if (soapResponse.getSOAPBody().hasFault())
				soapWSDataMap.put("PG_ERROR", soapResponse.getSOAPBody().getFault().getFaultString());
			soapStringResponse = printSOAPResponse(soapResponse);


		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("" + getExceptionMessageChain(e));
			System.out.println("EXCEPTION 2 " + e.getMessage());
			System.out.println("EXCEPTION 2 " + e.getLocalizedMessage());
			soapWSDataMap.put("PG_ERROR", "" + getExceptionMessageChain(e));
			// The finally block still closes the connection before this return.
			return soapWSDataMap;
		}
		finally
		{
			soapConnection.close();
		}

		try
		{
			soapWSDataMap = readXML_UTF8(soapStringResponse, soapWSDataMap);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return soapWSDataMap;
	}

	public Map<String, String> getTokenChksum(Map<String, String> dataMap, ArrayList<String> tokenList) throws SOAPException, MalformedURLException, Exception
	{
		// Instance entry point that delegates to the static execute.
		return execute(dataMap, tokenList);
	}

	public static SOAPMessage soapMessage(Map<String, String> soapWSDataMap, List<String> requestParameterList)
	{
		SOAPMessage soapMessage = null;
		int i = 0;
		try
		{
			MessageFactory messageFactory = MessageFactory.newInstance();
			soapMessage = messageFactory.createMessage();
			SOAPPart soapPart = soapMessage.getSOAPPart();
			SOAPEnvelope envelope = soapPart.getEnvelope();
			SOAPBody soapBody = envelope.getBody();
			// The operation element uses the given namespace with an empty prefix. Each request
			// value becomes a child named Parameters plus its index, starting at Parameters0.
			SOAPElement soapBodyElem = soapBody.addChildElement(soapWSDataMap.get("SOAP_OPERATION"), "", "http://shopping.util.pg.example");

			for (Iterator<String> iterator = requestParameterList.iterator(); iterator.hasNext(); i++)
			{

				SOAPElement soapBodyElem1 = soapBodyElem.addChildElement("Parameters" + i);
				soapBodyElem1.addTextNode(iterator.next());
			}

			MimeHeaders headers = soapMessage.getMimeHeaders();
			headers.addHeader("SOAPAction", "http://shopping.util.pg.example/getTransactionToken");
			soapMessage.saveChanges();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any build failure surfaces as an unchecked IllegalStateException, which execute's
			// second catch turns into PG_ERROR.
			throw new IllegalStateException(e);
		}
		return soapMessage;
	}

	public static String printSOAPResponse(SOAPMessage soapResponse) throws Exception
	{

		String strRetRes = "";
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		Source sourceContent = soapResponse.getSOAPPart().getContent();
		StreamResult result = new StreamResult(new StringWriter());
		// Identity transform: the SOAP part is written out unchanged as XML text.
		transformer.transform(sourceContent, result);
		strRetRes = result.getWriter().toString();
		return strRetRes;
	}

	public static List<String> getExceptionMessageChain(Throwable throwable)
	{
		List<String> result = new ArrayList<String>();
		// Collects getMessage() from the throwable and then from each cause until getCause()
		// returns null. Entries may be null, and a null start gives an empty list.
		do
		{
			if (throwable == null)
				break;
			result.add(throwable.getMessage());
			throwable = throwable.getCause();
		} while (true);
		return result;
	}

	public static Map<String, String> readXML_UTF8(String xmlString, Map<String, String> mapNode)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// SOAP responses carry no DTD; refusing one blocks external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))));
			doc.getDocumentElement().normalize();

			// Each key is looked up as a tag name. The first matching element's text replaces the
			// value; otherwise the old value stays. Only values of existing keys change, so the
			// keySet iteration is not disturbed.
			for (Iterator<String> iterator = mapNode.keySet().iterator(); iterator.hasNext();)
			{
				String value = iterator.next();
				mapNode.put(
						value,
						doc.getElementsByTagName(value) != null ? doc.getElementsByTagName(value).item(0) != null ? doc.getElementsByTagName(value).item(0)
								.getTextContent() : mapNode.get(value) : mapNode.get(value));
			}

			return mapNode;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// On a parse failure, the map returns with PG_ERROR set, and any values updated before
			// the failure are kept.
			mapNode.put("PG_ERROR", "" + ex.getMessage());
		}
		return mapNode;
	}

}
