/*
 * Starts the web application. main first checks that the HTTP port named in application.yml is
 * free, then loads device types, then starts Spring, so a second copy stops before doing anything.
 * As the context builds, the bean methods set up locale switching by a "lang" request parameter
 * and an optional extra Jetty port. They also copy the injected yml settings into Util properties
 * and then set up the FTP server.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.hello.data.YmlFtp;
import com.epson.open_platform_solution_for_papercut.hello.data.YmlHelloapi;
import com.epson.open_platform_solution_for_papercut.hello.data.YmlServer;
import com.epson.open_platform_solution_for_papercut.hello.data.YmlSettings;
import com.epson.open_platform_solution_for_papercut.hello.data.YmlSsl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.boot.context.embedded.jetty.JettyEmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.yaml.snakeyaml.Yaml;

@SpringBootApplication
public class EpsonOpenPlatformSolutionForPaperCut extends WebMvcConfigurerAdapter {
    /**
     * Static because main and isDuplicateRun run before Spring creates any instance.
     */
    private static Logger logger;
    /**
     * Used only for the brief port probe in isDuplicateRun.
     */
    private static ServerSocket serverSocket;

    //****************************************
    // configuration file
    //****************************************
    @Autowired
    private YmlSsl ymlSsl;

    @Autowired
    private YmlServer ymlServer;

    @Autowired
    private YmlSettings ymlSetteings;

    @Autowired
    private YmlHelloapi ymlHelloapi;

    @Autowired
    private YmlFtp ymlFtp;
    
    //****************************************
    // main
    //****************************************
    public static void main(String[] args) {

        logger = Util.getLogger(EpsonOpenPlatformSolutionForPaperCut.class);

        // A true result means the config could not be read or the port is taken; main then returns
        // without starting Spring.
        if(!isDuplicateRun()) {
            //****************************************
            // DeviceTypeManager
            // read json file
            //****************************************
            DeviceTypeManager.getInstance().setUp();

            SpringApplication app = new SpringApplication(EpsonOpenPlatformSolutionForPaperCut.class);
            app.setShowBanner(false);

            app.run(args);
        }
    }


    @Bean
    public EpsonOpenPlatformSolutionForPaperCut getOpenPlatformSolutionForPaperCut() {
        return new EpsonOpenPlatformSolutionForPaperCut();
    }

    @Bean
    public DeviceMonitor getDeviceMonitor(){
        return new DeviceMonitor();
    }

    /**
     * Switches the locale when a request carries the parameter, e.g. ?lang=ja.
     */
    @Bean
    public LocaleChangeInterceptor localeChangeInterceptor(){
        LocaleChangeInterceptor lci = new LocaleChangeInterceptor();
        lci.setParamName("lang");
        return lci;
    }

    // the interceptor changes the locale through this resolver
    @Bean
    public LocaleResolver localeResolver(){
        // Spring MVC finds the resolver by the bean name localeResolver, which comes from the
        // method name, so renaming the method would stop session locales.
        return new SessionLocaleResolver();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry){
        // Inside this configuration class, the call returns the container's singleton interceptor,
        // not a new one.
        registry.addInterceptor(localeChangeInterceptor());
    }


    /*
    application port
     */
    @Bean
    @ConfigurationProperties(prefix = "settings_http")
    public EmbeddedServletContainerCustomizer servletContainerCustomizer() {
        // The anonymous customizer is itself the bound bean: settings_http.port from the config
        // reaches it through setPort before customize runs.
        return new EmbeddedServletContainerCustomizer() {
            // Kept as a string and parsed with Integer.valueOf, so a non-numeric value throws when
            // Jetty is configured.
            private String port;

            @Override
            public void customize(ConfigurableEmbeddedServletContainer container) {
                // Only Jetty containers are changed; any other container keeps its default setup.
                if (container instanceof JettyEmbeddedServletContainerFactory) {
                    configureJetty((JettyEmbeddedServletContainerFactory) container);
                }
            }

            public String getPort() {
                return port;
            }

            public void setPort(String port) {
                this.port = port;
            }

            private void configureJetty(JettyEmbeddedServletContainerFactory jettyFactory) {
                jettyFactory.addServerCustomizers(new JettyServerCustomizer() {
                    @Override
                    public void customize(Server server) {
                        // Without settings_http.port the server keeps only its usual connector.
                        // With it, the server also listens on that second port.
                        if (port != null) {
                            ServerConnector serverConnector
                                    = new ServerConnector(server);
                            serverConnector.setPort(Integer.valueOf(port));
                            server.addConnector(serverConnector);
                        }
                    }
                });
            }
        };
    }

    /**
     * Registered as a bean only so this runs once during context startup; the true result carries
     * no data.
     */
    @Bean
    public boolean getYmlproperties(){
        Util.setProperty(Util.ymlSettings.PROTOCOL, ymlHelloapi.getProtocol());
        Util.setProperty(Util.ymlSettings.PORT, ymlHelloapi.getPort());
        Util.setProperty(Util.ymlSettings.MAX_IDLE_SEC, ymlHelloapi.getMaxIdleSec());
        Util.setProperty(Util.ymlSettings.CONNECTION_TIMEOUT_MS, ymlHelloapi.getConnectionTimeoutMs());
        Util.setProperty(Util.ymlSettings.KEYSTORE_FILE, ymlSsl.getKeyStore());
        Util.setProperty(Util.ymlSettings.KEYSTORE_PASSWORD, ymlSsl.getKeyStorePassword());
        Util.setProperty(Util.ymlSettings.KEY_PASSWORD, ymlSsl.getKeyPassword());
        Util.setProperty(Util.ymlSettings.PORT_BROWSER, ymlServer.getPort());
        Util.setProperty(Util.ymlSettings.DEBUG, ymlSetteings.getDebug());
        Util.setProperty(Util.ymlSettings.LANGUAGE, ymlSetteings.getLanguage());
        Util.setProperty(Util.ymlSettings.SERVER_CONNECTION_TIMEOUT_MS, ymlSetteings.getServerConnectionTimeoutMs());
        Util.setProperty(Util.ymlSettings.PAPERCUT_SERVER_IP, ymlSetteings.getPapercutServerIp());
        Util.setProperty(Util.ymlSettings.PAPERCUT_SERVER_PORT, ymlSetteings.getPapercutServerPort());
        Util.setProperty(Util.ymlSettings.USE_PRINTER_NAME, ymlSetteings.getUse_printer_name());
        Util.setProperty(Util.ymlSettings.FORCE_MINUS_EXPRESSION, ymlSetteings.getForce_minus_expression());
        Util.setProperty(Util.ymlSettings.INTEGRATED_SCANNING,ymlSetteings.getIntegrated_scanning());
        Util.setProperty(Util.ymlSettings.CHANGE_PRINT_JOB_SETTINGS, ymlSetteings.getChange_print_job_settings());
        Util.setProperty(Util.ymlSettings.SELECT_ACCOUNT_AT_PRINT_RELEASE, ymlSetteings.getSelect_account_at_print_release());
        Util.setProperty(Util.ymlSettings.PROMPT_FOR_MORE_PAGES, ymlSetteings.getPrompt_for_more_pages());
        Util.setProperty(Util.ymlSettings.CONVERT_AREA_TO_SIZE_FOR_COPY, ymlSetteings.getConvert_area_to_size_for_copy());
        Util.setProperty(Util.ymlSettings.DEVICE_ASSUME_DISCONNECTED_TIME_MS, ymlSetteings.getDevice_assume_disconnected_time_ms());
        Util.setProperty(Util.ymlSettings.EMULATION_DEVICE_NUMBER, ymlSetteings.getEmulation_device_number());
        Util.setProperty(Util.ymlSettings.EMULATION_SCAN_SIMULATE, ymlSetteings.getEmulation_scan_simulate());
        Util.setProperty(Util.ymlSettings.DUMP_JOBSTATE_JOBLOG, ymlSetteings.getDump_jobstate_joblog());
        Util.setProperty(Util.ymlSettings.CHECK_REQUEST_ADDRESS, ymlSetteings.getCheck_request_address());
        Util.setProperty(Util.ymlSettings.REQUEST_DNS_NAME_ADDRESS_ON_PRINTER, ymlSetteings.getRequest_dns_name_address_on_printer());
        Util.setProperty(Util.ymlSettings.USE_DEVICE_SENDER_ON_NATIVE, ymlSetteings.getUse_device_sender_on_native());
        Util.setProperty(Util.ymlSettings.PRINTER_USER_PASSWORD, ymlSetteings.getPrinter_user_password());

        // Runs after the settings are copied, using the FTP port, the scan data folder and the
        // active-mode flag.
        UtilFtp.setupFtpServer(ymlFtp.getPort(), ymlSetteings.getScan_data_folder(), ymlFtp.getModeActive());

        return true;
    }

    /**
     * Returns true when startup should stop: application.yml cannot be opened from the working
     * directory, its port is already bound, or the probe socket cannot be closed. Returns false
     * only after a successful bind and close.
     */
    private static Boolean isDuplicateRun(){
        Yaml yaml = new Yaml();
        File file = new File("application.yml");
        FileReader filereader = null;

        // open application.yml
        try {
            filereader = new FileReader(file);
        }catch(FileNotFoundException e){
            logger.info("Error: Cannot open application.yml");
            return true;
        }

        Integer port = null;
        try {
        // Walks each YAML document in the file and stops at the first one with server.port. Each
        // document must be a mapping and the port an integer, or the casts throw.
        for(Object data : yaml.loadAll(filereader)) {
            Map<Object, Object> data1 = (Map<Object, Object>) data;
            Map<Object, Object> data2 = (Map<Object, Object>) data1.get("server");
            if (data2 != null) {
                port = (Integer) data2.get("port");
            }
            if (port != null){
                break;
            }
        }
        } finally {
            try {
                filereader.close();
            } catch (IOException ie) {
                logger.info("Cannot close application.yml");
            }
        }

        // When no document gives server.port, the check falls back to
        // Util.Constants.standardHttpPort.
        if(port == null){
            logger.info("Alert: Cannot get port number in application.yml");
            port = Util.Constants.standardHttpPort;
        }

        try{
            // Binding and then releasing a socket is the probe. A failed bind means another
            // process, such as a running copy, holds the port.
            serverSocket = new ServerSocket(port);
        }catch (IOException ie){
            logger.info("PortNumber:" + String.valueOf(port) + " has already been used.");
            return true;
        }

        try {
            serverSocket.close();
        }catch (IOException ie){
            logger.info("Cannot close port(" + String.valueOf(port) + ")");
            return true;
        }

        logger.info("PortNumber:" + String.valueOf(port) + " has not been used yet.");

        return false;
    }

}
