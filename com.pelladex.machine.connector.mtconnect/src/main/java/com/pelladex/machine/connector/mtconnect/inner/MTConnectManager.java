/*
 * Polls machines over HTTP on a timer and turns an MTConnect XML part count into connector events.
 * Listeners register through add and remove, and each one supplies the URL to poll through its
 * connector string. On every pass a Timer thread walks a snapshot of the listeners, fetches and
 * parses each XML response with one shared lazily built parser, and reads one PartCount value via
 * XPath. It passes that value back to the same listener as a ConnectorEvent quantity. A failure
 * for one listener is logged and the pass moves on to the next.
 */
package com.pelladex.machine.connector.mtconnect.inner;

import com.pelladex.machine.connector.connectors.ConnectorEvent;
import com.pelladex.machine.connector.connectors.IConnectorListener;
import com.pelladex.machine.connector.mtconnect.IMachineMTConnectConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Gestore dei connettori Mtconnect. Il servizio mantiene la lista di IConnectorListener in modo
 * da poter propagare le informazioni reperite.
 * 
 *
 */
@Component(service = IMachineMTConnectConnector.class,
			property = {"osgi.command.scope=test","osgi.command.function=machineMTConnectorMgr"})
public class MTConnectManager implements IMachineMTConnectConnector {
	
	// Copy-on-write, so registration from other threads never disturbs a pass that is iterating.
	private final List<IConnectorListener> listeners = new CopyOnWriteArrayList<>();
	// Built on first use and then reused; it stays null if the factory rejects its configuration,
	// and the next call tries again.
	private DocumentBuilder docBuilder;
	private Timer scheduledOperation;
	
	@Activate
	protected void activateService() {
		scheduledOperation = new Timer();
		// The first poll runs 10 s after activation, then every 4 s at a fixed rate on one Timer
		// thread. A poll that waits out the 15 s connect timeout delays the later ones, which then
		// run back to back to catch up. A server that accepts but never answers is given up after
		// the 15 s read timeout in the same way.
		scheduledOperation.scheduleAtFixedRate(new DataGrabber(),10000,4000);
	}
	
	@Deactivate
	protected void deactivateService() {
		// The null check covers a deactivation that was never preceded by activation.
		if(scheduledOperation!= null) scheduledOperation.cancel();
	}
	
	// Only the Timer thread parses documents, so sharing one builder across passes does not need
	// per-call instances.
	private synchronized DocumentBuilder getDocBuilder() {
		if(docBuilder == null) {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			try {
				//i documenti arrivano dalla rete: niente DTD ed entità esterne
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				builderFactory.setXIncludeAware(false);
				builderFactory.setExpandEntityReferences(false);
				docBuilder = builderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		return docBuilder;
	}
	
	private class DataGrabber extends TimerTask {
		public void run() {
			//copio la lista dei listener, così può momentaneamente aggiornarsi durante il recupero
			List<IConnectorListener> l = new ArrayList<IConnectorListener>(listeners);
			for (IConnectorListener listener : l) {
				// A listener with a null or empty connector string is skipped without any request.
				if(listener.getConnectorString() != null && !listener.getConnectorString().isEmpty())
					try {
						// A malformed string throws URISyntaxException, and a non-HTTP scheme
						// fails the cast below with ClassCastException; the generic catch at the
						// end handles both.
						URL url = new URI(listener.getConnectorString()).toURL();
						URLConnection connection = url.openConnection();
						HttpURLConnection httpConn = (HttpURLConnection) connection;
						httpConn.setConnectTimeout(15000);
						httpConn.setReadTimeout(15000);
						
				        httpConn.setRequestProperty("Host", url.getHost());
				        httpConn.setRequestProperty("Content-Type","application/xml");
				        httpConn.setRequestProperty("Accept","application/xml");
				        httpConn.setRequestProperty("cache-control", "no-cache");
				        httpConn.setRequestMethod("GET");
						httpConn.setDoInput(true);
						
						// This call sends the request; for codes from 400 upward only the message
						// is logged and the body is never read.
						if(httpConn.getResponseCode()> 399) {
							//in caso di errori 
							System.out.println(MessageFormat.format("Rilevato errore {0} connettendosi ad MTConnect"
									, httpConn.getResponseMessage()));
						} else {
							StringBuilder sb = new StringBuilder();
							
							String inputLine;

							// Lines are joined with no separator, which keeps the XML markup
							// intact but removes any line break inside a text value.
							try (BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()))) {
								while ((inputLine = in.readLine()) != null)
									sb.append(inputLine);
							}
							
							Document xmlDocument = getDocBuilder().parse(new InputSource(new StringReader(sb.toString())));
					        XPath xPath =  XPathFactory.newInstance().newXPath();
					        // A NODE result gives the first match in document order, or null when
					        // the stream has no such element.
					        String expression = "//ComponentStream[@component='Path']/Events/PartCount[@name='part_count1']";
					        Node node = (Node) xPath.compile(expression).evaluate(xmlDocument, XPathConstants.NODE);
					        // An empty PartCount element has no child, so no event is fired.
					        if(node != null && node.getFirstChild() != null) {
					        	try {
						        	ConnectorEvent ce = new ConnectorEvent();
						        	// BigDecimal does not trim its input: "42" gives 42, "42.0"
						        	// gives 42.0, but " 42" throws NumberFormatException.
						        	ce.setQuantity(new BigDecimal(node.getFirstChild().getTextContent()));
						        	// The listener runs synchronously on the Timer thread, so a
						        	// slow listener delays the rest of the pass.
						        	listener.firedConnectorEvt(ce);
					        	} catch (NumberFormatException nfe) {
					        		System.out.println("MTConnect reperito valore non valido in campo part_count1: "
					        				+ node.getFirstChild().getTextContent() + " da " + listener.getConnectorString());
					        	}
					        }
						}
					} catch(IOException | XPathExpressionException | SAXException  e) {
						System.out.println("Rilevato errore in reperimento dati da " + listener.getConnectorString());
						e.printStackTrace();
					} catch(Exception e) {
						System.out.println("Rilevato errore non gestito in reperimento dati da " + listener.getConnectorString());
						e.printStackTrace();
					}
			}
		}
	}

	@Override
	public synchronized void addConnectorListener(IConnectorListener listener) {
		listeners.add(listener);
	}

	// The current pass uses its snapshot, so a removed listener can still be polled once; a
	// listener added twice is polled twice per pass.
	@Override
	public synchronized void removeConnectorListener(IConnectorListener listener) {
		listeners.remove(listener);
	}

}
