/*
 * Connects each registered listener to an OPC UA server and turns value changes under one node
 * into quantity events for that listener. Adding a listener opens a client with a fresh
 * self-signed certificate and connects it. It then subscribes to every Variable node found by
 * walking down from the node named in the listener's search string. Three maps keyed by listener
 * hold the client, subscription and address space, and the add, remove, open, close and deactivate
 * methods lock the instance. A background thread rebuilds a subscription after a transfer failure,
 * and removal or deactivation deletes the subscription and disconnects.
 */
package com.pelladex.machine.connector.opcua.inner;

import com.pelladex.machine.connector.connectors.ConnectorEvent;
import com.pelladex.machine.connector.connectors.IConnectorListener;
import com.pelladex.machine.connector.opcua.IMachineOpcuaConnectConnector;

import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.sdk.client.AddressSpace;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.client.subscriptions.MonitoredItemSynchronizationException;
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Trattazione connect OPCUA
 *
 */
@Component(
		service= IMachineOpcuaConnectConnector.class, 
		property= {
				"osgi.command.scope=test", 
				"osgi.command.function=machineOpcuaConnectorMgr"
				})
public class OpcuaConnectManager implements IMachineOpcuaConnectConnector {
	
	// Presence of a listener here marks it as registered; the resubscribe thread checks this map
	// before rebuilding anything.
	private Map<IConnectorListener,OpcUaClient> clients = new HashMap<>();
	private Map<IConnectorListener,OpcUaSubscription> subscriptions = new HashMap<>();
	private Map<IConnectorListener,AddressSpace> addressSpaces = new HashMap<>();
	
	@Activate
	protected void activateService() {

	}
	
	@Deactivate
	protected synchronized void deactivateService() {
		// Chiudo tutto!
		new ArrayList<>(clients.keySet()).forEach( l -> closeClient(l));
	}

	
	private synchronized OpcUaClient openClient(IConnectorListener listener) throws Exception {
		// Gia' aperto ?
		OpcUaClient opcuaClient = clients.get(listener);
		// Adding the same listener twice reuses the existing client instead of opening a second
		// connection.
		if ( opcuaClient!=null ) return opcuaClient;
		// Non e', si continua
		KeyPair kp = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
		SelfSignedCertificateBuilder builder = new SelfSignedCertificateBuilder(kp)
		            .setCommonName("Example App")
		            .setOrganization("example")
		            .setOrganizationalUnit("dev")
		            .setLocalityName("Sampletown")
		            .setStateName("ST")
		            .setCountryCode("IT")
		            .setApplicationUri("urn:com:example:machine:connector:opcua")
		            .addDnsName("localhost")
		            .addIpAddress("127.0.0.1");
		X509Certificate certificate = builder.build();
		// Creo...
        opcuaClient = OpcUaClient.create(
        		listener.getConnectorString(), 
        		endpoints -> endpoints.stream().max(Comparator.comparingInt(
        				e -> e.getSecurityLevel() != null ? e.getSecurityLevel().intValue() : 0)), 
    		    transportConfigBuilder -> transportConfigBuilder.setConnectTimeout(UInteger.valueOf(60000)), 
	    		    configBuilder -> configBuilder.setApplicationName(LocalizedText.english("Example app"))
	                    .setApplicationUri("urn:com:example:machine:connector:opcua")
	                    .setKeyPair(kp)
	                    .setCertificate(certificate)
	                    .setCertificateChain(new X509Certificate[] {certificate})
	                    .setIdentityProvider(new UsernameProvider(listener.getConnectorUser(),listener.getConnectorPassword()))
	                    .build()); 
        // The client is stored before connect so that, if connect or subscribe throws, closeClient
        // in addConnectorListener can still find and disconnect it.
        clients.put(listener,opcuaClient);
        // Connetto
        opcuaClient.connect();       
        // Leggo la space
        AddressSpace as= opcuaClient.getAddressSpace();
        // Stored before subscribe, which reads both this map and clients for the same listener.
        addressSpaces.put(listener,as);
        subscribe(listener);
		return opcuaClient;
	}
	
	private void unsubscribe(IConnectorListener listener) {
		// The entry is removed first, so it is gone even when the server-side delete fails.
		OpcUaSubscription s = subscriptions.remove(listener);
		// Chiudo
		if ( s!=null ) {
			try {
				s.delete();
			} catch (UaException e) {
				System.err.println("Errore in fase di cancellazione subscription OPCUA per "+listener);
				e.printStackTrace();
			}
		}
	}
	
	private void subscribe(IConnectorListener listener) throws UaException {
		// Un canale di notifica sottoscritto con il cliente
		OpcUaSubscription s = new OpcUaSubscription(clients.get(listener));
		subscriptions.put(listener, s);
		s.setSubscriptionListener(new OpcUaSubscription.SubscriptionListener() {
		        @Override
		        public void onDataReceived(OpcUaSubscription subscription, List<OpcUaMonitoredItem> items, List<DataValue> values) {
		        	// Runs on the client's notification thread without taking the instance lock.
		        	manageModifies(items,values,listener);
		        }
		        @Override 
		        public void onTransferFailed(OpcUaSubscription s, StatusCode statusCode) {
		            System.err.println("Transfer failed OPCUA per "+listener+" - status: "+statusCode);
		            // Provo a riaprire in un thread separato
		            // (ma senza blocccare il synchronized)
		            Thread t = new Thread(() -> {
		                try {
		                    Thread.sleep(2000);
		                } catch (InterruptedException e) {
		                    Thread.currentThread().interrupt();
		                    return;
		                }
		                // Taking the lock only after the 2-second wait keeps the callback from
		                // blocking, and the containsKey check stops a rebuild for a listener
		                // removed in the meantime.
		                synchronized (OpcuaConnectManager.this) {
		                    // evita se i connectorListener sono stati sganciati nel frattempo
		                    if (!clients.containsKey(listener)) return;
		                    // riapro
		                    unsubscribe(listener);
		                    try {
		                        subscribe(listener);
		                    } catch (UaException e1) {
		                        System.err.println("Errore di re-subscribe UA per "+listener);
		                        e1.printStackTrace();
		                    }
		                }
		            }, "opcua-resubscribe");
		            // As a daemon, a pending retry does not keep the JVM alive.
		            t.setDaemon(true);
		            t.start();
		        }});
		// Subscribe
		s.create();
		AddressSpace as = addressSpaces.get(listener);
		NodeId nid = decodeNode(listener.getConnectorSearchString());
		// The root node is monitored too if it is itself a Variable.
		UaNode serverNode = as.getNode(nid);
		// Ricorsione sul nodo
		addNode(serverNode,as,s);
		try {
			// start monitoring
			s.synchronizeMonitoredItems();
		} catch (MonitoredItemSynchronizationException e) {
			// The subscription stays in place; only the items listed in the create results failed,
			// and each is printed with its node and status codes.
			System.err.println("Errore in fase di sottoscrizione OPCUA ");
			e.printStackTrace();
			// Liste di dati
	        e.getCreateResults().forEach(result -> 
	        	System.err.println(MessageFormat.format(
	        		"failed to create item: nodeId={0}, serviceResult={1}, operationResult={2}",
	                result.monitoredItem().getReadValueId().getNodeId(),
	                result.serviceResult(),
	                result.operationResult())));
	    }
	}
	
	// Depth-first walk: every Variable node under the given node gets a data item, and an
	// exception while reading a node or browsing its children skips that branch and continues with
	// its siblings.
	private void addNode(UaNode node,AddressSpace as,OpcUaSubscription s) {
		try {
			// Se e' una variabile, la monitoro
			if ( node.getNodeClass()==NodeClass.Variable ) {
					// Item
					OpcUaMonitoredItem monitoredItem =
							OpcUaMonitoredItem.newDataItem(node.getNodeId());
					s.addMonitoredItem(monitoredItem);
			}
			// Browso i nodi figli
			as.browseNodes(node).stream().forEach(n->addNode(n,as,s));
		} catch (UaException e1) {
			e1.printStackTrace();
		}
	}
	
	// Algoritmo a casa di decode del nodo.
	// ns=namespace;iv=identifier-value
	private NodeId decodeNode ( String string) {
		// Example: "ns=2;iv=Machine" splits into "ns=2" and "iv=Machine", giving namespace 2 and
		// the string identifier "Machine". A part without '=' is used whole, because indexOf
		// returns -1 and the +1 makes the substring start at 0. Fewer than two parts, or a
		// non-numeric namespace, throws, and addConnectorListener then closes the client.
		String[] v =string.split(";");
		return new NodeId(
				Integer.parseInt(v[0].substring(v[0].indexOf('=')+1)),
				v[1].substring(v[1].indexOf('=')+1)
		);
	}

	
	
	private synchronized void closeClient(IConnectorListener listener) {
		// Unsubscribe
		unsubscribe(listener);
		// Vuoto la as
		addressSpaces.remove(listener);
		// Se c'eta lo rimuovo
		if ( clients.get(listener)!=null ) {
			// A failed disconnect is ignored, and the client is still dropped from the map.
			try {
				clients.get(listener).disconnect();
			} catch (UaException e) {
			}
			clients.remove(listener);
		}
	}
	
	private void manageModifies(
            List<OpcUaMonitoredItem> items,
            List<DataValue> values,IConnectorListener listener) {
		// Items and values are paired by index. Each item is converted on its own, so one failure
		// is logged and the rest still fire.
		for ( int i=0;i<items.size();i++ ) {
			try {
				// Evento...
				ConnectorEvent ce = new ConnectorEvent();
			    // The value goes through toString into BigDecimal. A Double 12.5 becomes 12.5,
			    // while a Boolean "true" or a null value throws and is only logged.
			    ce.setQuantity( new BigDecimal (values.get(i).getValue().getValue().toString() ));
			    listener.firedConnectorEvt(ce);
			}catch ( Exception e) {
				System.err.println("Errore in fase di aggiornamento dato OPCUA "+items.get(i).getReadValueId().getNodeId());
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public synchronized void addConnectorListener(IConnectorListener listener) {
		// Failures are logged and what was opened is closed again, so a later add retries; the
		// listener receives no events meanwhile.
		try {
			openClient(listener);
		} catch (Exception e) {
			System.err.println("Errore in fase di comunictone OPC");
			e.printStackTrace();
			closeClient(listener);
		}
	}

	
	@Override
	public synchronized void removeConnectorListener(IConnectorListener listener) {
		// Safe to call for an unknown listener: every step finds nothing and does nothing.
		closeClient(listener);
	}

}
