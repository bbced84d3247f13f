package stubs;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;

import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Stand-in for one BW engine, a host program these machines lack: a JMX connector over this JVM's
 * platform MBean server, so java.lang:type=Memory is real, and the engine MBean
 * com.tibco.bw:key=engine,name="INSTANCE". Status, threads and uptime are read from this JVM; the
 * version and the two process counts are given.
 *
 * Arguments: [PORT, default 9010] [INSTANCE, default OrderEngine] [VERSION, default 5.14.0]
 * [ACTIVE PROCESS COUNT, default 2] [PROCESS COUNT, default 10]
 */
public class BWEngine {

	public interface Engine {
		CompositeData GetExecInfo() throws OpenDataException;

		Integer GetActiveProcessCount();

		Integer GetProcessCount();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9010;
		String instance = args.length > 1 ? args[1] : "OrderEngine";
		start(port, instance, args.length > 2 ? args[2] : "5.14.0", args.length > 3 ? Integer.parseInt(args[3]) : 2,
				args.length > 4 ? Integer.parseInt(args[4]) : 10);
		System.out.println("BW engine stand-in " + instance + " on JMX port " + port);
		Thread.currentThread().join();
	}

	public static JMXConnectorServer start(int port, String instance, final String version, final int activeProcessCount,
			final int processCount) throws Exception {
		Engine engine = new Engine() {
			@Override
			public CompositeData GetExecInfo() throws OpenDataException {
				String[] names = { "Status", "Threads", "Uptime", "Version" };
				CompositeType type = new CompositeType("ExecInfo", "Engine execution info", names, names,
						new OpenType<?>[] { SimpleType.STRING, SimpleType.INTEGER, SimpleType.LONG, SimpleType.STRING });
				return new CompositeDataSupport(type, names, new Object[] { "ACTIVE",
						ManagementFactory.getThreadMXBean().getThreadCount(),
						ManagementFactory.getRuntimeMXBean().getUptime(), version });
			}

			@Override
			public Integer GetActiveProcessCount() {
				return activeProcessCount;
			}

			@Override
			public Integer GetProcessCount() {
				return processCount;
			}
		};
		LocateRegistry.createRegistry(port);
		ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(engine, Engine.class),
				new ObjectName("com.tibco.bw:key=engine,name=\"" + instance + "\""));
		JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null,
				ManagementFactory.getPlatformMBeanServer());
		connector.start();
		return connector;
	}
}
