package com.epson.open_platform_solution_for_papercut.hello.data;

/**
 * Request body type of idcardaccess. Nothing sends it, so it carries no fields.
 */
public class IdcardaccessPostData {
}
