/**
 * Plain data holder with public fields: one particle of a ParticleEffect.
 */
public class Record {
    public int size, range, x, y;
    public int dy, fall, dx;
}
