/**
 * Callback taking an object and two int arguments.
 */
public interface Handler {
    public void handle(Object real, int a1, int a2);
}
