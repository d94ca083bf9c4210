/*
 * Runs TomcatServlet in embedded Tomcat 9, mapped to /* with its init-param router naming
 * ExampleApp, as a web.xml would set it. main serves on the port that args[0] names.
 */
package dev.dralaria.example;

import dev.dralaria.framework.TomcatServlet;

import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

public class ExampleTomcat {

	/**
	 * Port 0 takes a free port: tomcat.getConnector().getLocalPort() tells which.
	 */
	public static Tomcat start(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		Context context = tomcat.addContext("", null);
		Wrapper servlet = Tomcat.addServlet(context, "router", new TomcatServlet());
		servlet.addInitParameter("router", ExampleApp.class.getName());
		servlet.setLoadOnStartup(1);
		context.addServletMappingDecoded("/*", "router");
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0])).getServer().await();
	}

}
