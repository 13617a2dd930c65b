/*
 * Stand-in for the easycics client of a CICS transaction gateway, which no registry serves. A
 * CICS region is not rebuilt: the commarea is kept here, a program call is refused
 * (ServerErrorException) and no result set comes back.
 */
package easycics;

public class ResultSetErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResultSetErrorException(String message) {
        super(message);
    }
}
