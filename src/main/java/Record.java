/**
 * Plain data holder with public fields.
 */
public class Record {
    public int weight, range, amount, bonus;
    public int cost, tier, damage;
}
