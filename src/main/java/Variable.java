/**
 * A script variable: declared by opcode 7, set by 8 and tested by 9.
 */
public class Variable {
    /**
     * Tests look variables up by this name, as "talk" and "slain".
     */
    public String name;
    public int value;
}
