/*
 * Runs WSClientExecutor and WSPuller against GatewayStub, started once as a child java process on
 * a free local port with investors loaded from stubs/investors.txt, and destroyed after the class.
 * Each WSPuller test builds the map it reads, with SOAP_OPERATION, WSDL_URL and a null-valued
 * response key, and checks either the decoded answer or PG_ERROR. Failure cases point at a freshly
 * freed port where nothing listens.
 */
package com.pelrator.pg.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrator.pg.util.CryptoLibrary;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WSPullerTest
{

	static Process gateway;
	static String url;

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket; nothing holds the port
	 * afterwards, which is why the failure cases can use it as an address with no listener.
	 */
	static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	// starts the gateway's stand-in as the README does
	@BeforeClass
	public static void startGateway() throws Exception
	{
		int port = freePort();
		// Runs the stub as a source-file program with the running JDK's java; the relative paths
		// need the project root as working directory, and inheritIO lets the stub's output and
		// stack traces show in the test log.
		gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GatewayStub.java", "" + port, "stubs/investors.txt").inheritIO().start();
		url = "http://127.0.0.1:" + port + "/gateway";
		// Polls every 100 ms until the port accepts a connection, rethrowing the last error once
		// 300 retries have failed, about 30 seconds, or at once if the process has exited.
		for (int tries = 0; ; tries++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (IOException e)
			{
				if (tries == 300 || !gateway.isAlive())
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopGateway()
	{
		gateway.destroy();
	}

	@Test
	public void updateInvestorIdCopiesTheBaseInvestor() throws Exception
	{
		// The stub copies the base investor's name to the new id and echoes merchant, new id and
		// name; it keeps that change in memory, so a second call against the same process would
		// find INV500 taken.
		assertEquals("SUCCESS|M001|INV500|Alice Sample", WSClientExecutor.updateInvestorId(url, "M001", "INV500", "INV001"));
		assertTrue(WSClientExecutor.updateInvestorId("http://127.0.0.1:" + freePort() + "/gateway", "M001", "INV501", "INV001").matches("FAILURE\\|\\[.*Message send failed.*"));
	}

	@Test
	public void getTokenChksumReturnsTokenAndChecksum() throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("SOAP_OPERATION", "getTransactionToken");
		map.put("WSDL_URL", url);
		// The null-valued response key names the element to take from the reply, since
		// readXML_UTF8 fills keys already in the map.
		map.put("getTransactionTokenResponse", null);
		map = new WSPuller().getTokenChksum(map, new ArrayList<String>(Arrays.asList(CryptoLibrary.encrypt("M001|ORDER7|1028.53".getBytes()))));
		// The stub returns a random hex token and a 64-character SHA-256 hex checksum over the
		// request and that token.
		assertTrue(new String(CryptoLibrary.decrypt(map.get("getTransactionTokenResponse"))).matches("SUCCESS\\|\\w+\\|[0-9a-f]{64}"));
	}

	static Map<String, String> execute(String operation, String endpoint) throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("SOAP_OPERATION", operation);
		map.put("WSDL_URL", endpoint);
		map.put(operation + "Response", null);
		return WSPuller.execute(map, Arrays.asList("YQ=="));
	}

	@Test
	public void executeLeavesFailuresInPgError() throws Exception
	{
		Map<String, String> map = execute("updateInvetorId", "http://127.0.0.1:" + freePort() + "/gateway");
		assertTrue(map.get("PG_ERROR").contains("Message send failed"));
		assertEquals(null, map.get("updateInvetorIdResponse"));
		// A URL without a scheme fails before any connection is tried, with java.net's "no
		// protocol" message.
		assertTrue(execute("updateInvetorId", "no-url").get("PG_ERROR").contains("no protocol"));
		// The refund request reaches the stub, which answers with a SOAP Fault, and its
		// faultstring becomes PG_ERROR unchanged.
		assertEquals("unknown operation refund", execute("refund", url).get("PG_ERROR"));
	}

	@Test
	public void readXmlFillsFoundKeysKeepsOthersAndFlagsBadXml()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("answer", null);
		map.put("WSDL_URL", "http://kept");
		// Only the first of the two answer elements is kept, and WSDL_URL, absent from the XML,
		// keeps its value.
		WSPuller.readXML_UTF8("<Envelope><Body><answer>U1VD</answer><answer>second</answer></Body></Envelope>", map);
		assertEquals("U1VD", map.get("answer"));
		assertEquals("http://kept", map.get("WSDL_URL"));
		assertEquals(null, map.get("PG_ERROR"));
		WSPuller.readXML_UTF8("not xml", map);
		assertNotNull(map.get("PG_ERROR"));
	}

	@Test
	public void exceptionMessageChainListsCauses()
	{
		assertEquals(Arrays.asList("outer", "inner"), WSPuller.getExceptionMessageChain(new Exception("outer", new IOException("inner"))));
	}
}
