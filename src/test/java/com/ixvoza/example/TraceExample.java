/*
 * Hosts the tracing library in one JVM. The Dubbo service and its reference are wired point to
 * point, with no registry. Jetty listens on a port the OS picks. main runs every helper once, so a
 * single run writes each kind of span. The tests reuse dubbo(), jetty() and url() to get live
 * endpoints.
 */
package com.ixvoza.example;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.ixvoza.trace.call.LogRecordTrace;
import com.ixvoza.trace.call.StackBraveTrace;
import com.ixvoza.trace.cdl.CDLBraveTrace;
import com.ixvoza.trace.http.TraceServletFilter;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.EnumSet;

/**
 * Runs the library in its hosts, in one JVM: a Dubbo service and its caller with the trace filters,
 * a servlet behind TraceServletFilter in Jetty, and the SQL, call and log record helpers.
 */
public class TraceExample {

    public interface Greeter {
        String greet(String name);
    }

    /** Exports a Greeter with traceProviderFilter on a loopback port and refers to it with traceConsumerFilter. */
    public static Greeter dubbo() throws IOException {
        ApplicationConfig application = new ApplicationConfig("trace-example");
        application.setQosEnable(false);
        // freePort finds a port that is free at that moment. The port is then bound again by Dubbo
        // at export.
        ProtocolConfig protocol = new ProtocolConfig("dubbo", freePort());
        protocol.setHost("127.0.0.1");
        ServiceConfig<Greeter> service = new ServiceConfig<Greeter>();
        service.setApplication(application);
        // NO_AVAILABLE exports the service without any registry, which is why the reference below
        // uses a direct URL.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(Greeter.class);
        // The lambda is the Greeter implementation. A name that is empty after trim, such as "" or
        // "  ", throws, which gives the tests a failing call.
        service.setRef(name -> {
            if (name.trim().isEmpty()) {
                throw new IllegalArgumentException("empty name");
            }
            return "hello " + name;
        });
        // Filters are chosen by extension name: the provider side gets traceProviderFilter, the
        // consumer side gets traceConsumerFilter.
        service.setFilter("traceProviderFilter");
        service.export();
        ReferenceConfig<Greeter> reference = new ReferenceConfig<Greeter>();
        reference.setApplication(application);
        reference.setInterface(Greeter.class);
        reference.setUrl("dubbo://127.0.0.1:" + protocol.getPort() + "/" + Greeter.class.getName());
        reference.setFilter("traceConsumerFilter");
        // The timeout is 60000 ms, so a slow first call is not cut off.
        reference.setTimeout(60000);
        return reference.get();
    }

    /** Starts Jetty on a loopback port with one servlet behind TraceServletFilter. */
    public static Server jetty() throws Exception {
        // Port 0 lets the OS pick the port. url() reads back the actual port from the first
        // connector.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(Hello.class, "/*");
        // Only REQUEST dispatches pass the filter, so forwards and includes do not add a second
        // span.
        context.addFilter(TraceServletFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
        return server;
    }

    public static String url(Server server, String path) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    public static class Hello extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // The reply echoes the path without its query, so "/path?x=1" answers "hello /path".
            response.getWriter().print("hello " + request.getRequestURI());
        }
    }

    /**
     * Binding port 0 on loopback makes the OS assign a port. try-with-resources closes the socket
     * before the port number is returned.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each argument is one greet call. A failure is printed, and the loop goes on to the next
     * name.
     */
    public static void main(String[] args) throws Exception {
        Greeter greeter = dubbo();
        for (String name : args) {
            try {
                System.out.println("reply: " + greeter.greet(name));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        // Each helper is used once: a log record, a SQL span and a call span. null passed to
        // endTrace means no error.
        LogRecordTrace.recordTrace("example ran " + args.length + " calls");
        CDLBraveTrace.beginTrace("select 1", "example");
        CDLBraveTrace.endTrace(null);
        StackBraveTrace.beginTrace(TraceExample.class.getName(), "main");
        StackBraveTrace.endTrace(null);
        Server server = jetty();
        System.out.println("http: " + IOUtils.toString(new URL(url(server, "/path?x=1")), "UTF-8"));
        server.stop();
        System.out.println("spans written to /data/www/logs/apps/trace/zipkin_trace.log");
        // Exits the JVM whatever threads Dubbo or Jetty leave running.
        System.exit(0);
    }
}
