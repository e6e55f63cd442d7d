/*
 * Runs one web-service command per execution on a background thread and reports back through a
 * ResultReceiver. doInBackground reads the command and its arguments from the Intent and calls the
 * matching request method. It sends code 1 before the work starts, code 2 with the result, or code
 * 3 with an error code in EXTRA_TEXT, and every bundle except the code-1 one also carries the
 * command name. The request methods build a URL from the ws_url resource and send it through
 * getResponseForUrl, which uses GET when there is no body and POST when there is an XML body; they
 * read the body only on status 200, parse it into a DOM and map it to Library, Category or Title
 * objects. parseTitleList leaves lastTotal and nextOffset behind for doInBackground to copy into
 * the bundle, and login stores reserved and lent titles in the application object. The HTTP client
 * is built once in the constructor and its connection manager is shut down at the end of
 * doInBackground, so one instance serves one execution.
 */
package de.lorbevex.ekz.onleihe.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.exceptions.MediaTypeException;
import de.lorbevex.ekz.onleihe.model.Category;
import de.lorbevex.ekz.onleihe.model.DownloadEntry;
import de.lorbevex.ekz.onleihe.model.Library;
import de.lorbevex.ekz.onleihe.model.Title;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.acra.ACRA;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * AsyncTask, der für die Kommunikation mit dem Webservice zuständig ist.
 * 
 */
public class WSClientAsyncTask extends AsyncTask {

	private static final String TAG = "WSClientAsyncTask";
	/**
	 * Die Gesamtzahl aus dem letzten Request nach einer Titelliste
	 */
	private String lastTotal = null;
	/**
	 * Starts at "0". parseTitleList overwrites this and lastTotal with attributes of the
	 * response's root element, and doInBackground copies both into the bundle right after each
	 * paged call; getAttribute yields "" when the attribute is absent.
	 */
	private String nextOffset = "0";

	/**
	 * Set in doInBackground from the first parameter and read by every command branch.
	 */
	private Intent intent;
	/**
	 * Taken from the "receiver" extra of the intent; all progress and results go through it.
	 */
	private ResultReceiver receiver;
	/**
	 * Filled lazily, in doInBackground or in handleException, and used for tracker events and
	 * string lookups.
	 */
	private OnleiheApplication app = null;
	private Context context;
	/**
	 * The command name from the intent; each branch in doInBackground compares it with a fixed
	 * string, so an unknown name sends nothing at all.
	 */
	private String command;
	/**
	 * These HTTP objects are created together in the constructor and stay null if construction
	 * fails, in which case getResponseForUrl fails and returns null.
	 */
	SSLSocketFactory socketFactory;
	HttpParams httpParameters;
	SchemeRegistry registry;
	ClientConnectionManager connectionManager;
	DefaultHttpClient httpclient;
	UsernamePasswordCredentials credentials;
	BasicCredentialsProvider credentialsProvider;

	/**
	 * Builds one HTTP client with fixed timeouts, plain and TLS schemes, and basic credentials
	 * read from string resources. Any exception is printed and sent to tracking, leaving the later
	 * fields null.
	 */
	public WSClientAsyncTask(Context context) {
		this.context = context;
		try {
			// Standard-Factory mit Zertifikats- und Hostnamenprüfung
			this.socketFactory = SSLSocketFactory.getSocketFactory();

			this.httpParameters = new BasicHttpParams();
			// Timeouts are in milliseconds: 30000 to open a connection and, below, 20000 of
			// silence while reading before the socket gives up.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// http scheme
			this.registry = new SchemeRegistry();
			// Port 80 for plain http and 443 for https are the defaults used when a URL gives no
			// port.
			this.registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// https scheme
			this.registry.register(new Scheme("https", socketFactory, 443));

			// A thread-safe manager lets the client be shared; doInBackground shuts it down after
			// the command has run.
			this.connectionManager = new ThreadSafeClientConnManager(
					this.httpParameters, registry);

			this.httpclient = new DefaultHttpClient(this.connectionManager,
					this.httpParameters);

			// The user name and password come from the ws_username and ws_password resources; with
			// AuthScope.ANY the client offers them to any host and realm that asks for
			// authentication.
			this.credentials = new UsernamePasswordCredentials(context
					.getResources().getString(R.string.ws_username), context
					.getResources().getString(R.string.ws_password));
			this.credentialsProvider = new BasicCredentialsProvider();
			this.credentialsProvider.setCredentials(AuthScope.ANY,
					this.credentials);
			this.httpclient.setCredentialsProvider(this.credentialsProvider);

		} catch (Exception e) {
			// context was assigned first, so handleException can still reach the application
			// object here.
			e.printStackTrace();
			handleException(e);
		}
	}

	// ///////////////// XML Converter ///////////////

	public static String xmlToString(Node node, boolean pretty) {
		// Serializes a DOM node to a string. With pretty set, the XML declaration is left out and
		// indentation is requested; otherwise the transformer's defaults apply. Returns null when
		// the transformer cannot be created or the transform fails.
		try {
			Source source = new DOMSource(node);
			StringWriter stringWriter = new StringWriter();
			Result result = new StreamResult(stringWriter);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			if (pretty == true) {
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
						"yes");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			}
			transformer.transform(source, result);
			return stringWriter.getBuffer().toString();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String convertStreamToString(InputStream is) {
		// InputStreamReader without a charset decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			// Each line gets a "\n" appended, so "\r\n" endings become "\n" and any non-empty
			// input ends with a newline; an IOException part way through returns the text read so
			// far.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed in finally, so it is closed on success and on a read error
				// alike.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Enpackt Sonderzeichen.
	 * 
	 * @param xml
	 * @return
	 */
	public static String unescapeXML(final String xml) {
		// Named entities other than the five predefined ones are left as written, so "&nbsp;"
		// stays "&nbsp;". A null input throws at xml.length().
		Pattern xmlEntityRegex = Pattern.compile("&(#?)([^;]+);");
		// Unfortunately, Matcher requires a StringBuffer instead of a
		// StringBuilder
		StringBuffer unescapedOutput = new StringBuffer(xml.length());

		// Each match is "&", an optional "#", then everything up to the next ";". "&" with no
		// following ";" is not matched and stays as written.
		Matcher m = xmlEntityRegex.matcher(xml);
		// Built only when the first named entity is found, so text with no named entities never
		// creates the map.
		Map<String, String> builtinEntities = null;
		String entity;
		String hashmark;
		String ent;
		while (m.find()) {
			ent = m.group(2);
			hashmark = m.group(1);
			// Group 1 is always present but empty when there is no "#", so the length test selects
			// numeric references.
			if ((hashmark != null) && (hashmark.length() > 0)) {
				int code;
				// Only decimal references are handled: "&#65;" gives "A". A hex form like "&#x41;"
				// makes parseInt throw NumberFormatException, which reaches the caller. The (char)
				// cast keeps only the low 16 bits, so code points above 0xFFFF do not come out as
				// one character.
				code = Integer.parseInt(ent);
				entity = Character.toString((char) code);
			} else {
				if (builtinEntities == null) {
					builtinEntities = buildBuiltinXMLEntityMap();
				}
				// Lookup is case-sensitive, so "&LT;" is not found and is written back unchanged
				// below.
				entity = builtinEntities.get(ent);
				if (entity == null) {
					entity = "&" + ent + ";";
				}
			}
			// quoteReplacement is required because a decoded "$" or "\" would otherwise be read as
			// a group reference. For example, "&#36;" decodes to "$", which appendReplacement
			// alone would reject.
			m.appendReplacement(unescapedOutput, Matcher.quoteReplacement(entity));
		}
		// Copies the text after the last match. Trace: "a &lt; b &amp;&#65;" becomes "a < b &A".
		m.appendTail(unescapedOutput);
		return unescapedOutput.toString();
	}

	/**
	 * Erzeugt eine Map mit den Entities.
	 * 
	 * @return
	 */
	private static Map<String, String> buildBuiltinXMLEntityMap() {
		// A new map with the five predefined XML entities is made on each call; the capacity of 10
		// leaves room so the map does not need to resize.
		Map<String, String> entities = new HashMap<String, String>(10);
		entities.put("lt", "<");
		entities.put("gt", ">");
		entities.put("amp", "&");
		entities.put("apos", "'");
		entities.put("quot", "\"");
		return entities;
	}

	/**
	 * Maskiert einen Wert für die Verwendung in einem XML-Request.
	 */
	private static String escapeXml(String value) {
		// htmlEncode replaces characters such as <, > and & with entities, so user input cannot
		// break the element it is placed in; null is returned unchanged.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Führt den Webservicecall aus.
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		// params[0] is the Intent and params[1] the Context. A null first parameter keeps the
		// intent already stored in the field.
		if (params[0] != null) {
			this.intent = (Intent) params[0];
		}
		this.receiver = intent.getParcelableExtra("receiver");
		// The context passed here replaces the one from the constructor and is used for all
		// resource lookups that follow.
		this.context = (Context) params[1];

		this.command = intent.getStringExtra("command");

		if (app == null) {
			app = (OnleiheApplication) this.context.getApplicationContext();
		}
		// Every bundle carries the command name so the receiver can tell which call a result or an
		// error belongs to.
		Bundle bundle = new Bundle();
		bundle.putString("command", command);

		// Each branch uses the same protocol: code 1 with an empty bundle first, then code 2 with
		// "result", or code 3 with EXTRA_TEXT "1" when an exception escapes. Most request methods
		// catch their own errors and return null or an empty list instead, which still arrives as
		// code 2.
		if (command.equals("getLibraryList")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				bundle.putParcelableArrayList("result", getLibraryList());
				receiver.send(2, bundle);
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, "1");
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		// The result is null when the library could not be loaded, since getLibrary catches its
		// own errors.
		if (command.equals("getLibraryDetails")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				bundle.putParcelable("result",
						getLibrary(intent.getStringExtra("libId")));
				receiver.send(2, bundle);
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, "1");
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		if (command.equals("login")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				String userHandle = login(intent.getStringExtra("libId"),
						intent.getStringExtra("username"),
						intent.getStringExtra("password"));
				// login returns null for any failure it catches, including a non-200 status, and
				// that is reported as error code "2" rather than "1".
				if (userHandle == null) {
					bundle.putString(Intent.EXTRA_TEXT, "2");
					receiver.send(3, bundle);
				} else {
					bundle.putString("result", userHandle);
					receiver.send(2, bundle);
				}
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, "1");
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		if (command.equals("getSubCategories")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				bundle.putParcelableArrayList("result",
						getSubCategories(intent.getStringExtra("libId"),
								intent.getStringExtra("parentId")));
				receiver.send(2, bundle);
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, "1");
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		// Missing extras default to offset 0 and page size 20.
		if (command.equals("getTitlesForCategory")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				bundle.putParcelableArrayList("result",
						getTitlesForCategory(intent.getStringExtra("libId"),
								intent.getStringExtra("categoryId"),
								intent.getIntExtra("offset", 0),
								intent.getIntExtra("pageSize", 20)));
				// These are the values parseTitleList left behind; if the call never reached
				// parseTitleList they are whatever was stored before, initially null and "0".
				bundle.putString("total", lastTotal);
				bundle.putString("nextOffset", nextOffset);
				receiver.send(2, bundle);
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, "1");
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		// Neu aufgenommen
		if (command.equals("getNewAddedTitles")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				// With DISABLEFILTER true the request leaves out the media-type and availability
				// parameters that addMediaTypeIds would add.
				bundle.putParcelableArrayList("result", getNewAddedTitles(
						intent.getStringExtra("libId"),
						intent.getIntExtra("offset", 0),
						intent.getIntExtra("pageSize", 20),
						intent.getBooleanExtra("DISABLEFILTER", false)));
				bundle.putString("total", lastTotal);
				bundle.putString("nextOffset", nextOffset);
				receiver.send(2, bundle);
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, "1");
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		// Bestseller
		if (command.equals("getBestLendingTitles")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				bundle.putParcelableArrayList("result", getBestLendingTitles(
						intent.getStringExtra("libId"),
						intent.getIntExtra("offset", 0),
						intent.getIntExtra("pageSize", 20),
						intent.getBooleanExtra("DISABLEFILTER", false)));
				bundle.putString("total", lastTotal);
				bundle.putString("nextOffset", nextOffset);
				receiver.send(2, bundle);
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, "1");
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		// Zuletzt zurückgegeben
		if (command.equals("getReturnedTitles")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				bundle.putParcelableArrayList("result", getReturnedTitles(
						intent.getStringExtra("libId"),
						intent.getIntExtra("offset", 0),
						intent.getIntExtra("pageSize", 20),
						intent.getBooleanExtra("DISABLEFILTER", false)));
				bundle.putString("total", lastTotal);
				bundle.putString("nextOffset", nextOffset);
				receiver.send(2, bundle);
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, "1");
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		if (command.equals("getTitlesForSearchterm")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				// The query is URL-encoded inside getTitlesForSearchterm, so the extra is passed
				// as the user typed it.
				bundle.putParcelableArrayList("result", getTitlesForSearchterm(
						intent.getStringExtra("libId"),
						intent.getIntExtra("offset", 0),
						intent.getIntExtra("pageSize", 20),
						intent.getStringExtra("query")));
				bundle.putString("total", lastTotal);
				bundle.putString("nextOffset", nextOffset);
				receiver.send(2, bundle);
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, "1");
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		// Title details are requested without the media-type filter.
		if (command.equals("getTitle")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				bundle.putParcelable("result", getTitle(
						intent.getStringExtra("libId"),
						intent.getStringExtra("titleId")));
				receiver.send(2, bundle);
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, "1");
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		if (command.equals("lendTitle")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				bundle.putParcelable("result", lendTitle(
						intent.getStringExtra("libId"),
						intent.getStringExtra("titleId"),
						intent.getStringExtra("userHandle"),
						intent.getStringExtra("mediaType")));
				receiver.send(2, bundle);
			} catch (Exception e) {
				// A QualifiedException carries an error code from the server, or "99", as its
				// message, and that code is passed on instead of the generic "1".
				if (e instanceof QualifiedException) {
					bundle.putString(Intent.EXTRA_TEXT, e.getMessage());
				} else {
					bundle.putString(Intent.EXTRA_TEXT, "1");
				}
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}

		if (command.equals("reserveTitle")) {
			receiver.send(1, Bundle.EMPTY);
			try {
				reserveTitle(intent.getStringExtra("libId"),
						intent.getStringExtra("titleId"),
						intent.getStringExtra("userHandle"),
						intent.getStringExtra("email"));
				// Success of a reservation sends code 2 with no "result" entry; only the command
				// name is in the bundle.
				receiver.send(2, bundle);
			} catch (Exception e) {
				if (e instanceof QualifiedException) {
					bundle.putString(Intent.EXTRA_TEXT, e.getMessage());
				} else {
					bundle.putString(Intent.EXTRA_TEXT, "1");
				}
				e.printStackTrace();
				receiver.send(3, bundle);
			}
		}
		// Runs after whichever branch matched; the manager is not rebuilt, so this instance cannot
		// make further requests.
		if (this.connectionManager != null) {
			this.connectionManager.shutdown();
		}
		return null;
	}

	/**
	 * Parsen des Strings in ein Dokument.
	 * 
	 * @param xmlString
	 *            - der XML-String
	 * @return - das daraus erzeugte Dokument
	 */
	private Document parseString(String xmlString) throws SAXException,
			IOException, ParserConfigurationException {
		// With disallow-doctype-decl set, any document containing a DOCTYPE is rejected during
		// parsing. Parsers that do not know the feature throw here, the exception is ignored, and
		// parsing goes on with their default settings.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
		} catch (ParserConfigurationException e) {
			// Nicht jeder Parser unterstützt dieses Feature
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputSource inStream = new InputSource();
		// The XML is given as already decoded characters, so an encoding named in the XML
		// declaration does not change how the text is read.
		inStream.setCharacterStream(new StringReader(xmlString));
		return db.parse(inStream);
	}

	/**
	 * Führt Aufruf des Webservice durch.
	 * 
	 * @param urlString
	 *            URL des Servers
	 * @param xmlBody
	 *            MessageBody
	 * @return Die Response vom Server
	 */
	private HttpResponse getResponseForUrl(String urlString, String xmlBody) {
		// Returns null when the request throws, for example on a timeout or an unknown host; the
		// error is printed and sent to tracking, and every caller treats null as no data.
		HttpResponse response = null;
		// Falls back to "de" only when no context is set; otherwise the language_code resource
		// supplies the Accept-Language value.
		String languageCode = "de";
		if (this.context != null) {
			languageCode = this.context.getString(R.string.language_code);
		}
		try {
			// A null body selects GET; any non-null body, even an empty one, selects POST.
			if (xmlBody == null) {
				HttpGet getRequest = new HttpGet(urlString);
				// The same Accept-Stream and Accept-Language headers are sent on both GET and
				// POST.
				getRequest.setHeader("Accept-Stream", "m4a");
				getRequest.setHeader("Accept-Language", languageCode);
				response = this.httpclient.execute(getRequest);
			} else {
				HttpPost postRequest = new HttpPost(urlString);
				postRequest.setHeader("Content-Type",
						"application/xml;charset=UTF-8");
				postRequest.setHeader("Accept-Language", languageCode);
				postRequest.setHeader("Accept-Stream", "m4a");
				// The body is encoded as UTF-8 to match the charset declared in the Content-Type
				// header.
				StringEntity s = new StringEntity(xmlBody, HTTP.UTF_8);
				postRequest.setEntity(s);
				response = this.httpclient.execute(postRequest);

			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleException(e);

		}
		return response;
	}

	/**
	 * Wandelt die Response in einen String um.
	 * 
	 * @param response
	 * @return
	 */
	private String getResultString(HttpResponse response) {
		// Returns null when the response has no entity or reading it fails. The response must not
		// be null, which every caller checks first.
		String ret = null;
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream instream;
			try {
				instream = entity.getContent();
				ret = convertStreamToString(instream);
				instream.close();
			} catch (final IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Liefert die Liste mit allen möglichen Büchereien.
	 * 
	 * @return Die Liste der Büchereien
	 */
	public ArrayList<Library> getLibraryList() {
		// Returns an empty list, never null, when the request or parsing fails; if parsing stops
		// at a bad element, the libraries added before it are kept.
		ArrayList<Library> ret = new ArrayList<Library>();

		HttpResponse response = getResponseForUrl(this.context.getResources()
				.getString(R.string.ws_url) + "/libraries", null);
		String responseString = null;

		String tagName = "library";
		if (response != null) {
			// A status other than 200 leaves responseString null, so nothing is parsed and the
			// list stays empty.
			if (response.getStatusLine().getStatusCode() == 200) {
				responseString = getResultString(response);
			}

			if (responseString != null && responseString.length() > 0) {
				try {
					Document doc = parseString(responseString);

					// getElementsByTagName searches the whole document in document order,
					// including nested elements.
					NodeList nodeList = doc.getElementsByTagName(tagName);

					int length = nodeList.getLength();
					for (int index = 0; index < length; index++) {
						Node fstNode = nodeList.item(index);

						if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

							Element element = (Element) fstNode;
							Library l = new Library();
							l.id = element.getAttribute("libraryId");
							// The first name element inside the library is required; without it
							// item(0) is null, and the resulting exception ends the loop through
							// the catch below.
							l.name = getStringValue(element
									.getElementsByTagName("name").item(0)
									.getChildNodes());
							ret.add(l);
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
					handleException(e);
				}
			}
		}
		return ret;
	}

	/**
	 * Liefert die Details zu einer Bücherei.
	 * 
	 * @return Ein Objekt der Bücherei
	 */
	public Library getLibrary(String id) {
		// Returns null unless the server answers 200 with a non-empty body.
		Library library = null;

		try {
			HttpResponse response = getResponseForUrl(this.context
					.getResources().getString(R.string.ws_url)
					+ "/libraries/"
					+ id, null);
			String responseString = null;
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				}

				if (responseString != null && responseString.length() > 0) {

					// The object is created before parsing, so if parseString throws, the outer
					// catch lets this object be returned with only its id set.
					library = new Library();
					library.id = id;

					Document doc = parseString(responseString);

					String lname = "";
					// Uses the first name element anywhere in the document and appends each
					// child's node value directly, without the null check that getStringValue
					// does.
					NodeList nodes = doc.getElementsByTagName("name").item(0)
							.getChildNodes();
					int length = nodes.getLength();
					for (int i = 0; i < length; i++) {
						lname += nodes.item(i).getNodeValue();
					}
					library.name = lname;
					// The first missing element in this block throws and skips every later field,
					// but the name and the fields already set are kept.
					try {
						library.logoUrl = getStringValue(doc
								.getElementsByTagName("logoUrl").item(0)
								.getChildNodes());
						library.buttonBackground = getStringValue(doc
								.getElementsByTagName("buttonBackground")
								.item(0).getChildNodes());
						// Each color read from the response is replaced by what Util.sanitizeColor
						// returns for it.
						library.buttonBackground = Util
								.sanitizeColor(library.buttonBackground);
						library.buttonText = getStringValue(doc
								.getElementsByTagName("buttonText").item(0)
								.getChildNodes());
						library.buttonText = Util
								.sanitizeColor(library.buttonText);
						library.headerBackground = getStringValue(doc
								.getElementsByTagName("headerBackground")
								.item(0).getChildNodes());
						library.headerBackground = Util
								.sanitizeColor(library.headerBackground);
						library.loginBackground = getStringValue(doc
								.getElementsByTagName("loginBackground")
								.item(0).getChildNodes());
						library.loginBackground = Util
								.sanitizeColor(library.loginBackground);
						library.loginText = getStringValue(doc
								.getElementsByTagName("loginText").item(0)
								.getChildNodes());
						library.loginText = Util
								.sanitizeColor(library.loginText);
						library.linkText = getStringValue(doc
								.getElementsByTagName("linkText").item(0)
								.getChildNodes());
						library.linkText = Util.sanitizeColor(library.linkText);

						// Every mediaType element contributes its typeId attribute, so the list
						// follows document order and can hold repeats.
						NodeList nl = doc.getElementsByTagName("mediaType");
						int nlLength = nl.getLength();
						for (int index = 0; index < nlLength; index++) {
							Element element = (Element) nl.item(index);
							library.mediaTypes.add(element
									.getAttribute("typeId"));
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleException(e);
		}
		return library;
	}

	/**
	 * Logged in User über Webservice ein. Die übergebenen Reservierungen und
	 * Ausleihen werden in der Application abgelegt.
	 * 
	 * @return userHandle
	 */
	public String login(String libId, String userName, String password) {
		// Stays null unless a userHandle element is found; null is what doInBackground reports as
		// error code "2".
		String userHandle = null;
		String responseString;
		String requestXML = "<onl:loginRequest xmlns:onl=\"http://docs.divibib.com/ws/in/2013/03/onleihe\"><onl:username>"
				+ escapeXml(userName) + "</onl:username>" + "<onl:password>"
				+ escapeXml(password) + "</onl:password>"
				+ "</onl:loginRequest>";
		try {

			// The library id is placed into the path as given, without encoding.
			String requestURL = this.context.getResources().getString(
					R.string.ws_url)
					+ "/libraries/" + libId + "/login";
			HttpResponse response = getResponseForUrl(requestURL, requestXML);
			responseString = null;

			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				}

				if (responseString != null && responseString.length() > 0) {
					Document doc = parseString(responseString);
					// The handle is the text of the first userHandle element. If it is missing,
					// the outer catch returns null and the stored reserved and lent titles are
					// left unchanged.
					userHandle = doc.getElementsByTagName("userHandle").item(0)
							.getChildNodes().item(0).getNodeValue();

					// Reservierungen
					ArrayList<Title> rtl = new ArrayList<Title>();
					// Every reservation needs maintitle, both cover URLs, status and
					// reservationDate. A missing one throws and goes to the outer catch, which
					// still returns the handle set above but skips storing both title lists.
					NodeList nl = doc.getElementsByTagName("reservation");
					int s;
					int lnLength;
					for (s = 0, lnLength = nl.getLength(); s < lnLength; s++) {
						Element element = (Element) nl.item(s);
						Title rt = new Title();

						rt.id = element.getAttribute("titleId");
						rt.titleId = element.getAttribute("titleId");
						rt.maintitle = getStringValue(element
								.getElementsByTagName("maintitle").item(0)
								.getChildNodes());
						rt.largeCoverImageUrl = element
								.getElementsByTagName("largeCoverImageUrl")
								.item(0).getChildNodes().item(0).getNodeValue();
						rt.coverImageUrl = element
								.getElementsByTagName("coverImageUrl").item(0)
								.getChildNodes().item(0).getNodeValue();

						if (element.getElementsByTagName("subtitle") != null
								&& element.getElementsByTagName("subtitle")
										.getLength() > 0) {
							rt.subtitle = getStringValue(element
									.getElementsByTagName("subtitle").item(0)
									.getChildNodes());
						}

						// convert
						rt.reservationStatus = parseInt(
								element.getElementsByTagName("status").item(0)
										.getChildNodes().item(0).getNodeValue(),
								0);
						rt.reservationDate = parseDate(
								element.getElementsByTagName("reservationDate")
										.item(0).getChildNodes().item(0)
										.getNodeValue(), null);

						String mediaTypes = getStringValue(element
								.getElementsByTagName("mediaTypeId").item(0)
								.getChildNodes());
						// As in the lending loop, a MediaTypeException drops only this
						// reservation.
						try {
							rt.mediaType = getMediatype(mediaTypes);
						} catch (MediaTypeException ex) {
							ex.printStackTrace();
							continue;
						}

						// Autoren
						NodeList authorList = element
								.getElementsByTagName("participant");
						ArrayList<String> aList = new ArrayList<String>();

						int authorListLength = authorList.getLength();
						for (int i = 0; i < authorListLength; i++) {
							Element authorElement = (Element) authorList
									.item(i);
							// Only participants whose participantTypeId is exactly "100001" are
							// added to authorList; the others are ignored.
							if ("100001".equals(authorElement
									.getAttribute("participantTypeId"))) {
								NodeList fstNmElmntLst = authorElement
										.getElementsByTagName("name");
								aList.add(getStringValue(fstNmElmntLst.item(0)
										.getChildNodes()));
							}
						}
						rt.authorList = aList;

						rtl.add(rt);
					}
					((OnleiheApplication) this.context
							.getApplicationContext()).putData("reservedTitles",
							rtl);

					// Ausleihen
					ArrayList<Title> ltl = new ArrayList<Title>();
					// Each lending is parsed in its own try, but only a MediaTypeException is
					// caught there. Other failures, such as a missing element or a non-numeric
					// part number, leave the method through the outer catch.
					nl = doc.getElementsByTagName("lending");
					for (s = 0, lnLength = nl.getLength(); s < lnLength; s++) {
						Title lt = new Title();
						try {
							Element element = (Element) nl.item(s);
							lt.id = element.getAttribute("titleId");
							lt.titleId = element.getAttribute("titleId");
							lt.maintitle = getStringValue(element
									.getElementsByTagName("maintitle").item(0)
									.getChildNodes());
							lt.largeCoverImageUrl = element
									.getElementsByTagName("largeCoverImageUrl")
									.item(0).getChildNodes().item(0)
									.getNodeValue();
							lt.coverImageUrl = element
									.getElementsByTagName("coverImageUrl")
									.item(0).getChildNodes().item(0)
									.getNodeValue();

							if (element.getElementsByTagName("subtitle") != null
									&& element
											.getElementsByTagName("subtitle")
											.getLength() > 0) {
								lt.subtitle = getStringValue(element
										.getElementsByTagName("subtitle")
										.item(0).getChildNodes());
							}

							// convert
							SimpleDateFormat sdf = new SimpleDateFormat(
									"dd.MM.yyyy");
							// substring(0, 10) keeps the yyyy-MM-dd part of a longer timestamp,
							// which is then written as dd.MM.yyyy. A shorter value throws; an
							// unparseable one gives null, and formatting null throws as well.
							lt.expiryDate = sdf.format(parseDate(element
									.getElementsByTagName("endDate").item(0)
									.getChildNodes().item(0).getNodeValue()
									.substring(0, 10), null));

							String mediaTypes = getStringValue(element
									.getElementsByTagName("mediaTypeId")
									.item(0).getChildNodes());
							lt.mediaType = getMediatype(mediaTypes);

							// Autoren
							NodeList authorList = element
									.getElementsByTagName("participant");
							ArrayList<String> aList = new ArrayList<String>();

							for (int i = 0, authorListLength = authorList
									.getLength(); i < authorListLength; i++) {
								Element authorElement = (Element) authorList
										.item(i);
								if ("100001".equals(authorElement
										.getAttribute("participantTypeId"))) {
									NodeList fstNmElmntLst = authorElement
											.getElementsByTagName("name");
									aList.add(getStringValue(fstNmElmntLst
											.item(0).getChildNodes()));
								}
							}
							lt.authorList = aList;

							NodeList downloadList = element
									.getElementsByTagName("downloadEntry");
							int downloadListLength = downloadList.getLength();
							for (int i = 0; i < downloadListLength; i++) {
								Element downloadEntry = (Element) downloadList
										.item(i);
								DownloadEntry de1 = new DownloadEntry();
								NodeList fstNmElmntLst = downloadEntry
										.getElementsByTagName("partNumber");
								// A non-numeric part number throws NumberFormatException, which
								// goes to the outer catch.
								de1.partNumber = Integer
										.parseInt(getStringValue(fstNmElmntLst
												.item(0).getChildNodes()));
								fstNmElmntLst = downloadEntry
										.getElementsByTagName("name");
								de1.name = getStringValue(fstNmElmntLst.item(0)
										.getChildNodes());
								fstNmElmntLst = downloadEntry
										.getElementsByTagName("url");
								// The DOM parser has already decoded one level of entities, and
								// unescapeXML decodes whatever remains. Raw "a&amp;amp;b" becomes
								// "a&amp;b" in the DOM and "a&b" here.
								de1.downloadUrl = unescapeXML(getStringValue(fstNmElmntLst
										.item(0).getChildNodes()));
								lt.downloadList.add(de1);
							}
							// Default is first entry (idx 0)
							if (downloadListLength > 0) {
								lt.acsmLink = lt.downloadList.get(0).downloadUrl;
							}
							// Sorts the entries by partNumber, ascending.
							Collections.sort(lt.downloadList,
									new CustomComparator());

							ltl.add(lt);
						} catch (MediaTypeException ex) {
							// A lending without a usable media type is left out of the list. Two
							// tracker events record it, the first with the title's identifiers as
							// its label.
							if ((this.app != null)
									&& (this.app.eventTracker != null)) {
								this.app.eventTracker.send(MapBuilder
										.createEvent(
												this.app.getString(R.string.tracking_category_error),
												this.app.getString(R.string.tracking_action_LendedTitle),
												lt.id + " | " + lt.titleId
														+ " | " + lt.maintitle,
												1L).build());

								this.app.eventTracker.send(MapBuilder
										.createEvent(
												this.app.getString(R.string.tracking_category_error),
												this.app.getString(R.string.tracking_action_parseLendedTitle),
												"mediaTypeId", 1L).build());

							}
							// These values are added to ACRA's custom data, which is included with
							// the reports ACRA sends later.
							ACRA.getErrorReporter().putCustomData(
									"LendedTitle.id", lt.id);
							ACRA.getErrorReporter().putCustomData(
									"LendedTitle.titleid", lt.titleId);
							ACRA.getErrorReporter().putCustomData(
									"LendedTitle.maintitle", lt.maintitle);

							ex.printStackTrace();
						}
					}
					((OnleiheApplication) this.context
							.getApplicationContext()).putData("lendedTitles",
							ltl);

				}

			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleException(e);
		}
		return userHandle;
	}

	/**
	 * Ermittelt den relevanten Typ.
	 * 
	 * @param typeString
	 * @return
	 */
	private String getMediatype(final String typeString)
			throws MediaTypeException {
		// A null or empty string throws MediaTypeException, which callers use to skip or flag the
		// title.
		if ((typeString == null) || (typeString.isEmpty() == true)) {
			throw new MediaTypeException("Missing MediaType");
		}
		// The string may list several type ids; the first match in this order wins, so one
		// containing both MEDIATYPE_EBOOK and MEDIATYPE_PDF_SUPPORTED yields MEDIATYPE_EBOOK. With
		// no match, the first six characters are returned, and a string shorter than six
		// characters throws StringIndexOutOfBoundsException.
		return typeString.contains(Constants.MEDIATYPE_EBOOK) ? Constants.MEDIATYPE_EBOOK
				: (typeString.contains(Constants.MEDIATYPE_EMAGAZIN_SUPPORTED) ? Constants.MEDIATYPE_EMAGAZIN_SUPPORTED
						: (typeString
								.contains(Constants.MEDIATYPE_PDF_SUPPORTED) ? Constants.MEDIATYPE_PDF_SUPPORTED
								: (typeString
										.contains(Constants.MEDIATYPE_EAUDIO_STREAMING) ? Constants.MEDIATYPE_EAUDIO_STREAMING
										: (typeString
												.contains(Constants.MEDIATYPE_EMUSIC_STREAMING) ? Constants.MEDIATYPE_EMUSIC_STREAMING
												: (typeString
														.contains(Constants.MEDIATYPE_EBOOK_BAKERTAYLOR) ? Constants.MEDIATYPE_EBOOK_BAKERTAYLOR
														: typeString
																.substring(0,
																		6))))));
	}

	/**
	 * Liefert die Kategorien für die Bücherei (und die übergeordnete
	 * parentId).
	 * 
	 * @return
	 */
	public ArrayList<Category> getSubCategories(String libId, String parentCatId) {
		// Returns an empty list, never null, on any failure; categories parsed before an error are
		// kept.
		ArrayList<Category> catList = new ArrayList<Category>();

		String responseString;

		String tagName = "category";
		try {
			// A null parent id requests category "0", the top level.
			String categoryPath = parentCatId;
			if (categoryPath == null) {
				categoryPath = "0";
			}
			// The URL ends in "?" so that the "&mediaTypeId=..." pairs added by addMediaTypeIds
			// form a query string, which gives "?&mediaTypeId=...".
			HttpResponse response = getResponseForUrl(
					addMediaTypeIds(this.context.getResources().getString(
							R.string.ws_url)
							+ "/libraries/"
							+ libId
							+ "/categories/"
							+ categoryPath + "?"), null);

			responseString = null;
			if (response != null) {

				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				}

				if (responseString != null && responseString.length() > 0) {
					Document doc = parseString(responseString);

					NodeList nodeList = doc.getElementsByTagName(tagName);

					int length = nodeList.getLength();
					for (int index = 0; index < length; index++) {
						Node fstNode = nodeList.item(index);

						if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
							Element element = (Element) fstNode;

							Category c = new Category();
							c.id = element.getAttribute("categoryId");
							// Only the exact text "true" counts; any other value, or a missing
							// attribute, gives false.
							c.subcategories = "true".equals(element
									.getAttribute("subcategories"));
							// getAttribute returns "" rather than null for a missing attribute, so
							// an empty value is skipped and titelCount keeps its default.
							String ct = element.getAttribute("titles");
							if (ct != null && ct.length() > 0) {
								// A non-numeric count throws NumberFormatException, which stops
								// the loop through the outer catch.
								c.titelCount = Integer.parseInt(ct);
							}
							c.name = getStringValue(element
									.getElementsByTagName("name").item(0)
									.getChildNodes());
							catList.add(c);
						}
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleException(e);
		}
		return catList;
	}

	/**
	 * Liefert die Bücher für die Kategorie.
	 */
	public ArrayList<Title> getTitlesForCategory(String libId, String category,
			int offset, int pageSize) {
		// Unlike getSubCategories, this returns null rather than an empty list when the status is
		// not 200, the body is empty or parsing fails.
		ArrayList<Title> titleList = null;

		try {
			// The query string already starts with "?offset=", so the parameters from
			// addMediaTypeIds join it with "&".
			HttpResponse response = getResponseForUrl(
					addMediaTypeIds(this.context.getResources().getString(
							R.string.ws_url)
							+ "/libraries/"
							+ libId
							+ "/categories/"
							+ category
							+ "/titles?offset="
							+ offset
							+ "&pageSize=" + pageSize), null);

			String responseString = null;

			if (response != null) {

				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				}
				if (responseString != null && responseString.length() > 0) {
					Document doc = parseString(responseString);

					titleList = parseTitleList(doc);

				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleException(e);
		}
		return titleList;
	}

	/**
	 * Liefert die neuen Bücher für eine Bücherei.
	 */
	public ArrayList<Title> getNewAddedTitles(String libId, int offset,
			int pageSize, boolean disableFilter) {
		ArrayList<Title> titleList = null;

		try {
			HttpResponse response;
			// When the filter is on, addMediaTypeIds adds the selected media types and, if chosen,
			// onlyAvailable; disabling it drops both.
			if (!disableFilter) {
				response = getResponseForUrl(
						addMediaTypeIds(this.context.getResources().getString(
								R.string.ws_url)
								+ "/libraries/"
								+ libId
								+ "/titles/new?offset="
								+ offset
								+ "&pageSize=" + pageSize), null);
			} else {
				response = getResponseForUrl(this.context.getResources()
						.getString(R.string.ws_url)
						+ "/libraries/"
						+ libId
						+ "/titles/new?offset="
						+ offset + "&pageSize=" + pageSize, null);
			}

			String responseString = null;

			if (response != null) {

				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				}
				if (responseString != null && responseString.length() > 0) {
					Document doc = parseString(responseString);

					titleList = parseTitleList(doc);

				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleException(e);
		}
		return titleList;
	}

	/**
	 * Liefert die meistausgeliehenen Bücher für eine Bücherei.
	 */
	public ArrayList<Title> getBestLendingTitles(String libId, int offset,
			int pageSize, boolean disableFilter) {
		// Works the same way as getNewAddedTitles but uses the titles/best path; it returns null
		// on failure.
		ArrayList<Title> titleList = null;

		try {
			HttpResponse response;
			if (!disableFilter) {
				response = getResponseForUrl(
						addMediaTypeIds(this.context.getResources().getString(
								R.string.ws_url)
								+ "/libraries/"
								+ libId
								+ "/titles/best?offset="
								+ offset
								+ "&pageSize=" + pageSize), null);
			} else {
				response = getResponseForUrl(this.context.getResources()
						.getString(R.string.ws_url)
						+ "/libraries/"
						+ libId
						+ "/titles/best?offset="
						+ offset + "&pageSize=" + pageSize, null);
			}

			String responseString = null;

			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				}
				if (responseString != null && responseString.length() > 0) {
					Document doc = parseString(responseString);

					titleList = parseTitleList(doc);

				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleException(e);
		}
		return titleList;
	}

	/**
	 * Liefert die zurueckgegebene Bücher für eine Bücherei.
	 */
	public ArrayList<Title> getReturnedTitles(String libId, int offset,
			int pageSize, boolean disableFilter) {
		// Works the same way as getNewAddedTitles but uses the titles/lastreturned path; it
		// returns null on failure.
		ArrayList<Title> titleList = null;

		try {

			HttpResponse response;
			if (!disableFilter) {
				response = getResponseForUrl(
						addMediaTypeIds(this.context.getResources().getString(
								R.string.ws_url)
								+ "/libraries/"
								+ libId
								+ "/titles/lastreturned?offset="
								+ offset
								+ "&pageSize=" + pageSize), null);
			} else {
				response = getResponseForUrl(this.context.getResources()
						.getString(R.string.ws_url)
						+ "/libraries/"
						+ libId
						+ "/titles/lastreturned?offset="
						+ offset + "&pageSize=" + pageSize, null);
			}

			String responseString = null;

			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				}
				if (responseString != null && responseString.length() > 0) {
					Document doc = parseString(responseString);

					titleList = parseTitleList(doc);

				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleException(e);
		}
		return titleList;
	}

	/**
	 * Liefert die Bücher für einen Suchbegriff.
	 */
	public ArrayList<Title> getTitlesForSearchterm(String libId, int offset,
			int pageSize, String query) {
		ArrayList<Title> titleList = null;

		try {

			// The one-argument URLEncoder.encode uses the platform default encoding and turns a
			// space into "+", so "harry potter" is sent as "harry+potter". A null query throws,
			// and the catch returns null.
			String url = this.context.getResources().getString(R.string.ws_url)
					+ "/libraries/" + libId + "/titles/search?offset=" + offset
					+ "&pageSize=" + pageSize + "&query="
					+ URLEncoder.encode(query);

			HttpResponse response = getResponseForUrl(addMediaTypeIds(url),
					null);

			String responseString = null;
			if (response != null) {

				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				}
				if (responseString != null && responseString.length() > 0) {
					Document doc = parseString(responseString);

					titleList = parseTitleList(doc);

				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleException(e);
		}

		return titleList;
	}

	/**
	 * Liefert die Details zu einem Buch.
	 */
	public Title getTitle(String libId, String titleId) {
		Title title = null;

		try {

			String requestUrl = this.context.getResources().getString(
					R.string.ws_url)
					+ "/libraries/" + libId + "/titles/" + titleId;
			// Details are fetched without media-type parameters, and the whole document goes to
			// parseTitle.
			HttpResponse response = getResponseForUrl(requestUrl, null);

			String responseString = null;
			if (response != null) {

				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				}
				if (responseString != null && responseString.length() > 0) {
					Document doc = parseString(responseString);

					title = parseTitle(doc);

				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			handleException(e);
		}
		return title;
	}

	/**
	 * Fügt die gewünschten Medientypen hinzu.
	 * 
	 * @param url
	 * @return
	 */
	public String addMediaTypeIds(String url) {
		// Reads the media flags from the application object on every call and appends one
		// mediaTypeId pair for each selected type. With eAudio and eBooksPdf set, it appends the
		// eAudio id and then the PDF id.
		OnleiheApplication app = (OnleiheApplication) this.context
				.getApplicationContext();

		if (app.eAudio == true) {
			url += "&mediaTypeId=" + Constants.MEDIATYPE_EAUDIO_STREAMING;
		}
		if (app.eMusic == true) {
			url += "&mediaTypeId=" + Constants.MEDIATYPE_EMUSIC_STREAMING;
		}
		// && binds tighter than ||, so the e-book ids are added when eBooksEpub is set or when all
		// five type flags are off. As a result, at least one mediaTypeId is added on every call.
		if (app.eBooksEpub == true
				|| !app.eBooksEpub
				&& !app.eBooksPdf
				&& !app.eMagazine
				&& !app.eAudio
				&& !app.eMusic) {
			// The two e-book ids are always added together.
			url += "&mediaTypeId=" + Constants.MEDIATYPE_EBOOK;
			url += "&mediaTypeId=" + Constants.MEDIATYPE_EBOOK_BAKERTAYLOR;
		}
		if (app.eBooksPdf == true) {
			url += "&mediaTypeId=" + Constants.MEDIATYPE_PDF_SUPPORTED;
		}
		if (app.eMagazine == true) {
			url += "&mediaTypeId=" + Constants.MEDIATYPE_EMAGAZIN_SUPPORTED;
		}
		// Added last and independent of the type flags.
		if (app.availableOnly) {
			url += "&onlyAvailable=true";
		}
		return url;
	}

	/**
	 * Leiht ein Buch aus und liefert den Titel mit den Download-Einträgen.
	 * 
	 * @param libId
	 *            die Bücherei
	 * @param titleId
	 *            die Titel-Id des Titels
	 * @param mediaType
	 *            Medientyp
	 */
	public Title lendTitle(String libId, String titleId, String userHandle,
			String mediaType) throws QualifiedException {
		Title title = null;

		// Stays null only on a 200 response; any non-null value ends the method with a
		// QualifiedException carrying it.
		String errorCode = null;
		String requestXML = "<onl:lendingRequest xmlns:onl=\"http://docs.divibib.com/ws/in/2013/03/onleihe\"><onl:userHandle>"
				+ escapeXml(userHandle)
				+ "</onl:userHandle>"
				+ "<onl:mediaTypeId>"
				+ escapeXml(mediaType)
				+ "</onl:mediaTypeId>" + "</onl:lendingRequest>";
		String requestURL = this.context.getResources().getString(
				R.string.ws_url)
				+ "/libraries/" + libId + "/titles/" + titleId + "/lend";
		try {
			HttpResponse response = getResponseForUrl(requestURL, requestXML);
			// If no response comes back (request failed), error code "99" is reported.
			if (response == null) {
				// No response at all, whatever the cause, is reported as "99".
				errorCode = "99";
			}
			if (response != null) {

				String responseString;
				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				} else {
					// For a non-200 response the code starts as "99" and is replaced by the text
					// of the first code element if the body parses; if parsing fails, "99" stays.
					responseString = getResultString(response);
					errorCode = "99";
					try {

						Document doc = parseString(responseString);
						errorCode = doc.getElementsByTagName("code").item(0)
								.getChildNodes().item(0).getNodeValue();
					} catch (Exception e) {
					}
				}

				// The download entries are parsed only for a successful response, since errorCode
				// is still null only on status 200.
				if (responseString != null && responseString.length() > 0) {
					if (errorCode == null) {
						Document doc = parseString(responseString);

						title = new Title();
						title.acsmLink = "";
						title.titleId = titleId;
						// The media type is the one the caller requested, not one read from the
						// response.
						title.mediaType = mediaType;

						NodeList downloadList = doc
								.getElementsByTagName("downloadEntry");
						int downloadListLength = downloadList.getLength();
						for (int i = 0; i < downloadListLength; i++) {
							Element downloadEntry = (Element) downloadList
									.item(i);
							DownloadEntry de1 = new DownloadEntry();
							NodeList fstNmElmntLst = downloadEntry
									.getElementsByTagName("partNumber");
							de1.partNumber = Integer
									.parseInt(getStringValue(fstNmElmntLst
											.item(0).getChildNodes()));
							fstNmElmntLst = downloadEntry
									.getElementsByTagName("name");
							de1.name = getStringValue(fstNmElmntLst.item(0)
									.getChildNodes());
							fstNmElmntLst = downloadEntry
									.getElementsByTagName("url");
							de1.downloadUrl = unescapeXML(getStringValue(fstNmElmntLst
									.item(0).getChildNodes()));
							title.downloadList.add(de1);
						}
						// The first entry in document order becomes the link, and this list is not
						// sorted. With no entries, get(0) throws, and the catch turns that into
						// code "99".
						title.acsmLink = title.downloadList.get(0).downloadUrl;

						SimpleDateFormat sdf = new SimpleDateFormat(
								"dd.MM.yyyy");
						// endDate is parsed without cutting it to ten characters.
						// SimpleDateFormat.parse reads the leading yyyy-MM-dd and ignores the text
						// after it, so a longer timestamp still parses.
						title.expiryDate = sdf.format(parseDate(
								doc.getElementsByTagName("endDate").item(0)
										.getChildNodes().item(0).getNodeValue(),
								null));

					}
				}
			}
		} catch (final Exception e) {
			// Any unexpected failure, including parse errors in a 200 response, is reported to
			// tracking and turned into code "99".
			handleException(e);
			throw new QualifiedException("99");
		}

		if (null != errorCode) {
			throw new QualifiedException(errorCode);
		} else {
			return title;
		}
	}

	/**
	 * Reserviert ein Buch für den Benutzer.
	 * 
	 * @param libId
	 * 
	 * @param titleId
	 *            die Titel-Id des Titels
	 * @param userHandle
	 * @param email
	 */
	public void reserveTitle(String libId, String titleId, String userHandle,
			String email) throws QualifiedException {

		// Stays null on a 200 response, so the method returns normally; otherwise it is thrown as
		// the QualifiedException message.
		String errorCode = null;
		// Reservierung
		String requestXML = "<onl:reservationRequest xmlns:onl=\"http://docs.divibib.com/ws/in/2013/03/onleihe\">"
				+ "<onl:userHandle>"
				+ escapeXml(userHandle)
				+ "</onl:userHandle>"
				+ "<onl:titleId>"
				+ escapeXml(titleId)
				+ "</onl:titleId>"
				+ "<onl:email>"
				+ escapeXml(email)
				+ "</onl:email>"
				+ "</onl:reservationRequest>";
		try {
			HttpResponse response = getResponseForUrl(
					this.context.getResources().getString(R.string.ws_url)
							+ "/libraries/" + libId + "/titles/" + titleId
							+ "/reserve", requestXML);

			// A null response reports "99". A non-200 body must parse and contain a code
			// element, otherwise the catch reports "99".
			if (response == null) {
				errorCode = "99";
			}
			if (response != null) {

				String responseString;
				if (response.getStatusLine().getStatusCode() == 200) {
					responseString = getResultString(response);
				} else {
					// A non-200 body has to parse and contain a code element; otherwise the
					// exception falls to the catch, which sets "99".
					responseString = getResultString(response);
					Document doc = parseString(responseString);
					errorCode = doc.getElementsByTagName("code").item(0)
							.getChildNodes().item(0).getNodeValue();
				}

				if (responseString != null && responseString.length() > 0) {
				}
			}

		} catch (final Exception e) {
			handleException(e);

			errorCode = "99";
		}
		if (null != errorCode) {
			throw new QualifiedException(errorCode);
		}
	}

	/**
	 * Durchwandert das Dokument und erzeugt das Title-Objekt.
	 * 
	 * @param doc
	 *            - das Dokument
	 */
	public Title parseTitle(Document doc) {
		// Fills a Title from the first titleDetails element. Each optional field has its own try,
		// so a missing element is recorded and skipped instead of ending the parse.
		Title titel = new Title();
		// Set when any field is missing, so that a single summary event with the title's
		// identifiers is sent at the end.
		boolean hasNpe = false;

		// With no titleDetails element, item(0) is null and node.getNodeType() throws outside any
		// try; getTitle then catches it and returns null.
		Node node = doc.getElementsByTagName("titleDetails").item(0);

		if (node.getNodeType() == Node.ELEMENT_NODE) {

			Element element = (Element) node;

			// The id is added to ACRA's custom data so that reports sent later can name the title.
			titel.id = element.getAttribute("titleId");
			ACRA.getErrorReporter().putCustomData("titel.id", titel.id);

			NodeList nodes;
			try {
				// This and most of the fields below are looked up in the whole document, not only
				// inside element, and the first match anywhere is used.
				nodes = doc.getElementsByTagName("coverImageUrl").item(0)
						.getChildNodes();
				titel.coverImageUrl = getStringValue(nodes);
			} catch (java.lang.NullPointerException e) {
				// Unlike the other handlers, this one goes through EasyTracker directly and does
				// not check for a tracker; this.app must be set, as doInBackground does.
				EasyTracker
						.getInstance(this.context)
						.send(MapBuilder
								.createEvent(
										this.app.getString(R.string.tracking_category_error),
										this.app.getString(R.string.tracking_action_parseTitle),
										"coverImageUrl", null).build());

				ACRA.getErrorReporter().putCustomData("titel.coverImageUrl",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			try {
				nodes = doc.getElementsByTagName("largeCoverImageUrl").item(0)
						.getChildNodes();
				titel.largeCoverImageUrl = getStringValue(nodes);
			} catch (java.lang.NullPointerException e) {
				EasyTracker
						.getInstance(this.context)
						.send(MapBuilder
								.createEvent(
										this.app.getString(R.string.tracking_category_error),
										this.app.getString(R.string.tracking_action_parseTitle),
										"largeCoverImageUrl", null).build());

				ACRA.getErrorReporter().putCustomData(
						"titel.largeCoverImageUrl", "no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			try {
				// The catch fires only when the element or its text is missing; an unparseable
				// date just becomes null, with no event.
				titel.publicationDate = parseDate(doc
						.getElementsByTagName("publicationDate").item(0)
						.getChildNodes().item(0).getNodeValue(), null);

			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"publicationDate", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.publicationDate",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}
			try {
				// A missing element is tracked; a non-numeric value becomes 0 without any event.
				titel.totalLicenses = parseInt(
						doc.getElementsByTagName("totalLicenses").item(0)
								.getChildNodes().item(0).getNodeValue(), 0);
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"totalLicenses", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.totalLicenses",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			try {
				// This is looked up inside element. parseBoolean returns true only for "true" in
				// any letter case and false for every other value.
				titel.available = Boolean.parseBoolean(element
						.getElementsByTagName("available").item(0)
						.getChildNodes().item(0).getNodeValue());
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"available", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.available",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			try {
				titel.availableFrom = parseDate(doc
						.getElementsByTagName("availableFrom").item(0)
						.getChildNodes().item(0).getNodeValue(), null);
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"availableFrom", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.availableFrom",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			try {
				titel.availableLicenses = parseInt(
						doc.getElementsByTagName("availableLicenses").item(0)
								.getChildNodes().item(0).getNodeValue(), 0);
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"availableLicenses", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.availableLicenses",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			try {
				titel.totalReservations = parseInt(
						doc.getElementsByTagName("totalReservations").item(0)
								.getChildNodes().item(0).getNodeValue(), 0);
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"totalReservations", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.totalReservations",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			try {
				titel.lendingPeriod = getStringValue(doc
						.getElementsByTagName("lendingPeriod").item(0)
						.getChildNodes());
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"lendingPeriod", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.lendingPeriod",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			// The length is optional: it is read only when present and is not tracked when
			// missing.
			if (doc.getElementsByTagName("length") != null
					&& doc.getElementsByTagName("length").getLength() > 0) {
				titel.length = getStringValue(doc.getElementsByTagName("length")
						.item(0).getChildNodes());
			}

			try {
				titel.publisher = getStringValue(doc
						.getElementsByTagName("publisher").item(0)
						.getChildNodes());
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"publisher", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.publisher",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			// Two failures are told apart: a missing element raises NullPointerException and is
			// tracked as "no tag", while an empty value raises MediaTypeException and is recorded
			// only in ACRA.
			try {
				String mediaTypes = getStringValue(doc
						.getElementsByTagName("mediaTypeId").item(0)
						.getChildNodes());
				try {
					titel.mediaType = getMediatype(mediaTypes);
				} catch (MediaTypeException ex) {
					ACRA.getErrorReporter().putCustomData(
							"titel.mediaTypeId", "null or empty");

					if (!hasNpe) {
						hasNpe = true;
					}
				}
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"mediaTypeId", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.mediaTypeId",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			try {
				titel.language = getStringValue(doc
						.getElementsByTagName("language").item(0)
						.getChildNodes());
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"language", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.language",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			try {
				titel.sampleUrl = getStringValue(doc
						.getElementsByTagName("sampleUrl").item(0)
						.getChildNodes());
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"sampleUrl", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.sampleUrl",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			try {
				titel.maintitle = getStringValue(doc
						.getElementsByTagName("maintitle").item(0)
						.getChildNodes());
				ACRA.getErrorReporter().putCustomData("titel.maintitle",
						titel.maintitle);
			} catch (java.lang.NullPointerException e) {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"maintitle", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.maintitle",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
				}
			}

			// The presence check is done inside element, but the value is read from the first
			// subtitle element in the whole document.
			if (element.getElementsByTagName("subtitle") != null
					&& element.getElementsByTagName("subtitle").getLength() > 0) {
				titel.subtitle = getStringValue(doc
						.getElementsByTagName("subtitle").item(0)
						.getChildNodes());
			}

			// Autoren
			NodeList authorList = element.getElementsByTagName("participant");
			ArrayList<String> aList = new ArrayList<String>();
			if (authorList != null) {
				int authorListLength = authorList.getLength();
				for (int i = 0; i < authorListLength; i++) {
					Element authorElement = (Element) authorList.item(i);
					// As in login, only participants with participantTypeId "100001" are
					// collected.
					if ("100001".equals(authorElement
							.getAttribute("participantTypeId"))) {
						NodeList fstNmElmntLst = authorElement
								.getElementsByTagName("name");
						aList.add(getStringValue(fstNmElmntLst.item(0)
								.getChildNodes()));
					}
				}
			} else {

				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_parseTitle),
							"participant", 1L).build());
				}
				ACRA.getErrorReporter().putCustomData("titel.participant",
						"no tag");

				if (!hasNpe) {
					hasNpe = true;
					NullPointerException npe = new NullPointerException();
				}
			}
			titel.authorList = aList;

			// The text of each additionalText element goes to detailText1, 2 or 3 according to its
			// typeId; any other typeId is ignored.
			NodeList textList = element.getElementsByTagName("additionalText");
			if (textList != null) {
				int textListLength = textList.getLength();
				for (int i = 0; i < textListLength; i++) {
					Element textElement = (Element) textList.item(i);
					if ("360009".equals(textElement.getAttribute("typeId"))) {
						int length = textList.item(i).getChildNodes()
								.getLength();
						for (int j = 0; j < length; j++) {
							// Each child's text is appended after a space, so children "A" and "B"
							// append " A B" to whatever value the field already holds.
							titel.detailText1 += " "
									+ textList.item(i).getChildNodes().item(j)
											.getTextContent();
						}
					} else if ("360001".equals(textElement
							.getAttribute("typeId"))) {
						int length = textList.item(i).getChildNodes()
								.getLength();
						for (int j = 0; j < length; j++) {
							titel.detailText2 += " "
									+ textList.item(i).getChildNodes().item(j)
											.getTextContent();
						}
					} else if ("360002".equals(textElement
							.getAttribute("typeId"))) {
						int length = textList.item(i).getChildNodes()
								.getLength();
						for (int j = 0; j < length; j++) {
							titel.detailText3 += " "
									+ textList.item(i).getChildNodes().item(j)
											.getTextContent();
						}
					}

				}
			}

			// One event per title sums up the missing fields, labelled with the library id and the
			// title's identifiers.
			if (hasNpe) {
				if ((this.app != null) && (this.app.eventTracker != null)) {
					this.app.eventTracker.send(MapBuilder.createEvent(
							this.app.getString(R.string.tracking_category_error),
							this.app.getString(R.string.tracking_action_Title),
							this.app.getLibraryId() + " | " + titel.id + " | "
									+ titel.titleId + " | " + titel.maintitle,
							1L).build());
				}
			}

		}
		return titel;
	}

	/**
	 * Erzeugt eine Liste von Buchobjekten über die Daten aus dem Document.
	 * 
	 * @param doc
	 *            - das XML-Dokument
	 * @return das Array mit den erzeugten Titlen
	 */
	public ArrayList<Title> parseTitleList(Document doc) {
		// Builds the page of titles. The list is returned to the caller, while the paging values
		// are stored in fields for doInBackground.
		ArrayList<Title> titelList = new ArrayList<Title>();
		// getAttribute gives "" for a missing attribute, which the check at the end replaces with
		// the count of titles parsed.
		lastTotal = doc.getDocumentElement().getAttribute("total");
		nextOffset = doc.getDocumentElement().getAttribute("nextOffset");
		// Collects every title element in the document, in document order, including nested ones.
		NodeList nodeList = doc.getElementsByTagName("title");

		int length = nodeList.getLength();
		for (int index = 0; index < length; index++) {
			Node node = nodeList.item(index);

			if (node.getNodeType() == Node.ELEMENT_NODE) {

				Element element = (Element) node;

				Title t = new Title();
				t.id = element.getAttribute("titleId");
				// The cover URLs, maintitle and mediaTypeId are required. Without one of them
				// item(0) is null, and the exception reaches the calling method's catch, which
				// returns null for the whole page.
				t.coverImageUrl = getStringValue(element
						.getElementsByTagName("coverImageUrl").item(0)
						.getChildNodes());
				t.largeCoverImageUrl = getStringValue(element
						.getElementsByTagName("largeCoverImageUrl").item(0)
						.getChildNodes());
				t.maintitle = getStringValue(element
						.getElementsByTagName("maintitle").item(0)
						.getChildNodes());

				// A missing available element leaves the default value of the field.
				try {

					t.available = Boolean.parseBoolean(element
							.getElementsByTagName("available").item(0)
							.getChildNodes().item(0).getNodeValue());
				} catch (Exception e) {

				}

				String mediaTypes = getStringValue(element
						.getElementsByTagName("mediaTypeId").item(0)
						.getChildNodes());
				// This checks fewer types than getMediatype: apart from the two e-book ids, every
				// value is cut to its first six characters, and an empty or shorter value throws.
				if (mediaTypes.contains(Constants.MEDIATYPE_EBOOK)) {
					t.mediaType = Constants.MEDIATYPE_EBOOK;
				} else if (mediaTypes
						.contains(Constants.MEDIATYPE_EBOOK_BAKERTAYLOR)) {
					t.mediaType = Constants.MEDIATYPE_EBOOK_BAKERTAYLOR;
				} else {
					t.mediaType = mediaTypes.substring(0, 6);
				}

				if (element.getElementsByTagName("subtitle") != null
						&& element.getElementsByTagName("subtitle").getLength() > 0) {
					t.subtitle = getStringValue(element
							.getElementsByTagName("subtitle").item(0)
							.getChildNodes());
				}

				// Autoren
				NodeList authorList = element
						.getElementsByTagName("participant");
				ArrayList<String> aList = new ArrayList<String>();
				int authorListLength = authorList.getLength();
				for (int i = 0; i < authorListLength; i++) {
					Element authorElement = (Element) authorList.item(i);
					if ("100001".equals(authorElement
							.getAttribute("participantTypeId"))) {
						aList.add(getStringValue(authorElement
								.getElementsByTagName("name").item(0)
								.getChildNodes()));
					}
				}
				t.authorList = aList;
				titelList.add(t);
			}
		}
		// With no total attribute the count of parsed titles is used, so 15 titles and no
		// attribute give "15".
		if (lastTotal == null || lastTotal.length() == 0) {
			lastTotal = Integer.toString(titelList.size());
		}
		return titelList;
	}

	/**
	 * Always throws, so the task cannot be copied.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("Clone is not allowed.");
	}

	/**
	 * Returns the default for null or non-numeric text; "12" gives 12, and "x" gives the default.
	 */
	public Integer parseInt(String data, int defaultValue) {
		Integer val = defaultValue;
		try {
			val = Integer.parseInt(data);
		} catch (Exception ex) {
		}
		return val;
	}

	/**
	 * Expects a leading yyyy-MM-dd and ignores any text after it. A null or unparseable input
	 * returns defaultValue, and a new formatter is made on each call.
	 */
	public Date parseDate(String data, Date defaultValue) {
		Date val = defaultValue;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			val = sdf.parse(data);
		} catch (Exception ex) {
		}
		return val;
	}

	/**
	 * Concatenates the node values of the direct children and skips the null values that element
	 * children give, so nested element text is left out. Text "Foo", an element, then text "Bar"
	 * gives "FooBar"; an empty list gives "", and a null list throws.
	 */
	public String getStringValue(NodeList nl) {
		String stringValue = "";
		for (int i = 0; i < nl.getLength(); i++) {
			String tmp = nl.item(i).getNodeValue();
			if (tmp != null) {
				stringValue += tmp;
			}
		}
		return stringValue;
	}

	/**
	 * Meldet einen Request-Fehler an das Tracking.
	 * 
	 * @param e
	 */
	private void handleException(final Exception e) {
		// Fills app on demand, because this can run from the constructor before doInBackground has
		// set it.
		if (this.app == null) {
			this.app = (OnleiheApplication) this.context
					.getApplicationContext();
		}
		// The exception message is sent as the event label and may be null.
		if ((this.app != null) && (this.app.eventTracker != null)) {
			this.app.eventTracker
					.send(MapBuilder
							.createEvent(
									this.app.getString(R.string.tracking_category_error),
									this.app.getString(R.string.tracking_action_requestError),
									e.getMessage(), 1L).build());
		}
	}

	/**
	 * Liefert die Nachricht "Webserviceerror"
	 */
	private void displayErrorMsg() {
		// Needs app to be set already; Toast.makeText needs a thread with a Looper, so this
		// belongs on the main thread, not inside doInBackground.
		Toast.makeText(this.context, app.getString(R.string.webserviceerror),
				Toast.LENGTH_SHORT).show();
	}

	/** For download sorted list ***/
	public class CustomComparator implements Comparator<DownloadEntry> {
		/**
		 * Orders download entries by ascending partNumber: comparing 2 with 1 gives a positive
		 * result, so part 1 sorts first.
		 */
		@Override
		public int compare(DownloadEntry o1, DownloadEntry o2) {
			return o1.partNumber - o2.partNumber;
		}
	}

}
