/*
 * Stand-in for OMERO: the error that the server's services throw.
 */
package omero;

/**
 * An error raised by a service of the server.
 */
public class ServerError extends Exception {

    public ServerError(String message) {
        super(message);
    }
}
