package com.ixvoza.example;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.ixvoza.trace.call.LogRecordTrace;
import com.ixvoza.trace.call.StackBraveTrace;
import com.ixvoza.trace.cdl.CDLBraveTrace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Runs the library in its host, in one JVM: a Dubbo service and its caller with the trace filters,
 * and the SQL, call and log record helpers.
 */
public class TraceExample {

    public interface Greeter {
        String greet(String name);
    }

    /** Exports a Greeter with traceProviderFilter on a loopback port and refers to it with traceConsumerFilter. */
    public static Greeter dubbo() throws IOException {
        ApplicationConfig application = new ApplicationConfig("trace-example");
        application.setQosEnable(false);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", freePort());
        protocol.setHost("127.0.0.1");
        ServiceConfig<Greeter> service = new ServiceConfig<Greeter>();
        service.setApplication(application);
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(Greeter.class);
        service.setRef(name -> {
            if (name.trim().isEmpty()) {
                throw new IllegalArgumentException("empty name");
            }
            return "hello " + name;
        });
        service.setFilter("traceProviderFilter");
        service.export();
        ReferenceConfig<Greeter> reference = new ReferenceConfig<Greeter>();
        reference.setApplication(application);
        reference.setInterface(Greeter.class);
        reference.setUrl("dubbo://127.0.0.1:" + protocol.getPort() + "/" + Greeter.class.getName());
        reference.setFilter("traceConsumerFilter");
        reference.setTimeout(60000);
        return reference.get();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        Greeter greeter = dubbo();
        for (String name : args) {
            try {
                System.out.println("reply: " + greeter.greet(name));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        LogRecordTrace.recordTrace("example ran " + args.length + " calls");
        CDLBraveTrace.beginTrace("select 1", "example");
        CDLBraveTrace.endTrace(null);
        StackBraveTrace.beginTrace(TraceExample.class.getName(), "main");
        StackBraveTrace.endTrace(null);
        System.out.println("spans written to /data/www/logs/apps/trace/zipkin_trace.log");
        System.exit(0);
    }
}
