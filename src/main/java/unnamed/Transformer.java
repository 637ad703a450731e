package unnamed;

/**
 * A transformer takes a Sprite and returns a transformed Sprite.
 */
public interface Transformer {
    
    /**
     * Callers use the returned sprite as the transformed result.
     */
    public Sprite transform(Sprite sprite);
}
