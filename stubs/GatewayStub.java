// Stand-in for the payment gateway's SOAP web service, which can't be had here; not the real service.
// Start: java stubs/GatewayStub.java PORT stubs/investors.txt (listens on 127.0.0.1:PORT, any path).
// Answers updateInvetorId and getTransactionToken as ../shared/JOBS.md says; any other operation gets a SOAP Fault.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GatewayStub
{
	static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
	static final Map<String, Map<String, String>> investors = new HashMap<String, Map<String, String>>();

	public static void main(String[] args) throws Exception
	{
		for (String line : Files.readAllLines(Paths.get(args[1])))
		{
			String[] f = line.split("\\|");
			if (f.length == 3)
				investors.computeIfAbsent(f[0], k -> new HashMap<String, String>()).put(f[1], f[2]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", GatewayStub::handle);
		server.start();
		System.out.println("gateway stand-in on 127.0.0.1:" + args[0]);
	}

	static synchronized void handle(HttpExchange exchange)
	{
		try (exchange)
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element body = (Element) dbf.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS(ENVELOPE, "Body").item(0);
			Node operation = body.getFirstChild();
			while (operation != null && operation.getNodeType() != Node.ELEMENT_NODE)
				operation = operation.getNextSibling();
			String name = operation == null ? "" : operation.getLocalName();
			Node param = operation == null ? null : ((Element) operation).getElementsByTagNameNS("*", "Parameters0").item(0);
			String request = param == null ? "" : new String(Base64.getMimeDecoder().decode(param.getTextContent().trim()), StandardCharsets.UTF_8);
			String answer;
			if (name.equals("updateInvetorId"))
				answer = updateInvetorId(request.split("\\|", -1));
			else if (name.equals("getTransactionToken"))
				answer = getTransactionToken(request);
			else
			{
				reply(exchange, 500, "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>unknown operation " + name + "</faultstring></SOAP-ENV:Fault>");
				return;
			}
			String encoded = Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8));
			reply(exchange, 200, "<" + name + "Response>" + encoded + "</" + name + "Response>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static String updateInvetorId(String[] f)
	{
		if (f.length != 3 || f[0].isEmpty() || f[1].isEmpty() || f[2].isEmpty())
			return "FAILURE|merchantCode, newInvestorId and baseInvestorId are all needed";
		Map<String, String> merchant = investors.get(f[0]);
		if (merchant == null)
			return "FAILURE|unknown merchant " + f[0];
		if (!merchant.containsKey(f[2]))
			return "FAILURE|unknown base investor " + f[2];
		if (merchant.containsKey(f[1]))
			return "FAILURE|investor id " + f[1] + " is already taken";
		merchant.put(f[1], merchant.get(f[2]));
		return "SUCCESS|" + f[0] + "|" + f[1] + "|" + merchant.get(f[2]);
	}

	static String getTransactionToken(String request) throws Exception
	{
		if (request.isEmpty())
			return "FAILURE|empty token request";
		String token = UUID.randomUUID().toString().replace("-", "");
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((request + "|" + token).getBytes(StandardCharsets.UTF_8));
		return "SUCCESS|" + token + "|" + HexFormat.of().formatHex(digest);
	}

	static void reply(HttpExchange exchange, int status, String content) throws Exception
	{
		byte[] bytes = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENVELOPE + "\"><SOAP-ENV:Body>" + content + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
