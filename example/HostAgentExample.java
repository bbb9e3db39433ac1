import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.sanmgr.cs.aa.hostagent.AAHostComponent;
import com.hp.sanmgr.cs.aa.managementserver.AAServerComponent;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * The host's part: starts a management server framework with the A&A stand-in and a host agent
 * framework with AAHostComponent, runs the component's self-check, and shuts both down when the
 * process ends.
 */
public class HostAgentExample {

    public static void main(String[] args) throws Exception {
        Properties users = new Properties();
        // The account file is the first argument if given, else the default path, read relative to
        // the working directory.
        FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/users.properties");
        users.load(in);
        in.close();

        ServiceDescriptor msDescriptor = new ServiceDescriptor();
        msDescriptor.setStringValue("UniqueID", "ManagementServer");
        final ServerFramework managementServer = new ServerFramework(msDescriptor);
        managementServer.getComponentMgr().startComponent(new AAServerComponent(users));

        ServiceDescriptor hostDescriptor = new ServiceDescriptor();
        hostDescriptor.setStringValue("UniqueID", "HostAgent");
        // Must equal the management server's UniqueID; without it the host component gives no
        // interface.
        hostDescriptor.setStringValue("MANAGEMENT_SERVER_UID", "ManagementServer");
        final ServerFramework host = new ServerFramework(hostDescriptor);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                // Host first, so its component can log cached tokens out while the management
                // server still runs.
                host.shutdown();
                managementServer.shutdown();
            }
        });
        host.getComponentMgr().startComponent(new AAHostComponent());
        host.getComponentMgr().unitTest(AAHostComponent.NAME);
    }
}
