/**
 * Callback taking the menu that fired, its event code and its selected index.
 */
public interface Handler {
    public void handle(Object sender, int event, int selection);
}
