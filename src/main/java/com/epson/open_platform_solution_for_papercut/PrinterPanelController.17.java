package com.epson.open_platform_solution_for_papercut;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {

    private Logger logger;

    /**
     * Builds the scan capability lists from a device capability JSON document. Each key maps to a
     * Vector of upper-case values. Options that are not recognised are dropped.
     */
    private HashMap<String, Object> scanCapabilitiesMapper(String jsonString) {
        HashMap<String, Object> capa = new HashMap<String, Object>();
        Vector<String> scan = new Vector<String>();
        Vector<String> scanDuplex = new Vector<String>();
        Vector<String> scanDpi = new Vector<String>();
        Vector<String> scanFileType = new Vector<String>();
        Vector<String> scanColorMode = new Vector<String>();
        Vector<String> scanPaperSize = new Vector<String>();
        Vector<String> scanOrientation = new Vector<String>();
        // Some outputs are collected as flags and emitted after all sections are read. This
        // removes duplicates, such as a size and its rotated form, and fixes the output order.
        Boolean monochromeFlag = false, textFlag = false, paperSizeAutoFlag = false, paperSizeA3Flag = false, paperSizeA4Flag = false, paperSizeA5Flag = false, paperSizeLetterFlag = false, paperSizeLegalFlag = false, paperSize11x17Flag = false;

        InputStream inStream = new ByteArrayInputStream(
                jsonString.getBytes());
        ObjectMapper mapper = new ObjectMapper();
        HashMap<String, Object> root = null;
        try {
            // Jackson maps nested JSON objects to Map and arrays to ArrayList. The casts below
            // depend on that shape. Every section read below must exist and hold an "options"
            // list.
            root = mapper.readValue(inStream, HashMap.class);
        } catch (JsonParseException e) {
            logger.error(e.toString());
        } catch (JsonMappingException e) {
            logger.error(e.toString());
        } catch (IOException e) {
            logger.error(e.toString());
        }

        /* scan file type */
        Map<String, Object> capabilities = (Map<String, Object>) root.get("file_capabilities");
        Map<String, Object> section = (Map<String, Object>) capabilities.get("format");
        ArrayList<String> options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            // Matching ignores case, so "PDF" and "pdf" both yield "PDF". An option listed twice
            // is added twice here, because this list is built directly rather than through a flag.
            switch (options.get(i).toLowerCase()) {
                case "pdf"  : scanFileType.add("PDF"); break;
                case "tiff" : scanFileType.add("TIFF"); break;
                case "jpeg" : scanFileType.add("JPEG"); break;
                case "png"  : break;
                case "multi-tiff" : break;
                default : break;
            }
        }

        // Only the file format comes from "file_capabilities". Every later section is read from
        // "scan_capabilities".
        capabilities = (Map<String, Object>) root.get("scan_capabilities");
        /* scan color mode */
        section = (Map<String, Object>) capabilities.get("color_mode");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                // "COLOR" is added while looping, so it always comes before any modes derived from
                // flags below.
                case "color" : scanColorMode.add("COLOR"); break;
                case "monochrome" : monochromeFlag = true; break;
                default : break;
            }
        }
        /* scan resolution */
        section = (Map<String, Object>) capabilities.get("resulution");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "200" : scanDpi.add("200"); break;
                case "300" : scanDpi.add("300"); break;
                case "600" : scanDpi.add("600"); break;
                default : break;
            }
        }
        /* scan density */
        section = (Map<String, Object>) capabilities.get("density");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "-4" : break;
                case "-3" : break;
                case "-2" : break;
                case "-1" : break;
                case "0" : break;
                case "1" : break;
                case "2" : break;
                case "3" : break;
                case "4" : break;
                default : break;
            }
        }
        /* scan document_type */
        section = (Map<String, Object>) capabilities.get("document_type");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "text" : textFlag = true; break;
                case "photo" : break;
                case "text&image" : break;
                default : break;
            }
        }
        /* scan paperSize */
        section = (Map<String, Object>) capabilities.get("document_size");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                // Rotated and unrotated forms set the same flag. For example, "iso_a4_210x297mm"
                // plus "iso_a4_rotated_297x210mm" plus "na_ledger_11x17in" gives ["A4", "11X17"].
                case "auto_size_detection" : paperSizeAutoFlag = true; break;
                case "max_area" : break;
                case "iso_a3_297x420mm" : paperSizeA3Flag = true; break;
                case "iso_a4_210x297mm" : paperSizeA4Flag = true; break;
                case "iso_a4_rotated_297x210mm" : paperSizeA4Flag = true; break;
                case "iso_a5_148x210mm" : paperSizeA5Flag = true; break;
                case "iso_a5_rotated_210x148mm" : paperSizeA5Flag = true; break;
                case "jis_b5_182x257mm" : break;
                case "jis_b5_rotated_257x182mm" : break;
                case "jis_b4_257x364mm" : break;
                case "jpn_hagaki_100x148mm" : break;
                case "jpn_hagaki_rotated_148x100mm" : break;
                case "na_letter_8.5x11in" : paperSizeLetterFlag = true; break;
                case "na_letter_rotated_11x8.5in" : paperSizeLetterFlag = true; break;
                case "na_legal_8.5x14in" : break;
                case "na_invoice_5.5x8.5in" : break;
                case "na_invoice_rotated_8.5x5.5in" : break;
                case "na_executive_7.25x10.5in" : break;
                case "na_executive_rotated_10.5x7.25in" : break;
                case "na_ledger_11x17in" : paperSize11x17Flag = true; break;
                case "auto_cropping" : break;
                default : break;
            }
        }
        /* scan orientation */
        section = (Map<String, Object>) capabilities.get("orientation");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "portrait" : scanOrientation.add("PORTRAIT"); break;
                case "landscape" : scanOrientation.add("LANDSCAPE"); break;
                default : break;
            }
        }
        /* scan duplex */
        section = (Map<String, Object>) capabilities.get("two_sided");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "on" : scanDuplex.add("ENABLED"); break;
                case "off" : scanDuplex.add("DISABLED"); break;
                default : break;
            }
        }
        /* scan binding direction */
        section = (Map<String, Object>) capabilities.get("binding_direction");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "left" : break;
                case "top" : break;
                default : break;
            }
        }

        /* for create scan color mode */
        if (monochromeFlag &&  textFlag) {
            scanColorMode.add("BLACK_AND_WHITE");
        }
        if (monochromeFlag) {
            scanColorMode.add("GRAYSCALE");
        }
        /* for create scan paper size */
        if (paperSizeAutoFlag) {
            scanPaperSize.add("AUTO");
        }
        if (paperSizeA3Flag) {
            scanPaperSize.add("A3");
        }
        if (paperSizeA4Flag) {
            scanPaperSize.add("A4");
        }
        if (paperSizeA5Flag) {
            scanPaperSize.add("A5");
        }
        if (paperSizeLetterFlag) {
            scanPaperSize.add("LETTER");
        }
        if (paperSizeLegalFlag) {
            scanPaperSize.add("LEGAL");
        }
        if (paperSize11x17Flag) {
            scanPaperSize.add("11X17");
        }

        /* create scan capabilities */
        capa.put("scan", scan);
        capa.put("scan-duplex", scanDuplex);
        capa.put("scan-dpi", scanDpi);
        capa.put("scan-file-type", scanFileType);
        capa.put("scan-color-mode", scanColorMode);
        capa.put("scan-paper-size", scanPaperSize);
        capa.put("scan-orientation", scanOrientation);

        return capa;
    }
    /**
     * Pairs a held print job with an int index.
     */
    public static class HeldPrintJobWithIndex {
        public int index;
        public ServerConnectionTypes.HeldPrintJob heldPrintJob;
    }
}
