/*
 * Stand-in for the OPC UA server of a machine, the server that OpcuaConnectManager (com.pelladex.machine.connector.opcua) subscribes to,
 * built on Eclipse Milo's server SDK. Endpoint opc.tcp://<host>:<port>/machine with SecurityPolicy None and
 * Basic256Sha256/SignAndEncrypt (the connector takes the highest security level; every client certificate is
 * accepted), user name/password identity only. Namespace 2 holds the folder "Machine" (ns=2;s=Machine) with the
 * Int32 variable "Machine/PartCount": the pieces made since the start, one more every opcua.stub.period seconds.
 * Start: mvn -q -f stubs/connectors compile exec:java -Dexec.mainClass=com.pelladex.stubs.connectors.OpcuaServerStub
 * Settings (system properties): opcua.stub.host (localhost), opcua.stub.port (4840), opcua.stub.user (user),
 * opcua.stub.password (password), opcua.stub.period (5).
 * Connector settings: string opc.tcp://localhost:4840/machine, user/password as above, search string ns=2;iv=Machine
 */
package com.pelladex.stubs.connectors;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.EndpointConfig;
import org.eclipse.milo.opcua.sdk.server.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.DefaultApplicationGroup;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.MemoryCertificateQuarantine;
import org.eclipse.milo.opcua.stack.core.security.MemoryCertificateStore;
import org.eclipse.milo.opcua.stack.core.security.MemoryTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.RsaSha256CertificateFactory;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransport;
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransportConfig;

public class OpcuaServerStub {

	private static final String URI = "urn:pelladex:stubs:opcua-machine";

	private final OpcUaServer server;
	private final ScheduledExecutorService counter = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "opcua-stub-counter");
		t.setDaemon(true);
		return t;
	});

	public static void main(String[] args) throws Exception {
		new OpcuaServerStub(System.getProperty("opcua.stub.host", "localhost"), Integer.getInteger("opcua.stub.port", 4840),
				System.getProperty("opcua.stub.user", "user"), System.getProperty("opcua.stub.password", "password"),
				Long.getLong("opcua.stub.period", 5) * 1000).startup();
		System.out.println("OPC UA server stub: opc.tcp://" + System.getProperty("opcua.stub.host", "localhost") + ":"
				+ Integer.getInteger("opcua.stub.port", 4840) + "/machine, search string ns=2;iv=Machine");
		Thread.currentThread().join();
	}

	public OpcuaServerStub(String host, int port, String user, String password, long periodMillis) throws Exception {
		// A new key pair and self-signed certificate are made at every start and kept only in
		// memory, so a client that stores the server certificate sees a different one after each
		// restart, unlike a machine server that keeps its own certificate.
		KeyPair kp = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
		X509Certificate cert = new SelfSignedCertificateBuilder(kp).setCommonName("OPC UA server stub")
				.setApplicationUri(URI).addDnsName(host).build();
		DefaultApplicationGroup group = DefaultApplicationGroup.createAndInitialize(new MemoryTrustListManager(),
				new MemoryCertificateStore(), new RsaSha256CertificateFactory() {
					@Override
					protected KeyPair createRsaSha256KeyPair() {
						return kp;
					}

					@Override
					protected X509Certificate[] createRsaSha256CertificateChain(KeyPair keyPair) {
						return new X509Certificate[] { cert };
					}
				}, new CertificateValidator.InsecureCertificateValidator());
		EndpointConfig.Builder base = EndpointConfig.newBuilder().setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
				.setBindAddress(host).setHostname(host).setBindPort(port).setPath("/machine").setCertificate(cert)
				.addTokenPolicy(OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME);
		OpcUaServerConfig config = OpcUaServerConfig.builder().setApplicationUri(URI).setProductUri(URI)
				.setApplicationName(LocalizedText.english("OPC UA server stub"))
				.setEndpoints(Set.of(
						base.copy().setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None).build(),
						base.copy().setSecurityPolicy(SecurityPolicy.Basic256Sha256)
								.setSecurityMode(MessageSecurityMode.SignAndEncrypt).build()))
				.setCertificateManager(new DefaultCertificateManager(new MemoryCertificateQuarantine(), group))
				.setIdentityValidator(new UsernameIdentityValidator(
						c -> user.equals(c.getUsername()) && password.equals(c.getPassword())))
				.build();
		server = new OpcUaServer(config, p -> new OpcTcpServerTransport(OpcTcpServerTransportConfig.newBuilder().build()));
		new MachineNamespace(server, periodMillis).startup();
	}

	public void startup() throws Exception {
		server.startup().get();
	}

	public void shutdown() throws Exception {
		counter.shutdownNow();
		server.shutdown().get();
	}

	// Folder "Machine" under Objects with the piece counter "Machine/PartCount".
	private class MachineNamespace extends ManagedNamespaceWithLifecycle {

		private final SubscriptionModel subscriptionModel;

		MachineNamespace(OpcUaServer server, long periodMillis) {
			super(server, URI + ":machine");
			subscriptionModel = new SubscriptionModel(server, this);
			getLifecycleManager().addLifecycle(subscriptionModel);
			getLifecycleManager().addStartupTask(() -> {
				UaFolderNode folder = new UaFolderNode(getNodeContext(), newNodeId("Machine"), newQualifiedName("Machine"),
						LocalizedText.english("Machine"));
				getNodeManager().addNode(folder);
				folder.addReference(new Reference(folder.getNodeId(), NodeIds.Organizes, NodeIds.ObjectsFolder.expanded(), false));
				UaVariableNode count = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
						.setNodeId(newNodeId("Machine/PartCount")).setAccessLevel(AccessLevel.READ_ONLY)
						.setUserAccessLevel(AccessLevel.READ_ONLY).setBrowseName(newQualifiedName("PartCount"))
						.setDisplayName(LocalizedText.english("PartCount")).setDataType(NodeIds.Int32)
						.setTypeDefinition(NodeIds.BaseDataVariableType).build();
				count.setValue(new DataValue(new Variant(0)));
				getNodeManager().addNode(count);
				folder.addOrganizes(count);
				long start = System.currentTimeMillis();
				// The count comes only from time elapsed since the namespace started, rising by
				// one each period with the first step after one period, and clients cannot write
				// or reset it, whereas a machine's counter follows the pieces it actually makes.
				counter.scheduleAtFixedRate(() -> count.setValue(new DataValue(
						new Variant((int) ((System.currentTimeMillis() - start) / periodMillis)))), periodMillis, periodMillis,
						TimeUnit.MILLISECONDS);
			});
		}

		@Override
		public void onDataItemsCreated(List<DataItem> dataItems) {
			subscriptionModel.onDataItemsCreated(dataItems);
		}

		@Override
		public void onDataItemsModified(List<DataItem> dataItems) {
			subscriptionModel.onDataItemsModified(dataItems);
		}

		@Override
		public void onDataItemsDeleted(List<DataItem> dataItems) {
			subscriptionModel.onDataItemsDeleted(dataItems);
		}

		@Override
		public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
			subscriptionModel.onMonitoringModeChanged(monitoredItems);
		}
	}
}
