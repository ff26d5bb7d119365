/*
 * Checked exception that only carries a message; ECGeneralException extends it.
 */
package com.epson.open_platform_solution_for_papercut;

class ECException extends Exception{
    public ECException(String message){
        super(message);
    }
}
