/*
 * Renders panel templates through the controller that serves /type* views, using a standalone
 * MockMvc with a Thymeleaf resolver reading from the classpath. It then checks the forms against
 * PrinterPanelController. Reflection finds the handler mapped to each form target and the names of
 * its @RequestParam parameters. Each test asserts that the rendered HTML posts to those paths with
 * matching field names.
 */
package com.epson.open_platform_solution_for_papercut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.thymeleaf.spring4.SpringTemplateEngine;
import org.thymeleaf.spring4.view.ThymeleafViewResolver;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;

/**
 * Renders panel pages through the /type* view handler and checks that their forms go to the
 * panel handlers with the parameter names those handlers read.
 */
public class TemplatesTest {
    private MockMvc mvc;

    @Before
    public void setUp() {
        // With this prefix and suffix, a view name n is loaded from templates/n.html on the
        // classpath.
        ClassLoaderTemplateResolver templateResolver = new ClassLoaderTemplateResolver();
        templateResolver.setPrefix("templates/");
        templateResolver.setSuffix(".html");
        templateResolver.setTemplateMode("HTML5");
        SpringTemplateEngine engine = new SpringTemplateEngine();
        engine.setTemplateResolver(templateResolver);
        ThymeleafViewResolver viewResolver = new ThymeleafViewResolver();
        viewResolver.setTemplateEngine(engine);
        viewResolver.setCharacterEncoding("UTF-8");
        // Only the view controller is registered; PrinterPanelController is inspected by
        // reflection and never called.
        mvc = MockMvcBuilders.standaloneSetup(new EpsonOpenPlatformSolutionForPaperCutController())
                .setViewResolvers(viewResolver).build();
    }

    /** The PrinterPanelController handler mapped to path (below /epson-ops-papercut). */
    private static Method handler(String path) {
        // getDeclaredMethods covers only methods declared in that class, and the first one whose
        // mapping values contain path exactly is returned.
        for (Method m : PrinterPanelController.class.getDeclaredMethods()) {
            RequestMapping mapping = m.getAnnotation(RequestMapping.class);
            if (mapping != null && Arrays.asList(mapping.value()).contains(path)) {
                return m;
            }
        }
        throw new AssertionError("no handler for " + path);
    }

    private static List<String> requestParams(Method m) {
        List<String> names = new ArrayList<String>();
        for (Annotation[] annotations : m.getParameterAnnotations()) {
            for (Annotation a : annotations) {
                if (a instanceof RequestParam) {
                    names.add(((RequestParam) a).value());
                }
            }
        }
        return names;
    }

    /**
     * The request attribute is what the template reads, and any status other than 200 fails the
     * test.
     */
    private String render(String url, String attribute, Object value) throws Exception {
        return mvc.perform(get(url).requestAttr(attribute, value))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void loginPagePostsUsernameAndPassword() throws Exception {
        String html = render("/type0/login_username", "login", "Log in");

        // Called only for its check: it throws if no handler is mapped to the form's target.
        handler("/login_username/input");
        assertTrue(html.contains("<form method=\"post\" action=\"/epson-ops-papercut/login_username/input\">"));
        // read with request.getParameter by the login handler
        assertTrue(html.contains("name=\"username\""));
        assertTrue(html.contains("name=\"password\""));
        assertTrue(html.contains("value=\"Log in\""));
    }

    @Test
    public void heldJobListPostsTheSelection() throws Exception {
        PrinterPanelController.HeldPrintJobWithIndex job = new PrinterPanelController.HeldPrintJobWithIndex();
        // Index 3 must reappear in the document button's data-url.
        job.index = 3;
        job.heldPrintJob = new ServerConnectionTypes.HeldPrintJob();
        job.heldPrintJob.documentName = "report.pdf";
        String html = render("/type0/held_job_order_page_v22", "heldPrintJobs", Collections.singletonList(job));

        assertTrue(html.contains("report.pdf"));
        assertTrue(html.contains("data-url=\"/epson-ops-papercut/held_job_doc_v22/button/3\""));
        for (String path : new String[] {"/held_job_print_selected/button", "/held_job/trash_button", "/refresh_job_v22"}) {
            assertTrue(path, html.contains("postDescription('/epson-ops-papercut" + path + "')"));
            // Each of the three handlers must take exactly four request parameters, and each of
            // them must be a hidden field on the page.
            List<String> params = requestParams(handler(path));
            assertEquals(4, params.size());
            for (String name : params) {
                assertTrue(name, html.contains("<input type=\"hidden\" name=\"" + name + "\""));
            }
        }
    }
}
