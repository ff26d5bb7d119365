/*
 * Checked exception for client failures that keeps its optional cause in its own field.
 */
package com.epson.open_platform_solution_for_papercut.papercut_client;

public class ClientException extends Exception {

  private static final long serialVersionUID = 1L;

  private Throwable _cause;

  public ClientException(String message) {
    super(message);
  }

  public ClientException(String message, Throwable cause) {
    super(message);
    _cause = cause;
  }

  @Override
  public final Throwable getCause() {
    return _cause;
  }
}
