package flipboard.model;

/** What every answer of the server carries; T is the payload the answer brings. */
public class FlapObjectResult<T> {
    public boolean success;
    public int errorcode;
    public String errormessage;
}
