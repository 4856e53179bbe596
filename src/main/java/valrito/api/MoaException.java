package valrito.api;

/**
 * Thrown when an element cannot be validated: keeps the parser's or the stream's exception as its
 * cause.
 */
public class MoaException extends Exception {

  public MoaException(Throwable cause) {
    super(cause);
  }
}
