/*
 * Writes and reads single table cells over HTTP, using the base URL from the "url" property loaded
 * in the constructor. putRecord POSTs one cell as an XML row with a Base64 value, and
 * getValueAsString GETs a cell and decodes the first value it returns. Both build their request
 * URL through open.
 */
package rest.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

// client of the XML API of HBase's REST server (org.apache.hadoop.hbase.rest.Dispatcher)
public class RESTDriver {
	/**
	 * open appends "/" and the table name directly after this value.
	 */
	private String baseUrl;
	
	public RESTDriver(InputStream conf) throws IOException {
		Properties props = new Properties();
		props.load(conf);
		this.baseUrl = props.getProperty("url");
	}
	
	public void putRecord(String table, Record r) throws IOException {
		// "&" is escaped before "<" so that "&lt;" is not escaped again; "a<b&" becomes
		// "a&lt;b&amp;". The value is Base64 of its UTF-8 bytes, so any text fits in the XML.
		String body = "<row><column><name>" + r.getColumn().replace("&", "&amp;").replace("<", "&lt;") + "</name><value>"
				+ Base64.getEncoder().encodeToString(r.getValue().getBytes("UTF-8"))
				+ "</value></column></row>";
		// No column query here, because the column travels in the body.
		HttpURLConnection conn = open(table, r.getRow(), null);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// getResponseCode sends the request and waits for the reply. Only 200 counts as success;
		// any other code throws after disconnecting.
		int code = conn.getResponseCode();
		conn.disconnect();
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("cannot put " + r.getRow() + " " + r.getColumn() + " into " + table + ": HTTP " + code);
	}
	
	// column is family:qualifier; null if the cell cannot be read
	public String getValueAsString(String table, String row, String column) {
		try {
			HttpURLConnection conn = open(table, row, column);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			// When the reply holds several value elements, only the first is used.
			NodeList values = doc.getElementsByTagName("value");
			if (values.getLength() == 0)
				return null;
			// The MIME decoder accepts line breaks inside the Base64 text.
			return new String(Base64.getMimeDecoder().decode(values.item(0).getTextContent()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private HttpURLConnection open(String table, String row, String column) throws IOException {
		// Row and column are form-encoded, so a space becomes "+" and ":" becomes "%3A". The table
		// name is inserted unencoded.
		String url = baseUrl + "/" + table + "/row/" + URLEncoder.encode(row, "UTF-8");
		if (column != null)
			url += "?column=" + URLEncoder.encode(column, "UTF-8");
		return (HttpURLConnection) new URL(url).openConnection();
	}
}
