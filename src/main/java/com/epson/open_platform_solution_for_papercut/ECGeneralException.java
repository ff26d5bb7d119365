/*
 * ECException subclass built without arguments that always carries one fixed message.
 */
package com.epson.open_platform_solution_for_papercut;

class ECGeneralException extends ECException{
    public ECGeneralException() {
        super("New Device by no device");
    }
}
